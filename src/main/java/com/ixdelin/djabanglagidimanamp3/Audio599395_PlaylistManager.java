/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome through local broadcasts. onHandleIntent dispatches on the intent action: LOAD reads a
 * file through Playlist.PlaylistFile and checks its age, EXPAND rebuilds the current playlist with
 * tracks from four resource string arrays, and SAVE writes the current playlist to a file. A
 * loaded or expanded playlist goes into a static field, so EXPAND and SAVE depend on an earlier
 * LOAD or EXPAND in the same process. Each status change is also committed to SharedPreferences,
 * so the static getters can read it from any context.
 */
package com.ixdelin.djabanglagidimanamp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio599395_PlaylistManager extends IntentService {
	// Actions
	private static final String ActionPrefix = "com.ixdelin.djabanglagidimanamp3.Audio599395.PlaylistManager.";
	// Intents
	private static final String ACTION_LOAD = ActionPrefix + "action.LOAD";
	private static final String ACTION_EXPAND = ActionPrefix + "action.EXPAND";
	private static final String ACTION_SAVE = ActionPrefix + "action.SAVE";
	private static final String ACTION_CANCEL = ActionPrefix + "action.CANCEL";
	// Extras for Intents
	private static final String EXTRA_FILENAME = "com.ixdelin.djabanglagidimanamp3.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.ixdelin.djabanglagidimanamp3.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixdelin.djabanglagidimanamp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixdelin.djabanglagidimanamp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = "com.ixdelin.djabanglagidimanamp3.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ixdelin.djabanglagidimanamp3.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixdelin.djabanglagidimanamp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixdelin.djabanglagidimanamp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = "com.ixdelin.djabanglagidimanamp3.PlaylistManager.extra.STATUS";
	// Broadcasts
	private static final String BROADCAST_PLAYLIST_LOADED = ActionPrefix + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ActionPrefix + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ActionPrefix + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = ActionPrefix + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ActionPrefix + "broadcast.ERROR";

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Set only after a successful load or expand; the EXPAND and SAVE branches read it instead of
	 * receiving a playlist in the intent.
	 */
	private static Playlist currentPlaylist; // Kept statically in memory for transfer between components

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	/**
	 * Reused for both loading and saving; savePlaylist replaces it with a PlaylistFile wrapping
	 * the playlist being written.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder expander;

	public Audio599395_PlaylistManager() {
		super("Audio599395_PlaylistManager");
	}

	// Retrieve playlist once transfer from PlaylistManager is completed

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// Lifecycle methods
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	/**
	 * The status check lets a save in progress run on after the service is destroyed, while a load
	 * in progress is marked cancelled.
	 */
	@Override
	public void onDestroy() {
		// Cancel processing of playlist
		if ((status != PlaylistStatus.SAVING) &&
			(loader != null) && (loader.isLoading() || loader.isSaving()))
			loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued; onHandleIntent treats it as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The maximum age, in milliseconds, that a playlist can be before it is considered "stale"
			final long MaxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
			Playlist newPlaylist = null;
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			} else {
				newPlaylist = loadPlaylist(filename, MaxAgeMilliSecs);
			}
			// Cancellation is checked before the result, so a load that was cancelled reports
			// CANCELLED_LOADING even if a playlist came back.
			if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			} else if (newPlaylist != null) {
				if (newPlaylist != null) {
					Intent intentNew = new Intent();
					intentNew.setAction(BROADCAST_PLAYLIST_LOADED);
					intentNew.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(newPlaylist);
					intentNew.putExtra(EXTRA_FILENAME, filename);
					intentNew.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					broadcastManager.sendBroadcast(intentNew);
				}
			} else {
				// Reached when loadPlaylist returns null; the status extra tells receivers why,
				// such as STALE, NOT_FOUND or ERROR_LOADING.
				Intent intentNew = new Intent();
				intentNew.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				intentNew.addCategory(Intent.CATEGORY_DEFAULT);
				intentNew.putExtra(EXTRA_STATUS, status.name());
				intentNew.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intentNew);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			final Playlist loadedPlaylist = getCurrentPlaylist();
			if (loadedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String playlistId = loadedPlaylist.id;
			Playlist newPlaylist = null;
			// Callers must supply all four ids: getStringArray throws Resources.NotFoundException
			// for an id that does not exist, such as this default of 0.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test because "".equals(null) is false; savePlaylist then
			// reports ERROR_SAVING for it.
			final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, loadedPlaylist.id);
				return;
			} else if (loadedPlaylist != null) {
				Resources res = getResources();
				if (res != null) {
					// The builder starts from the loaded playlist's id and title; the remaining
					// metadata is copied onto it before tracks are added.
					expander = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.title);
					if (expander != null) {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						expander.creator = loadedPlaylist.creator;
						expander.info = loadedPlaylist.info;
						expander.annotation = loadedPlaylist.annotation;
						expander.image = loadedPlaylist.image;
						expander.ownerClass = loadedPlaylist.ownerClass;
						newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes)
							.build();
					}
				}
			}
			// A cancel that arrives while addTracks or build runs is caught here, even though the
			// cancelled flag was clear when expansion began.
			if ((expander != null) && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (newPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService gets the expanded playlist, as the static field below does.
				AudioService.onPlaylistExpanded(newPlaylist);
				if (newPlaylist != null) {
					Intent intentNew = new Intent();
					intentNew.setAction(BROADCAST_PLAYLIST_EXPANDED);
					intentNew.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(newPlaylist);
					intentNew.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					broadcastManager.sendBroadcast(intentNew);
				}
				// Saving follows the EXPANDED broadcast, so receivers see the expanded playlist
				// before any SAVED or error broadcast for the file.
				if (saveAfterExpanding) savePlaylist(newPlaylist, filename);
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist the last load or expand left; if there is none, savePlaylist
			// reports ERROR_SAVING.
			final Playlist playlist = getCurrentPlaylist();
			savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Processed in onStartCommand() to ensure it is not queued by the IntentService
		}
	}

	/**
	 * Returns null when the file is stale, missing, unreadable or cancelled. A failed load sets
	 * ERROR_LOADING; a cancelled one leaves status unchanged.
	 */
	private Playlist loadPlaylist(String filename, long MaxAgeMilliSecs) {
		Playlist p = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null) try {
			// Taken before loading, so the time spent reading the file does not count toward its
			// age.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (!loader.isCancelled() && !loader.isFailed()) {
				long elapsedMilliSecs = now - loader.timestamp;
				// With a limit of 86,400,000 ms, a file stamped 90,000,000 ms ago is stale, and so
				// is one stamped in the future (negative elapsed time). A limit of 0 or less skips
				// the check.
				if ((MaxAgeMilliSecs > 0) && ((elapsedMilliSecs < 0L) || (elapsedMilliSecs > MaxAgeMilliSecs))) {
					// The playlist file is stale; don't process it
					setStatus(PlaylistStatus.STALE);
				} else {
					// All OK; the playlist is fresh
					p = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(p);
				}
			} else if (loader.isFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return p;
	}
	/**
	 * On success it broadcasts SAVED and returns early; an IOException falls through to
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if ((p == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Storing the writer in loader lets onDestroy see it, and the SAVING status set just
			// before keeps onDestroy from cancelling it.
			loader = new Playlist.PlaylistFile(p);
			if (loader != null) try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus newStatus) {
		// The field is set first because broadcastError reads it for the status extra.
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(
			"com.ixdelin.djabanglagidimanamp3.Audio599395.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so a getStatus call made right after a broadcast
				// already sees the new value.
				editor.commit();
			}
		}
	}

	// Getter methods
	
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		// Returns UNKNOWN when no status was ever stored. The preference file name must match the
		// one in setStatus, and valueOf throws IllegalArgumentException for a stored name that is
		// not a PlaylistStatus constant.
		PlaylistStatus plStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
			"com.ixdelin.djabanglagidimanamp3.Audio599395.PlaylistManager", MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS"))
			plStatus =
				PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return plStatus;
	}
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus plStatus = getStatus(contextWrapper);
		return plStatus == PlaylistStatus.LOADING || plStatus == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus plStatus = getStatus(contextWrapper);
		return plStatus == PlaylistStatus.SAVING || plStatus == PlaylistStatus.EXPANDING;
	}
	
	// Build the intent that starts this service
	
	static Intent createLoadIntent(Context context, String filenameParam) {
		// The explicit component means the intent always goes to this service, whatever other
		// receivers handle the same action.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio599395_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filenameParam);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // Disable stale check
		return intent;
	}
	
	/**
	 * Always carries the current status name; the filename and playlist id extras are added only
	 * when non-null, so receivers must allow for either to be absent.
	 */
	private void broadcastError(String filenameParam, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filenameParam != null)
			intent.putExtra(EXTRA_FILENAME, filenameParam);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	/**
	 * Exposes the common prefix on which every action and broadcast name here is built.
	 */
	public static String getActionPrefix() {
		return ActionPrefix;
	}
}
