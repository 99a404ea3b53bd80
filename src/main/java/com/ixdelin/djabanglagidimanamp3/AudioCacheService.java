/*
 * Keeps one active AudioCacheMap named by currentName, plus a static name-to-map registry, and
 * drives helper services that load, save, download and update maps, handling their local
 * broadcasts in four inner receivers. Downloads go from enqueueDownload to FileDownloader, whose
 * results set item states and, for a download tagged with another cache name, also go on to
 * AudioCacheUpdater. pendingSaveKey and loadingKey block a repeated save or load until its reply,
 * and nextKey holds a load to start once a save ends. Item changes mark the cache changed, and
 * when the last counted download ends a changed cache is saved and the notification removed.
 */
package com.ixdelin.djabanglagidimanamp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that keeps the audio cache maps, downloads remote audio into the cache
 * and reports changes through local broadcasts.
 */
public class AudioCacheService extends Service implements CacheServiceHolder {

    /**
     * Preferences file for the not-found flags; each flag's key is PREF_ENTRY_PREFIX_NOT_FOUND
     * followed by a cache file name, written by markNotFound and read by loadAndMerge.
     */
    private final static String PREF_FILE                        = "AudioCacheService";
    private final static String PREF_ENTRY_PREFIX_NOT_FOUND      = "notfound_";

    /**
     * Used both to create the notification channel on Android O and later and to build the
     * download notification, so the two uses must name the same channel.
     */
    private final static String AUTOPLAY_CHANNEL_ID              = "audio_cache";

    /**
     * Name under which currentMap is saved and which tags new downloads. While it is empty,
     * setCurrent merges the current map into the next one instead of saving it, and startSave
     * drops saves under it.
     */
    private String currentName = "";

    // Optional listener that is told about every status change.
    private CacheServiceHolder.StatusCallback statusCallback;

    /**
     * Each receiver field is null while unregistered; onCreate registers only the ones still null
     * and onDestroy unregisters and clears them, so this class does not register a receiver twice.
     */
    private AudioCacheUpdaterReceiver  updaterReceiver;
    private FileDownloaderReceiver     downloaderReceiver;
    private AudioCacheLoaderReceiver   loaderReceiver;
    private AudioCacheSaverReceiver    saverReceiver;

    /**
     * Name of the save in flight, or empty. Only a SAVED, CANCELLED or ERROR broadcast from the
     * saver carrying this exact name clears it.
     */
    private String  pendingSaveKey;
    /**
     * Name of the plain load in flight, or empty; startLoad refuses the same name until LOADED,
     * CANCELLED, FILE_NOT_FOUND or ERROR for it clears the field. Loads started by loadAndMerge
     * are not recorded here.
     */
    private String  loadingKey;
    /**
     * Load to run after the pending save ends: each saver result for pendingSaveKey starts it and
     * clears it. startLoad and the LOADED handler also clear it when they reach the same name, so
     * it is not loaded twice.
     */
    private String  nextKey = "";
    /**
     * Wall-clock milliseconds of the last item change and the last confirmed save, compared by
     * hasUnsavedChanges. For example a change at 5000 and a save at 4000 means unsaved changes; a
     * later save at 6000 clears that until the next change.
     */
    private long    lastChangeTime;
    private long    lastSaveTime;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads that keep the service in the foreground. enqueueDownload and the first
     * DOWNLOADING broadcast for an unqueued URI add one; finishDownload removes one and clamps at
     * zero.
     */
    private int activeDownloads;
    /**
     * Source URIs whose download is in flight and counted in activeDownloads; held as null rather
     * than empty, since removeQueued drops the set when its last entry goes.
     */
    private Set<String> queuedKeys;

    @Override
    public void onCreate() {

        super.onCreate();

        // NetworkState and AudioCacheMap are initialised before the current map is replaced below
        // and before any download asks for the network state.
        NetworkState.init(this);
        AudioCacheMap.init(this);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // NotificationChannel exists only from Android O on. The channel is low importance with no
        // badge, lights or vibration and hidden on the lock screen, fitting a progress
        // notification that is updated often.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channel for the download progress notification
            NotificationChannel nc = 
                new NotificationChannel(AUTOPLAY_CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            nc.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            nc.setShowBadge(false);
            nc.enableLights(false);
            nc.enableVibration(false);

            notificationManager.createNotificationChannel(nc);
        }

        // The field initializer already built a map; it is replaced only when null or the shared
        // EMPTY map, and the status listener is attached either way so item changes mark the cache
        // changed and are broadcast.
        if ((currentMap == null)||(currentMap == AudioCacheMap.EMPTY))
            currentMap = new AudioCacheMap(mapListener);
        currentMap.statusListener = statusListener;

        if (downloaderReceiver == null) {
            // These actions must match the strings FileDownloader sends; a result whose action is
            // missing from the filter never reaches the receiver, so its download would stay
            // counted in activeDownloads.
            IntentFilter cacheIntentFilter = new IntentFilter("com.ixdelin.djabanglagidimanamp3.FileDownloader.broadcast.DOWNLOADED");
            cacheIntentFilter.addAction("com.ixdelin.djabanglagidimanamp3.FileDownloader.broadcast.DOWNLOADING");
            cacheIntentFilter.addAction("com.ixdelin.djabanglagidimanamp3.FileDownloader.broadcast.PROGRESS");
            cacheIntentFilter.addAction("com.ixdelin.djabanglagidimanamp3.FileDownloader.broadcast.CANCELLED");
            cacheIntentFilter.addAction("com.ixdelin.djabanglagidimanamp3.FileDownloader.broadcast.ERROR");
            cacheIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, cacheIntentFilter);
        }

