/*
 * Runs one MediaPlayer over the tracks of a Playlist and keeps the service, the playlist it holds
 * and the screens agreeing on the playback state. Commands arrive as start intents and are routed
 * by onStartCommand. A PLAY request normally plays at once through handlePlay. When the request
 * names a playlist other than the one held, handlePlay fires that playlist's load intent and waits
 * for the static onPlaylistLoaded hook, which comes back on the main thread. Every track start
 * goes through startTrack, which replaces the player, prepares it asynchronously and runs the
 * service in the foreground; completion advances the playlist, and errors go through fail to stop.
 * setState is the one place the state changes: it copies the state onto the held playlist and
 * broadcasts it.
 */
package com.ixdelin.djabanglagidimanamp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a {@link Playlist} with a MediaPlayer. The screens bind to it to read its
 * state and send it commands as service intents (PLAY, PAUSE, STOP, PREV, NEXT); it reports its
 * state, track and errors through local broadcasts and shows a foreground notification while a
 * track is loaded.
 */
public class AudioService extends Service {

    /** Playback states; broadcast by name in the STATE extra. */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * Shared prefix of every action, extra and broadcast name below; receivers and senders must
     * build the same full strings.
     */
    private static final String PREFIX = "com.ixdelin.djabanglagidimanamp3.";

    /**
     * Screens get these through the get*Action methods, so the command strings are defined only
     * here.
     */
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREV = PREFIX + "audio.action.PREV";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = PREFIX + "extra.STATE";
    private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    /**
     * All of these go out through broadcast(), which adds CATEGORY_DEFAULT before sending.
     */
    private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    private static final String CHANNEL_ID = "audio_playback";
    /**
     * Every startForeground call uses this one id, so each new track replaces the notification
     * instead of adding another.
     */
    private static final int NOTIFICATION_ID = 1;

    /** The running service, for the static playlist hooks. Read and written on the main thread only. */
    private static AudioService instance;

    /** Track that setPlaylist plays when auto start is on. */
    public int startIndex;
    /**
     * When true, every setPlaylist call also sends a PLAY for startIndex, even when the same
     * playlist instance is handed over again.
     */
    private boolean autoStart;

    private Playlist playlist;
    /** The track loaded into the player; null when stopped. */
    private AudioItem currentItem;
    /**
     * A new player is created for each track, and null while stopped; the listeners compare the
     * reporting player against this field to ignore released ones.
     */
    private MediaPlayer player;
    /**
     * Starts as Stopped and is changed only through setState, which also mirrors it onto the
     * playlist.
     */
    private PlaybackState state = PlaybackState.Stopped;

    /** A PLAY request waiting for its playlist to be loaded (download-and-play path). */
    private String pendingPlaylistId;
    /**
     * Meaningful only while pendingPlaylistId is non-null.
     */
    private int pendingTrackIndex;

    @Override
    public void onCreate() {
        super.onCreate();
        // Lets the static playlist hooks reach the running service.
        instance = this;
        // From Android O a notification needs a channel; IMPORTANCE_LOW keeps the ongoing playback
        // notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    /** Any action binds: the screens bind with START, and again with the PLAY intent. */
    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wrapping this service is handed out on every bind; the binder carries no
        // state of its own here.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action matches none of the branches, so the start is
        // ignored.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            handlePlay(intent);
        }
        else if (ACTION_PAUSE.equals(action)) {
            // PAUSE acts only while Playing; during Preparing it is dropped, and the track still
            // starts once it is prepared.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        }
        else if (ACTION_STOP.equals(action)) {
            stop();
        }
        else if (ACTION_PREV.equals(action)) {
            // PREV is ignored without a playlist, and it always restarts a track, even the one
            // already loaded.
            if (playlist != null) {
                // At the first track playPrevious stays put, so the current track starts over.
                playlist.playPrevious();
                startCurrentItem();
            }
        }
        else if (ACTION_NEXT.equals(action)) {
            // When there is no playlist, or advance returns false (for example at the end with
            // repeat off), NEXT stops playback and the service.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                startCurrentItem();
            }
            else {
                stop();
            }
        }
        // A restarted service would have no playlist to play.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The player is released first so none of its listeners run against a destroyed service,
        // and the held playlist stops reporting the last state.
        releasePlayer();
        if (playlist != null) {
            playlist.playbackState = PlaybackState.Stopped;
        }
        // The field is cleared only when it still points at this service, so a newer instance that
        // has already replaced it keeps it.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    // #region: Static playlist hooks (called on a playlist manager's worker thread)

