/*
 * Works with AudioCacheService's registry and uses the same file format and FILE_LOCK as the saver
 * and loader. The whole find, change and write sequence runs under that one lock, so it is atomic
 * with respect to them. Requests run one at a time on the IntentService worker thread.
 */
package com.ixdelin.djabanglagidimanamp3;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download in a cache that is not current: the entry KEY of the map
 * AUDIO_CACHE_FILENAME (the registered one, else read from its file, else a new one) gets path
 * PATH, the downloaded flag and state DOWNLOADED; the map is registered and written back to its
 * file. Answers SAVED with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT echoed, or ERROR with KEY.
 * It is started with startForegroundService, so it goes to the foreground at once.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String BROADCAST_SAVED = "com.ixdelin.djabanglagidimanamp3.AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.ixdelin.djabanglagidimanamp3.AudioCacheUpdater.broadcast.ERROR";

    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.ixdelin.djabanglagidimanamp3.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY                  = "com.ixdelin.djabanglagidimanamp3.extra.KEY";
    private static final String EXTRA_PATH                 = "com.ixdelin.djabanglagidimanamp3.extra.PATH";
    private static final String EXTRA_AUTOPLAY             = "com.ixdelin.djabanglagidimanamp3.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT      = "com.ixdelin.djabanglagidimanamp3.extra.AUTOPLAY_INTENT";

    // Distinct from the saver's and the download notification's ids
    private static final int NOTIFICATION_ID = 0x5a0e2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String cacheName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);

        Intent answer;
        try {
            // The lock spans read, change and write, so a save of the same file cannot interleave
            synchronized (AudioCacheSaver.FILE_LOCK) {
                // A registered map is changed in place, so any statusListener it has hears the
                // three changes below, and any unsaved entries it holds are written out too.
                AudioCacheMap map = AudioCacheService.getMap(cacheName);
                if (map == null) {
                    // Registering the newly read map makes later getMap calls, the saver's
                    // included, work on this same instance.
                    map = readOrCreate(cacheName);
                    AudioCacheService.putMap(cacheName, map);
                }
                // Path and flag are set before the state, so whoever hears DOWNLOADED finds both
                // already in place; each setter sends its own status notice.
                map.setPath(key, path);
                map.setDownloaded(key, true);
                map.setState(key, CacheItem.CacheState.DOWNLOADED);
                // Written inside the same lock as the change, and it replaces the whole file.
                try (OutputStream out = openFileOutput(cacheName, MODE_PRIVATE)) {
                    map.write(out);
                }
            }
            answer = new Intent(BROADCAST_SAVED);
            answer.putExtra(EXTRA_PATH, path);
            answer.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
            // The PendingIntent is passed on only when present, so receivers must allow for its
            // absence.
            PendingIntent onComplete = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            if (onComplete != null) {
                answer.putExtra(EXTRA_AUTOPLAY_INTENT, onComplete);
            }
        } catch (IOException e) {
            // ERROR carries only the key; if the write itself failed, the map has already been
            // changed and registered.
            answer = new Intent(BROADCAST_ERROR);
        }
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(EXTRA_KEY, key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    // A cache that has no file yet starts empty
    private AudioCacheMap readOrCreate(String cacheName) throws IOException {
        // Only a missing file yields a fresh map; a read or JSON failure propagates, so the
        // request is answered with ERROR and nothing is registered.
        try (InputStream in = openFileInput(cacheName)) {
            return AudioCacheMap.read(in);
        } catch (FileNotFoundException e) {
            return new AudioCacheMap(null);
        }
    }
}
