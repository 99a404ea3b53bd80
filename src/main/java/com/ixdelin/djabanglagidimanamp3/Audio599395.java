package com.ixdelin.djabanglagidimanamp3;

import android.Manifest;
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
import android.support.v4.view.MenuItemCompat;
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

import com.ixdelin.djabanglagidimanamp3.AudioService.PlaybackState;
import com.ixdelin.djabanglagidimanamp3.CacheItem.CacheState;
import com.ixdelin.djabanglagidimanamp3.Playlist.PlaylistBuilder;
import com.ixdelin.djabanglagidimanamp3.Playlist.PlaylistOrigin;
import com.ixdelin.djabanglagidimanamp3.Playlist.RepeatMode;
import com.ixdelin.djabanglagidimanamp3.Playlist.ShuffleMode;
import com.ixdelin.djabanglagidimanamp3.TrackListAdapter.TrackItemClickListener;
import com.ixdelin.djabanglagidimanamp3.TrackListAdapter.TrackMenuListener;

import java.io.File;
import java.io.IOException;

public class Audio599395 extends AndromoActivity implements View.OnClickListener, TrackItemClickListener, TrackMenuListener {

    // Context menu groups
    private static final int MENUGROUP_SET_RINGTONE = 1;
    /**
     * MENUGROUP_SET_RINGTONE, this group and MENUGROUP_SET_ALARM double as permission request
     * codes in onRequestPermissionsResult. They must stay distinct from REQUESTCODE_WRITE_SETTINGS
     * and from any codes the base class handles.
     */
    private static final int MENUGROUP_SET_NOTIFICATION = 2;
    private static final int MENUGROUP_SET_ALARM = 3;
    private static final int MENUGROUP_SHARE = 4;
    private static final int MENUGROUP_TRACK_INFO = 6;
    private static final int MENUGROUP_CACHE = 11;
    private static final int MENUGROUP_DOWNLOAD = 12;
    private static final int MENUGROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENUGROUP_PLAY = 14;
    private static final int MENUGROUP_RESUME = 15;
    private static final int MENUGROUP_PAUSE = 16;
    private static final int MENUGROUP_STOP = 17;
    private static final int MENUGROUP_RESTART_FROM_BEGINNING = 18;
    private static final int MENUGROUP_FORGET_FILE = 19;

    // Dialogs
    static final int DIALOG_TRACK_DESCRIPTION = 2;
    /**
     * These are managed-dialog ids for showDialog. DIALOG_TRACK_INFO is the progress dialog shown
     * while info loads; DIALOG_TRACK_DESCRIPTION shows the result.
     */
    static final int DIALOG_TRACK_INFO = 3;

    // Request codes
    private static final int REQUESTCODE_WRITE_SETTINGS = 50;
    /**
     * These are the -1 sentinels for "no pending permission request". A request is resumed only
     * when both pendingRequestCode and pendingItemId differ from them.
     */
    private static final int REQUESTCODE_NONE = -1;
    private static final int ITEM_ID_NONE = -1;

    private static boolean featureEnabled = true;
    
    // Playlist
    private Playlist playlist;
    
    // Views
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private SeekBar seekBar;
    private ImageButton pauseButton;
    private ImageButton playButton;
    private View trackInfoView;

    // Audio service and connection
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean cacheBound;

    // Broadcast receivers
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheServiceHolder cacheHolder;
    
    // Audio cache
    private AudioCacheService audioCacheService;
    
    // Colors
	private int toolbarColor;
	private int accentColor = -536870913;
	private int dimmedColor = -536870913;
	
	// Context menu options
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	
	// Options menu
	private boolean shareActionVisible = true;
	int shareTemplateId = -1;
	private Toast toast = null;
	
	// Progress bar
	private MenuItem refreshMenuItem;
    private boolean blinkVisible = false;
	private String statusText;
    private boolean startProgressPending;   // true if we're waiting to start the animation
    private boolean needRefreshAction;      // true if the refresh action is shown in the menu

    // Pending permission request
    private int pendingRequestCode = REQUESTCODE_NONE;
    private int pendingItemId = ITEM_ID_NONE;

    // Track info dialog
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingTrack;
    TrackInfoTask trackInfoTask;
    /**
     * This is written back into the saved state and compared against track URLs in isNewTrackInfo.
     */
    volatile String lastBadStreamUrl;
    
    // Layout manager
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    
    // Background tasks
    private CacheSyncTask cacheSyncTask;
    
    // Layout stuff
    private int displayRotation = -1;
    
    // Local broadcast manager
    private LocalBroadcastManager localBroadcastManager;
    // Parent activity checker
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    
    // Misc
    private boolean playlistExpandable;
    /**
     * -1 means no track was requested through the AutoPlayTrack extra. It is cleared back to -1
     * once used, so the request plays at most once.
     */
    private int autoPlayTrackIndex = -1;
    private boolean autoPlayPending;
    private boolean retainingConfig;
    private PlayerMode playerType = PlayerMode.STREAM;
    
    // Runnables and handlers
    private final Handler handler = new Handler();

    // Blinks the current time while the player is paused
    private Blinker blinkController = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Each tick flips visibility. blinkVisible starts false, so the first tick hides the
            // time; stopBlinking forces it visible again.
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // -1 from the service is shown as 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    // The updater reposts itself only while playing, so a pause or stop ends the
                    // one-second cycle.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    // Service connections
    private ServiceConnection audioConnection =  new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
        	
            // The binder must be a ServiceBinder. The service is reached through its
            // serviceReference rather than held by the binder directly.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            
            // Set state
            serviceBound = true;

            // Refresh the view
            refreshPlaybackState();
            
