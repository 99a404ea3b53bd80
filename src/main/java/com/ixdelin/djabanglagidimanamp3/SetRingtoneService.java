/*
 * onHandleIntent runs on the IntentService's worker thread, one intent at a time. It reads the
 * item, folder and type extras and calls setSound. setSound chooses the public folder, copies the
 * bytes with copyAudio, replaces any MediaStore row for that path and makes the new row the
 * default. Every outcome other than setSound returning true ends in the ERROR broadcast: a null
 * intent, a missing item, or a thrown IOException or SecurityException.
 */
package com.ixdelin.djabanglagidimanamp3;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder, adds it to the
 * MediaStore and makes it the default sound of that type. Reports RINGTONE_SET or ERROR by local
 * broadcast.
 */
public class SetRingtoneService extends IntentService {
    /**
     * The extras and broadcast actions all share this prefix, so senders and receivers must use
     * the same full strings.
     */
    private static final String PREFIX = "com.ixdelin.djabanglagidimanamp3.SetRingtoneService.";
    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String BROADCAST_ERROR = PREFIX + "ERROR";

    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean success = false;
        if (intent != null) {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
            // -1 matches no RingtoneManager type, so a missing type makes setSound return false.
            int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
            try {
                success = item != null && setSound(item, folder, type);
            } catch (IOException | SecurityException e) {
                e.printStackTrace();
            }
        }
        Intent result = new Intent(success ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        // With this category set, a receiver's IntentFilter must list CATEGORY_DEFAULT, because a
        // filter with no categories rejects an intent that carries one.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** Returns false for an unknown type, an item without a file name or a refused insert. */
    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                return false;
        }
        String fileName = Uri.parse(item.url).getLastPathSegment();
        if (fileName == null || fileName.isEmpty()) {
            return false;
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        // A file of the same name already in the folder is overwritten by the copy.
        File file = new File(dir, fileName);
        copyAudio(item, folder, file);

        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        // An empty item title falls back to the file name.
        values.put(MediaStore.MediaColumns.TITLE, item.title.isEmpty() ? fileName : item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(fileName));
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        // A row left from an earlier copy of the same file would make the insert a duplicate.
        ContentResolver resolver = getContentResolver();
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        // A null Uri means the provider refused the row. The copied file then stays in the folder,
        // but no default is changed.
        Uri newUri = resolver.insert(contentUri, values);
        if (newUri == null) {
            return false;
        }
        // Setting a default system sound needs permission to write system settings; without it a
        // SecurityException can reach the catch in onHandleIntent.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, newUri);
        return true;
    }

    /** Asset tracks are read from assets/folder/url (assets/url without a folder), others by HTTP. */
    private void copyAudio(AudioItem item, String folder, File target) throws IOException {
        InputStream in;
        HttpURLConnection connection = null;
        // Assets are opened relative to the assets root, so folder "music" and url "a.mp3" open
        // "music/a.mp3".
        if (item.isAsset()) {
            String assetPath = item.url;
            if (folder != null && !folder.isEmpty()) {
                assetPath = folder + "/" + assetPath;
            }
            in = getAssets().open(assetPath);
        } else {
            connection = (HttpURLConnection) new URL(item.url).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                // The connection is disconnected here because the finally block below is not
                // reached from this branch.
                connection.disconnect();
                throw new IOException("HTTP " + code + " for " + item.url);
            }
            in = connection.getInputStream();
        }
        // try-with-resources closes both streams before the catch runs, so the delete below acts
        // on a closed file.
        try (InputStream input = in; OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } catch (IOException e) {
            // Leave no half-written sound in the public folder.
            target.delete();
            throw e;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String getMimeType(String fileName) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(fileName);
        String mimeType = extension == null ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
        if (mimeType == null) {
            mimeType = URLConnection.guessContentTypeFromName(fileName);
        }
        return mimeType != null ? mimeType : "audio/*";
    }
}
