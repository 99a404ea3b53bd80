/*
 * Background writer that stores one registered cache map in the private file of the same name
 * under FILE_LOCK, then reports the outcome with a local broadcast. Each start first puts the
 * service in the foreground, using a low-importance notification that foregroundNotification also
 * supplies to the updater. IntentService handles the requests one at a time on its worker thread
 * and stops once its queue is empty.
 */
package com.ixdelin.djabanglagidimanamp3;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.getMap) to the app-private
 * file of that name and answers SAVED or ERROR with FILENAME. It is started with
 * startForegroundService, so it goes to the foreground at once.
 */
public class AudioCacheSaver extends IntentService {

    /** Held by the saver, loader and updater while they use a cache file. */
    static final Object FILE_LOCK = new Object();

    private static final String BROADCAST_SAVED = "com.ixdelin.djabanglagidimanamp3.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.ixdelin.djabanglagidimanamp3.AudioCacheSaver.broadcast.ERROR";
    private static final String EXTRA_FILENAME  = "com.ixdelin.djabanglagidimanamp3.extra.FILENAME";

    // The channel AudioCacheService creates for its download notification
    private static final String CHANNEL_ID = "audio_cache";
    // Distinct from the updater's and the download notification's ids
    private static final int NOTIFICATION_ID = 0x5a0e1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for every start, before the request is queued, so the foreground
        // call that startForegroundService requires does not wait behind earlier requests.
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // When no map is registered under the name there is nothing to save: the answer is ERROR
        // and the file is left as it was.
        AudioCacheMap map = AudioCacheService.getMap(fileName);
        String action = BROADCAST_ERROR;
        if (map != null) {
            try {
                synchronized (FILE_LOCK) {
                    // MODE_PRIVATE without append replaces the file's contents; the lock spans
                    // open to close, so the loader never reads a half-written file.
                    try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
                        map.write(out);
                    }
                }
                action = BROADCAST_SAVED;
            } catch (IOException e) {
                // answered with ERROR
            }
        }
        Intent answer = new Intent(action);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    /** The quiet notification the saver and the updater show while in the foreground. */
    static Notification foregroundNotification(Context context) {
        String title = context.getString(R.string.audio_manager_notification_channel);
        // Notification channels exist only from Android 8.0 (API 26); older versions ignore the
        // channel id given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager =
                (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating an existing channel again changes nothing
            manager.createNotificationChannel(
                new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_LOW));
        }
        // Ongoing, so the user cannot dismiss it while the service runs; no timestamp is shown.
        return new NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle(title)
            .setOngoing(true)
            .setShowWhen(false)
            .build();
    }
}