        if (saverReceiver == null) {
            IntentFilter saverIntentFilter = new IntentFilter("com.ixdelin.djabanglagidimanamp3.AudioCacheSaver.broadcast.SAVED");
            saverIntentFilter.addAction("com.ixdelin.djabanglagidimanamp3.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter.addAction("com.ixdelin.djabanglagidimanamp3.AudioCacheSaver.broadcast.ERROR");
            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverIntentFilter);
                // Starting from an empty key lets the first startSave for any name pass its
                // duplicate check; loadingKey is reset the same way below.
                pendingSaveKey = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderIntentFilter = new IntentFilter("com.ixdelin.djabanglagidimanamp3.AudioCacheLoader.broadcast.LOADED");
            loaderIntentFilter.addAction("com.ixdelin.djabanglagidimanamp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderIntentFilter.addAction("com.ixdelin.djabanglagidimanamp3.AudioCacheLoader.broadcast.CANCELLED");
            loaderIntentFilter.addAction("com.ixdelin.djabanglagidimanamp3.AudioCacheLoader.broadcast.ERROR");
            loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderIntentFilter);
                loadingKey = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterIntentFilter = new IntentFilter("com.ixdelin.djabanglagidimanamp3.AudioCacheUpdater.broadcast.SAVED");
            updaterIntentFilter.addAction("com.ixdelin.djabanglagidimanamp3.AudioCacheUpdater.broadcast.CANCELLED");
            updaterIntentFilter.addAction("com.ixdelin.djabanglagidimanamp3.AudioCacheUpdater.broadcast.ERROR");
            updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, updaterIntentFilter);
        }
    }

    /**
     * Dispatches on the action: START only makes sure the service runs with its receivers
     * registered by onCreate, and SET_ITEM is accepted without effect. START_NOT_STICKY means the
     * system does not recreate the service on its own after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String msgAction= intent.getAction();
        if (!msgAction.equals("com.ixdelin.djabanglagidimanamp3.AudioCache.action.START")) {

            // With no FILENAME extra the current cache name is used, so a bare SAVE_CACHE saves
            // the active cache; with ONLY_IF_CHANGED set the save runs only when a change came
            // after the last confirmed save.
            if (msgAction.equals("com.ixdelin.djabanglagidimanamp3.AudioCache.action.SAVE_CACHE")) {
                String sourceName  = intent.getStringExtra("com.ixdelin.djabanglagidimanamp3.extra.FILENAME");
                if (((sourceName==null)||(sourceName.length()==0))&&
                    ((currentName!=null)&&(currentName.length()>0))) {
                    sourceName = currentName;
                }
                boolean onlyIfChanged = intent.getBooleanExtra("com.ixdelin.djabanglagidimanamp3.extra.ONLY_IF_CHANGED", false);
                if ((!onlyIfChanged)||(hasUnsavedChanges()))
                    saveFile(sourceName);

            } else if (msgAction.equals("com.ixdelin.djabanglagidimanamp3.AudioCache.action.LOAD_CACHE")) {
                // Same name fallback as SAVE_CACHE; startLoad then drops an empty name or a name
                // that is already loading.
                String sourceName  = intent.getStringExtra("com.ixdelin.djabanglagidimanamp3.extra.FILENAME");
                if (((sourceName==null)||(sourceName.length()==0))&&
                    ((currentName!=null)&&(currentName.length()>0))) {
                    sourceName = currentName;
                }
                startLoad(sourceName);

            } else if (msgAction.equals("com.ixdelin.djabanglagidimanamp3.AudioCache.action.SET_ITEM")) {
                // Nothing to do for this action.

            } else if (msgAction.equals("com.ixdelin.djabanglagidimanamp3.AudioCache.action.DOWNLOAD")) {
                    // The download extras go straight to enqueueDownload; a missing FROM_URI
                    // leaves sourceName null, which enqueueDownload answers with false after
                    // taking and giving back one notification count.
                    String sourceName  = intent.getStringExtra("com.ixdelin.djabanglagidimanamp3.extra.FROM_URI");
                    boolean overwrite  = intent.getBooleanExtra("com.ixdelin.djabanglagidimanamp3.extra.OVERWRITE", false);
                    boolean autoplay   = intent.getBooleanExtra("com.ixdelin.djabanglagidimanamp3.extra.AUTOPLAY", false);
                    PendingIntent onComplete = intent.getParcelableExtra("com.ixdelin.djabanglagidimanamp3.extra.AUTOPLAY_INTENT");
                enqueueDownload(sourceName, overwrite, autoplay, onComplete);

            } else if (msgAction.equals("com.ixdelin.djabanglagidimanamp3.AudioCache.action.DELETE")) {
                    // Deletion also needs a network connection and a cached item, as checked in
                    // deleteCached.
                    String sourceName  = intent.getStringExtra("com.ixdelin.djabanglagidimanamp3.extra.FROM_URI");
                deleteCached(sourceName);
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Saves the current map under the given name, which need not be currentName.
     */
    private void saveFile(String fileName) {
        startSave(fileName, currentMap);
    }

    /**
     * Only the name travels in the intent; the map itself is put into the static registry under
     * that name, where getMap finds it. pendingSaveKey is set before the service starts, so calls
     * made before the saver replies are covered by the check. A null or empty name, or a null map,
     * does nothing.
     */
    private void startSave(String saveName, AudioCacheMap cacheMap) {
        // A save that is already pending for this name is not started again
        if ( (saveName != null)&&(saveName.length() > 0) &&
             (cacheMap != null)&&(!saveName.equals(pendingSaveKey)) ) {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            putMap(saveName, cacheMap);
            saveIntent.putExtra("com.ixdelin.djabanglagidimanamp3.extra.FILENAME", saveName);
            pendingSaveKey = saveName;
                // ContextCompat.startForegroundService calls startForegroundService on Android O
                // and later and startService before that.
                ContextCompat.startForegroundService(this, saveIntent);
        }
    }

    /**
     * Plain load of a cache file; the reply is a LOADED broadcast without MERGE_AND_DELETE,
     * applied only if the name is still currentName. Setting loadingKey first blocks repeats of
     * this name until a reply clears it, and clearing a matching nextKey keeps the saver receiver
     * from starting the same load again.
     */
    final void startLoad(final String loadKey) {
        if ((loadKey != null)&&(loadKey.length() > 0)&&
            (!loadKey.equals(loadingKey))) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.ixdelin.djabanglagidimanamp3.extra.FILENAME", loadKey);
            loadingKey = loadKey;
            startService(loadIntent);
            if (loadingKey.equals(nextKey)) {
                nextKey = "";
            }
        }
    }

    /**
     * Registry of cache maps by file name, created on the first putMap. Being static, it is shared
     * by every instance of the service in the process and outlives onDestroy, which only drops
     * currentMap. ConcurrentHashMap takes no null keys or values, which the checks in putMap and
     * getMap keep out.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * A null map removes the name's entry, and a null or empty name is ignored. Example:
     * putMap("a", m) followed by putMap("a", null) leaves no entry for "a".
     */
    public static void putMap(String key, AudioCacheMap cacheMap) {
        if ((key != null)&&(key.length() > 0)) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (cacheMap != null)
                     cacheMaps.put(key, cacheMap);
                else cacheMaps.remove(key);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the first putMap, or for a name with no entry.
     */
    public static AudioCacheMap getMap(String key) {
        return ((key != null)&&(key.length() > 0)&&(cacheMaps != null)) ?
            cacheMaps.get(key) : null;
    }

    /**
     * Asks the loader to read another cache file so it can be merged into the active cache; its
     * LOADED reply carries MERGE_AND_DELETE and is applied by mergeAndDelete. loadingKey is left
     * alone, so this load neither blocks nor is blocked by startLoad, and ERROR replies for it are
     * ignored by the loader receiver.
     */
    public final void loadAndMerge(String sourceName) {
        if (sourceName.length() > 0) {
            // A missing preference reads as false, so a name keeps being loaded until markNotFound
            // flags it.
            boolean notFound = false;
            // Files that were already merged or not found are skipped
            if (sourceName.length() > 0) {
                SharedPreferences pref = getSharedPreferences(PREF_FILE, MODE_PRIVATE);
                if (pref != null)
                    notFound = pref.getBoolean(PREF_ENTRY_PREFIX_NOT_FOUND + sourceName, false);
            }
            if ((!notFound)&&(!sourceName.equals(currentName))) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                    loadIntent.putExtra("com.ixdelin.djabanglagidimanamp3.extra.FILENAME", sourceName);
                    loadIntent.putExtra("com.ixdelin.djabanglagidimanamp3.extra.MERGE_AND_DELETE", true);
                startService(loadIntent);
            }
        }
    }

    /**
     * Without a registered map, a fresh map becomes current at once and a load is started. Its
     * data arrives later through the LOADED broadcast. With a registered map, the listeners are
     * moved onto it. Either way, with saveChanges the old current map is merged into the new one.
     */
    private void switchTo(String switchName, boolean saveChanges) {
        AudioCacheMap switchMap = getMap(switchName);
        if (switchMap == null) {
            AudioCacheMap oldMap = currentMap;
            currentMap = new AudioCacheMap(mapListener);
            if ((saveChanges)&&(oldMap != null))
                currentMap.mergeFrom(oldMap);
            currentMap.statusListener = statusListener;
            // Registering the fresh map lets getMap return it while the load runs, so the later
            // switchTo from the LOADED handler finds this same instance.
            putMap(switchName, currentMap);
            startLoad(switchName);

        } else {
            switchMap.deleteCallback = mapListener;
            switchMap.statusListener = statusListener;
            // The identity check keeps a map from merging its own entries into itself when the
            // registered map already is the current one.
            if ((saveChanges)&&(currentMap != null)&&(switchMap != currentMap))
                switchMap.mergeFrom(currentMap);
            currentMap = switchMap;
        }
        // currentName changes only after currentMap points at the chosen map, so both fields name
        // the same cache when the method returns.
        currentName = switchName;
    }

    /**
     * Example: with "a" current, setCurrent("b") starts a save of "a" and then calls switchTo("b",
     * false), so entries changed in "a" do not reach "b". The same name returns at once, an empty
     * name does nothing, and with a null current map the method goes straight to switchTo without
     * saving.
     */
    public final void setCurrent(String switchName) {
        if (switchName.length() > 0) {

            if (currentMap != null) {
                if (switchName.equals(currentName))
                    return;

                // Without a current name the current map is merged into the new one,
                // otherwise it is saved under its own name first.
                if ((currentName == null)||(currentName.length() <= 0)) {
                    switchTo(switchName, true);
                    return;
                }
                putMap(currentName, currentMap);
                saveFile(currentName);
            }
            switchTo(switchName, false);
        }
    }


    // --- Change detection ----------------

    private boolean hasUnsavedChanges() {
        // Equal timestamps count as saved, so a change and a save in the same millisecond leave
        // nothing to flush.
        return lastChangeTime > lastSaveTime;
    }


    // --- Queue-related convenience functions ----------------------------------------------

    private void markQueued(String fromURI) {
        // The set is created on first use and dropped again by removeQueued when empty; adding a
        // URI twice keeps one entry.
        if (queuedKeys == null)
            queuedKeys = new ArraySet<String>();
        queuedKeys.add(fromURI);
    }

    /**
     * A null URI or an absent set reads as not queued.
     */
    final boolean isQueued(String fromURI) {
        return ((queuedKeys != null)&&(fromURI != null)&&(queuedKeys.contains(fromURI)));
    }


    // --- Usable public interface methods (may or may not lead to asynchronous operation) ------------

    public final boolean download(final String sourceName) {
        return enqueueDownload( sourceName, false, false, null);
    }

    /**
     * One builder is kept and reused for every build, so values set on it, such as the progress
     * bar set from PROGRESS broadcasts, carry into later notifications until set again. Alerting
     * only once keeps the frequent progress updates silent after the first.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                        new NotificationCompat.Builder(getApplicationContext(), AUTOPLAY_CHANNEL_ID);
                notificationBuilder.setContentTitle(this.getString(R.string.status_downloading))
                                   .setCategory(Notification.CATEGORY_SERVICE)
                                   .setSmallIcon(android.R.drawable.stat_sys_download)
                                   .setTicker("")
                                   .setOnlyAlertOnce(true)
                                   .setOngoing(true)
                                   .setShowWhen(false)
                                   ;
        }
        return notificationBuilder;
    }

    /**
     * A URI already queued returns true without a second count. Otherwise one count is taken and
     * the service goes foreground before any check, and each path that does not leave a download
     * running calls finishDownload to give it back. Example: a cached item whose file exists is
     * set READY, ALREADY_IN_CACHE is broadcast and true returned with the count released; offline,
     * false is returned after the same release.
     */
    public final boolean enqueueDownload(   final String sourceName, final boolean overwrite,
                                            final boolean autoplay, final PendingIntent onComplete) {
        if (isQueued(sourceName))
            return true;
        Notification n = getNotificationBuilder()
                            .setContentText("")
                            .build();
        activeDownloads++;
        startForeground(R.id.audio_download_notification, n);
        if ((  currentMap != null)&&
            (sourceName != null)&&(sourceName.length() > 0)) {
            // overwrite only decides whether an existing cached file answers the request; a map
            // entry whose file has vanished falls through to a new download.
            if ((!overwrite)&&(currentMap.isInCache(sourceName))) {
                String cachedPath = currentMap.getPath(sourceName);
                if (new File(cachedPath).exists()) {
                    currentMap.setState(sourceName, CacheItem.CacheState.READY);
                    Intent message = new Intent();
                    message.setAction("com.ixdelin.djabanglagidimanamp3.AudioCache.broadcast.ALREADY_IN_CACHE");
                    message.addCategory(Intent.CATEGORY_DEFAULT);
                    message.putExtra("com.ixdelin.djabanglagidimanamp3.extra.FROM_URI", sourceName);
                    message.putExtra("com.ixdelin.djabanglagidimanamp3.extra.TO_PATH", cachedPath);
                    broadcastManager.sendBroadcast(message);
                    finishDownload();
                    return true;
                }
            }
            // Offline, or with no map or an empty URI, the code falls through to the release below
            // and returns false.
            if (NetworkState.isOnline()) {
                currentMap.setState(sourceName, CacheItem.CacheState.QUEUED);

                // The cache folder may not exist yet
                File target = new File(currentMap.directory());
                target.mkdirs();

                // The temporary path is stored on the item before FileDownloader starts, so
                // getPath returns it while the download runs and the intent below reads it back
                // from the map.
                String toPath = currentMap.tempPathFor(sourceName);
                currentMap.setPath(sourceName, toPath);

                Intent fileIntent = new Intent( this , FileDownloader.class );
                    fileIntent.putExtra( "com.ixdelin.djabanglagidimanamp3.extra.FROM_URI", sourceName );
                    fileIntent.putExtra( "com.ixdelin.djabanglagidimanamp3.extra.TO_PATH",  currentMap.getPath(sourceName));
                    fileIntent.putExtra( "com.ixdelin.djabanglagidimanamp3.extra.ACCEPT_HEADER", "audio/*" );
                    fileIntent.putExtra( "com.ixdelin.djabanglagidimanamp3.extra.AUTOPLAY", autoplay);
                    // The cache name at request time tags the download; the receiver compares it
                    // with currentName later, and if the active cache changed meanwhile, the
                    // result is also recorded in the tagged cache through AudioCacheUpdater.
                    fileIntent.putExtra( "com.ixdelin.djabanglagidimanamp3.extra.AUDIO_CACHE_FILENAME", currentName);
                    fileIntent.putExtra( "com.ixdelin.djabanglagidimanamp3.extra.TIMESTAMP", System.currentTimeMillis());
                    if (onComplete != null) {
                        fileIntent.putExtra("com.ixdelin.djabanglagidimanamp3.extra.AUTOPLAY_INTENT", onComplete);
                    }
                    fileIntent.putExtra( "com.ixdelin.djabanglagidimanamp3.extra.OVERWRITE", false);
                    // HTML pages are not accepted as audio
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                    unacceptableMimeTypes.add("text/html");
                fileIntent.putStringArrayListExtra("com.ixdelin.djabanglagidimanamp3.extra.UNACCEPTABLE_MIME_TYPES",
                    unacceptableMimeTypes);
                startService(fileIntent);
                // The mark lets a repeated request return early and tells the receivers that this
                // download holds a count they must release when it ends.
                markQueued(sourceName);
                return true;
            }
        }
        finishDownload();
        return false;
    }

    /**
     * Only a QUEUED or DOWNLOADING item is cancelled; the state change and the release of its
     * count wait for FileDownloader's CANCELLED broadcast. Items in other states are left as they
     * are.
     */
    public final void cancelDownload(final String downloadName) {
        if ( (  currentMap != null)&&
             (downloadName != null)&&(downloadName.length() > 0)) {

            CacheItem.CacheState state = currentMap.getState(downloadName);
            if ((state == CacheItem.CacheState.QUEUED)||(state == CacheItem.CacheState.DOWNLOADING)) {
                Intent cancelIntent = new Intent( "com.ixdelin.djabanglagidimanamp3.FileDownloader.action.CANCEL",
                                                  null, getApplicationContext(), FileDownloader.class);
                    cancelIntent.putExtra( "com.ixdelin.djabanglagidimanamp3.extra.FROM_URI", downloadName);
                    cancelIntent.putExtra( "com.ixdelin.djabanglagidimanamp3.extra.TIMESTAMP", System.currentTimeMillis());
                    cancelIntent.putExtra( "com.ixdelin.djabanglagidimanamp3.extra.AUDIO_CACHE_FILENAME", currentName);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns true once the checks pass, even when the path is empty and nothing changes; false
     * with no map, an empty URI, no network or an uncached item. An existing file goes to
     * FileCheckTask, whose callback either resets the item and broadcasts DELETED or broadcasts an
     * error naming the path; a file already gone resets the item at once without a broadcast.
     */
    public final boolean deleteCached(final String sourceName) {
        if ((currentMap != null )&&(sourceName != null)&&(sourceName.length() >0)&&
            (NetworkState.isOnline())&&(currentMap.isInCache(sourceName))) {
            final String filePath = currentMap.getPath(sourceName);
            if  ((filePath != null) && (filePath.length() > 0)) {
                if (new File(filePath).exists()) {
                    FileCheckTask task = new FileCheckTask(new FileCheckTask.FileCheckCallback() {

                        @Override
                        public void onChecked(boolean deleted) {
                            if (deleted) {
                                currentMap.setDownloaded(sourceName, false);
                                currentMap.setState(sourceName, CacheItem.CacheState.READY);
                                broadcastDeleted(sourceName, filePath);
                            } else {
                                broadcastErrorMessage(sourceName,
                                    getString(R.string.unable_to_delete_file, filePath));
                            }
                        }
                    });
                    task.execute(filePath);
                } else {
                    currentMap.setDownloaded(sourceName, false);
                    currentMap.setState(sourceName, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }


    /**
     * Without a map, CacheItem.empty() is returned rather than null.
     */
    public final CacheItem getItem(final String itemName) {
        return (currentMap != null) ?
            currentMap.getItem(itemName) :
            CacheItem.empty();
    }

    /**
     * This and the queries and setters below forward to the current map; with no map the queries
     * answer false or an empty path and the setters do nothing.
     */
    public final boolean isTracked(String fileName) {
        return (currentMap != null) ?
            currentMap.isTracked(fileName) : false;
    }

    public final boolean isInCache(String fileName) {
        return (currentMap != null) ?
            currentMap.isInCache(fileName) : false;
    }


    public final void setDownloadFlag(String fileName, boolean downloaded) {
        if (currentMap != null)
            currentMap.setDownloaded(fileName, downloaded);
     }

    public final void setProgress(String fileName, int progress) {
        if (currentMap != null)
            currentMap.setProgress(fileName, progress);
    }

    public final void setState(String fileName, CacheItem.CacheState state) {
        if (currentMap != null)
            currentMap.setState(fileName, state);
    }

    public final String getPath(String fileName) {
        return currentMap != null ?
               currentMap.getPath(fileName) :
               "";
    }


    /**
     * Receivers are removed first so no helper result is applied while the service shuts down.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveKey = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingKey = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The flush runs while currentMap still exists, since startSave needs the map; the saver's
        // reply is not received here any more.
        flushIfChanged();
        // Detach the listeners from the map before letting it go
        if (currentMap != null) {
            // The map can stay in the static registry after the service is gone, so its listeners
            // must not keep calling into this instance.
            currentMap.statusListener = null;
            currentMap.deleteCallback = null;
        }
        currentMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved( Intent rootIntent ) {
        super.onTaskRemoved( rootIntent );
    }

    @Override
    public void onLowMemory () {
        super.onLowMemory();
    }


    /**
     * Returning true makes the system call onRebind, rather than onBind, when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Each bind hands out a new ServiceBinder built around this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Set in onCreate; every result goes out through LocalBroadcastManager, so only receivers in
     * this process see it.
     */
    LocalBroadcastManager broadcastManager;

        /**
         * Sent for a finished download, from both the downloader and the updater receivers, with
         * the source URI and the file path.
         */
        final void broadcastDownloaded(String fromURI, String path) {
            Intent broadcast = new Intent();
            broadcast.setAction("com.ixdelin.djabanglagidimanamp3.AudioCache.broadcast.DOWNLOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.ixdelin.djabanglagidimanamp3.extra.FROM_URI", fromURI);
            broadcast.putExtra("com.ixdelin.djabanglagidimanamp3.extra.TO_PATH", path);
            broadcastManager.sendBroadcast(broadcast);
        }

        /**
         * LOADED is sent after a plain load of the current cache is applied or after a successful
         * merge.
         */
        final void broadcastLoaded(String fileName) {
            Intent broadcast = new Intent();
            broadcast.setAction("com.ixdelin.djabanglagidimanamp3.AudioCache.broadcast.LOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.ixdelin.djabanglagidimanamp3.extra.FILENAME", fileName);
            broadcastManager.sendBroadcast(broadcast);
        }

        /**
         * Sent for a cancelled load or save, naming the file.
         */
        final void broadcastCancelled(String fileName) {
            Intent broadcast = new Intent();
            broadcast.setAction("com.ixdelin.djabanglagidimanamp3.AudioCache.broadcast.CANCELLED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.ixdelin.djabanglagidimanamp3.extra.FILENAME", fileName);
            broadcastManager.sendBroadcast(broadcast);
        }

        final void broadcastDeleted(String fromURI, String path) {
            Intent broadcast = new Intent();
            broadcast.setAction("com.ixdelin.djabanglagidimanamp3.AudioCache.broadcast.DELETED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.ixdelin.djabanglagidimanamp3.extra.FROM_URI", fromURI);
            broadcast.putExtra("com.ixdelin.djabanglagidimanamp3.extra.TO_PATH", path);
            broadcastManager.sendBroadcast(broadcast);
        }

            /**
             * Generic error with an empty FILE extra and no message, used when no text is known.
             */
            final void broadcastError() {
                Intent broadcast = new Intent();
                broadcast.setAction("com.ixdelin.djabanglagidimanamp3.AudioCache.broadcast.ERROR");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.ixdelin.djabanglagidimanamp3.extra.FILE", "");
                broadcastManager.sendBroadcast(broadcast);
            }

            /**
             * Error carrying a message text, used for failed deletes and for download errors that
             * came with a message.
             */
            final void broadcastErrorMessage( String fileName, String message) {
                Intent broadcast = new Intent();
                broadcast.setAction("com.ixdelin.djabanglagidimanamp3.AudioCache.broadcast.ERROR");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.ixdelin.djabanglagidimanamp3.extra.ERROR_MESSAGE", message);
                broadcast.putExtra("com.ixdelin.djabanglagidimanamp3.extra.FILE", fileName);
                broadcastManager.sendBroadcast(broadcast);
            }

        // Flags a saved cache file so that loadAndMerge() skips it later
        private static void markNotFound(Context context, String fileName) {
            // apply() writes the flag asynchronously; loadAndMerge reads it back under the same
            // prefixed key.
            if ((fileName != null)&&(fileName.length() > 0)) {
                SharedPreferences pref = context.getSharedPreferences(PREF_FILE, MODE_PRIVATE);
                if (pref != null) {
                    SharedPreferences.Editor edit = pref.edit();
                    if (edit != null) {
                        edit.putBoolean(PREF_ENTRY_PREFIX_NOT_FOUND + fileName, true);
                        edit.apply();
                    }
                }
            }
        }


    /**
     * Called from the status listener on each item change and after a load is applied.
     */
    private void markChanged() {
        lastChangeTime = System.currentTimeMillis();
    }

    /**
     * Called only when the saver confirms the pending save.
     */
    private void markSaved() {
        lastSaveTime = System.currentTimeMillis();
    }

    /**
     * Example: with "main" current and "old" loaded, the map registered as "old" takes the
     * listeners and the entries of "main", becomes currentMap and is registered as "main"; then
     * the stored "old" file is deleted, flagged as not found and its registry entry removed.
     * Returns false, changing nothing, for an empty name, the current name or a name with no
     * registered map.
     */
    private boolean mergeAndDelete(String fileName) {
        boolean mergeOk = true;
        if ((fileName != null)&&(fileName.length() > 0)&&
            (!fileName.equals(currentName))) {
            AudioCacheMap cacheMap = getMap(fileName);
            if (cacheMap != null) {
                if (cacheMap != null) {
                    cacheMap.deleteCallback = mapListener;
                    cacheMap.statusListener = statusListener;
                    if ((cacheMap != currentMap)&&(currentMap != null))
                        cacheMap.mergeFrom(currentMap);
                    currentMap = cacheMap;
                    putMap(currentName, currentMap);
                }

                // getFileStreamPath resolves the name inside the app's private files directory;
                // deletion runs on FileCheckTask and its result is not used.
                final File file = getFileStreamPath(fileName);
                final String filePath = file.getAbsolutePath();
                if (file.exists()) {
                     FileCheckTask task = new FileCheckTask(new FileCheckTask.FileCheckCallback() {
                            @Override
                            public void onChecked(boolean deleted) {
                                // The result is not needed here
                            }
                        });
                    task.execute(filePath);
                }
                // Flagging the name makes loadAndMerge skip it later, and removing its registry
                // entry leaves the merged map reachable only under currentName.
                markNotFound(this, fileName);
                if ((fileName != null)&&(fileName.length() > 0)&&
                    (cacheMaps != null)) {
                        cacheMaps.remove(fileName);
                }
            } else {
                mergeOk = false;
            }
        } else {
            mergeOk = false;
        }
        return mergeOk;
    }

    /**
     * Dropping the empty set makes the null check in isQueued cover the empty case; markQueued
     * recreates it.
     */
    private void removeQueued(String fromUri) {
        if (queuedKeys != null) {
            queuedKeys.remove(fromUri);
            if (queuedKeys.isEmpty())
                queuedKeys = null;
        }
    }

    /**
     * Example: with two downloads running, the first end takes the count from 2 to 1 with no other
     * effect and the second takes it to 0. A surplus call at 0 gives -1, which is clamped back to
     * 0, so the next download starts counting from 0.
     */
    private void finishDownload() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            // No downloads left: save pending changes and drop the notification
            flushIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Saves under currentName, so with an empty name startSave drops the save and the changes
     * wait; a save for the same name already pending is dropped as well.
     */
    private void flushIfChanged() {
        // Saves the current map if it changed since the last save
        boolean haveChanged = hasUnsavedChanges();
        if (haveChanged) {
            startSave(currentName, currentMap);
        }
    }

    /**
     * Hands a finished download to AudioCacheUpdater; all three strings must be non-empty. The
     * download broadcast's extras, including AUTOPLAY and AUTOPLAY_INTENT, are copied first and
     * the three named extras set afterwards, so the values given here win over copied ones under
     * the same keys.
     */
    private void startUpdater( final String cacheName, final String fromURI,
                                                          final String toPath, final Intent sourceIntent) {
        if ((cacheName == null)||(cacheName.isEmpty()))
            return;

        if ((fromURI == null)||(fromURI.isEmpty()))
            return;

        if ((toPath == null)||(toPath.isEmpty()))
            return;

        Intent intent = new Intent("com.ixdelin.djabanglagidimanamp3.AudioCacheUpdater.action.SET_DOWNLOADED",
                                   null, getApplicationContext(), AudioCacheUpdater.class);
        if (sourceIntent != null)
            intent.putExtras(sourceIntent.getExtras());

        intent.putExtra("com.ixdelin.djabanglagidimanamp3.extra.AUDIO_CACHE_FILENAME", cacheName);
        intent.putExtra("com.ixdelin.djabanglagidimanamp3.extra.KEY", fromURI);
        intent.putExtra("com.ixdelin.djabanglagidimanamp3.extra.PATH", toPath);

        ContextCompat.startForegroundService(this, intent);
    }


    /**
     * Turns FileDownloader results into item states, notifications and AudioCache broadcasts. A
     * result belongs to the active cache when its tag equals currentName; otherwise it still
     * updates the current map if that map tracks the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

         @Override
         public void onReceive( Context context, Intent intent ) {
                String action = intent.getAction();

                // Whether the download belongs to the cache that is currently active
                String cacheName = intent.getStringExtra("com.ixdelin.djabanglagidimanamp3.extra.AUDIO_CACHE_FILENAME");
                boolean matchesFilter = (cacheName != null)&&(cacheName.equals(currentName));

                if ("com.ixdelin.djabanglagidimanamp3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                    String fromUri = intent.getStringExtra("com.ixdelin.djabanglagidimanamp3.extra.FROM_URI");
                    if ((fromUri != null)&&(fromUri.length() > 0)&&
                        ((matchesFilter)||(currentMap.isTracked(fromUri)))) {
                        String toPath = intent.getStringExtra("com.ixdelin.djabanglagidimanamp3.extra.TO_PATH");
                            currentMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // Downloads first seen here are marked as queued and counted, so their
                        // end does not finish a download that is still running.
                        if (!isQueued(fromUri))
                            activeDownloads++;
                        markQueued(fromUri);
                            // The event is passed on under the AudioCache DOWNLOADING action with
                            // the URI and target path.
                            Intent message = new Intent();
                            message.setAction("com.ixdelin.djabanglagidimanamp3.AudioCache.broadcast.DOWNLOADING");
                            message.addCategory(Intent.CATEGORY_DEFAULT);
                            message.putExtra("com.ixdelin.djabanglagidimanamp3.extra.FROM_URI", fromUri);
                            message.putExtra("com.ixdelin.djabanglagidimanamp3.extra.TO_PATH", toPath);
                            broadcastManager.sendBroadcast(message);

                    }
                }

                // For a tracked item the downloaded flag and state are set and any autoplay intent
                // is sent, ignoring one that was cancelled. A result tagged with another cache
                // name is then also passed to the updater.
                if ("com.ixdelin.djabanglagidimanamp3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                    String fromUri = intent.getStringExtra("com.ixdelin.djabanglagidimanamp3.extra.FROM_URI");
                    if ((fromUri != null)&&(fromUri.length() > 0)) {
                        if ((matchesFilter)||(currentMap.isTracked(fromUri))) {
                            String toPath = intent.getStringExtra("com.ixdelin.djabanglagidimanamp3.extra.TO_PATH");
                                currentMap.setDownloaded(fromUri, true);
                                currentMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                            boolean autoplay = intent.getBooleanExtra("com.ixdelin.djabanglagidimanamp3.extra.AUTOPLAY", false);
                            if (autoplay) {
                                PendingIntent onComplete = intent .getParcelableExtra("com.ixdelin.djabanglagidimanamp3.extra.AUTOPLAY_INTENT");
                                if (onComplete != null) {
                                    try {
                                        onComplete.send();
                                    } catch (PendingIntent.CanceledException e) {
                                    }
                                }
                            }
                                    // mustFinish must be read before removeQueued, which clears
                                    // the mark isQueued tests. Example: a download started under
                                    // "a" ends while "b" is active and tracks it; "b" is updated
                                    // and the count released here, and when the updater's SAVED
                                    // arrives the URI is no longer queued, so it only broadcasts
                                    // DOWNLOADED without a second release.
                                    boolean mustFinish = (matchesFilter)||(isQueued(fromUri));
                                removeQueued(fromUri);

                                    broadcastDownloaded(fromUri, toPath);

                                if (mustFinish) {
                                    finishDownload();
                                }
                        }

                        if (!matchesFilter) {
                        String toPath = intent.getStringExtra("com.ixdelin.djabanglagidimanamp3.extra.TO_PATH");

                        // Records the download in the cache it was started for
                        startUpdater(cacheName, fromUri, toPath, intent);
                        }
                    }
                    return;
                }

                // Updates the shared notification with the file-name part of the target path and
                // the byte progress, cast to int for setProgress.
                if ("com.ixdelin.djabanglagidimanamp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                    String fromUri = intent.getStringExtra("com.ixdelin.djabanglagidimanamp3.extra.FROM_URI");
                    if ((fromUri != null)&&(fromUri.length() > 0)&&
                        ((matchesFilter)||(currentMap.isTracked(fromUri)))) {
                        long progressBytes  = intent.getLongExtra("com.ixdelin.djabanglagidimanamp3.extra.PROGRESS_BYTES", 0);
                        long totalBytes     = intent.getLongExtra("com.ixdelin.djabanglagidimanamp3.extra.TOTAL_BYTES", 0);
                        String toPath       = intent.getStringExtra("com.ixdelin.djabanglagidimanamp3.extra.TO_PATH");
                        String filename     = (toPath != null) ? fileName(toPath) : "" ;

                        Notification n = getNotificationBuilder()
                                            .setContentText(filename)
                                            .setProgress((int)totalBytes, (int)progressBytes, false)
                                            .build();
                        notificationManager.notify(R.id.audio_download_notification, n);
                    }
                    return;
                }

                if ("com.ixdelin.djabanglagidimanamp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                    String fromUri      = intent.getStringExtra("com.ixdelin.djabanglagidimanamp3.extra.FROM_URI");
                    if ((fromUri != null)&&(fromUri.length() > 0)&&
                        ((matchesFilter)||(currentMap.isTracked(fromUri)))) {
                        // The count is released only for results of the active cache or downloads
                        // this service queued, so a result for an uncounted download leaves the
                        // other downloads' counts alone.
                        currentMap.setState(fromUri, CacheItem.CacheState.CANCELLED);
                        if ((matchesFilter)||(isQueued(fromUri))) {
                            removeQueued(fromUri);
                            finishDownload();
                        }
                    }
                    return;
                }

                // A message from the downloader is passed on; without one a generic error is sent.
                // The count is released under the same rule as for CANCELLED.
                if ("com.ixdelin.djabanglagidimanamp3.FileDownloader.broadcast.ERROR".equals(action)) {
                    String fromUri      = intent.getStringExtra("com.ixdelin.djabanglagidimanamp3.extra.FROM_URI");
                    if ((fromUri != null)&&(fromUri.length() > 0)&&
                        ((matchesFilter)||(currentMap.isTracked(fromUri)))) {
                            currentMap.setState(fromUri, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.ixdelin.djabanglagidimanamp3.extra.ERROR_MESSAGE");
                        if ((errorMessage != null)&&(errorMessage.length() > 0)) {
                            broadcastErrorMessage(fromUri, errorMessage);
                        } else {
                            broadcastError();
                        }
                        if ((matchesFilter)||(isQueued(fromUri))) {
                            removeQueued(fromUri);
                            finishDownload();
                        }
                    }
                    return;
                }
         }
    }

    /**
     * Applies loader results. A plain LOADED is used only when the name is still currentName, so a
     * load overtaken by a later switch is dropped; switchTo(name, true) then takes the map
     * registered under that name and, if it differs from currentMap, merges the current entries
     * into it.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive( Context context, Intent intent ) {
                String action = intent.getAction();

                if ("com.ixdelin.djabanglagidimanamp3.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                    String fileName         = intent.getStringExtra("com.ixdelin.djabanglagidimanamp3.extra.FILENAME");
                    if ((fileName != null)&&(fileName.length() > 0)) {
                        // Merge loads go to mergeAndDelete and are announced only if it succeeds;
                        // loadingKey is untouched because loadAndMerge does not set it.
                        boolean mergeAndDelete = intent .getBooleanExtra("com.ixdelin.djabanglagidimanamp3.extra.MERGE_AND_DELETE", false);
                        if (mergeAndDelete) {
                            if (mergeAndDelete(fileName)) {
                                markChanged();
                                broadcastLoaded(fileName);
                            }

                        } else if (fileName.equals(currentName)) {
                            switchTo(fileName, true);
                            if (fileName.equals(nextKey))
                                nextKey = "";
                            markChanged();
                            broadcastLoaded(fileName);
                            loadingKey = "";
                        }
                    }
                    return;
                }
                // Only the load named in loadingKey is reported; replies for other names are
                // ignored.
                if ("com.ixdelin.djabanglagidimanamp3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                    String fileName         = intent.getStringExtra("com.ixdelin.djabanglagidimanamp3.extra.FILENAME");
                    if ((fileName != null)&&(fileName.equals(loadingKey))) {
                        broadcastCancelled(fileName);
                        loadingKey = "";
                    }
                    return;
                }
                if ("com.ixdelin.djabanglagidimanamp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                    String fileName         = intent.getStringExtra("com.ixdelin.djabanglagidimanamp3.extra.FILENAME");
                    boolean mergeAndDelete  = intent .getBooleanExtra("com.ixdelin.djabanglagidimanamp3.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // Remember the missing file so it is not requested again
                        markNotFound(AudioCacheService.this, fileName);

                    } else if ((fileName != null)&&(fileName.equals(loadingKey))) {
                        // For the pending plain load, a missing file is reported as a generic
                        // error and the load guard is cleared.
                        broadcastError();
                        loadingKey = "";

                    }
                    return;
                }
                // Errors of merge loads are ignored; only the pending plain load is reported and
                // unblocked.
                if ("com.ixdelin.djabanglagidimanamp3.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                    String fileName         = intent.getStringExtra("com.ixdelin.djabanglagidimanamp3.extra.FILENAME");
                    boolean mergeAndDelete  = intent .getBooleanExtra("com.ixdelin.djabanglagidimanamp3.extra.MERGE_AND_DELETE", false);
                    if (!mergeAndDelete) {
                        if ((fileName != null)&&(fileName.equals(loadingKey))) {
                            broadcastError();
                            loadingKey = "";
                        }
                    }
                    return;
                }
         }
    }

    /**
     * Applies saver results for the pending save only. SAVED records the save time, so
     * hasUnsavedChanges stays false until the next change; CANCELLED and ERROR leave the time
     * alone, so a later flushIfChanged still sees the changes. Each outcome clears pendingSaveKey
     * and then starts the deferred load in nextKey, if any.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

         @Override
         public void onReceive( Context context, Intent intent ) {
                String action = intent.getAction();

                if ("com.ixdelin.djabanglagidimanamp3.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                    String key   = intent.getStringExtra("com.ixdelin.djabanglagidimanamp3.extra.FILENAME");
                    if ((key != null)&&(key.equals(pendingSaveKey))) {
                        markSaved();
                        Intent message = new Intent();
                        message.setAction("com.ixdelin.djabanglagidimanamp3.AudioCache.broadcast.SAVED");
                        message.addCategory(Intent.CATEGORY_DEFAULT);
                        message.putExtra("com.ixdelin.djabanglagidimanamp3.extra.FILENAME", key);
                        broadcastManager.sendBroadcast(message);
                        pendingSaveKey = "";
                        if ((nextKey != null)&&(nextKey.length() > 0)) {
                            startLoad(nextKey);
                            nextKey = "";
                        }
                    }
                    return;
                }

                if ("com.ixdelin.djabanglagidimanamp3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                    String key = intent.getStringExtra("com.ixdelin.djabanglagidimanamp3.extra.FILENAME");
                    if ((key != null)&&(key.equals(pendingSaveKey))) {
                        broadcastCancelled(key);
                        pendingSaveKey = "";
                        if ((nextKey != null)&&(nextKey.length() > 0)) {
                            startLoad(nextKey);
                            nextKey = "";
                        }
                    }
                    return;
                }

                if ("com.ixdelin.djabanglagidimanamp3.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                    String key = intent.getStringExtra("com.ixdelin.djabanglagidimanamp3.extra.FILENAME");
                    if ((key != null)&&(key.equals(pendingSaveKey))) {
                        broadcastError();
                        pendingSaveKey = "";
                        if ((nextKey != null)&&(nextKey.length() > 0)) {
                            startLoad(nextKey);
                            nextKey = "";
                        }
                    }
                    return;
                }
         }
    }

    /**
     * Handles AudioCacheUpdater results. SAVED sends any autoplay intent carried in its extras and
     * broadcasts DOWNLOADED; the count is released only if the URI is still queued, as when the
     * active cache did not track it and the downloader receiver skipped it. CANCELLED and ERROR
     * only release a queued count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

         @Override
         public void onReceive( Context context, Intent intent ) {
                String action = intent.getAction();

                if ("com.ixdelin.djabanglagidimanamp3.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                    String key   = intent.getStringExtra("com.ixdelin.djabanglagidimanamp3.extra.KEY");
                    if ((key != null)&&(key.length() > 0)) {
                        String path   = intent.getStringExtra("com.ixdelin.djabanglagidimanamp3.extra.PATH");

                        boolean autoplay = intent.getBooleanExtra("com.ixdelin.djabanglagidimanamp3.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent onComplete = intent.getParcelableExtra("com.ixdelin.djabanglagidimanamp3.extra.AUTOPLAY_INTENT");
                            if (onComplete != null) {
                                try {
                                    onComplete.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        if (isQueued(key)) {
                            removeQueued(key);
                            broadcastDownloaded(key, path);
                            finishDownload();

                        } else {
                            broadcastDownloaded(key, path);
                        }
                    }
                    return;
                }

                if ("com.ixdelin.djabanglagidimanamp3.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                    String key = intent.getStringExtra("com.ixdelin.djabanglagidimanamp3.extra.KEY");
                    if ((key != null)&&(key.length() > 0)) {
                        if (isQueued(key)) {
                            removeQueued(key);
                            finishDownload();
                        }
                    }
                    return;
                }

                if ("com.ixdelin.djabanglagidimanamp3.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                    String key = intent.getStringExtra("com.ixdelin.djabanglagidimanamp3.extra.KEY");
                    if ((key != null)&&(key.length() > 0)) {
                        if (isQueued(key)) {
                            removeQueued(key);
                            finishDownload();
                        }
                    }
                    return;
                }
         }
    }


    /**
     * Turns the map's delete results into DELETED or error broadcasts. It is declared before
     * currentMap because field initializers run in text order, and the initializer below passes it
     * to the map.
     */
    private AudioCacheMap.DeleteCallback mapListener = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onResult( String fileName, String fileLink, boolean success) {
            if (success)
                    broadcastDeleted(fileName, fileLink);
            else {
                broadcastErrorMessage( fileName,
                    getString(R.string.unable_to_delete_file, fileLink));
            }
        }
    };
    /**
     * Package-private and replaced by onCreate, switchTo and mergeAndDelete; onDestroy sets it to
     * null.
     */
    AudioCacheMap currentMap = new AudioCacheMap(mapListener);

    /**
     * onCreate, switchTo and mergeAndDelete attach this to the map they make current. Each item
     * state change marks the cache changed, which later drives flushIfChanged, broadcasts
     * STATUS_CHANGE with the state's enum name, and is forwarded to statusCallback when one is
     * set.
     */
    private CacheServiceHolder.StatusCallback statusListener = new CacheServiceHolder.StatusCallback() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState state) {
            markChanged();

            Intent message = new Intent();
            message.setAction("com.ixdelin.djabanglagidimanamp3.AudioCache.broadcast.STATUS_CHANGE");
            message.addCategory(Intent.CATEGORY_DEFAULT);
            message.putExtra("com.ixdelin.djabanglagidimanamp3.extra.STATUS", state.name());
            message.putExtra("com.ixdelin.djabanglagidimanamp3.extra.FILE", key);
            broadcastManager.sendBroadcast(message);
            if (statusCallback != null)
                statusCallback.onStatusChanged(key, state);
        }
    };


    /**
     * Returns the part after the last '/', or after the last '\' when there is no '/'. Examples:
     * "/music/song.mp3" gives "song.mp3", "c:\tmp\a.mp3" gives "a.mp3", a name ending in a
     * separator gives "", and a name with neither separator comes back whole.
     */
    private static String fileName(String sourceName) {
        if (sourceName == null) {
            return "";
        }
        final char slash = '/';
        final char altslash = '\\';
        String fileName = null;
        int slashPos = sourceName.lastIndexOf(slash);
        if (slashPos < 0)
            slashPos = sourceName.lastIndexOf(altslash);
        if (slashPos >= 0) {
            final int fStart = slashPos + 1;
            fileName = sourceName.substring(fStart);
        } else fileName = sourceName;
        return fileName;
    }

}