    /**
     * A playlist manager loaded a playlist. If a PLAY request is waiting for that playlist, it is
     * played on the main thread.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // A failed load (null) never clears a pending request; that request simply stays waiting.
        if (loaded == null) {
            return;
        }
        // The hook runs on a worker thread, while instance and the pending fields are main-thread
        // state, so the work is posted to the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The service may have been destroyed between the post and the run.
                if (instance != null) {
                    instance.playLoadedPlaylist(loaded);
                }
            }
        });
    }

    /**
     * A playlist manager expanded a playlist shell into the given playlist (with the shell's id).
     * Nothing to do here: the service keeps playing its current track from the playlist it holds,
     * and the screen hands the expanded playlist over through setPlaylist when it receives the
     * EXPANDED broadcast.
     */
    public static void onPlaylistExpanded(Playlist expanded) {
    }

    // #endregion

    // #region: Commands

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    private void handlePlay(Intent intent) {
        // The fallback track is the playlist's current one, or 0 when there is no playlist or no
        // current track; for example, a playlist sitting at track 3 gives 3.
        int defaultIndex = playlist != null && playlist.currentIndex() >= 0 ? playlist.currentIndex() : 0;
        // An explicit TRACK_INDEX extra overrides the fallback.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, defaultIndex);

        // The cache's download-and-play request names its playlist. When the service holds
        // another one, the playlist file is loaded and the track plays once it arrives.
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A named playlist that is neither held nor equal by id to the held one takes the deferred
        // path.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // Without a load intent the request is dropped, because there is nothing to play it
            // from.
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                try {
                    // The load intent is sent after the pending fields are set, so
                    // onPlaylistLoaded finds them however quickly the load completes.
                    loadIntent.send();
                }
                catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent will never deliver, so the wait is abandoned.
                    pendingPlaylistId = null;
                }
            }
            // The track is played later by playLoadedPlaylist, or not at all.
            return;
        }
        // A request for the held playlist supersedes any earlier deferred request.
        pendingPlaylistId = null;
        // An out-of-range index falls back: with 5 tracks sitting at track 2, a request for 9
        // plays track 2. With no playlist, play returns without doing anything.
        play(playlist != null && playlist.isValidIndex(index) ? index : defaultIndex);
    }

    private void playLoadedPlaylist(Playlist loaded) {
        // A load that is not awaited is ignored; this covers loads superseded by a stop or by a
        // later PLAY, since both clear pendingPlaylistId.
        if (pendingPlaylistId == null || !pendingPlaylistId.equals(loaded.id)) {
            return;
        }
        pendingPlaylistId = null;
        // A screen may have handed over the same playlist meanwhile; its instance is kept.
        if (!loaded.matches(playlist)) {
            setPlaylist(loaded);
        }
        // When the pending index is out of range for the loaded playlist, play does nothing and
        // the service stays as it was.
        play(pendingTrackIndex);
    }

    /** Plays the track at index: resumes it when paused on it, leaves it be when already on it. */
    private void play(int index) {
        // An invalid index leaves both the player and the playlist's current index untouched.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        // The selection is recorded on the playlist even when the same-track branch below restarts
        // nothing.
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        // When the requested track is already loaded, Playing and Preparing are left alone, and
        // only Paused resumes.
        if (state != PlaybackState.Stopped && AudioItem.isSameItem(item, currentItem)) {
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        startTrack(item);
    }

    /** Starts the playlist's current item from the beginning, even if it is the loaded track. */
    private void startCurrentItem() {
        // A playlist with no current item stops playback rather than leaving the old track loaded.
        AudioItem item = playlist.currentItem();
        if (item != null) {
            startTrack(item);
        }
        else {
            stop();
        }
    }

    private void startTrack(AudioItem item) {
        // The old player is released before the new one is created, so at most one MediaPlayer
        // exists at a time.
        releasePlayer();
        currentItem = item;
        // Both broadcasts go out before preparing, so the screens can show the new title while the
        // state is still Preparing.
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));

        MediaPlayer mp = new MediaPlayer();
        // player is set before any listener exists, so the p == player checks recognise this
        // player from its first callback.
        player = mp;
        // A released player may still report; only the current one is listened to.
        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer p) {
                if (p == player) {
                    p.start();
                    setState(PlaybackState.Playing);
                }
            }
        });
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer p) {
                if (p == player) {
                    onTrackCompleted();
                }
            }
        });
        mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer p, int what, int extra) {
                if (p == player) {
                    fail();
                }
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // the completion listener as well.
                return true;
            }
        });
        try {
            // player already points at mp here, so the stop inside fail releases this half-built
            // player.
            setDataSource(mp, item);
        }
        catch (IOException | IllegalArgumentException | IllegalStateException e) {
            fail();
            return;
        }
        // The state becomes Preparing and the foreground notification is built only after a source
        // is set; currentItem is already the new track, so the notification shows its title.
        setState(PlaybackState.Preparing);
        startForeground(NOTIFICATION_ID, buildNotification());
        mp.prepareAsync();
    }

    private void setDataSource(MediaPlayer mp, AudioItem item) throws IOException {
        // Asset urls are relative to the playlist folder: folder "music" and url "a.mp3" open
        // "music/a.mp3", and a null or empty folder opens "a.mp3".
        if (item.isAsset()) {
            String folder = playlist != null ? playlist.folder : null;
            String path = folder == null || folder.length() == 0 ? item.url : folder + "/" + item.url;
            AssetFileDescriptor afd = getAssets().openFd(path);
            // The descriptor is closed in finally whether or not setDataSource succeeds.
            try {
                mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            }
            finally {
                afd.close();
            }
        }
        else {
            // Anything other than an asset is handed to the player as its url string, unchanged.
            mp.setDataSource(item.url);
        }
    }

    private void onTrackCompleted() {
        // advance applies the playlist's repeat and shuffle modes; ONE_TRACK stays on the track.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            startCurrentItem();
        }
        else {
            stop();
        }
    }

    private void fail() {
        // The message is built before stop, because stop clears currentItem and getNowPlayingText
        // would then return "".
        String message = "Unable to play " + getNowPlayingText();
        // Stopped goes out first: the screens blank the title on Stopped, and the error then
        // stays on screen.
        stop();
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void stop() {
        // Clearing the wait here stops a late onPlaylistLoaded from restarting playback after a
        // stop.
        pendingPlaylistId = null;
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        // Passing true also removes the notification.
        stopForeground(true);
        // The service stays alive while a screen is bound.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    // #endregion

    // #region: State

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Hands over the playlist to play. A replaced playlist is no longer played and is marked
     * Stopped; the new one carries the service's state. The loaded track plays on until a
     * command changes it.
     */
    public void setPlaylist(Playlist newPlaylist) {
        // Handing over the same instance changes no state, but autoStart below still applies.
        if (newPlaylist != playlist) {
            if (playlist != null) {
                playlist.playbackState = PlaybackState.Stopped;
            }
            playlist = newPlaylist;
            if (playlist != null) {
                playlist.playbackState = state;
            }
        }
        // The autostart goes through startService instead of calling play directly, so
        // handlePlay's index fallback applies and the service is started, not only bound.
        if (autoStart && playlist != null) {
            startService(new Intent(ACTION_PLAY, null, this, AudioService.class).putExtra(EXTRA_TRACK_INDEX, startIndex));
        }
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True when the loaded track is a live stream. */
    public boolean isStreaming() {
        return currentItem != null && currentItem.source.isLive();
    }

    public boolean hasCurrentTrack() {
        return currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The loaded track's title, or its url when it has none; "" when no track is loaded. */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        // An item with an empty title shows its url.
        return currentItem.title.length() > 0 ? currentItem.title : currentItem.url;
    }

    /** Position in ms, or -1 when no track is prepared. */
    public int getPosition() {
        // Preparing and Stopped both give -1, since the player can only be asked for its position
        // once prepared.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** Duration in ms, or -1 when no track is prepared. */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    /** Seeks the prepared track to ms; ignored when none is prepared. */
    public void setAudioPosition(int ms) {
        if (!isPrepared()) {
            return;
        }
        player.seekTo(ms);
        // The broadcast carries the requested position, not one read back from the player.
        broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, ms));
    }

    /** The repeat mode lives on the playlist; without one there is nothing to set. */
    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            // The mode is stored on the playlist, so handing over another playlist brings that
            // playlist's own mode.
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatModeSetting() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleModeSetting() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    private boolean isPrepared() {
        // Preparing does not count as prepared; only Playing and Paused have a player that can
        // answer position, duration and seek.
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    private void setState(PlaybackState newState) {
        // The field is set before the broadcast, so receivers that call back into getPlaybackState
        // see the new value.
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        // The app has one player type, 0.
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        broadcast(intent);
    }

    // #endregion

    // #region: Broadcasts and notification

    private void broadcast(Intent intent) {
        // The receivers' filters list CATEGORY_DEFAULT; an intent matches when all its categories
        // are in the filter, so this one is accepted there (as the managers' broadcasts are).
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setOngoing(true)
                .setShowWhen(false);
        // ownerClass names the screen to open on tap; if that class cannot be loaded, the
        // notification is left without a content intent.
        if (playlist != null && playlist.ownerClass != null) {
            try {
                Intent intent = new Intent(this, Class.forName(playlist.ownerClass));
                intent.putExtra("fromNotification", true);
                // The track index is taken when the notification is built, and startTrack rebuilds
                // the notification for every new track, so the index follows the track.
                intent.putExtra("AutoPlayTrack", playlist.currentIndex());
                // NEW_TASK is needed to start an activity from a service context; SINGLE_TOP with
                // CLEAR_TOP brings back an existing instance of the screen instead of stacking a
                // new one.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // UPDATE_CURRENT: the intents differ only in their extras, which must follow the track.
                builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
            }
            catch (ClassNotFoundException e) {
                // No screen to open: the notification has no content intent.
            }
        }
        return builder.build();
    }

    // #endregion
}