            // Make sure we have an accurate display
            if (audioService != null) {
                // Rebinding to a paused service restarts the blinking time, since the paused
                // broadcast was sent while this activity wasn't listening.
                if (isPlaylistPlaying()) {
                    if (audioService.getPlaybackState() == PlaybackState.Paused) {
                        // Start blinking
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            }

            // Sync the activity playlist with the audio service playlist
            if (playlist != null && audioService != null) {
                Playlist pl = audioService.getPlaylist();
                if (pl != null && pl.size() != 0) {
            		// When the service already plays a matching playlist, the service's instance
            		// replaces the activity's, so both share one current index and playback state.
            		if (playlist.matches(pl)) {
            			
                        // Use the audio service playlist as the current playlist
            			playlist = pl;
            			
            			// Don't autostart the track if we're called when we bind to the service
                        audioService.startIndex = 0;
                        // Binding must not start playback by itself. Auto start is switched off,
                        // and startIndex is reset to 0.
                        audioService.setAutoStart(false);
            			
                        // Update the list
            			TrackListAdapter tlAdapter = (TrackListAdapter)recyclerView.getAdapter();
            			// The adapter is pointed at the shared instance so row highlighting
            			// follows the service.
            			if (tlAdapter != null) {
        	    			tlAdapter.setPlaylist(pl);
                        }
                    }
            	}
                else {
                    // Assign the playlist to the audio service
                    // Don't autostart the track if we're called when we bind to the service
                    audioService.setPlaylist(playlist);
                    // With no playlist on the service, or an empty one, the activity's playlist is
                    // handed over. Auto start stays off as above.
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                
                // An explicit track from the intent wins over the generic autoPlayPending request.
                // Both are cleared so neither fires again on a later rebind.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
            	else if (autoPlayPending) {
            		// Start playing
            		playTrack(0);
            		autoPlayPending = false;
            	}
            }
            
            // Update the indicators
            updateShuffleIndicator(getPlaylistMode());
            // The indicators are refreshed last, after the playlist may have been swapped for the
            // service's one.
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // bindRequested stays set here, so onStart won't issue a second bind while the system
            // reconnects.
            serviceBound = false;
        }
    };

    // Audio cache service connection
    private ServiceConnection cacheConnection =  new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // The shared cache file is selected first. This activity's own cache file is then
            // merged into it.
            audioCacheService.setCurrent("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio599395_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The cache holder belongs to the disconnected service and is dropped with it.
            cacheHolder = null;
        }
    };

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio599395_activity_title);
    }

    @Override
    protected void setContentView() {
    	setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// Create the LocalBroadcastManager
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		// Set the title
		setToolbarTitle(R.string.Audio599395_activity_title);
        
        // Check if we are inflating the music controls - the ContentView layout will not inflate them
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
        	// Set the correct layout for the ViewStub
        	viewStub.setLayoutResource(R.layout.music_controls);
        	// NO_ID leaves the id defined in the inflated layout on its root. onToolbarSwatchReady
        	// can then look it up by R.id.music_controls.
        	viewStub.setInflatedId(ViewStub.NO_ID);
        	// Inflate the layout
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Hook up the player control buttons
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
		ImageButton button = findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}
        
        // The layout must contain R.id.recycler. The next line, and every later adapter call,
        // dereferences it without a null check.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Share template
        if (shareTemplateId == -1) {
            // The share template is picked once per instance, and only while still -1.
            shareTemplateId = ColorNames.getTemplate(this);
        }
        
        // Does the activity have a saved state?
        boolean showDialog = false;
        if (savedInstanceState != null) {
        	// Restore activity state
        	showDialog = savedInstanceState.getBoolean("ShowingTrackInfo");
        	showingTrackInfo = showDialog;
        	lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");
        	AudioItem item = savedInstanceState.getParcelable("GettingTrackInfo");
        	pendingTrack = item;
        	// A track whose info was being fetched when the activity was destroyed counts as a
        	// showing dialog. This keeps the cache time below at 0.
        	if (item != null) {
        		showDialog = true;
        	}
        	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        	statusText = savedInstanceState.getString("StatusText");
        	// The restored status text is shown right away, before the service connects and
        	// refreshes it.
        	if (statusText != null) {
        		setTrackTitle(statusText);
        	}
        	startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        	needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
        	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        // Retrieve the intent and get relevant parameters, on the first create only, so a
        // recreate does not play the requested track again
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
        	// Get parameters
        	autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
        }
        
        // Reset state
		autoPlayPending = false;
		
        // See if we already have a playlist
        if (!Audio599395_PlaylistManager.isLoadingOrExpanding(this)) {
        	playlistExpandable = Playlist.isExpandable(this, R.array.Audio599395_track_types, R.array.Audio599395_track_files);
        	if (playlistExpandable) {
        		needRefreshAction = true;
        		// Determine the correct cache time
                long cacheTime = 0;
                // The playlist file is loaded with a one-day maximum age, unless the track info
                // dialog is showing or pending, in which case 0 is passed.
                if (!showingTrackInfo && !showDialog) {
                	cacheTime = DateUtils.DAY_IN_MILLIS;    
                }
        		loadPlaylist(cacheTime);
        	}
        	else {
            	// Create a new playlist based on a resource array
                PlaylistBuilder pb = new PlaylistBuilder(this);
                // This id must stay identical to the one in expandPlaylist, so both paths produce
                // the same playlist identity.
                pb.playlistId = "Audio599395/playlist_1039940_823661_599395";
                pb = pb.addTracks(this, R.array.Audio599395_track_files, R.array.Audio599395_track_titles, R.array.Audio599395_track_descriptions, R.array.Audio599395_track_types);
                pb.origin = PlaylistOrigin.AUTOMATIC;
                pb.shuffleMode = getPlaylistMode();
                pb.repeatMode = getRepeatMode();
                pb.ownerClass = getClass().getName();
            	playlist = pb.build();
            	updateAdapter();
        	}
        }
        else {
        	// If there's no saved state, and we have a playlist to expand,
        	// then the playlist is downloading, need to update the UI
        	if (savedInstanceState == null) {
        		playlistExpandable = Playlist.isExpandable(this, R.array.Audio599395_track_types, R.array.Audio599395_track_files);
        		needRefreshAction = playlistExpandable;
        	}
        	// See if we need to start animating
            if (Audio599395_PlaylistManager.isExpanding(Audio599395.this)) {
            	startRefreshAnimation();
            }
        }

		// Set the stream to the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // Show the banner
        AdManager.showBanner(this, findViewById(R.id.contentAdLayout));
        
        // Get the orientation of the display
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
        	displayRotation = display.getRotation();
        }
        
        // Set the correct theme
        applyToolbarTheme(-1);
    }
    
    private void applyToolbarTheme(int themeColor) {
    	// Get the correct color
    	if (themeColor == -1) {
            int themeRef = ThemeAttributes.resolveThemeRef(this, R.attr.toolbar_theme);
            if (themeRef != 0) {
                accentColor = ThemeAttributes.getAccentColor(ThemeAttributes.getThemeStyle(this, themeRef));
            }
    	}
    	else {
    		accentColor = themeColor;
    	}
    	// The dimmed color defaults to the accent color and is derived from the theme only when
    	// the theme reference resolves.
    	dimmedColor = accentColor;
        // Update custom widgets
        int themeRef = ThemeAttributes.resolveThemeRef(this, R.attr.toolbar_theme);
        if (themeRef != 0) {
            dimmedColor = ThemeAttributes.getDimmedColor(ThemeAttributes.getThemeStyle(this, themeRef), accentColor);
        }
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            indicator.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
        }
        indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            indicator.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }
    
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int themeColor) {
    	// Called by the base activity when it has extracted the toolbar color
    	if (toolbarColor != -1) {
        	this.toolbarColor = toolbarColor;
    		// Use the toolbar color as the background of the music controls
        	LinearLayout controls = findViewById(R.id.music_controls);
        	if (controls != null) {
        		controls.setBackgroundColor(this.toolbarColor);
        	}
    	}
		// Apply the correct theme
		applyToolbarTheme(themeColor);
    }
    
    private static String getEventPrefix() {
    	// Example: "Audio" lowercased and suffixed gives "audio_event".
    	StringBuilder sb = new StringBuilder("Audio");
    	String type = sb.toString().toLowerCase();
    	sb.setLength(0);
    	sb.append(type);
    	sb.append("_event");
    	return sb.toString();
    }

    @Override
    protected void onStart() {
        super.onStart();
        
        // Get the preferences
        playerType = PodcastPreferences.getPlayerMode(this);
        
        // Audio music service
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.ixdelin.djabanglagidimanamp3.audio.action.START", null, this, AudioService.class);
            // This binding intent always passes player type 0.
            intent.putExtra("com.ixdelin.djabanglagidimanamp3.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Create the service receiver
        if (audioReceiver == null) {
        	IntentFilter filter = new IntentFilter("com.ixdelin.djabanglagidimanamp3.broadcast.STATE_CHANGED");
        	filter.addAction("com.ixdelin.djabanglagidimanamp3.broadcast.NOW_PLAYING_TEXT_CHANGED");
        	filter.addAction("com.ixdelin.djabanglagidimanamp3.broadcast.POSITION_CHANGED");
        	filter.addAction("com.ixdelin.djabanglagidimanamp3.broadcast.TRACK_CHANGED");
        	filter.addAction("com.ixdelin.djabanglagidimanamp3.broadcast.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
        	// Create the receiver
        	audioReceiver = new AudioServiceReceiver();
        	if (audioReceiver != null) {
        		localBroadcastManager.registerReceiver(audioReceiver, filter);
        	}
        }
        
        // Create the ringtone receiver
        if (ringtoneReceiver == null) {
        	IntentFilter filter = new IntentFilter("com.ixdelin.djabanglagidimanamp3.SetRingtoneService.RINGTONE_SET");
        	filter.addAction("com.ixdelin.djabanglagidimanamp3.SetRingtoneService.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
        	// Create the receiver
        	ringtoneReceiver = new SetRingtoneReceiver();
        	if (ringtoneReceiver != null) {
        		localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        	}
        }

        // Create playlist manager receiver
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixdelin.djabanglagidimanamp3.Audio599395.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ixdelin.djabanglagidimanamp3.Audio599395.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixdelin.djabanglagidimanamp3.Audio599395.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixdelin.djabanglagidimanamp3.Audio599395.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixdelin.djabanglagidimanamp3.Audio599395.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
            	localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        
        // Update the player controls
        refreshPlaybackState();
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
        
        // Check if we have to expand the playlist
        if (playlistExpandable) {

        	// Refresh internet dependent resources
        	AdManager.refresh();
        	
        	// See if we need to start animating
        	PlaylistStatus status = Audio599395_PlaylistManager.getStatus(this);
        	if (status == PlaylistStatus.EXPANDED) {
            	expandPlaylist();
            }
        	else if (status == PlaylistStatus.SAVED) {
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
        // The scroll position is saved on every pause, so updateAdapter can restore it later.
        saveListState();
		retainingConfig = false;
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showBanner(this, findViewById(R.id.contentAdLayout));
    }
    
    @Override
    protected void onStop() {
        super.onStop();

        // See if we need to save the playlist
        if (playlistExpandable && !Audio599395_PlaylistManager.isSavingOrExpanding(this)) {
        	savePlaylist();
        }
		// The sync task reads activity fields from a background thread, so it is cancelled before
		// the services are released.
		if (cacheSyncTask != null) {
			// Cancel the task
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

        // Stop listening to the audio service, also while the bind is still pending
        if (serviceBound || bindRequested) {
            // Unbind
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        
        // Unregister the broadcast receivers
        if (audioReceiver != null) {
        	localBroadcastManager.unregisterReceiver(audioReceiver);
        	audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
        	localBroadcastManager.unregisterReceiver(ringtoneReceiver);
        	ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        
        // Clean up
        trackTitleView = null;
        seekBar = null;
        
        // Stop the progress bar animation
        stopRefreshAnimation();
    }
    
    @Override
    protected void onDestroy() {
    	
        // Cancel the track info task if it's running
        if (trackInfoTask != null) {
        	trackInfoTask.cancel(true);
        	trackInfoTask = null;
        }
        pendingTrack = null;
        
        // Clear for GC
        audioService = null;
        
        // Destroy the activity
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
    	// The flag is set only while a configuration change retains state. onPause resets it.
    	retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the dialog's state
    	if (pendingTrack != null) {
    		outState.putParcelable("GettingTrackInfo", pendingTrack);
    	}
    	outState.putString("LastBad7Html", lastBadStreamUrl);
    	outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    	// The scroll offset is stored only while the dialog is showing and its scroll view exists.
    	// Otherwise the key is absent and restore reads 0.
    	if (showingTrackInfo) {
			// Save the ScrollView scroll y
    		if (trackInfoView != null) {
    			View scrollView = trackInfoView.findViewById(R.id.scrollview);
    			if (scrollView != null) {
    				trackInfoScrollY = scrollView.getScrollY();
        			outState.putInt("TrackInfoScrollY", trackInfoScrollY);
    			}
    		}
    	}
    	outState.putString("TrackInfoTitle", trackInfoTitle);
    	outState.putString("TrackInfoAlbum", trackInfoAlbum);
    	outState.putString("TrackInfoArtist", trackInfoArtist);
    	outState.putString("TrackInfoYear", trackInfoYear);
    	outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    	outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    }
    
    /**
     * Starts expanding the resource based playlist.
     */
    private void expandPlaylist() {
    	
    	// Update the playlist
    	Intent intent = new Intent("com.ixdelin.djabanglagidimanamp3.Audio599395.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio599395_PlaylistManager.class);
    	// Create the playlist to expand
    	PlaylistBuilder pb = new PlaylistBuilder(this);
    	pb.playlistId = "Audio599395/playlist_1039940_823661_599395";
    	pb.origin = PlaylistOrigin.AUTOMATIC;
    	pb.shuffleMode = getPlaylistMode();
    	pb.repeatMode = getRepeatMode();
        pb.ownerClass = getClass().getName();
    	// The playlist shell goes to the manager through setCurrentPlaylist before the service
    	// starts. The service then fills it from the resource arrays named below.
    	Audio599395_PlaylistManager.setCurrentPlaylist(pb.build());
    	intent.putExtra("com.ixdelin.djabanglagidimanamp3.PlaylistManager.extra.FILES_RES_ID", R.array.Audio599395_track_files);
    	intent.putExtra("com.ixdelin.djabanglagidimanamp3.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio599395_track_titles);
    	intent.putExtra("com.ixdelin.djabanglagidimanamp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio599395_track_descriptions);
    	intent.putExtra("com.ixdelin.djabanglagidimanamp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio599395_track_types);
    	intent.putExtra("com.ixdelin.djabanglagidimanamp3.PlaylistManager.extra.FILENAME", "Audio599395_playlist.json");
    	// The manager saves the expanded playlist itself, which is why the EXPANDED broadcast
    	// handler doesn't call savePlaylist.
    	intent.putExtra("com.ixdelin.djabanglagidimanamp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Start the progress animation
        startRefreshAnimation();
    }
    
    /**
     * Update the adapter
     */
    private void updateAdapter() {
    	
    	// Make sure we have a recyclerview
    	if (recyclerView == null) {
    		return;
    	}
    	
    	// Update the adapter
    	if (recyclerView.getAdapter() == null) {
    		recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio599395));
    	}
    	else {
    		TrackListAdapter tlAdapter = (TrackListAdapter)recyclerView.getAdapter();
    		if (tlAdapter != null) {
    			tlAdapter.setPlaylist(playlist);
    		}
    	}

        // Restore list view position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // The position written by saveListState is restored, defaulting to the top.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Check if we're already running the desired track
        if (playlist != null && audioService != null) {
        	if (autoPlayTrackIndex >= 0) {
                boolean playlistMatches = playlist.matches(audioService.getPlaylist());
        		// Autoplay starts the track only if the service is stopped, or is
        		// paused on a different playlist. A paused track of this playlist is left paused.
        		if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches)) {
        			// Play the track
        			playTrack(autoPlayTrackIndex);
        		}
        		// The request is cleared whether or not it played, so it is acted on at most once.
        		autoPlayTrackIndex = -1;
        		autoPlayPending = false;
        	}
        	else {
        		if (autoPlayPending) {
                    boolean playlistMatches = playlist.matches(audioService.getPlaylist());
            		if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches)) {
            			// Play the first track
            			playTrack(0);
            		}
            		autoPlayPending = false;
        		}
        	}
        }
    }

    // Track adapter item click listener
    @Override
    public final void onTrackSelected(int itemPosition) {
        
        // Check the item
		if (itemPosition < 0) {
			return;
		}
		
		// Start playing
		playTrack(itemPosition);
    	
        getEventPrefix();
        getActivityTitleForAnalytics();
    }
    
    // Start playing the track
    private void playTrack(int trackIndex) {
    	
        if (playlist != null) {
            // The playlist index moves before the item lookup. If the lookup or the service check
            // then fails, the index has still changed.
            playlist.setCurrentIndex(trackIndex);
        }
    	
    	// Get the track from the index
        AudioItem item = null;
        TrackListAdapter trackListAdapter = (TrackListAdapter)recyclerView.getAdapter();
    	if (trackListAdapter != null) {
    		item = trackListAdapter.getItem(trackIndex);
    	}
        if (item == null) {
            return;
        }

        // Set the correct playlist on the audio service
        if (audioService == null) {
            return;
        }
        // The service gets this playlist with auto start off. The explicit TRACK_INDEX in the
        // intent below chooses the track.
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoStart(false);
        
        // Start the audio service to play the track
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.ixdelin.djabanglagidimanamp3.extra.TRACK_INDEX", trackIndex);
        startService(intent);

        // Update UI
        trackTitleView = null;

        // Make sure that we're bound and prepared
        if (!serviceBound) {
            bindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            refreshPlaybackState();
        }
    }
    
    // #region:   Player state
    
    private SharedPreferences getPrefs() {
    	// Modes live in this named preference file. The list position uses the activity-private
    	// preferences from getPreferences.
    	return getSharedPreferences("com.ixdelin.djabanglagidimanamp3.AudioActivity", Context.MODE_PRIVATE);
    }
    
    // Set repeat mode
    private void setRepeatMode(RepeatMode mode, String message) {
    	
    	// Save the new value on the service
    	if (audioService != null) {
    		audioService.setRepeatMode(mode);
    	}
    	
    	// Save the new value on the playlist
    	if (playlist != null) {
    		playlist.repeatMode = mode;
    	}    	
    	
    	// Update the UI
    	updateRepeatIndicator(mode);
    	
    	// Save the repeat mode value to preferences
    	SharedPreferences prefs = getPrefs();
    	if (prefs != null) {
	        SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null) {
	            // Only the enum name is stored, and getRepeatMode parses it back with valueOf.
	            // Renaming a RepeatMode constant breaks reading old values.
	            editor.putString("REPEAT_MODE", mode.name());
	            editor.commit();
	        }
    	}
    	if (message != null && message.length() > 0) {
        	showToast(message);
    	}
    }
    
    // Set the playlist playback mode
    private void setPlaylistMode(ShuffleMode mode, String message) {
    	
    	// Save the new value on the playlist
    	if (playlist != null) {
    		playlist.shuffleMode = mode;
    		// Selecting SHUFFLE reshuffles the activity playlist each time, even if it was already
    		// shuffled.
    		if (mode == ShuffleMode.SHUFFLE) {
                playlist.doShuffle();
    		}
    	}
    	
    	// Get the service playlist
    	Playlist pl = null;
    	if (audioService != null) {
    		pl = audioService.getPlaylist();
    	}
    	
    	// Save the new value on the service playlist (assuming it's not null)
    	if (pl != null) {
    		pl.shuffleMode = mode;
            // The service playlist is shuffled separately only when sameTracksAs says it differs
            // from the activity playlist, or when there is no activity playlist.
            if (mode == ShuffleMode.SHUFFLE && (playlist != null ? !pl.sameTracksAs(playlist) : true)) {
                pl.doShuffle();
    		}
    	}
    	
    	// Update the UI
    	updateShuffleIndicator(mode);
    	
    	// Save the playlist mode value to preferences
    	SharedPreferences prefs = getPrefs();
    	if (prefs != null) {
	        SharedPreferences.Editor editor = prefs.edit();
	        if (editor != null) {
	            editor.putString("PLAYLIST_MODE", mode.name());
	            editor.commit();
	        }
    	}
    	if (message != null && message.length() > 0) {
        	showToast(message);
    	}
    }
    
    // Get the repeat mode
    private RepeatMode getRepeatMode() {
    	RepeatMode repeatMode = null;
    	
    	// Look for the saved preference
    	SharedPreferences prefs = getPrefs();
    	if (prefs != null) {
    		// The stored value always falls back to OFF, so valueOf never yields null here. The
    		// fallbacks below run only without a preference file. A stored name that matches no
    		// constant throws.
    		repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
    	}
    	if (repeatMode == null) {
    		// Check if the playlist is initialized
    	    if (playlist != null) {
    	    	// Use the playlist value if it's initialized
    	    	repeatMode = playlist.repeatMode;
	    	}
    	    else {
    	    	// Check if the service is initialized
    	    	if (audioService != null) {
    	    		// Use the service value
    	    		repeatMode = audioService.getRepeatModeSetting();
    	    	}
    	    	else {
    	    		// Nothing is initialized, use the default
    	    		repeatMode = RepeatMode.OFF;
    	    	}
    	    }
		}
		return repeatMode;
    }
    
    // Get the playlist mode
    private ShuffleMode getPlaylistMode() {
    	ShuffleMode shuffleMode = null;
    	
    	// Look for the saved preference
    	SharedPreferences prefs = getPrefs();
    	if (prefs != null) {
    		// As with repeat mode, SEQUENTIAL is the stored default and an unknown stored name
    		// throws.
    		shuffleMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
    	}
    	if (shuffleMode == null) {
    		// Check if the playlist is initialized
    	    if (playlist != null) {
    	    	// Use the playlist value if it's initialized
    	    	shuffleMode = playlist.shuffleMode;
	    	}
    	    else {
    	    	// Check if the service is initialized
    	    	if (audioService != null) {
    	    		// Use the service value
    	    		shuffleMode = audioService.getShuffleModeSetting();
    	    	}
    	    	else {
    	    		// Nothing is initialized, use the default
    	    		shuffleMode = ShuffleMode.SEQUENTIAL;
    	    	}
    	    }
		}
		return shuffleMode;
    }
    
    // #endregion
    
    private void saveListState() {

    	// Save list view position
    	if (layoutManager != null) {
    		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
    		// findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully
    		// visible. That is stored as 0 so the restore scrolls to the top.
    		if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
            	SharedPreferences.Editor prefsEditor = prefs.edit();
            	if (prefsEditor != null) {
            		prefsEditor.putInt("listIndex", listIndex);
            		if (playlist != null) {
                        // The playback state and current index are stored only when a playlist
                        // exists. The list index is stored regardless.
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.currentIndex());
            		}
            		prefsEditor.commit();
            	}
            }
    	}
    }

    // #region: Options menu

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// Create the menu from the xml resource
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        // Show the share button unless it was suppressed
        if (shareActionVisible) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
			}
        }
        else {
            menu.removeItem(R.id.share);
        }
		
		// Save the refresh item
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
	        if (startProgressPending) {
	        	startRefreshAnimation();
	        }
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		// Call the base method
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		// Set shuffle mode
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				ShuffleMode currShuffleMode = getPlaylistMode();
				// Any mode other than SEQUENTIAL checks the "on" item.
				boolean shuffleOn = currShuffleMode != ShuffleMode.SEQUENTIAL;
				int primaryItemId = 0;
				if (shuffleOn) {
					primaryItemId = R.id.shuffle_mode_on;
				}
				else {
					primaryItemId = R.id.shuffle_mode_off;
				}
				menuItem = subMenu.findItem(primaryItemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		
		// Set repeat mode
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			// Get the sub menu
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				// Set the checked item
				RepeatMode currRepeatMode = getRepeatMode();
				// Repeat defaults to the "off" item for OFF and any other value.
				int primaryItemId = R.id.repeat_mode_off;
				switch (currRepeatMode) {
					case ONE_TRACK:
						primaryItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						primaryItemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				menuItem = subMenu.findItem(primaryItemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		
		// Call the base method
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Handle the click for the selected menu item
		boolean handled = false;
		
		switch (item.getItemId()) {

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

			case R.id.shuffle_mode_off:
				setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setPlaylistMode(ShuffleMode.SHUFFLE, null);
				break;

			case R.id.repeat_mode_off:
				// Repeat changes are handled here only when a playlist exists. Without one, the
				// item falls through to the base class.
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
				handled = true;
				break;

			case R.id.refresh:
				// Save the list index
                saveListState();

			    // Start refreshing the playlist
                expandPlaylist();

                getEventPrefix();
                getActivityTitleForAnalytics();

				// Set the flag
				handled = true;
				break;

	        case R.id.share: {
                // The caption should be the message from the audio service
                // If it doesn't have it, we need to build it right here
                String text = "";
                // The share text comes from the service's now-playing text, skipping the no-track
                // placeholder, plus the URL when the item shows one. Without a current track on
                // the service, the playlist's current item is used.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    // If we have a Url then append that
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.showsUrl()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += currentItem.url;
                        }
                    }
                }
                else {
                    if (playlist != null) {
                        if (playlist.currentIndex() != -1) {
                            text = buildListeningText(playlist.currentItem());
                        }
                    }
                }
                // Load the default text if the resource is empty
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ColorNames.getTemplate(this, shareTemplateId));
                }
                // Create the intent
                Intent intent = new Intent(android.content.Intent.ACTION_SEND); 
                intent.setType("text/plain"); 
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                // Start the activity
                startActivity(intent);
                // Set the flag
                handled = true;
                break;
            }
        }
        
        // Call the base class if we didn't handle the click
        if (!handled) {
        	handled = super.onOptionsItemSelected(item);
        }
        
        // Return
		return handled;
	}

    // #endregion

    // #region:   Context menu
    
    // Check if the playlist is playing
    private boolean isPlaylistPlaying() {
        boolean playlistPlaying = false;
        if (audioService != null && playlist != null) {
            if (playlist.matches(audioService.getPlaylist())) {
                playlistPlaying = true;
            }
        }
        return playlistPlaying;
    }
    
    // Context menu listener
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int itemPosition) {
        
        // Get the selected audio item from the playlist
        if (playlist != null) {
	        // Each menu item's id carries the track position and its group carries the action.
	        // onContextItemSelected decodes both.
	        if (playlist.isValidIndex(itemPosition)) {
	        	AudioItem item = playlist.getItem(itemPosition);
		        
		        // Add the menu options here
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(MENUGROUP_TRACK_INFO, itemPosition, 0, R.string.audio_context_menu_track_info);
				}
				else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
                // The ringtone option is offered only where hasTelephony reports a phone.
                if (ringtoneMenuEnabled && hasTelephony()) {
                    menu.add(MENUGROUP_SET_RINGTONE, itemPosition, 0, R.string.audio_context_menu_ringtone);
                }
        	    if (notificationMenuEnabled) {
	                menu.add(MENUGROUP_SET_NOTIFICATION, itemPosition, 0, R.string.audio_context_menu_notification_sound);
                }
        	    if (alarmMenuEnabled) {
	                menu.add(MENUGROUP_SET_ALARM, itemPosition, 0, R.string.audio_context_menu_alarm_sound);
	            }
	            if (shareMenuEnabled) {
	                menu.add(MENUGROUP_SHARE, itemPosition, 0, R.string.audio_context_menu_share);
	            }
	        }
        }
    }

    // Context menu item handler
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        
        // Get the index
        final int itemIndex = item.getItemId();
        // Items without a track position belong to the base class.
        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }

        // Get the group
        switch (item.getGroupId()) {

        	// Show track info
			case MENUGROUP_TRACK_INFO: {
    			if (playlist != null) {
	        		AudioItem playlistItem = playlist.getItem(itemIndex);
	        		if (playlistItem != null) {
		        		// Get the track info
	    				pendingTrack = playlistItem;
		            	showDialog(DIALOG_TRACK_INFO);
	    			}
	        	}
				break;
			}
	        case MENUGROUP_SET_RINGTONE: {
                if (ringtoneMenuEnabled) {
                    // On API 23 and up, write-settings access is obtained first. The storage
                    // permission is requested only afterwards, via onActivityResult.
                    if (canWriteSettings()) {
                        requestStoragePermission(MENUGROUP_SET_RINGTONE, itemIndex);
                    }
                    else {
                        requestWriteSettingsPermission(MENUGROUP_SET_RINGTONE, itemIndex);
                    }
                }
	            break;
	        }
	        case MENUGROUP_SET_NOTIFICATION: {
            	if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(MENUGROUP_SET_NOTIFICATION, itemIndex);
                    }
                    else {
                        requestWriteSettingsPermission(MENUGROUP_SET_NOTIFICATION, itemIndex);
                    }
                }
	            break;
	        }
	        case MENUGROUP_SET_ALARM: {
            	if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(MENUGROUP_SET_ALARM, itemIndex);
                    }
                    else {
                        requestWriteSettingsPermission(MENUGROUP_SET_ALARM, itemIndex);
                    }
	            }
	            break;
	        }
            case MENUGROUP_SHARE: {
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                		AudioItem shareItem = playlist.getItem(itemIndex);
    	                if (shareItem != null) {
    	                    // Build the text
    	                    String text = buildListeningText(shareItem);

    	                    // Load the default text if the resource is empty
    	                    if (text.length() == 0) {
    	                        text = getString(R.string.listening_to, ColorNames.getTemplate(this, shareTemplateId));
    	                    }

    	                    // Create the intent
    	                    intent = new Intent(android.content.Intent.ACTION_SEND); 
    	                    intent.setType("text/plain"); 
    	                    intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                    	}
                    	else {
                            // Can't get the item
			    			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        // No playlist
		    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    // Start the activity
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
			}
			case MENUGROUP_CACHE: {
    			if (playlist != null) {
	        		AudioItem audioItem = playlist.getItem(itemIndex);
	        		if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                        // The start and load PendingIntents use separate request ids, so the
                        // system does not merge them.
                        int requestId = RequestIdGenerator.getNext();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        // Create the intent that will be triggered when the download is complete
                        Intent startIntent = new Intent("com.ixdelin.djabanglagidimanamp3.audio.action.PLAY", null, this, AudioService.class);
                        startIntent.putExtra("com.ixdelin.djabanglagidimanamp3.extra.TRACK_INDEX", itemIndex);
                        startIntent.putExtra("com.ixdelin.djabanglagidimanamp3.extra.PLAYER_TYPE", 0);

                        // Pass the playlist id so that the service can load the correct playlist if it has to
                        if (currentPlaylist != null) {
                            startIntent.putExtra("com.ixdelin.djabanglagidimanamp3.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        startIntent.putExtra("com.ixdelin.djabanglagidimanamp3.extra.PLAYLIST_MANAGER_PREFIX", Audio599395_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            startIntent.putExtra("com.ixdelin.djabanglagidimanamp3.extra.TITLE", title);
                        }

                        // Set up an intent to trigger loading the playlist file
                        Intent loadIntent = Audio599395_PlaylistManager.createLoadIntent(this, "Audio599395_playlist.json");
                        // The service can fire this load intent to reread the playlist file if the
                        // playlist is no longer in memory when the download finishes.
                        startIntent.putExtra("com.ixdelin.djabanglagidimanamp3.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestIdGenerator.getNext(), loadIntent, 0));

                        // Create the pending intent
                        PendingIntent startPendingIntent = PendingIntent.getService(this, requestId, startIntent, 0);
                        if (startPendingIntent != null) {
                            // Download and autoplay the item when the download is complete
                            if (audioCacheService != null) {
                                // A bound cache service is called directly. Otherwise the same
                                // download with autoplay is requested through a service intent.
                                audioCacheService.enqueueDownload(audioItem.url, false, true, startPendingIntent);
                            }
                            else {
                                Intent intent = new Intent("com.ixdelin.djabanglagidimanamp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixdelin.djabanglagidimanamp3.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.ixdelin.djabanglagidimanamp3.extra.AUTOPLAY", true);
                                intent.putExtra("com.ixdelin.djabanglagidimanamp3.extra.AUTOPLAY_INTENT", startPendingIntent);
                                startService(intent);
                            }

                            getEventPrefix();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
	                }
	        	}
				break;
			}
            case MENUGROUP_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.url);
                        }
                        else {
                            Intent intent = new Intent("com.ixdelin.djabanglagidimanamp3.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixdelin.djabanglagidimanamp3.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.ixdelin.djabanglagidimanamp3.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
			case MENUGROUP_CANCEL_DOWNLOAD: {
    			if (playlist != null && audioCacheService != null) {
	        		AudioItem audioItem = playlist.getItem(itemIndex);
	        		if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }
				break;
			}
            case MENUGROUP_PLAY:
            case MENUGROUP_RESUME: {
                playTrack(itemIndex);

                getEventPrefix();
                getActivityTitleForAnalytics();
                break;
            }
			case MENUGROUP_PAUSE: {
				if (audioService != null && playlist != null) {
                    boolean playlistMatches = playlist.matches(audioService.getPlaylist());
                    // Pause, stop and restart act on the service only when it runs this playlist
                    // and isCurrent accepts the index.
                    if (playlistMatches && playlist.isCurrent(itemIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
				}
				break;
			}
            case MENUGROUP_STOP: {
                if (audioService != null && playlist != null) {
                    boolean playlistMatches = playlist.matches(audioService.getPlaylist());
                    if (playlistMatches && playlist.isCurrent(itemIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
			// While playing this playlist, the service position and the cached progress both go
			// back to 0. Otherwise only the cached progress is reset.
			case MENUGROUP_RESTART_FROM_BEGINNING: {
				if (audioService != null && playlist != null) {
					boolean dataChanged = false;
                    boolean playlistMatches = playlist.matches(audioService.getPlaylist());
                    if (playlistMatches && playlist.isCurrent(itemIndex)) {
                        audioService.startIndex = 0;
						audioService.setAutoStart(false);
						audioService.setAudioPosition(0);
						
						// Save the position so that the track starts from the beginning next time
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.uriAt(itemIndex), 0);
						}
						dataChanged = true;
					}
					else if (audioCacheService != null) {
                		// Save the position so that the track starts from the beginning next time
            			audioCacheService.setProgress(playlist.uriAt(itemIndex), 0);
						dataChanged = true;
					}
					// Update list
					if (dataChanged) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case MENUGROUP_FORGET_FILE: {
	        	if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(audioItem.url);
                        }
                        else {
                            Intent intent = new Intent("com.ixdelin.djabanglagidimanamp3.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixdelin.djabanglagidimanamp3.extra.FROM_URI", audioItem.url);
                            startService(intent);
                        }
                    }
				}
				break;
			}
			
			default: {
				return super.onContextItemSelected(item);
			}
        }
        
        return true;
    }
    
	// Need the storage permission to set ringtones
	private void requestStoragePermission(final int groupId, final int itemIndex) {
		
		// Save the item so that we can execute the same request if the user grants
		// or revokes the permission
		pendingRequestCode = groupId;
		// The pending request is stored before asking, so the result callbacks know which track
		// and action to resume.
		pendingItemId = itemIndex;

		// Get the permission state
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			
			// Check if the rationale needs to be shown
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show the rationale dialog
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
				        // The positive button requests the permission using the stored group as
				        // the request code. Any other button drops the pending request.
				        switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// User wants to allow access, request the permission
							ActivityCompat.requestPermissions(Audio599395.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							// User doesn't want permission, reset things
							pendingRequestCode = REQUESTCODE_NONE;
							pendingItemId = ITEM_ID_NONE;
							break;
				        }
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Dismissing without a button also drops the pending request.
						pendingRequestCode = REQUESTCODE_NONE;
						pendingItemId = ITEM_ID_NONE;
					}
				});
			}
			else {
				// Request the permission
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						groupId);
			}
        }
        else {
            // We have the permission, try again the ringtone option
            switch (groupId) {
                case MENUGROUP_SET_RINGTONE:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENUGROUP_SET_NOTIFICATION:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENUGROUP_SET_ALARM:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
			// Reset the pending request
			pendingRequestCode = REQUESTCODE_NONE;
			pendingItemId = ITEM_ID_NONE;
        }
	}

	/**
	 * Callers clear the pending request in both their negative and cancel paths, so a dismissed
	 * dialog leaves no stale request.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		
		Dialog dialog = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create();
		dialog.show();

	}

	@Override
	public void onRequestPermissionsResult(int groupId, String[] permissions, int[] grantResults) {

		// The request code is the menu group that started the request. Codes this class doesn't
		// know go to the base class.
		switch (groupId) {
			case MENUGROUP_SET_RINGTONE: {
				// An interrupted request delivers empty result arrays, which counts as not
				// granted.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case MENUGROUP_SET_NOTIFICATION: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case MENUGROUP_SET_ALARM: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(groupId, permissions, grantResults);
				break;
			}
		}
		// Reset the pending request
		pendingRequestCode = REQUESTCODE_NONE;
		pendingItemId = ITEM_ID_NONE;
	}

    // Need write setting permission for sdk >= 23 to set ringtones
    private void requestWriteSettingsPermission(final int groupId, final int itemIndex) {

        // Save the item so that we can execute the same request if the user grants
        // or revokes the permission
        pendingRequestCode = groupId;
        pendingItemId = itemIndex;

        // The positive button opens the system write-settings screen for this package. The answer
        // comes back in onActivityResult under REQUESTCODE_WRITE_SETTINGS.
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // User wants to allow access, open the settings screen
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.ixdelin.djabanglagidimanamp3"));
                            startActivityForResult(intent, REQUESTCODE_WRITE_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // User doesn't want permission, reset things
                            pendingRequestCode = REQUESTCODE_NONE;
                            pendingItemId = ITEM_ID_NONE;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = REQUESTCODE_NONE;
                    pendingItemId = ITEM_ID_NONE;
                }
            });
    }

    private boolean canWriteSettings() {
        boolean hasPermission = true;
        // Below API 23, write access to settings is granted at install, so this is always true
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(this);
        }
        return hasPermission;
    }

    // #endregion

    // #region

    void onTrackInfoLoaded(final AudioItem item, final LoadedTrack loaded) {
    	
    	// Clean up
    	trackInfoTask = null;
		// Both task and pending track are cleared at once. A later cancel of the progress dialog
		// then finds no task and does nothing.
		pendingTrack = null;

    	// Dismiss the progress dialog and show the track info dialog
        if (handler != null) {
            // Dialog calls are posted through the handler, which was created with the activity on
            // the main thread, so they run there whatever thread reports the result.
            handler.post(new Runnable() {
                @Override
                public void run() {
                	
                	// Close the progress dialog
                	removeDialog(DIALOG_TRACK_INFO);

                	// Only set the info if we have information
        			if (loaded != null && loaded != LoadedTrack.unknown()) {
        	            String br = System.getProperty("line.separator");
        	            if (loaded.getTitle().length() > 0) {
        	                // Example: title "Intro" and loaded title "Live set" give
        	                // "Intro", a blank line, then "Live set".
        	                trackInfoTitle = item.title + br + br + loaded.getTitle();
        	            }
        	            else {
        	                trackInfoTitle = item.title;
        	            }
        				
        				// Format the stream properties
        				String online = getString(loaded.onlineStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
        				// Listener counts are shown as current and total in one line, then peak
        				// and maximum listeners, then bitrate, each on its own line.
        				String currentListeners = getString(R.string.metadata_current_listeners, Integer.valueOf(loaded.currentListeners), Integer.valueOf(loaded.uniqueListeners));
        				String peakListeners = getString(R.string.metadata_peak_listeners, Integer.valueOf(loaded.peakListeners));
        				String maxListeners = getString(R.string.metadata_max_listeners, Integer.valueOf(loaded.maxListeners));
        				String bitrate = getString(R.string.metadata_bitrate, Integer.valueOf(loaded.bitrate));
        				// Store the info
        		        trackInfoShoutcast = online + br + currentListeners + br + peakListeners + br + maxListeners + br + bitrate;
        			}
        			else {
        	            trackInfoTitle = item.title;
        				// The track properties are not available
        				trackInfoShoutcast = "";
        			}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// New info always opens scrolled to the top.
					trackInfoScrollY = 0;
                	showingTrackInfo = true;
                	
                	// Show the track info dialog
                	showDialog(DIALOG_TRACK_DESCRIPTION);
                	
            		isNewTrackInfo(item.url);
                }
            });
        }
    }
    
    // Ends the lookup that the track-info callbacks answer: no task or pending track is left.
    void clearTrackInfo() {
        trackInfoTask = null;
        pendingTrack = null;
    }

    // The fields set by the track-info callbacks are shown by onPrepareDialog on the next
    // showDialog, so nothing more is needed here.
    void updateTrackInfo() {
    }

    // New info always opens scrolled to the top.
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Returns true if the passed URL is different from the last item tracked.
     * @param url
     * @return True if the passed URL represents new content.
     */
    private boolean isNewTrackInfo(String url) {
    	// A null URL never counts as new.
    	boolean isNew = false;
    	if (url != null) {
    		if (!url.equals(lastBadStreamUrl)) {
    			isNew = true;
    		}
    	}
    	return isNew;
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        
        // What dialog
        switch (id) {
        
        	// Show the track description dialog
        	case DIALOG_TRACK_DESCRIPTION:
        		
        		// The view is kept in a field so onPrepareDialog and onSaveInstanceState can reach
        		// its text and scroll views.
        		trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        		
        		// Build the dialog
    			dialog = new AlertDialog.Builder(this)
    				.setTitle(R.string.track_info_dialog_title)
    				.setView(trackInfoView)
    				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
    					@Override
    					public void onClick(DialogInterface dialog, int whichButton) {
    						// Clean up
    						showingTrackInfo = false;
    					}
    				})
    				.setOnCancelListener(new DialogInterface.OnCancelListener() {
    					@Override
    					public void onCancel(DialogInterface dialog) {
    						// Clean up
    						showingTrackInfo = false;
    					}
    				})
    				.create();
    			
        		break;
        		
        	// Show the progress dialog
            case DIALOG_TRACK_INFO:
                
                // Create the dialog
            	final ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog, so the next showDialog builds
                // a fresh one.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Stop the request
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            // Close the progress dialog
                            removeDialog(DIALOG_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        
        // Show the correct dialog
        if (id == DIALOG_TRACK_DESCRIPTION) {
        	// Only if the flag is set
        	if (showingTrackInfo && trackInfoView != null) {

                // Show the title
                TextView tv = trackInfoView.findViewById(R.id.title_text);
                // onPrepareDialog runs on every showDialog, so each section is refilled from the
                // trackInfo fields. Empty sections are hidden along with their heading and
                // divider.
                if (tv != null) {
                	if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    }
                    else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Show the artist
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View divider = trackInfoView.findViewById(R.id.artist_line);
                tv = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (divider != null) divider.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (divider != null) divider.setVisibility(View.GONE);
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                // Show the album
                heading = trackInfoView.findViewById(R.id.album_heading);
                divider = trackInfoView.findViewById(R.id.album_line);
                tv = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (divider != null) divider.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (divider != null) divider.setVisibility(View.GONE);
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                // Show the year
                heading = trackInfoView.findViewById(R.id.year_heading);
                divider = trackInfoView.findViewById(R.id.year_line);
                tv = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (divider != null) divider.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (divider != null) divider.setVisibility(View.GONE);
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                // Show the Shoutcast info
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (divider != null) divider.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (divider != null) divider.setVisibility(View.GONE);
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                
        		// Show the description
                heading = trackInfoView.findViewById(R.id.description_heading);
                divider = trackInfoView.findViewById(R.id.description_line);
        		tv = trackInfoView.findViewById(R.id.description_text);
        		if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (divider != null) divider.setVisibility(View.VISIBLE);
                    if (tv != null) {
                    	tv.setText(trackInfoDescription);
                    	tv.setVisibility(View.VISIBLE);
                    	final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                    	if (scrollView != null) {
                    	    // The scroll is posted so it runs after the text has been laid out.
                    	    // Otherwise the saved offset would be applied to an empty view.
                    	    scrollView.post(new Runnable() {
                    	        @Override
                    	        public void run() {
                    	            scrollView.scrollTo(0, trackInfoScrollY);
                    	        }
                    	    });
                    	}
                    }
                }
        		else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (divider != null) divider.setVisibility(View.GONE);
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
        		}
        	}
        }
        
        // Show the correct dialog
        else if (id == DIALOG_TRACK_INFO) {

        	// Only if we have a pending track
        	if (pendingTrack != null) {
        		
                // See if we're going to get it from the network or from the disk
                if (pendingTrack.source.isLive()) {
                	
                	// See if we're getting/setting info for the same track
                    if (!isNewTrackInfo(pendingTrack.url)) {
                		
                		// Show the info without stream properties
                		onTrackInfoLoaded(pendingTrack, LoadedTrack.unknown());
                	}
                	else {
                		
	                	// Hang on to the item
	                	AudioItem item = pendingTrack;
	                	
	                	// Create the callback
	                	TrackLoadCallback callback = new TrackLoadCallback(this, item);
	                	
	                	// Get the stream info on a background thread
	                	RemoteInfoTask task = new RemoteInfoTask(callback);
	            		trackInfoTask = task;
                        task.execute(item.url);
		            }
                }
                else {
                	
                	// Save a reference to the item
                	AudioItem item = pendingTrack;
                	
                	// Create the callback
                	TrackInfoCallback callback = new TrackInfoCallback(this, item);

                	// Get metadata from an asset
                	if (item.isAsset()) {
                		
                    	AssetInfoTask task = new AssetInfoTask(callback);
                		trackInfoTask = task;
                    	
                        try {
                            // Get the file descriptor
                            String asset = item.url;
                            String folder = playlist.folder;
                            // The playlist folder prefixes the asset path, e.g. folder "music" and
                            // url "a.mp3" open "music/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                asset = folder + "/" + asset;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(asset);
                            
                    		// Execute the async task
                            task.execute(afd);

                    	} catch (IOException e) {
                            // Not possible to retrieve the data
                            e.printStackTrace();

                            // Close the dialog
                            trackInfoTask = null;
                            // When the asset can't be opened, the state is cleared and the error
                            // task is posted to close the dialog.
                            pendingTrack = null;
                    		if (handler != null) {
                    			handler.post(new AssetInfoErrorTask(this, item));
                    		}
                        }
                    }
                    else {
                    	
                    	AudioInfoTask task = new AudioInfoTask(callback);
            		
						// Run the audio info task to retrieve information from the stream
						trackInfoTask = task;
                        task.execute(item.url);
                    }
                }
        	}
            else {
            	// Remove the dialog
        		if (handler != null) {
        			// Reaching the progress dialog with no pending track, for example after
        			// recreation, closes it through the error task.
        			handler.post(new TrackInfoErrorTask(this));
        		}
            }
        }
        
    }

    /**
     * Activity result handler.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the settings screen, access is checked again. If it is now granted and a
        // request is still pending, the storage step runs; otherwise the request is dropped.
        if (requestCode == REQUESTCODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != REQUESTCODE_NONE && pendingItemId != ITEM_ID_NONE) {
                    requestStoragePermission(pendingRequestCode, pendingItemId);
                }
            }
            else {
                pendingRequestCode = REQUESTCODE_NONE;
                pendingItemId = ITEM_ID_NONE;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // #endregion

    // #region: Audio service receiver

	/**
	 * Handler for broadcast messages from the audio service.
	 * See onStart() for details.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

    		String action = intent.getAction();

            // If the playlist is not playing, do nothing
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.ixdelin.djabanglagidimanamp3.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.ixdelin.djabanglagidimanamp3.extra.STATE");
                // The STATE extra must name a PlaybackState constant. valueOf throws on an unknown
                // name and on a missing extra.
                PlaybackState state = PlaybackState.valueOf(stateString);

                switch (state) {

                    // Audio playback is preparing
                    case Preparing: {

                        // Set the title text
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Show the pause button
                        updatePlayPauseButtons(true);

                        // Stop blinking the current time
                        stopBlinking();

                        // Reset the progress bar
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        break;
                    }

                    // Audio playback has stopped
                    case Stopped: {

                        // Reset the seek bar
                        if (seekBar == null) {
                            // onStop clears seekBar, so it is looked up again here before being
                            // reset.
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        // Reset the time display
                        setCurrentTimeText("0:00");

                        // Show the play button
                        updatePlayPauseButtons(false);

                        // Stop blinking the current time
                        stopBlinking();

                        // Clear the title text, keep the error message
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    }

                    // Audio playback has started
                    case Playing: {
                        refreshPlaybackState();
                        updatePlayPauseButtons(true);
                        // Stop blinking the current time
                        stopBlinking();
                        break;
                    }

                    // Audio playback has paused
                    case Paused: {

                        // Show the play button
                        updatePlayPauseButtons(false);

                        // Start blinking the current time
                        if (blinkController != null) {
                            blinkController.start();
                        }

                        break;
                    }

                    default: {
                        break;
                    }
                }

                // Update list
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.ixdelin.djabanglagidimanamp3.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the seek bar
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ixdelin.djabanglagidimanamp3.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.ixdelin.djabanglagidimanamp3.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Update the UI
                String nowPlaying = intent.getStringExtra("com.ixdelin.djabanglagidimanamp3.extra.NOW_PLAYING_TEXT");
                // An empty or missing now-playing text shows the no-track string. While the
                // service is stopped and a non-default status is on screen, the title is cleared
                // instead.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
                else {
                    // If the player is stopped, check if we have a saved status
                    if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.ixdelin.djabanglagidimanamp3.broadcast.ERROR".equals(action)) {
                // Get the message and show it
                String message = intent.getStringExtra("com.ixdelin.djabanglagidimanamp3.extra.ERROR_MESSAGE");
                // A missing error message leaves the title as it was.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
		}
	}

	// #region: Set ringtone receiver

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

    		String action = intent.getAction();

            if ("com.ixdelin.djabanglagidimanamp3.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Do nothing
            }
            else if ("com.ixdelin.djabanglagidimanamp3.SetRingtoneService.ERROR".equals(action)) {
                // Do nothing
            }
		}
	}

	// #endregion

	// #region: Blinker

	private void stopBlinking() {
        if (blinkController != null && timeCurrentView != null) {
            // Blinking is stopped only once the time view has been looked up, and the time is left
            // visible.
            blinkController.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }
    
    // #endregion

    // #region: Utility methods

    private void startRefreshAnimation() {
    	// Without the refresh menu item, the request is remembered. onCreateOptionsMenu starts the
    	// animation once the item exists, and the flag is also saved with the instance state.
    	if (refreshMenuItem != null) {
            // Animate the refresh item
    		MenuItemCompat.expandActionView(refreshMenuItem);
    		startProgressPending = false;
    	}
    	else {
    		// Wait until the menu is created
    		startProgressPending = true;
    	}
    }
    
    private void stopRefreshAnimation() {
    	if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
        }
    	startProgressPending = false;
    }
    
	private boolean hasTelephony() {
		boolean hasPhone = false;
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony present. Only PHONE_TYPE_NONE marks a
		// device without a phone.
		if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			hasPhone = true;
		}
		return hasPhone;
	}

	private void setAsRingtone(int itemId, int type) {

		// Check if we have external storage
        String storageState = Environment.getExternalStorageState();
        // External storage must be mounted, live streams are refused, and on a device without a
        // phone only the ringtone type is refused. Notification and alarm sounds still go through.
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {

			// Make sure we have a Playlist
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(itemId)) {
					item = playlist.getItem(itemId);
				}
                if (item != null) {
                    boolean isStream = item.source.isLive();
                    if (isStream) {
                        // Warn the user
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Warn the user that we can't set a ringtone on a Wifi-only device
						if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
							String message = getString(R.string.unable_to_set_ringtone_on_wifi);
        	                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						}
                        else {

		                	// Set the audio file as the device ringtone
		                	Intent intent = new Intent(this, SetRingtoneService.class);
		                	// Pass in the selected track object
		                	intent.putExtra("com.ixdelin.djabanglagidimanamp3.SetRingtoneService.AUDIO_ITEM", item);
		                	// Pass in the album/folder information
		                	intent.putExtra("com.ixdelin.djabanglagidimanamp3.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		                	// Pass in the ringtone type
		                	intent.putExtra("com.ixdelin.djabanglagidimanamp3.SetRingtoneService.RINGTONE_TYPE", type);
		                	// Start the service
		                	startService(intent);
		                }
					}
	        	}
	        	else {
		    		// Show an error message on the toast
	            	Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	        	}
	        }
	        else {
	    		// Show an error message on the toast
	            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        }
        }
        else {
    		// Show an error message on the toast
        	String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }
	
	private String getRingtoneTypeLabel(int ringtoneType) {
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
	            return getString(R.string.ringtone);
	        case RingtoneManager.TYPE_NOTIFICATION:
	        	return getString(R.string.notification_sound);
	        case RingtoneManager.TYPE_ALARM:
	        	return getString(R.string.alarm_sound);
	        default:
	        	// Only the three RingtoneManager types used by the context menu are accepted.
	        	throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	}

    // #endregion

    // #region: Summary routines

    private String buildListeningText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
	            // Check for album, artist and year info
				boolean hasAlbum = false;
				boolean hasArtist = false;
				boolean hasYear = false;
	            String album = item.album;
	            String artist = item.artist;
	            String year = item.year;
	            if (album != null && album.length() > 0) hasAlbum = true;
	            if (artist != null && artist.length() > 0) hasArtist = true;
	            if (year != null && year.length() > 0) hasYear = true;
	            // Example: title "Intro" with album "Live" and artist "Band" gives "Intro (Live,
	            // Band)". Artist only gives "Intro (Band)".
	            if (hasAlbum || hasArtist || hasYear) {
	                title += " (";
	                if (hasAlbum) {
	                    title += album;
	                    if (hasArtist) { 
	                        title += ", " + artist;
	                    }
	                    if (hasYear) {
	                        title += ", " + year;
	                    }
	                }
	                else if (hasArtist) {
	                    title += artist;
	                    if (hasYear) {
	                        title += ", " + year;
	                    }
	                }
	                else if (hasYear) {
	                    title += year;
	                }
	                title += ")";
	            }
	            // Add the url
	            if (item.showsUrl()) {
	                if (title.length() > 0) {
	                    title += " ";
	                }
	                title += item.url;
	            }
	            text = title;
			}
			else {
				// Without a title, the URL is used. With neither, the text stays empty, so
				// callers use their fallback.
				title = item.url;
	            if (title != null && title.length() > 0) {
	            	text = item.url;
	            }
			}
		}
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }
    
    // #endregion

	// #region: Audio player button handler
	
    @Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
                if (audioService != null) {
    				// Make sure that the audio service has the correct playlist
					audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.ixdelin.djabanglagidimanamp3.extra.TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0);
                    intent.putExtra("com.ixdelin.djabanglagidimanamp3.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
			}
			else if (id == R.id.pause) {
	        	if (audioService != null) {
	                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
	                startService(intent);
	        	}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
	                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	                startService(intent);
	        	}
			}
			else if (id == R.id.prev) {
                // When this playlist isn't on the service, previous and next only move the local
                // index and redraw the list. Otherwise the service is asked to move.
                if (!isPlaylistPlaying()) {
                    if (playlist != null) {
                        playlist.playPrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
    			}
				else {
                    // Go back in the playlist
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
    			}
            }
			else if (id == R.id.next) {
                if (!isPlaylistPlaying()) {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    // Advance the playlist
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
			}
			else if (id == R.id.indicator_shuffle) {
                // Tapping the indicator switches between SEQUENTIAL and SHUFFLE, with a toast
                // confirming the new mode.
                if (getPlaylistMode() == ShuffleMode.SEQUENTIAL) {
                    // Turn shuffle on
                    setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
    			}
    			else {
                    // Turn shuffle off
                    setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    			}
            }
			else if (id == R.id.indicator_repeat) {
				RepeatMode mode = getRepeatMode();
    			// Tapping the repeat indicator cycles OFF, then ONE_TRACK, then ALL_TRACKS, then
    			// back to OFF.
    			switch (mode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
    			}
    		}
		}
	}
	
    // #endregion

	// #region: Refresh routines
	
    // Updates the player controls from the audio service state
    private void refreshPlaybackState() {
    	
        // Get the seek bar
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            
            // Check that the audio service is playing this activity's playlist
            if (audioService == null || !isPlaylistPlaying()) {
            	seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                	adapter.notifyDataSetChanged();
                }
            	return;
            }
            
            seekBar.setEnabled(true);
            
            // Check that the audio service has a track
            if (audioService.hasCurrentTrack()) {
            	
                // The seek bar's maximum is the service duration, so progress and seeks use the
                // same units as getPosition.
                seekBar.setMax(audioService.getDuration());

            	// Update the title if it hasn't been set yet
            	if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
	                setTrackTitle(audioService.getNowPlayingText());
            	}
            	
                // Update the seek bar
                int pos = audioService.getPosition();
                // -1 from the service means no position is known, which is shown as 0:00.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                // Set the total time text
                int duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTimeText(TimeFormatter.format(duration));
                }
                else {
                    setTotalTimeText("0:00");
                }

                // Start updating the seek bar
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
            	// No current item
                seekBar.setProgress(0);
            }
            
            // Add the seek bar move listener
        	seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags seek, and only when the service plays this playlist. The
					// time label follows the drag either way.
					if (fromUser && audioService != null) {
                        // Seek only if the service is playing this playlist
                        if (isPlaylistPlaying()) {
                            audioService.setAudioPosition(progress);
                        }

                        // Show the updated time
                		setCurrentTimeText(TimeFormatter.format(progress));
					}
				}
			});
            
            // Update the play/pause buttons
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }
    
    /**
     * The max age is passed through to the manager; onCreate passes either 0 or one day.
     */
    private void loadPlaylist(long cacheTime) {

    	// Update the playlist
    	Intent intent = new Intent("com.ixdelin.djabanglagidimanamp3.Audio599395.PlaylistManager.action.LOAD", null, this, Audio599395_PlaylistManager.class);
    	intent.putExtra("com.ixdelin.djabanglagidimanamp3.PlaylistManager.extra.FILENAME", "Audio599395_playlist.json");
    	intent.putExtra("com.ixdelin.djabanglagidimanamp3.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheTime);
        startService(intent);
    }
    
    private void savePlaylist() {

    	// Save the playlist
    	Intent intent = new Intent("com.ixdelin.djabanglagidimanamp3.Audio599395.PlaylistManager.action.SAVE", null, this, Audio599395_PlaylistManager.class);
    	intent.putExtra("com.ixdelin.djabanglagidimanamp3.PlaylistManager.extra.FILENAME", "Audio599395_playlist.json");
    	// The manager reads the playlist to save from setCurrentPlaylist, which must be set before
    	// the service starts.
    	Audio599395_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    
    // #endregion

    // #region: Toggle control visibility
	/**
	 * Updates the visibility of the play and pause buttons based on their current state.
	 */
    private void updatePlayPauseButtons(boolean playing) {

    	// Playing counts only for this playlist, so exactly one of play and pause is visible.
    	playing = playing && isPlaylistPlaying(); 
    	
    	// Play button
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        
        // Pause button
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }
    
    // #endregion

    // #region: Indicator highlight routines

	/**
	 * Updates the shuffle indicator
	 */
	private void updateShuffleIndicator(ShuffleMode playlistMode) {

		ImageButton imgShuffle = findViewById(R.id.indicator_shuffle);
		if (imgShuffle != null) {
	
            switch (playlistMode) {
                case SEQUENTIAL: {
                    imgShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imgShuffle.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                // SHUFFLE keeps the current drawable and only switches to the accent tint.
                case SHUFFLE: {
                	imgShuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imgShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imgShuffle.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
			}
		}
	}

	/**
	 * Updates the repeat indicator
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode) {

		ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {

            switch (repeatMode) {
                case OFF: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    // ONE_TRACK swaps in the repeat-one icon. OFF and ALL_TRACKS use the plain
                    // repeat icon, and only the tint tells them apart.
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeAttributes.getColorFromThemeAttribute(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
			}
		}
	}

	// #endregion

    // #region: Utility routines

	/**
	 * Utility routine to show a toast with the given string
	 * @param message The message to show in the toast message window.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is reused, so rapid taps replace the text instead of queueing messages.
			if (toast == null) {
			    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
		    if (toast != null) {
		    	toast.setText(message);
		    	toast.show();
		   	}
		}
	}

    private void setTotalTimeText(String time) {
        if (timeTotalView == null) {
            timeTotalView = findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    private void setCurrentTimeText(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * The text is also stored in statusText. It is saved with the instance state and compared
     * against the no-track text by the receivers.
     */
    private void setTrackTitle(String title) {
    	
    	// Save the status
    	statusText = title;
    	
    	// Set the status
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    // Returns true if the cached file at the given path exists
    private boolean cachedFileExists(String path) {
        // This is false without a bound cache service or for an empty path. Otherwise the path is
        // resolved by the cache service before checking that the file exists.
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getPath(path)).exists();
    }

    // Syncs the current track and playback state of the new playlist with the audio service
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            // The player is already running with a playlist
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.clearCache();
                // Callers assign the playlist field to newPlaylist before calling, so this check
                // is normally against the new playlist itself. When the service already holds that
                // exact playlist, the index search is skipped and only the playback state is
                // copied.
                if (!oldPlaylist.isSame(playlist)) {
                    // If the service is running some other playlist that doesn't match the new
                    // one, the method returns before setPlaylist. The service keeps its own
                    // playlist and is not reset.
                    if (!oldPlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // Check if the index wasn't updated on the service
                    int index = oldPlaylist.currentIndex();
                    if (index == -1 || !AudioItem.isSameItem(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
                        // See if we can find the current track in the new playlist
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // The item lookup is tried first, then a lookup by URL if that returns
                            // -1. With no current item, index stays -1, and an index that
                            // isValidIndex rejects leaves the new playlist's own current index
                            // unchanged.
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.url);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Sync the player state even if we have the same playlist
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // This is reached when the service had no playlist, held this same playlist, or held a
            // matching one. startIndex is reset to 0 each time a playlist is handed over, as
            // everywhere else in this class.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    // #endregion

    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
    	
    	Audio599395 activity;

		@Override
		protected Boolean doInBackground(Void... params) {

			// This runs on a background thread and reads the activity's fields directly. The
			// activity field must be set before execute, or this line throws.
			Playlist playlist = activity.playlist;
			boolean cacheUpdated = false;

			// Make sure we have a playlist and a cache
			if (playlist != null && activity.audioCacheService != null) {
	    		
                // Network state is sampled once per run, so every item in one pass is judged
                // against the same wifi and online values.
                boolean wifiAvailable = NetworkState.isWifiConnected();
                boolean networkAvailable = NetworkState.isOnline();

				if (activity.audioService != null) {
					// Check if the playlist is playing
					boolean playlistPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
					// When this playlist isn't on the service, an empty item stands in for the
					// current one. No track then matches, and every PLAYING or STREAMING record is
					// treated as stale.
					AudioItem currentItem = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

					// Loop through the current playlist and update the cache items
					int count = activity.playlist.size();
					// isCancelled is checked on every iteration, so the cancel(true) call in
					// onStop ends the loop early. Records already changed stay changed.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String key = item.url;
							boolean isCurrentItem = item.matches(currentItem);
							if (activity.audioCacheService.isTracked(key)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(key);
								// A set download flag survives only while wifi is up and the
								// cached file exists. A DOWNLOADED record without a flag gets the
								// flag under the same conditions, and otherwise falls back to
								// NONE.
								if (cacheItem.downloadFlag) {
									if (!(wifiAvailable && activity.cachedFileExists(cacheItem.path))) {
										activity.audioCacheService.setDownloadFlag(key, false);
										cacheUpdated = true;
									}
								}
								else if (cacheItem.state == CacheState.DOWNLOADED) {
									if (wifiAvailable && activity.cachedFileExists(cacheItem.path)) {
										activity.audioCacheService.setDownloadFlag(key, true);
									}
									else {
										activity.audioCacheService.setState(key, CacheState.NONE);
									}
									cacheUpdated = true;
								}

								CacheState state = cacheItem.state;
								// Queued downloads are restarted only while online, and never for
								// live sources, which have nothing to cache.
								if (networkAvailable && state == CacheState.QUEUED) {
									// Restart the download
									if (item.isCacheable() && !item.source.isLive()) {
										activity.audioCacheService.download(item.url);
									}
								}
								else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!playlistPlaying || !isCurrentItem)) {
									// We're not playing this item anymore
									activity.audioCacheService.setState(key, CacheState.STOPPED);
									cacheUpdated = true;
								}
							}
							// The current item's record follows the service: STREAMING or PLAYING
							// while it plays, PAUSED while paused.
							if (playlistPlaying && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setState(key, CacheState.STREAMING);
									}
									else {
										activity.audioCacheService.setState(key, CacheState.PLAYING);
									}
								}
								else {
									// In any other service state the current item's record is left
									// as it is, and cacheUpdated is not set for this item.
									if (!activity.audioService.isPaused()) {
										continue;
									}
									activity.audioCacheService.setState(key, CacheState.PAUSED);
								}
								cacheUpdated = true;
							}
						}
					}
				}
				else {
					// Without a bound audio service, only the download-flag and DOWNLOADED rules
					// apply. Playback states in the cache are left alone.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String key = item.url;
							if (activity.audioCacheService.isTracked(key)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(key);
								if (cacheItem.downloadFlag) {
									if (wifiAvailable && activity.cachedFileExists(cacheItem.path)) {
										continue;
									}
									activity.audioCacheService.setDownloadFlag(key, false);
								}
								else {
									if (cacheItem.state != CacheState.DOWNLOADED) {
										continue;
									}
									if (wifiAvailable && activity.cachedFileExists(cacheItem.path)) {
										activity.audioCacheService.setDownloadFlag(key, true);
									}
									else {
										activity.audioCacheService.setState(key, CacheState.NONE);
									}
								}
								cacheUpdated = true;
							}
						}
					}
				}
	    	}

			return cacheUpdated;
		}

		@Override
		protected void onPostExecute(Boolean cacheUpdated){

			// Make sure the task wasn't cancelled
			if (!isCancelled() && cacheUpdated && this.activity.recyclerView != null) {
				// Refresh the adapter
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                	adapter.notifyDataSetChanged();
                }
			}
		}

		@Override
		protected void onCancelled() {
		}
    	
    }

	// #region: Playlist manager broadcast receiver

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

    		String action = intent.getAction();
    		
            if ("com.ixdelin.djabanglagidimanamp3.Audio599395.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Should we auto start playing?
                boolean autostart = true;

                // The player is missing or running another playlist, don't restart the track
	        	if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))) {
	        		autostart = false;
	        	}

                // Keep the current repeat and shuffle modes
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getPlaylistMode();
                
            	// Update the activity playlist with the one from the manager
                Playlist pl = Audio599395_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                	
                	// Switch to the new playlist
                	playlist = pl;
                	playlist.repeatMode = repeatMode;
                	playlist.shuffleMode = shuffleMode;
                	
                	// Sync the playlist with the audio service
                	syncPlaylistWithService(playlist);
                	
                	// Update the adapter
                	updateAdapter();
                    
                    // Update the indicators
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    
                	// Save the new playlist
                	savePlaylist();
            		
		            if (autostart) {
	                    // Autostart only hands the playlist to the service and resets startIndex.
	                    // No play intent is sent here.
	                    audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
		            }
            		
                    // Sync the selected track with the audio player
                    refreshPlaybackState();
                    
                    // Update the UI
                    if (audioService != null) {
                        if (isPlaylistPlaying()) {
                            if (audioService.getPlaybackState() == PlaybackState.Paused) {
                                // Start blinking
                                if (blinkController != null) {
                                    blinkController.start();
                                }
                	        }
                		}
                    }
                }
            }
            else if ("com.ixdelin.djabanglagidimanamp3.Audio599395.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to building the playlist from the resource arrays.
                expandPlaylist();
            }
            else if ("com.ixdelin.djabanglagidimanamp3.Audio599395.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Should we auto start playing?
                boolean autostart = true;

                // The player is missing or running another playlist, don't restart the track
	        	if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))) {
	        		autostart = false;
	        	}

                // Keep the current repeat and shuffle modes
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getPlaylistMode();
                
            	// Update the activity playlist with the one from the manager
                Playlist pl = Audio599395_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                	
                	// Switch to the new playlist
                	playlist = pl;
                	playlist.repeatMode = repeatMode;
                	playlist.shuffleMode = shuffleMode;
                	
                	// Sync the playlist with the audio service
                	syncPlaylistWithService(playlist);
                	
                	// Update the adapter
                	updateAdapter();
                    
                    // Update the indicators
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    
		            // There is no savePlaylist call in this branch. The expand request made in
		            // expandPlaylist already asks the manager to save after expanding.
		            if (autostart) {
	                    audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
		            }
                }
                
                // Hide the refresh animation
        		stopRefreshAnimation();
            }
            else if ("com.ixdelin.djabanglagidimanamp3.Audio599395.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing
            }
            else if ("com.ixdelin.djabanglagidimanamp3.Audio599395.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Get the status
                String statusString = intent.getStringExtra("com.ixdelin.djabanglagidimanamp3.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                	// The STATUS extra must hold a PlaylistStatus constant name; valueOf throws
                	// for anything else.
                	PlaylistStatus status = PlaylistStatus.valueOf(statusString);
            		switch (status) {
            			// Save and load errors return without touching the refresh animation. Only
            			// an expansion error stops it here.
            			case ERROR_SAVING:
            				return;
            			case ERROR_LOADING:
            				return;
            			case ERROR_EXPANDING: {
                        	// Hide the progress bar in the refresh menu item
                        	stopRefreshAnimation();
            				break;
            			}
            			default: {
            				break;
            			}
					}
                }
            }
		}
	}

    // #region: Audio cache broadcast receiver

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // #endregion

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {}

}
