/*
 * Deletes one file on a background thread and hands a boolean to the callback on the main thread
 * once the work is done.
 */
package com.ixdelin.djabanglagidimanamp3;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread and reports on the main thread whether
 * it is gone.
 */
public class FileCheckTask extends AsyncTask<String, Void, Boolean> {

    /** Receives true when the file no longer exists. */
    public interface FileCheckCallback {
        void onChecked(boolean deleted);
    }

    private final FileCheckCallback callback;

    public FileCheckTask(FileCheckCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; any further paths are ignored.
        File file = new File(paths[0]);
        if (file.exists()) {
            // The result of delete is not checked; the existence test below decides what is
            // reported.
            file.delete();
        }
        // true means the file is absent afterwards, which also holds when it never existed.
        return !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean gone) {
        // onPostExecute runs on the main thread, so the callback may touch views.
        callback.onChecked(gone);
    }
}
