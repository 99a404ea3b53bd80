/*
 * Runs playlist loading, expanding and saving on an IntentService worker thread, and reports each
 * outcome as a local broadcast while saving the latest status in shared preferences. A load reads
 * a file through Playlist.PlaylistFile, drops it if it is older than the allowed age, and stores
 * the result in the static currentPlaylist. An expand builds a new playlist from currentPlaylist
 * plus four string-array resources and can then save it. A save writes currentPlaylist to a named
 * file. Cancel is handled in onStartCommand, which sets flags and task states that the worker
 * checks after its blocking steps, so expand and save depend on an earlier load or expand having
 * set currentPlaylist.
 */
package com.ixdelin.djabanglagidimanamp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio599530_PlaylistManager extends IntentService {
    /**
     * Action strings are this stem plus "action.LOAD", "action.EXPAND" and so on, as the constants
     * below show.
     */
    public static String getActionPrefix() {
        return "com.ixdelin.djabanglagidimanamp3.Audio599530.PlaylistManager.";
    }

    /**
     * LOAD, EXPAND and SAVE are handled in onHandleIntent; CANCEL takes effect in onStartCommand.
     */
    private static final String _ActionLoad = "com.ixdelin.djabanglagidimanamp3.Audio599530.PlaylistManager.action.LOAD";
    private static final String _ActionExpand = "com.ixdelin.djabanglagidimanamp3.Audio599530.PlaylistManager.action.EXPAND";
    private static final String _ActionSave = "com.ixdelin.djabanglagidimanamp3.Audio599530.PlaylistManager.action.SAVE";
    private static final String _ActionCancel = "com.ixdelin.djabanglagidimanamp3.Audio599530.PlaylistManager.action.CANCEL";

    /**
     * Extra keys use a stem without the Audio599530 segment, so they cannot be built from
     * getActionPrefix; senders must use these constants.
     */
    private static final String _ExtraFileName = "com.ixdelin.djabanglagidimanamp3.PlaylistManager.extra.FILENAME";
    private static final String _ExtraMaxAgeMillis = "com.ixdelin.djabanglagidimanamp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String _ExtraStatus = "com.ixdelin.djabanglagidimanamp3.PlaylistManager.extra.STATUS";
    private static final String _ExtraPlaylistId = "com.ixdelin.djabanglagidimanamp3.PlaylistManager.extra.PLAYLIST_ID";
    private static final String _ExtraFilesResId = "com.ixdelin.djabanglagidimanamp3.PlaylistManager.extra.FILES_RES_ID";
    private static final String _ExtraTitlesResId = "com.ixdelin.djabanglagidimanamp3.PlaylistManager.extra.TITLES_RES_ID";
    private static final String _ExtraDescriptionsResId = "com.ixdelin.djabanglagidimanamp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String _ExtraTrackTypesResId = "com.ixdelin.djabanglagidimanamp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String _ExtraSaveAfterExpanding = "com.ixdelin.djabanglagidimanamp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Every broadcast action is this prefix plus one of the suffixes below, for example
     * "...PlaylistManager.broadcast.PLAYLIST_LOADED". Receivers must filter on the full string.
     */
    private static final String _BroadcastPrefix = "com.ixdelin.djabanglagidimanamp3.Audio599530.PlaylistManager.broadcast.";
    private static final String _Suffix_Loaded = "PLAYLIST_LOADED";
    private static final String _Suffix_Not_Loaded = "PLAYLIST_NOT_LOADED";
    private static final String _Suffix_Expanded = "PLAYLIST_EXPANDED";
    private static final String _Suffix_Saved = "PLAYLIST_SAVED";
    private static final String _Suffix_Error = "ERROR";

    /**
     * Preferences file shared by setStatus and getStatus; the status is stored as an enum name
     * under the key "STATUS".
     */
    private static final String _PreferencesKey = "com.ixdelin.djabanglagidimanamp3.Audio599530.PlaylistManager";

    /**
     * Volatile because onStartCommand and onDestroy touch these fields while onHandleIntent may be
     * running on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistFile fileTask;
    private volatile Playlist.PlaylistBuilder expandTask;
    /**
     * Once a CANCEL intent sets this, it stays true for the life of this service instance.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;
    /**
     * Static so it outlasts a single intent and service instance in the process; load and expand
     * replace it, and save and expand read it.
     */
    private static Playlist currentPlaylist; // For broadcasting.

    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    public Audio599530_PlaylistManager() {
        super("Audio599530_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any intent is handled, because every broadcast goes through this
        // instance.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel running tasks, but let a save finish.
        if (status != PlaylistStatus.SAVING && fileTask != null) {
            if (fileTask.isLoading()) {
                fileTask.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
            else if (fileTask.isSaving()) {
                fileTask.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }

        // Only a builder that is pending or running is cancelled; a finished one is left as it is.
        if (expandTask != null) {
            if (expandTask.isPending()) {
                expandTask.cancel();
            }
            else if (expandTask.isRunning()) {
                expandTask.cancel();
            }
        }

        super.onDestroy();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread, so a cancel can reach the tasks while the worker
        // is still inside load or build.
        if (intent != null) {
            final String action = intent.getAction();
            if (_ActionCancel.equals(action)) {
                cancelled = true;
                if (fileTask != null) {
                    fileTask.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }

                if (expandTask != null) {
                    expandTask.cancel();
                }

                // The CANCEL intent still passes to super and is queued, but onHandleIntent does
                // nothing with it.
                stopSelf();
            }
        }

        return super.onStartCommand(intent,flags,startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (_ActionLoad.equals(action)) {
            // Status is saved first, so getStatus reports LOADING even when the filename check
            // below fails at once.
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(_ExtraFileName);
            // One day is the default when the extra is absent; createLoadIntent always passes 0,
            // which turns the age check off.
            final long maxAgeMillis = intent.getLongExtra(_ExtraMaxAgeMillis, DateUtils.DAY_IN_MILLIS);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);

            // Cancellation is checked only after the blocking load returns; a builder left
            // cancelled by an earlier expand also counts here.
            if (cancelled || (fileTask != null && fileTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // A null result means stale, not found or a load error; the status set by loadPlaylist
            // travels in the broadcast so receivers can tell which.
            if (newPlaylist == null) {
                Intent broadcast = new Intent();
                broadcast.setAction(_BroadcastPrefix +_Suffix_Not_Loaded);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                broadcast.putExtra(_ExtraStatus, status.name());
                broadcast.putExtra(_ExtraFileName, filename);

                broadcaster.sendBroadcast(broadcast);

                return;
            }

            // Broadcast.
            if (newPlaylist != null) {
                Intent broadcast = new Intent();
                broadcast.setAction(_BroadcastPrefix + _Suffix_Loaded);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                // Stored before sending, so a receiver can read it through getCurrentPlaylist as
                // soon as the broadcast arrives.
                Audio599530_PlaylistManager.currentPlaylist = newPlaylist;
                broadcast.putExtra(_ExtraFileName, filename);
                broadcast.putExtra(_ExtraPlaylistId, newPlaylist.id);

                broadcaster.sendBroadcast(broadcast);
            }
        }

        else if (_ActionExpand.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Expand the playlist that was loaded last.
            final Playlist loadedPlaylist = Audio599530_PlaylistManager.currentPlaylist;
            if (loadedPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlistId = loadedPlaylist.id;

            // A missing extra gives 0, which is not a valid resource ID, so getStringArray would
            // throw; senders must supply all four IDs.
            final int filesArrayId = intent.getIntExtra(_ExtraFilesResId, 0);
            final int titlesArrayId = intent.getIntExtra(_ExtraTitlesResId, 0);
            final int descriptionsArrayId = intent.getIntExtra(_ExtraDescriptionsResId, 0);
            final int trackTypesArrayId = intent.getIntExtra(_ExtraTrackTypesResId, 0);

            final String newFilename = intent.getStringExtra(_ExtraFileName);

            // Saving needs the flag set and a non-empty name; a null name passes this test and is
            // then rejected by savePlaylist with ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(newFilename) && intent.getBooleanExtra(_ExtraSaveAfterExpanding, false);

            Playlist newPlaylist = null;

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            else if (loadedPlaylist != null) {
                Resources r = getResources();
                if (r != null) {
                    // The builder takes the id and client of the loaded playlist, and the header
                    // fields are copied below so the expanded playlist keeps the same handle,
                    // title, footer, image and owner.
                    expandTask = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.client);
                    if (expandTask != null) {
                        // Look up the string arrays by their resource IDs
                        String[] newFiles = r.getStringArray(filesArrayId);
                        String[] newTitles = r.getStringArray(titlesArrayId);
                        String[] newDescriptions = r.getStringArray(descriptionsArrayId);
                        String[] newTrackTypes = r.getStringArray(trackTypesArrayId);

                        expandTask.handle = loadedPlaylist.handle;
                        expandTask.footer = loadedPlaylist.footer;
                        expandTask.title = loadedPlaylist.title;
                        expandTask.largeImageUrl = loadedPlaylist.largeImageUrl;
                        expandTask.ownerClass = loadedPlaylist.ownerClass;

                        // The new tracks come from four parallel arrays, and build produces a new
                        // Playlist instead of changing loadedPlaylist.
                        newPlaylist = expandTask.addTracks(newFiles, newTitles, newDescriptions, newTrackTypes).build();
                    }
                }
            }

            // The builder may have been cancelled from the main thread while build ran, in which
            // case any result is thrown away.
            if (expandTask != null && expandTask.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (newPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            else {
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService is told about the new playlist before receivers get the broadcast.
                AudioService.onPlaylistExpanded(newPlaylist);

                // Broadcast.
                if (newPlaylist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(_BroadcastPrefix + _Suffix_Expanded);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    Audio599530_PlaylistManager.currentPlaylist = newPlaylist;
                    broadcast.putExtra(_ExtraPlaylistId, newPlaylist.id);

                    broadcaster.sendBroadcast(broadcast);
                }

                if (saveAfterExpanding) {
                    // Runs on the same worker thread, so the status goes from EXPANDED to SAVING
                    // and then SAVED or ERROR_SAVING.
                    savePlaylist(newPlaylist, newFilename);
                }
            }
        }

        else if (_ActionSave.equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            String filename = intent.getStringExtra(_ExtraFileName);

            // Saves whatever the last load or expand stored; if neither has run, the playlist is
            // null and savePlaylist reports ERROR_SAVING.
            final Playlist playlist = Audio599530_PlaylistManager.currentPlaylist;
            savePlaylist(playlist, filename);
        }

        else if (_ActionCancel.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    /**
     * Returns a playlist only for a fresh file; every other outcome returns null and is recorded
     * through setStatus.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist p = null;
        fileTask = new Playlist.PlaylistFile();
        if (fileTask != null) {
            try {
                // The time is taken before the read, so the time spent loading is not counted
                // toward the file's age.
                long nowTime = System.currentTimeMillis();

                fileTask.load(this, filename);
                if (!fileTask.isCancelled() && !fileTask.isFailed()) {
                    // Check age of file.
                    long diff = nowTime - fileTask.timestamp;

                    // With maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before now, diff
                    // exceeds the limit and the file is STALE; a timestamp in the future gives a
                    // negative diff and is stale too; 0 or less skips the check.
                    if (maxAgeMillis > 0 && (diff < 0 || diff > maxAgeMillis)) {
                        // File is stale, i.e. old.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        p = fileTask.createPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(p);
                    }
                } else if (fileTask.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return p;
    }


    private void savePlaylist(final Playlist playlist, String filename) {
        // A null playlist, or a null or empty name, fails before any file work.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replacing fileTask lets onDestroy and a CANCEL intent reach the save task.
        fileTask = new Playlist.PlaylistFile(playlist);

        if (fileTask != null) {
            try {
                fileTask.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                Intent broadcast = new Intent();
                broadcast.setAction(_BroadcastPrefix + _Suffix_Saved);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                broadcast.putExtra(_ExtraFileName, filename);

                broadcaster.sendBroadcast(broadcast);

            } catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void setStatus(PlaylistStatus val) {
        status = val;

        // commit writes synchronously on the worker thread, so a later getStatus from another
        // component sees the new value.
        final SharedPreferences prefs = getSharedPreferences(_PreferencesKey, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("STATUS", val.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the saved status rather than the field, so it works from other components even when
     * the service is not running; it returns UNKNOWN if no status was ever stored.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = context.getSharedPreferences(_PreferencesKey, Context.MODE_PRIVATE);
        if (prefs != null) {
            if(prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Both checks read the saved status, which keeps only the latest step; during an expand
     * followed by a save, EXPANDING is already gone once saving starts.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(final Context context, final String filename) {
        // A max age of 0 turns off the staleness check, so loads started with this intent are
        // never reported as STALE.
        final Intent intent = new Intent(_ActionLoad, null, context, Audio599530_PlaylistManager.class);
        intent.putExtra(_ExtraFileName, filename);
        intent.putExtra(_ExtraMaxAgeMillis, 0L);

        return intent;
    }

    /**
     * Sends the status as it is now, so callers set the failure status first; the filename and
     * playlist id are added only when they are not null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent errorCast = new Intent();

        errorCast.setAction(_BroadcastPrefix +_Suffix_Error);
        errorCast.addCategory(Intent.CATEGORY_DEFAULT);
        errorCast.putExtra(_ExtraStatus, status.name());
        if (filename != null) {
            errorCast.putExtra(_ExtraFileName, filename);
        }

        if (playlistId != null) {
            errorCast.putExtra(_ExtraPlaylistId, playlistId);
        }
        broadcaster.sendBroadcast(errorCast);
    }
}
