/*
 * Background loader for a saved cache map. The file is read under the shared FILE_LOCK, and any
 * map already registered under that name is merged on top. The result then replaces the
 * registration, and a local broadcast tells listeners how it went.
 */
package com.ixdelin.djabanglagidimanamp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app-private cache file FILENAME into a new map, registers it with
 * AudioCacheService.putMap under that name, and answers LOADED, FILE_NOT_FOUND or ERROR with
 * FILENAME and the request's MERGE_AND_DELETE echoed.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST_LOADED         = "com.ixdelin.djabanglagidimanamp3.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND = "com.ixdelin.djabanglagidimanamp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_ERROR          = "com.ixdelin.djabanglagidimanamp3.AudioCacheLoader.broadcast.ERROR";
    private static final String EXTRA_FILENAME           = "com.ixdelin.djabanglagidimanamp3.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE   = "com.ixdelin.djabanglagidimanamp3.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String action;
        try {
            AudioCacheMap loaded;
            // The lock covers only the file read, so the saver or updater cannot rewrite the file
            // halfway through it; the merge and registration below run without the lock.
            synchronized (AudioCacheSaver.FILE_LOCK) {
                try (InputStream in = openFileInput(fileName)) {
                    loaded = AudioCacheMap.read(in);
                }
            }
            // A map already registered under the name holds changes made while the file was
            // read (or not yet saved); they win over the file's entries.
            AudioCacheMap registered = AudioCacheService.getMap(fileName);
            if (registered != null) {
                // For a key held by both maps, the registered entry replaces the one read from
                // disk.
                loaded.mergeFrom(registered);
            }
            AudioCacheService.putMap(fileName, loaded);
            action = BROADCAST_LOADED;
        } catch (FileNotFoundException e) {
            // Caught before IOException, of which it is a subclass, so a cache that was never
            // saved is reported apart from a read or JSON failure.
            action = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException e) {
            action = BROADCAST_ERROR;
        }
        Intent answer = new Intent(action);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(EXTRA_FILENAME, fileName);
        // The merge flag is only echoed, defaulting to false; the loader does nothing with it
        // itself.
        answer.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
