/*
 * Shows a playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, with play, pause, previous, next, shuffle and repeat controls in a bar inflated
 * from a ViewStub. onCreate builds the playlist in one of two ways. It builds it directly from
 * four resource arrays, or, when the track list is expandable, it asks Audio599530_PlaylistManager
 * to load a saved JSON file or expand the list, and the result comes back as a local broadcast.
 * onStart binds the service and registers three local receivers, and onStop unbinds, unregisters
 * and saves the playlist file, so every receiver and binding lives only between those two calls.
 * Shuffle and repeat choices are persisted in shared preferences and pushed to both the activity's
 * playlist and the service's. Context menu actions route ringtone setting through a write-settings
 * step and a storage-permission step, and also cover sharing, a two-dialog track info lookup and
 * cache downloads.
 */
package com.ixdelin.djabanglagidimanamp3;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for every control-bar button and as the adapter's row-tap and
 * row-context-menu callback, so row positions arrive here through onTrackSelected and
 * onCreateTrackMenu.
 */
public class Audio599530 extends AndromoActivity
                                  implements View.OnClickListener,
                                             TrackListAdapter.TrackItemClickListener,
                                             TrackListAdapter.TrackMenuListener {
    @Override
    protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }
    @Override
    public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    static private AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean defaultEnabled = true;
    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio599530_activity_title); }
    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }
    @Override
    protected boolean isDetailActivity() { return false; }
    @Override
    protected boolean isToolbarEnabled() { return true; }
    @Override
    protected void onUserLeaveHint() {}
    @Override
    protected void setContentView() { setContentView(R.layout.audio_main); }
    /**
     * -1 until onCreate picks the share template.
     */
    int shareTemplateId = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * When set, track 0 is played once both the service and the playlist are available. onCreate
     * clears it, and onServiceConnected and updateAdapter clear it after acting on it.
     */
    private boolean pendingAutoPlay;
    /**
     * Last text handed to setTrackTitle, saved under "StatusText". It is compared with the
     * no_track string to decide whether the title view needs refreshing or clearing.
     */
    private String statusText;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Ringtone request held across dialogs, the system settings screen and the permission
     * callback: 1 ringtone, 2 notification sound, 3 alarm. pendingIndex holds the track position,
     * and -1 in either field means nothing is pending.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * The refresh menu item. It is null until the options menu is created, and stays null when
     * refreshNeeded caused the item to be removed.
     */
    private MenuItem refreshItem;
    /**
     * Keeps the refresh item in the options menu; set for expandable playlists and saved across
     * recreation.
     */
    private boolean refreshNeeded;
    /**
     * Records that showRefresh ran before the menu item existed, so onCreateOptionsMenu can replay
     * it once the item is created.
     */
    private boolean refreshPending;
    private Playlist playlist;
    private boolean retaining;  // set by onRetainCustomNonConfigurationInstance()
    private boolean playlistExpandable;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, or -1. It is read only on a
     * fresh create and reset to -1 once it has been acted on, so the same launch never starts
     * playback twice.
     */
    private int autoPlayTrack = -1;
    private PlayerMode playerMode = PlayerMode.STREAM;

    /**
     * serviceBinding is set when bindService is called, and serviceBound once the connection
     * arrives. onStart checks both so it never binds twice, and only onStop clears serviceBinding.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;
    private AudioService audioService;

    private LocalBroadcastManager broadcastManager;

    private boolean cacheBound;
    private AudioCacheService audioCache;
    private CacheServiceHolder cacheHolder;
    private Toast toast = null;
    /**
     * Cancelled and dropped in onStop. The task checks isCancelled between playlist items.
     */
    private CacheStateUpdateTask cacheStateTask;
    /**
     * Placeholder value that applyTheme overwrites. inactiveColor falls back to accentColor when
     * the toolbar theme cannot be resolved.
     */
    private int accentColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * True while the track info dialog is up. It is saved and restored, so a rotation re-shows the
     * dialog contents from the trackInfo* strings.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * The item whose info is being fetched, non-null only while a lookup is pending. When it
     * survives in the saved state, onCreate treats the recreate as an orientation change.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Live-stream URL for which remote metadata is skipped. Compared by isTrackInfoChanged and
     * saved under the "LastBad7Html" key.
     */
    volatile String lastBadStreamUrl;
    /**
     * Flags gating which context menu entries onCreateTrackMenu adds and which
     * onContextItemSelected acts on. shareAction gates the options-menu share item.
     */
    private boolean contextRingtone = true;
    private boolean contextNotification = true;
    private boolean contextAlarm = true;
    private boolean contextShare = true;
    private boolean shareAction = true;

    private int toolbarColor;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView timeTotal;
    private TextView timeCurrent;
    private TextView trackTitleView;
    /**
     * Toggled by the blinker on every tick, so time_current alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so posted runnables run on the thread that built it. The track
     * info callbacks use it to touch dialogs from there.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    /**
     * A color of -1 means the accent color is resolved from the toolbar theme; any other value is
     * used as the accent directly. The inactive color is the theme's dimmed form of that accent,
     * and it tints the shuffle and repeat indicators until updateModeIndicators retints them for
     * the current modes.
     */
    private void applyTheme(int color) {
        if (color == -1) {
            // Look up the accent color from the toolbar theme
            int themeId = ThemeAttributes.resolveThemeRef(this, R.attr.toolbar_theme);
            // When no toolbar theme resolves, accentColor keeps whatever value it already had.
            if (themeId != 0) {
                accentColor = ThemeAttributes.getAccentColor(ThemeAttributes.getThemeStyle(this, themeId));
            }
        } else {
            accentColor = color;
        }
        // Default for the case where the theme lookup below yields nothing.
        inactiveColor = accentColor;

        // Look up the inactive color from the toolbar theme
        int themeId = ThemeAttributes.resolveThemeRef(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeAttributes.getDimmedColor(ThemeAttributes.getThemeStyle(this, themeId), accentColor);
        }

        // Set the accent color on the play/pause buttons
        ImageView playIcon = findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        playIcon = findViewById(R.id.pause);
        if (playIcon != null) {
            playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Set the accent color on the text views
        TextView titleText = findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(accentColor);
        }
        titleText = findViewById(R.id.time_current);
        if (titleText != null) {
            titleText.setTextColor(accentColor);
        }

        // Set the colors on the prev, next and playlist mode buttons
        ImageView controlIcon = findViewById(R.id.prev);
        if (controlIcon != null) {
            controlIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        controlIcon = findViewById(R.id.next);
        if (controlIcon != null) {
            controlIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        // Both mode indicators start dimmed here; updateShuffleIndicator and updateRepeatIndicator
        // switch them to the accent color when a mode is on.
        controlIcon = findViewById(R.id.indicator_shuffle);
        if (controlIcon != null) {
            controlIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        controlIcon = findViewById(R.id.indicator_repeat);
        if (controlIcon != null) {
            controlIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        titleText = findViewById(R.id.time_total);
        if (titleText != null) {
            titleText.setTextColor(accentColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int themeColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyTheme(themeColor);
    }

    private static String getEventName() {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private static boolean isPlaybackEventEnabled() {
        return true;
    }

    private static boolean isProgressLoggingEnabled() {
        return false;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    /**
     * Constant false, so setAutoStart(isCacheEnabled()) always turns the service's auto start off
     * for this activity.
     */
    private static boolean isCacheEnabled() {
        return false;
    }

    /**
     * On connection the activity reconciles its playlist with the service's before it plays
     * anything, so the service never switches lists under a different activity's playback.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries the service through serviceReference. Its get() result is
            // null-checked before use below.
            ServiceBinder playerBinder = (ServiceBinder) binder;
            // activity can now call public methods in the service
            audioService = (AudioService) playerBinder.serviceReference.get();
            serviceBound = true;

            // Runs now that audioService is set, so the seek bar, times and title switch from the
            // idle state to the service's.
            updateSeekBar();
            isProgressLoggingEnabled();
            // A service already paused on this playlist resumes the blinking time display after a
            // rotation or return.
            if (audioService != null && Audio599530.this.isPlaybackActive()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) blinker.start();
            }

            // When the service holds a non-empty playlist matching the activity's, the activity
            // adopts the service's instance so both share one current index. A non-matching
            // service playlist is left alone, so playback of another list continues. Only an empty
            // service receives the activity's playlist.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(isCacheEnabled());
                        isCacheEnabled();
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist, so pass the activity's playlist to it.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(isCacheEnabled());
                }
                isCacheEnabled();
                // The launch extra takes priority over pendingAutoPlay, and both are cleared so
                // playback starts once. If the playlist is still loading (null), this block is
                // skipped and updateAdapter handles auto-play when the playlist arrives.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Refreshes the mode icons now that the service's settings can serve as a fallback in
            // getShuffleMode and getRepeatMode.
            updateModeIndicators();
        }

        // Called by system if unexpectedly disconnected
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only serviceBound is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder cacheBinder = (ServiceBinder) binder;
            // setCurrent runs before loadAndMerge, so this activity's cache file is merged into
            // "audio_cache.dat" as the current file.
            audioCache = (AudioCacheService) cacheBinder.serviceReference.get();
            cacheBound = true;
            audioCache.setCurrent("audio_cache.dat");
            audioCache.loadAndMerge("Audio599530_cache.dat");
            isCacheEnabled();
        }

        // Called by system if unexpectedly disconnected
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The holder is dropped with the connection so no stale cache state is used after a
            // disconnect.
            cacheHolder = null;
            isCacheEnabled();
        }
    };

    /**
     * Each tick flips time_current's visibility. It is started when playback pauses, and
     * stopBlinking stops it and forces the view visible again.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (Audio599530.this.timeCurrent != null) {
                if (blinkOn) {
                    Audio599530.this.timeCurrent.setVisibility(View.VISIBLE);
                } else {
                    Audio599530.this.timeCurrent.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Reposts itself every second while the service reports playing, so the seek bar and time
     * advance without service broadcasts. It stops on its own once playback stops or the seek bar
     * has been released in onStop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // Update the seek bar with progress
                    int position = audioService.getPosition();
                    // A position of -1 means unknown. setProgress(-1) is clamped by ProgressBar to
                    // its minimum, and the label shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Repeat again in one second
                        seekBar.postDelayed(this, 1000L);
                    }
                    return;
                }
                isProgressLoggingEnabled();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio599530_activity_title);

        // Inflate the music controls
        ViewStub controlsStub = findViewById(R.id.music_controls);
        // With NO_ID the inflated root keeps the id from its own layout rather than taking the
        // stub's id.
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(ViewStub.NO_ID);
            if (controlsStub.inflate() == null) {
                // If the controls could not be inflated, hide the stub view
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Buttons are cached in fields; setPlayButtons repeats the lookup when they are still
        // null.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevBtn = findViewById(R.id.prev);
        if (prevBtn != null) {
            prevBtn.setOnClickListener(this);
        }
        ImageButton nextBtn = findViewById(R.id.next);
        if (nextBtn != null) {
            nextBtn.setOnClickListener(this);
        }
        ImageButton shuffleBtn = findViewById(R.id.indicator_shuffle);
        if (shuffleBtn != null) {
            shuffleBtn.setOnClickListener(this);
        }
        ImageButton repeatBtn = findViewById(R.id.indicator_repeat);
        if (repeatBtn != null) {
            repeatBtn.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        // Row sizes are independent of content changes, which lets RecyclerView skip full
        // relayouts on data changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean haveSavedInstanceState = savedInstanceState != null;
        boolean isOrientationChanging = false;
        // The field starts at -1, so each new instance picks its share template once here.
        if (shareTemplateId == -1) {
            shareTemplateId = ColorNames.getTemplate(this);
        }

        // Restores the keys written by onSaveInstanceState. A non-null trackInfoItem means a
        // lookup was in flight, which is counted as an orientation change below.
        if (haveSavedInstanceState) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) { isOrientationChanging = true; }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Reapplies the saved title so the control bar does not flash the no_track text before
            // the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // The launch extras are read on the first create only, so a recreate does not play again.
        Intent myIntent = getIntent();
        if (myIntent != null && savedInstanceState == null) {
            autoPlayTrack = myIntent.getIntExtra("AutoPlayTrack", -1);
            myIntent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // When the manager is idle, this decides the playlist source. An expandable list is loaded
        // from the saved file, and the manager answers with PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED, the latter triggering expandPlaylist. A fixed list is built
        // synchronously from the four resource arrays.
        if (!Audio599530_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio599530_track_types,
                    R.array.Audio599530_track_files);
            if (playlistExpandable) {
                // The file may exist but may not be current, so mark a refresh as needed.
                refreshNeeded = true;
                long maxAge;
                if (showingTrackInfo || isOrientationChanging) {
                    // Track info is being shown or retrieved, so accept the saved playlist at any age.
                    maxAge = 0L;
                } else {
                    // 24 × 60 × 60 × 1000 = 86,400,000 ms. A saved file older than this is not
                    // accepted.
                    maxAge = 24 * 60 * 60 * 1000L;  // 24 hours
                }
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                // The same id that expandPlaylist gives its builder, so both paths produce
                // playlists with one identity.
                playlistBuilder.playlistId = "Audio599530/playlist_1039940_823661_599530";
                Playlist.PlaylistBuilder trackBuilder = playlistBuilder.addTracks(this,
                        R.array.Audio599530_track_files,
                        R.array.Audio599530_track_titles,
                        R.array.Audio599530_track_descriptions,
                        R.array.Audio599530_track_types);
                trackBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                // Modes come from shared preferences, so a rebuilt list keeps the user's last
                // shuffle and repeat choices.
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClass = getClass().getName();
                playlist = trackBuilder.build();
                // Creates the adapter, restores the scroll position and performs any pending
                // auto-play.
                updateAdapter();
            }

        } else {  // Audio599530_PlaylistManager.isLoadingOrExpanding(this)
            if (savedInstanceState == null) {
                // Expandability is computed only on a fresh create; a recreate keeps the saved
                // flag. The playlist stays null until the manager's broadcast delivers it.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio599530_track_types,
                        R.array.Audio599530_track_files);
            }
            boolean isExpanding = Audio599530_PlaylistManager.isExpanding(this);
            // The menu does not exist yet at this point, so showRefresh only sets refreshPending,
            // and onCreateOptionsMenu expands the item later.
            if (isExpanding) {
                showRefresh();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showBanner(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Tints the controls from the toolbar theme right away; onToolbarSwatchReady may retint
        // them later.
        applyTheme(-1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Re-read on every start, so a preference change made elsewhere takes effect when the user
        // returns.
        playerMode = PodcastPreferences.getPlayerMode(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // Binds with the START action and player type 0. BIND_AUTO_CREATE creates the service
            // if it is not running.
            Intent intent = new Intent("com.ixdelin.djabanglagidimanamp3.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.ixdelin.djabanglagidimanamp3.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null, and onStop unregisters and
        // nulls it, so every start/stop pair registers exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixdelin.djabanglagidimanamp3.broadcast.STATE_CHANGED");
            filter.addAction("com.ixdelin.djabanglagidimanamp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixdelin.djabanglagidimanamp3.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixdelin.djabanglagidimanamp3.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixdelin.djabanglagidimanamp3.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixdelin.djabanglagidimanamp3.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixdelin.djabanglagidimanamp3.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixdelin.djabanglagidimanamp3.Audio599530.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixdelin.djabanglagidimanamp3.Audio599530.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixdelin.djabanglagidimanamp3.Audio599530.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixdelin.djabanglagidimanamp3.Audio599530.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixdelin.djabanglagidimanamp3.Audio599530.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // audioService survives onStop, so on a restart this can show the service's state before
        // the new connection arrives. On the first start it shows the idle state.
        updateSeekBar();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Runs only for expandable playlists. An EXPANDED status re-runs expansion, and SAVED
        // reloads the file if it is under a day old. Any other status leaves the current list
        // alone.
        if (playlistExpandable) {
            // Ads are refreshed only on this expandable path.
            AdManager.refresh();
            PlaylistStatus status = Audio599530_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // The same 24 hour limit used in onCreate.
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores the scroll position and playlist state before the activity may be killed.
        savePosition();
        // Cleared on every pause, so it reports a configuration-change retain only between
        // onRetainCustomNonConfigurationInstance and the next pause.
        retaining = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showBanner(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // No save is started while the manager is saving or expanding, because an expansion saves
        // by itself (SAVE_AFTER_EXPANDING) and a second save would race it.
        if (playlistExpandable && !Audio599530_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }
        // Unbinds even when the connection has not arrived yet, since bindService already
        // registered it. Both flags are reset so onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cleared views are looked up again by setTrackTitle and updateSeekBar, so nothing holds a
        // stale reference after the stop.
        trackTitleView = null;
        seekBar = null;
        // Collapses the refresh spinner and clears refreshPending, so a recreate does not replay
        // it.
        hideRefresh();
    }

    @Override
    protected void onDestroy() {
        // Cancels any lookup still running so its result is not applied to a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is keeping the instance; the returned object is
        // whatever the superclass supplies.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is written only while a lookup is pending; its presence is what onCreate uses
        // to detect an interrupted lookup.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadStreamUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is showing. Otherwise the key
        // is absent and onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Hands the manager a playlist that has an id and modes but no tracks through its static
     * setCurrentPlaylist, then starts the EXPAND action with the four resource array ids and the
     * file name. With SAVE_AFTER_EXPANDING the manager is asked to write the file after expanding.
     * The result arrives as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING, and either one
     * hides the spinner that showRefresh starts here.
     */
    private void expandPlaylist() {
        // Uses the application context, so the service intent does not refer to this activity.
        Intent loadIntent = new Intent("com.ixdelin.djabanglagidimanamp3.Audio599530.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio599530_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.playlistId = "Audio599530/playlist_1039940_823661_599530";
        playlistBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClass = getClass().getName();
        Audio599530_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        loadIntent.putExtra("com.ixdelin.djabanglagidimanamp3.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio599530_track_files);
        loadIntent.putExtra("com.ixdelin.djabanglagidimanamp3.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio599530_track_titles);
        loadIntent.putExtra("com.ixdelin.djabanglagidimanamp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio599530_track_descriptions);
        loadIntent.putExtra("com.ixdelin.djabanglagidimanamp3.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio599530_track_types);
        loadIntent.putExtra("com.ixdelin.djabanglagidimanamp3.PlaylistManager.extra.FILENAME", "Audio599530_playlist.json");
        loadIntent.putExtra("com.ixdelin.djabanglagidimanamp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(loadIntent);
        showRefresh();
    }

    /**
     * Creates the adapter on first call and otherwise only swaps its playlist, so row views and
     * scroll state survive a reload. It then restores the scroll position saved by savePosition
     * and performs a pending auto-play once the service is known.
     */
    private void updateAdapter() {
        if (recyclerView == null) { return; }
        if (recyclerView.getAdapter() == null) {
            TrackListAdapter adapter = new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio599530);
            recyclerView.setAdapter(adapter);
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // "listIndex" is the first fully visible row recorded by savePosition; 0 is used when
            // nothing was saved.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingPlaylist = playlist.matches(audioService.getPlaylist());
                // Auto-play the track if the player is stopped, or paused on another playlist.
                if (audioService.isStopped() || audioService.isPaused() && !playingPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                boolean playingPlaylist = playlist.matches(audioService.getPlaylist());
                // Auto-play the first track if the player is stopped, or paused on another playlist.
                if (audioService.isStopped() || audioService.isPaused() && !playingPlaylist) {
                    playTrack(0);
                }
            }
            // Cleared only when the service is present; without it, the request waits for
            // onServiceConnected.
            pendingAutoPlay = false;
        }
    }

    @Override
    public final void onTrackSelected(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the activity playlist's current index first, so the list can highlight the row even if
     * nothing else happens. The track comes from the adapter; a null item returns early. Without a
     * service, only the index changes.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem track = null;
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            track = adapter.getItem(trackIndex);
        }
        if (track == null) {
            return;
        }
        if (audioService != null) {
            // The whole playlist is handed over each time, with the start index reset and
            // auto start off, before the play action with the track index is sent.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.ixdelin.djabanglagidimanamp3.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Nulled so setTrackTitle looks the view up again.
            trackTitleView = null;
            // When not yet bound, the play intent also serves as the bind intent; otherwise the
            // seek bar is refreshed right away.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private SharedPreferences getAppPrefs() {
        // A named preference file rather than getPreferences, which is scoped to this activity's
        // class. It holds "REPEAT_MODE" and "PLAYLIST_MODE".
        return getSharedPreferences("com.ixdelin.djabanglagidimanamp3.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the activity playlist, the indicator and preferences, in
     * that order. commit writes synchronously on the calling thread. Menu callers pass null text,
     * so only the control-bar button shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Switching to SHUFFLE reorders the activity playlist, and possibly the service's. Switching
     * to SEQUENTIAL only sets the mode field; no order is restored here.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.doShuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffle the service's playlist unless it matches the activity's playlist.
                boolean rebuild = true;
                if (playlist != null) {
                    // After onServiceConnected adopts the service's instance, the two playlists
                    // are one object, and this check stops the same list from being shuffled a
                    // second time.
                    rebuild = !servicePlaylist.sameTracksAs(playlist);
                }
                if (rebuild) {
                    servicePlaylist.doShuffle();
                }
            }
        }

        updateShuffleIndicator(mode);
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Preferences win, with a default of "OFF". valueOf throws IllegalArgumentException if the
     * stored name is not a RepeatMode constant. The playlist and service fallbacks apply only when
     * the preference file is unavailable.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatModeSetting();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same rule as getRepeatMode. The stored name must be a ShuffleMode constant, and the default
     * is SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleModeSetting();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void savePosition() {
        if (layoutManager != null) {
            // Only a fully visible row counts. For example, if row 7 is partly scrolled off and
            // row 8 is fully shown, 8 is stored. NO_POSITION, as for an empty list, becomes 0.
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    // Playback state and current index are written only when a playlist exists;
                    // the scroll index is written regardless.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu optionsMenu) {
        // The share item is pinned as an always-visible action. The refresh item is kept only for
        // expandable lists, and a spinner requested before the menu existed is replayed here.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, optionsMenu);
        if (shareAction) {
            MenuItem shareItem = optionsMenu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            optionsMenu.removeItem(R.id.share);
        }

        // refreshItem is captured here so showRefresh and hideRefresh can reach it later.
        if (refreshNeeded) {
            refreshItem = optionsMenu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefresh();
            }
        } else {
            refreshItem = null;
            optionsMenu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, optionsMenu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu optionsMenu) {
        MenuItem item = optionsMenu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                MenuItem menuItem = null;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuItem = submenu.findItem(R.id.shuffle_mode_off);
                } else  {
                    menuItem = submenu.findItem(R.id.shuffle_mode_on);
                }
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        item = optionsMenu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int resId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem menuItem = submenu.findItem(resId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(optionsMenu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Saves the scroll position before the list is replaced by the expansion.
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // Share text preference: the service's now-playing text plus a shareable URL, then the
            // activity's current track, then a generic line with the app name.
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.showsUrl()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + trackItem.url;
                    }
                } else if (playlist != null && playlist.currentIndex() != -1) {
                    shareText = getListeningText(playlist.currentItem());
                }
                // With no track text from the service or the playlist, the share falls back to the
                // template chosen in onCreate.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ColorNames.getTemplate(this, shareTemplateId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                // Sent only with a known service, but always reported as handled.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, Audio599530.this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    private boolean isPlaybackActive() {
        // True only when the service is known and its playlist matches the activity's. It gates
        // the service receiver, the prev/next routing and the play-button state, so a service
        // playing another list looks idle here.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem trackItem = playlist.getItem(position);
            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (contextRingtone && isPhoneCapable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (contextNotification) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (contextAlarm) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (contextShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem trackItem;

        int index = item.getItemId();
        // An item id of -1 carries no track position, so the superclass handles it.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        // The group id selects the action and the item id carries the track position, as set up in
        // onCreateTrackMenu. Groups 1 to 4 fall through to the final return true.
        int groupId = item.getGroupId();
        Intent intent = null;
        switch (groupId) {
            // Setting a sound first needs WRITE_SETTINGS. If granted, it goes on to the storage
            // check. Otherwise a dialog leads to the system settings screen, and onActivityResult
            // resumes with the saved type and index.
            case 1:
                if (contextRingtone) {
                    if (canWriteSettings()) {
                        checkStoragePermission(1, index);
                    } else {
                        requestWriteSettings(1, index);
                    }
                }
                break;
            case 2:
                if (contextNotification) {
                    if (canWriteSettings()) {
                        checkStoragePermission(2, index);
                    } else {
                        requestWriteSettings(2, index);
                    }
                }
                break;
            case 3:
                if (contextAlarm) {
                    if (canWriteSettings()) {
                        checkStoragePermission(3, index);
                    } else {
                        requestWriteSettings(3, index);
                    }
                }
                break;
            case 4:
                // Shares the row's track. An empty text uses the same template fallback as the
                // options-menu share.
                if (contextShare) {
                    if (playlist != null) {
                        trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            String shareText = getListeningText(trackItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, ColorNames.getTemplate(this, shareTemplateId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show
                                    ();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                // Stores the item and shows progress dialog 3; onPrepareDialog for that dialog
                // starts the actual lookup.
                if (playlist != null) {
                    trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        trackItem.source.isLive();
                        trackInfoItem = trackItem;
                        showDialog(3);
                    }
                }
                return true;
            case 11: {
                // Download the track and play it once it is cached
                if (playlist != null) {
                    trackItem = playlist.getItem(index);
                    if (trackItem != null && trackItem.isCacheable() && !trackItem.source.isLive()) {
                        int requestId = RequestIdGenerator.getNext();
                        Playlist currentPlaylist = playlist;
                        String title = trackItem.title;
                        Intent playIntent = new Intent("com.ixdelin.djabanglagidimanamp3.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.ixdelin.djabanglagidimanamp3.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.ixdelin.djabanglagidimanamp3.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.ixdelin.djabanglagidimanamp3.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.ixdelin.djabanglagidimanamp3.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio599530_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.ixdelin.djabanglagidimanamp3.extra.TITLE", title);
                        }
                        Intent playlistLoadIntent = Audio599530_PlaylistManager.createLoadIntent(this,
                                "Audio599530_playlist.json");
                        playIntent.putExtra("com.ixdelin.djabanglagidimanamp3.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestIdGenerator.getNext(), playlistLoadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service queues the download directly; otherwise the
                            // same request goes out as a DOWNLOAD intent.
                            if (audioCache != null) {
                                audioCache.enqueueDownload(trackItem.url, false, true, autoplayIntent);
                            } else {
                                intent = new Intent("com.ixdelin.djabanglagidimanamp3.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixdelin.djabanglagidimanamp3.extra.FROM_URI", trackItem.url);
                                intent.putExtra("com.ixdelin.djabanglagidimanamp3.extra.AUTOPLAY", true);
                                intent.putExtra("com.ixdelin.djabanglagidimanamp3.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
                return true;
            }
            case 12: {
                // Download the track without playing it
                if (playlist != null) {
                    trackItem = playlist.getItem(index);
                    // Live and non-cacheable items are skipped without any message.
                    if (trackItem != null && trackItem.isCacheable() && !trackItem.source.isLive()) {
                        if (audioCache != null) {
                            audioCache.download(trackItem.url);
                        } else {
                            intent = new Intent("com.ixdelin.djabanglagidimanamp3.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixdelin.djabanglagidimanamp3.extra.FROM_URI", trackItem.url);
                            intent.putExtra("com.ixdelin.djabanglagidimanamp3.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;
            }
            case 13: {
                // Cancelling needs a bound cache service; with none, nothing happens.
                if (playlist != null && audioCache != null) {
                    trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        audioCache.cancelDownload(trackItem.url);
                    }
                }
                return true;
            }
            case 14:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pauses only when the service is on this playlist and this row is its current
                // track, so a stale menu cannot pause another track.
                if (audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
                return true;
            case 17:
                if (audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                return true;
            case 18: {
                // For the current track, both the playback position and the cached progress return
                // to 0. For another row, only cached progress is reset. The list is redrawn only
                // when something changed.
                boolean itemChanged = false;
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.setAudioPosition(0);
                        if (audioCache != null) {
                            audioCache.setProgress(playlist.uriAt(index), 0);
                        }
                        itemChanged = true;
                    } else if (audioCache != null) {
                        audioCache.setProgress(playlist.uriAt(index), 0);
                        itemChanged = true;
                    }
                    if (itemChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            case 19: {
                // Delete the cached copy of the track
                if (playlist != null) {
                    trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        if (audioCache != null) {
                            audioCache.deleteCached(trackItem.url);
                        } else {
                            intent = new Intent("com.ixdelin.djabanglagidimanamp3.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixdelin.djabanglagidimanamp3.extra.FROM_URI", trackItem.url);
                            startService(intent);
                        }
                    }
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    private void checkStoragePermission(int type, int index) {
        // The type doubles as the permission request code (1 to 3), so onRequestPermissionsResult
        // can map the answer back to a ringtone type. With permission already granted, the sound
        // is set immediately and the pending state is cleared.
        pendingType = type;
        pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                // Both buttons share this listener. OK requests the permission
                                // with pendingType as the code, and any other button clears the
                                // pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The user has seen the explanation, so request the permission.
                                        ActivityCompat.requestPermissions(Audio599530.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            switch (type) {
                // Maps the request types 1, 2 and 3 onto RingtoneManager's ringtone, notification
                // and alarm types.
                case 1:  setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);  break;
                case 2:  setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);  break;
                case 3:  setAsRingtone(index, RingtoneManager.TYPE_ALARM);  break;
                default: break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener dialogCancelListener) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(dialogCancelListener);
        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Remembers the request, then asks before opening the system write-settings screen with
     * request code 50. onActivityResult checks the permission again on return.
     */
    private void requestWriteSettings(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI opens the settings page for this app only.
                        intent.setData(Uri.parse("package:com.ixdelin.djabanglagidimanamp3"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, listener, cancelListener);
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23) WRITE_SETTINGS is granted at install, so only newer devices
        // need the runtime check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private void onTrackInfoLoaded(final AudioItem audioItem, final LoadedTrack info) {
        // Task and item are cleared at once, so the activity no longer counts as mid-lookup.
        // Dialog work is posted to the handler rather than done in the callback.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed, so it is built afresh
                    // and onPrepareDialog runs again on the next lookup.
                    removeDialog(3);
                    setTrackInfo(audioItem, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isTrackInfoChanged(audioItem.url);
                }
            });
        }
    }

    /**
     * Fills the fields that onPrepareDialog shows in dialog 2. With no metadata (null or
     * LoadedTrack.unknown()), only the title is set and the Shoutcast section stays empty, which
     * hides it.
     */
    private void setTrackInfo(AudioItem audioItem, LoadedTrack info) {
        // LoadedTrack also carries a file's tags: only a live stream's result holds statistics.
        if (info == null || info == LoadedTrack.unknown() || !audioItem.source.isLive()) {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        } else {
            // The stream title is separated from the item title by a blank line. For example,
            // "Radio" with stream title "Song" gives "Radio", an empty line, then "Song".
            String line = System.getProperty("line.separator");
            if (info.getTitle().length() > 0) {
                trackInfoTitle = audioItem.title + line +
                        line + info.getTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }
            // A non-zero onlineStatus counts as online. The block lists status, current and unique
            // listeners, peak, maximum and bitrate, one per line.
            String shoutcastTemp = getString(info.onlineStatus != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline);
            shoutcastTemp += line + getString(R.string.metadata_current_listeners,
                    info.currentListeners,
                    info.uniqueListeners);
            shoutcastTemp += line + getString(R.string.metadata_peak_listeners, info.peakListeners);
            shoutcastTemp += line + getString(R.string.metadata_max_listeners, info.maxListeners);
            shoutcastTemp += line + getString(R.string.metadata_bitrate, info.bitrate);
            trackInfoShoutcast = shoutcastTemp;
        }
        // Artist, album and year are always emptied, so onPrepareDialog hides those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * True for any non-null URL that differs from lastBadStreamUrl. A null URL gives false, which shows
     * basic info instead of starting a remote lookup.
     */
    private boolean isTrackInfoChanged(String url) {
        return url != null && !url.equals(lastBadStreamUrl);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog clears the flag, so a later rotation does not
                                // re-show it.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the lookup and removes the dialog,
                        // so the next lookup creates a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = null;
                    int viewId;

                    viewId = R.id.title_text;
                    titleText = trackInfoView.findViewById(viewId);
                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            // A missing or empty title shows the track_has_no_title text instead
                            // of an empty line.
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading, artistDivider;
                    viewId = R.id.artist_heading;
                    artistHeading = trackInfoView.findViewById(viewId);
                    viewId = R.id.artist_line;
                    artistDivider = trackInfoView.findViewById(viewId);
                    viewId = R.id.artist_text;
                    titleText = trackInfoView.findViewById(viewId);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistDivider != null) {
                            artistDivider.setVisibility(View.VISIBLE);
                        }
                        if (titleText != null) {
                            titleText.setText(trackInfoArtist);
                            titleText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistDivider != null) {
                            artistDivider.setVisibility(View.GONE);
                        }
                        if (titleText != null) {
                            titleText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading, albumDivider;
                    viewId = R.id.album_heading;
                    albumHeading = trackInfoView.findViewById(viewId);
                    viewId = R.id.album_line;
                    albumDivider = trackInfoView.findViewById(viewId);
                    viewId = R.id.album_text;
                    titleText = trackInfoView.findViewById(viewId);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumDivider != null) {
                            albumDivider.setVisibility(View.VISIBLE);
                        }
                        if (titleText != null) {
                            titleText.setText(trackInfoAlbum);
                            titleText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumDivider != null) {
                            albumDivider.setVisibility(View.GONE);
                        }
                        if (titleText != null) {
                            titleText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading, yearDivider;
                    viewId = R.id.year_heading;
                    yearHeading = trackInfoView.findViewById(viewId);
                    viewId = R.id.year_line;
                    yearDivider = trackInfoView.findViewById(viewId);
                    viewId = R.id.year_text;
                    titleText = trackInfoView.findViewById(viewId);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearDivider != null) {
                            yearDivider.setVisibility(View.VISIBLE);
                        }
                        if (titleText != null) {
                            titleText.setText(trackInfoYear);
                            titleText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearDivider != null) {
                            yearDivider.setVisibility(View.GONE);
                        }
                        if (titleText != null) {
                            titleText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading, shoutcastDivider;
                    viewId = R.id.shoutcast_heading;
                    shoutcastHeading = trackInfoView.findViewById(viewId);
                    viewId = R.id.shoutcast_line;
                    shoutcastDivider = trackInfoView.findViewById(viewId);
                    viewId = R.id.shoutcast_text;
                    titleText = trackInfoView.findViewById(viewId);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastDivider != null) {
                            shoutcastDivider.setVisibility(View.VISIBLE);
                        }
                        if (titleText != null) {
                            titleText.setText(trackInfoShoutcast);
                            titleText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastDivider != null) {
                            shoutcastDivider.setVisibility(View.GONE);
                        }
                        if (titleText != null) {
                            titleText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading, descriptionDivider;
                    viewId = R.id.description_heading;
                    descriptionHeading = trackInfoView.findViewById(viewId);
                    viewId = R.id.description_line;
                    descriptionDivider = trackInfoView.findViewById(viewId);
                    viewId = R.id.description_text;
                    titleText = trackInfoView.findViewById(viewId);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionDivider != null) {
                            descriptionDivider.setVisibility(View.VISIBLE);
                        }
                        if (titleText != null) {
                            titleText.setText(trackInfoDescription);
                            titleText.setVisibility(View.VISIBLE);

                            viewId = R.id.scrollview;
                            final ScrollView scroll = trackInfoView.findViewById(viewId);
                            if (scroll != null) {
                                // Posted so the scroll runs after layout. ScrollView clamps
                                // scrollTo to its content size, and before layout that size would
                                // reduce the saved offset to 0.
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionDivider != null) {
                            descriptionDivider.setVisibility(View.GONE);
                        }
                        if (titleText != null) {
                            titleText.setVisibility(View.GONE);
                        }

                    }
                }
                break;
            // Chooses the lookup. Live streams get remote metadata unless the URL matches
            // lastBadStreamUrl. Assets are read through a file descriptor, and other tracks are looked
            // up by URL.
            case 3: {
                final AudioItem audioItem = trackInfoItem;
                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        boolean needToLoadMetadata = isTrackInfoChanged(audioItem.url);
                        if (needToLoadMetadata) {
                            // Live stream lookup: the remote task reports through the callback,
                            // which forwards to onTrackInfoLoaded with the same item.
                            trackInfoItem = audioItem;
                            TrackInfoListener callback = new TrackInfoListener() {
                                @Override
                                public void onTrackInfo(LoadedTrack info) {
                                    Audio599530.this.onTrackInfoLoaded(audioItem, info);
                                }
                            };
                            RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{audioItem.url});
                        } else {
                            // A known bad URL skips the network, so the dialog shows only the
                            // title and description.
                            onTrackInfoLoaded(audioItem, LoadedTrack.unknown());
                        }
                    } else {
                        trackInfoItem = audioItem;
                        TrackInfoListener callback = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(LoadedTrack info) {
                                Audio599530.this.onTrackInfoLoaded(audioItem, info);
                            }
                        };
                        // Asset tracks are opened through AssetManager.openFd, which works only on
                        // assets stored uncompressed. The name is prefixed with the playlist's
                        // folder, so folder "music" and url "a.mp3" open "music/a.mp3".
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                String assetFileName = audioItem.url;
                                String folder = playlist.folder;
                                if (folder != null && !"".equals(folder)) {
                                    assetFileName = folder + '/' + assetFileName;
                                }
                                AssetFileDescriptor descriptor = getAssets().openFd(assetFileName);
                                assetTask.execute(new AssetFileDescriptor[]{descriptor});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Audio599530.this.removeDialog(3);
                                            Audio599530.this.setTrackInfo(audioItem, LoadedTrack.unknown());
                                            Audio599530.this.trackInfoScrollY = 0;
                                            Audio599530.this.showingTrackInfo = true;
                                            Audio599530.this.showDialog(2);
                                            Audio599530.this.isTrackInfoChanged(audioItem.url);
                                        }
                                    });
                                }
                            }
                        } else {
                            AudioInfoTask audioTask = new AudioInfoTask(callback);
                            trackInfoTask = audioTask;
                            audioTask.execute(new String[]{audioItem.url});
                        }
                    }
                } else {
                    // Without an item, as after a restore that lost it, the progress dialog is
                    // simply removed.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    checkStoragePermission(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean isPhoneCapable() {
        // A missing telephony service counts as capable. Only PHONE_TYPE_NONE, as on Wi-Fi-only
        // tablets, hides the ringtone option.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order: mounted external storage, a playlist, a valid item, a non-live source, and,
     * for the ringtone type only, a phone radio. The first failure shows its own toast. On
     * success, SetRingtoneService receives the item, the playlist folder and the type, and its
     * answer comes back as a local broadcast.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ixdelin.djabanglagidimanamp3.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.ixdelin.djabanglagidimanamp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ixdelin.djabanglagidimanamp3.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    private String getTypeName(int ringtoneType) {
        // Alarm is tested first. Any type other than ringtone or notification throws
        // IllegalArgumentException, so callers must pass one of the three RingtoneManager types
        // used here.
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    return getString(R.string.ringtone);
                case RingtoneManager.TYPE_NOTIFICATION:
                    return getString(R.string.notification_sound);
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(R.string.alarm_sound);
    }

    /**
     * Builds "title (artist, album, year)" from whichever details are non-empty, appends the URL
     * when the item shows it, and wraps the result in the listening_to string. For example, title
     * "Song", artist "A", no album and year "2001" give "Song (A, 2001)". Without a title, the URL
     * alone is used, whatever showsUrl says.
     */
    private String getListeningText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // The title is non-empty here, so a shown URL is always separated by one space.
                text = item.showsUrl() ? (title.length() > 0 ? title + " " : title) + item.url : title;
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    text = item.url;
                }
            }
        }
        // With neither title nor URL the text stays empty, so callers use their fallback.
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.ixdelin.djabanglagidimanamp3.extra.TRACK_INDEX",
                            playlist != null ? playlist.currentIndex() : 0);
                    intent.putExtra("com.ixdelin.djabanglagidimanamp3.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlaybackActive()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.playPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaybackActive()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each step with a toast.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private boolean isCachedFileAvailable(String fileName) {
        // False without a bound cache service or with an empty name; otherwise the file at the
        // cache's path must exist on disk. Called from the background cache task.
        return audioCache != null && fileName != null && fileName.length() > 0
                && new File(audioCache.getPath(fileName)).exists();
    }

    private void mergePlaylists(Playlist newPlaylist) {
        // Reconciles a freshly loaded playlist with the service before handing it over. If the
        // service's playlist differs from the activity's but matches the new one, the service's
        // current track is found in the new list, first by the service playlist's index, then by
        // item, then by URL. If the service is on an unrelated list, nothing is handed over. If
        // the service has no playlist, the new one is handed over directly.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.clearCache();
                if (!servicePlaylist.isSame(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Find the service's current track in the new playlist
                    int index = servicePlaylist.currentIndex();
                    // The index is trusted only while it still points at the service's current
                    // item; otherwise the item is searched for, and an unfound item leaves -1.
                    if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An invalid index, such as -1, leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Carries the service's playback state over, so rows render as playing or paused
                // immediately.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void updateModeIndicators() {
        // Reads the persisted modes, so the icons match what getShuffleMode and getRepeatMode
        // report.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Registered in onStart for the two SetRingtoneService result actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // No action is taken for these broadcasts.
            if ("com.ixdelin.djabanglagidimanamp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ixdelin.djabanglagidimanamp3.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixdelin.djabanglagidimanamp3.Audio599530.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is swapped, so it is true when the service had no
                // list or was on the old version of this one.
                boolean needToUpdateService = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist current = Audio599530_PlaylistManager.getCurrentPlaylist();
                if (current != null) {
                    playlist = current;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylists(playlist);
                    updateAdapter();
                    updateModeIndicators();
                    // Rewrites the file so the saved copy carries the merged index and the current
                    // modes.
                    savePlaylistFile();
                    if (needToUpdateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    isPlaybackEventEnabled();
                    updateSeekBar();
                    isProgressLoggingEnabled();
                    if (audioService != null && Audio599530.this.isPlaybackActive()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) blinker.start();
                    }
                    isCacheEnabled();
                }
            } else if ("com.ixdelin.djabanglagidimanamp3.Audio599530.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The saved file could not be used, so the list is rebuilt from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.ixdelin.djabanglagidimanamp3.Audio599530.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean needToUpdateService = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The same steps as LOADED except the save, since the expansion was started with
                // SAVE_AFTER_EXPANDING.
                Playlist current = Audio599530_PlaylistManager.getCurrentPlaylist();
                if (current != null) {
                    playlist = current;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylists(playlist);
                    updateAdapter();
                    updateModeIndicators();
                    if (needToUpdateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    isCacheEnabled();
                }
                hideRefresh();
            } else if ("com.ixdelin.djabanglagidimanamp3.Audio599530.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do when the playlist has been saved.
            } else if ("com.ixdelin.djabanglagidimanamp3.Audio599530.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws IllegalArgumentException for a status name that is not a
                // PlaylistStatus constant.
                String statusString = intent.getStringExtra("com.ixdelin.djabanglagidimanamp3.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefresh();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is ignored unless the service is playing this playlist, so another
         * list's playback never updates these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!Audio599530.this.isPlaybackActive()) { return; }
            if ("com.ixdelin.djabanglagidimanamp3.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ixdelin.djabanglagidimanamp3.extra.STATE");
                intent.getIntExtra("com.ixdelin.djabanglagidimanamp3.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws on anything
                // else, including null.
                final AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
                switch (newState) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // true asks for the pause button, but setPlayButtons downgrades it unless
                        // playback is active.
                        setPlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // onStop nulls seekBar, so it is looked up again before being reset.
                        if (seekBar == null) {
                            seekBar = Audio599530.this.findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayButtons(false);
                        stopBlinking();
                        // Clears the title only when a real title is shown, leaving the no_track
                        // text in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        isPlaybackEventEnabled();
                        // Rereads duration and position and restarts the one-second progress
                        // timer.
                        Audio599530.this.updateSeekBar();
                        setPlayButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        setPlayButtons(false);
                        if (blinker != null) blinker.start();
                        break;
                    default:
                        break;
                }
                // Redrawn after every state change, so row indicators follow the playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixdelin.djabanglagidimanamp3.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position and label are taken straight from the SEEK_POSITION extra, 0 when
                    // it is missing.
                    int seekPos = intent.getIntExtra("com.ixdelin.djabanglagidimanamp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                } else {
                    isProgressLoggingEnabled();
                }
            } else if ("com.ixdelin.djabanglagidimanamp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();
                String newTitle = intent.getStringExtra("com.ixdelin.djabanglagidimanamp3.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes no_track. While the service is stopped, a
                // non-empty text is replaced by "" as long as a real title was showing; for
                // example, a stopped service showing "Song" gets a blank title.
                if ((newTitle != null) && (newTitle.length() != 0)) {
                    if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        newTitle = "";
                    }
                } else {
                    newTitle = getString(R.string.no_track);
                }
                setTrackTitle(newTitle);
            } else if ("com.ixdelin.djabanglagidimanamp3.broadcast.TRACK_CHANGED".equals(action)) {
                // Track changes are shown through the now playing text broadcast.
            } else if ("com.ixdelin.djabanglagidimanamp3.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.ixdelin.djabanglagidimanamp3.extra.ERROR_MESSAGE");
                // The error text replaces the title; a broadcast without a message changes
                // nothing.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles each playlist item's cache record with the files on disk and with the service's
     * current track, off the UI thread. The activity field must be set before execute, because
     * doInBackground uses it without a null check. A true result means at least one record changed
     * and the list needs redrawing.
     */
    final class CacheStateUpdateTask extends AsyncTask<Object, Object, Boolean> {
        Audio599530 activity;

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCache != null) {
                // A cached file counts as available only while online, so going offline clears
                // download flags below.
                boolean isConnected = NetworkState.isOnline();
                boolean isOnWifi = NetworkState.isWifiConnected();
                if (activity.audioService != null) {
                    // Synchronize each cached item's state with the service's current track.
                    boolean haveTrack = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = haveTrack ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String file = audioItem.url;
                            boolean isCurrentItem = audioItem.matches(currentItem);
                            if (activity.audioCache.isTracked(file)) {
                                CacheItem cacheItem = activity.audioCache.getItem(file);
                                // A flagged download whose file is gone, or that is checked while
                                // offline, loses its flag.
                                if (cacheItem.downloadFlag) {
                                    boolean cachedFileAvailable =
                                            isConnected && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (!cachedFileAvailable) {
                                        activity.audioCache.setDownloadFlag(file, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cachedFileAvailable =
                                            isConnected && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (cachedFileAvailable) {
                                        activity.audioCache.setDownloadFlag(file, true);
                                    } else {
                                        activity.audioCache.setState(file, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only on Wi-Fi, and only when
                                // cacheable and not live.
                                if (isOnWifi && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.source.isLive()) {
                                        activity.audioCache.download(audioItem.url);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState
                                        .STREAMING) {
                                    // A record still marked playing or streaming that is not the
                                    // service's current track is set to STOPPED.
                                    if (!haveTrack || !isCurrentItem) {
                                        activity.audioCache.setState(file, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's record mirrors the service: STREAMING or PLAYING
                            // while it plays, PAUSED while paused.
                            if (haveTrack && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCache.setState(file, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCache.setState(file, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCache.setState(file, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the download-flag and DOWNLOADED checks run. The
                    // continue statements skip items that needed no change, so they do not set
                    // changed.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String file = audioItem.url;
                            if (activity.audioCache.isTracked(file)) {
                                CacheItem cacheItem = activity.audioCache.getItem(file);
                                if (cacheItem.downloadFlag) {
                                    boolean cachedFileAvailable =
                                            isConnected && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (!cachedFileAvailable) {
                                        activity.audioCache.setDownloadFlag(file, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cachedFileAvailable =
                                            isConnected && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (cachedFileAvailable) {
                                        activity.audioCache.setDownloadFlag(file, true);
                                    } else {
                                        activity.audioCache.setState(file, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Boolean playlistChanged) {
            // A cancelled task, or one with nothing changed, leaves the list untouched.
            if (!isCancelled() && playlistChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    private void loadPlaylist(long maxAgeInMilliseconds) {
        // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
        // receiver expand instead. A max age of 0 is the value onCreate passes when track info is
        // involved.
        Intent loadIntent = new Intent("com.ixdelin.djabanglagidimanamp3.Audio599530.PlaylistManager.action.LOAD", null, this,
                Audio599530_PlaylistManager.class);
        loadIntent.putExtra("com.ixdelin.djabanglagidimanamp3.PlaylistManager.extra.FILENAME", "Audio599530_playlist.json");
        loadIntent.putExtra("com.ixdelin.djabanglagidimanamp3.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
        startService(loadIntent);
    }

    private void savePlaylistFile() {
        Intent saveIntent = new Intent("com.ixdelin.djabanglagidimanamp3.Audio599530.PlaylistManager.action.SAVE", null, this,
                Audio599530_PlaylistManager.class);
        saveIntent.putExtra("com.ixdelin.djabanglagidimanamp3.PlaylistManager.extra.FILENAME", "Audio599530_playlist.json");
        // The manager saves whatever playlist its static current field holds, so the field is set
        // before the SAVE action is started.
        Audio599530_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void showRefresh() {
        // Expands the refresh item's action view when the menu exists; otherwise it remembers the
        // request for onCreateOptionsMenu.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    private void hideRefresh() {
        // Also clears refreshPending, so a spinner requested before the menu existed is not
        // replayed.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshPending = false;
    }

    private void setPlayButtons(boolean isPlaying) {
        // A playing state counts only when the service is on this playlist, so playback of another
        // list shows the play button. Exactly one of play and pause is visible whenever both
        // buttons exist.
        if (isPlaying) {
            isPlaying = isPlaybackActive();
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateSeekBar() {
        // Looked up on every call because onStop nulls the field.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Active playback sets the seek range, times and title from the service. Otherwise the
            // bar is disabled and every label is reset to its idle text.
            if (audioService != null && Audio599530.this.isPlaybackActive()) {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    // The maximum uses the same units as getPosition, so setProgress(position)
                    // maps directly onto the bar.
                    seekBar.setMax(audioService.getDuration());
                    // The title is refreshed only when no view is cached or no real title is
                    // showing, so text from the service's broadcasts is not overwritten.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        String trackTitle = audioService.getNowPlayingText();
                        setTrackTitle(trackTitle);
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // start progress timer here if playing
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags are sent to the service, and only while this playlist is
                        // playing. The time label follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (Audio599530.this.isPlaybackActive()) {
                                audioService.setAudioPosition(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // do nothing
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // do nothing
                    }
                });

                setPlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void showToast(String toastText) {
        // Reuses a single Toast, so rapid mode toggles replace the shown text instead of queuing
        // one toast per tap.
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // SEQUENTIAL, and any unlisted mode, gets the plain icon with the dimmed tint. SHUFFLE
        // keeps the current icon and switches to the accent tint.
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    // Set the image source and the image's tint
                    shuffleIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    // Use accent color to tint the image
                    shuffleIndicator.setColorFilter(accentColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    // Set the image source and the image's tint
                    shuffleIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // ONE_TRACK switches to the repeat-one icon. ALL_TRACKS keeps the plain icon with the
        // accent tint. OFF, and any unlisted mode, shows the plain icon dimmed.
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    // Set the image source and the image's tint
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    // Set the image source and the image's tint
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeAttributes.getColorFromThemeAttribute(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    // Set the image source and the image's tint
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setTotalTime(String string) {
        // The view is looked up lazily and cached; a layout without it makes this a no-op.
        if (timeTotal == null) {
            timeTotal = findViewById(R.id.time_total);
        }
        if (timeTotal != null) {
            timeTotal.setText(string);
        }
    }

    private void setCurrentTime(String string) {
        if (timeCurrent == null) {
            timeCurrent = findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(string);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is recorded even when the view is missing, so saved state and the no_track
        // comparisons still see the latest title.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void stopBlinking() {
        // Forces the label visible after stopping, so a pause that ended mid-blink does not leave
        // the time hidden. Nothing happens before timeCurrent has been looked up.
        if (blinker != null && timeCurrent != null) {
            blinker.stop();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }
}
