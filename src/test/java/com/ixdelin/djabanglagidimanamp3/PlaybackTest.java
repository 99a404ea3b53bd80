/*
 * Tests playback end to end. Each test opens a screen and taps rows or buttons. Host then delivers
 * the resulting service intents to the shared AudioService, and the main looper's clock moves past
 * the 100 ms preparation. The checks compare three views of one state: the service's getters, the
 * screen's views and the STATE_CHANGED broadcasts recorded since setUp. states() drains those
 * broadcasts, so a test calls it to clear earlier ones before the step it checks. Tests that need
 * Audio599395's list save its playlist file first.
 */
package com.ixdelin.djabanglagidimanamp3;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixdelin.djabanglagidimanamp3.stubs.StreamServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/** Playback through the screens and AudioService's intents, with the shadow media player as the host's. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Package prefix for the action and extra names built by string concatenation below.
     */
    private static final String P = "com.ixdelin.djabanglagidimanamp3.";
    /**
     * The playlist id that save395 writes and that playRequestWithOtherPlaylistLoadsItFirst
     * expects back from the service.
     */
    private static final String ID395 = "Audio599395/playlist_1039940_823661_599395";
    private static final String FILE395 = "Audio599395_playlist.json";
    /**
     * The URL that the remote track's data source must equal once the playlist has been expanded
     * from the served files.
     */
    private static final String REMOTE = "http://127.0.0.1:8765/files/tone.mp3";

    private Host host;
    private AudioService service;
    private List<Intent> seen;
    /**
     * Set only by the remote test and null otherwise, hence the check in stopServer.
     */
    private StreamServer server;

    @Before
    public void setUp() {
        // A fresh Host for each test gives each test its own AudioService and the default 3000 ms
        // media.
        host = new Host();
        service = host.audioService;
        // Registered before any screen opens, so the first Preparing state is caught.
        seen = Host.record(P + "broadcast.STATE_CHANGED");
    }

    @After
    public void stopServer() {
        // Stops the server even when the test fails, so the next test can bind the same port.
        if (server != null) {
            server.stop();
        }
    }

    private Audio599530 open530() {
        Audio599530 a = Robolectric.buildActivity(Audio599530.class).setup().get();
        // Opening the screen may start services; delivering them here leaves the screen bound and
        // loaded before the test acts.
        host.runStartedServices();
        return a;
    }

    /** Saves Audio599395's playlist as an earlier run would, so loading it needs no network. */
    private void save395() throws Exception {
        // Builds from the resource arrays as the screen would, and saves under the file name its
        // manager loads, so opening the screen finds the file.
        Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(host.app);
        pb.playlistId = ID395;
        new Playlist.PlaylistFile(pb.addTracks(host.app, R.array.Audio599395_track_files,
                R.array.Audio599395_track_titles, R.array.Audio599395_track_descriptions,
                R.array.Audio599395_track_types).build()).save(host.app, FILE395);
    }

    private Audio599395 open395(Intent intent) {
        // A null intent builds the screen with Robolectric's default launch intent; otherwise the
        // given one is used, such as an intent taken from a notification.
        Audio599395 a = (intent == null ? Robolectric.buildActivity(Audio599395.class)
                : Robolectric.buildActivity(Audio599395.class, intent)).setup().get();
        host.runStartedServices();
        return a;
    }

    private void tap(Activity a, int row) {
        RecyclerView rv = a.findViewById(R.id.recycler);
        // RecyclerView creates view holders only during layout. Measuring and a fixed 1000 by 2000
        // layout make the tested rows exist before findViewHolderForAdapterPosition.
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 2000);
        rv.findViewHolderForAdapterPosition(row).itemView.performClick();
        settle();
    }

    private void click(Activity a, int id) {
        a.findViewById(id).performClick();
        settle();
    }

    private void menu(Activity a, int id) {
        shadowOf(a).clickMenuItem(id);
        settle();
    }

    /** Delivers the started service intents and lets the 100 ms preparation pass. */
    private void settle() {
        host.runStartedServices();
        // 200 ms is past the 100 ms preparation set by Host, so a prepared track is playing, yet
        // far short of the 3000 ms track end.
        Host.advance(200);
    }

    /** The states broadcast since the last call. */
    private List<String> states() {
        List<String> names = new ArrayList<>();
        for (Intent i : seen) {
            // A broadcast without this extra adds null to the list.
            names.add(i.getStringExtra(P + "extra.STATE"));
        }
        // Clearing makes each call return only the states sent since the previous call.
        seen.clear();
        return names;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Checks that service and screen agree: index and title in the service, the title view, and
     * pause shown in place of play.
     */
    private void assertPlaying(Activity a, int index, String title) {
        assertTrue(service.isPlaying());
        assertEquals(index, service.getPlaylist().currentIndex());
        assertEquals(title, service.getCurrentItem().title);
        assertEquals(title, text(a, R.id.track_title));
        assertTrue(shown(a, R.id.pause));
        assertFalse(shown(a, R.id.play));
    }

    @Test
    public void tappingRowPlaysThatTrackInForeground() {
        Audio599530 a = open530();
        tap(a, 1);
        // The whole list goes to the service, not only the tapped track.
        assertEquals(3, service.getPlaylist().size());
        // A fresh start broadcasts Preparing and then Playing once the 100 ms preparation in
        // settle has passed.
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertPlaying(a, 1, "C5 tone (523 Hz)");
        // Host's 3000 ms shows as 0:03 and becomes the seek bar maximum.
        assertEquals("0:03", text(a, R.id.time_total));
        SeekBar bar = a.findViewById(R.id.seekbar);
        assertTrue(bar.isEnabled());
        assertEquals(3000, bar.getMax());
        // The foreground notification carries the playing track's title; isForegroundStopped being
        // false means the service is still in the foreground.
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("C5 tone (523 Hz)", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertFalse(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void playButtonOnAFreshScreenPlaysTheFirstTrack() throws Exception {
        Audio599530 a = open530();
        // With no track chosen yet, play starts at index 0.
        click(a, R.id.play);
        assertPlaying(a, 0, "A4 tone (440 Hz)");
        // The other screen's play button hands over its own list, whose track was never chosen
        save395();
        Audio599395 b = open395(null);
        click(b, R.id.play);
        assertPlaying(b, 0, "G4 tone (392 Hz)");
    }

    @Test
    public void controlButtonsPauseResumeSkipBackAndForth() {
        Audio599530 a = open530();
        tap(a, 0);
        // Drops the Preparing and Playing states from the tap, so only the pause's states are
        // checked.
        states();
        click(a, R.id.pause);
        assertEquals(Arrays.asList("Paused"), states());
        assertTrue(service.isPaused());
        assertTrue(shown(a, R.id.play));
        assertFalse(shown(a, R.id.pause));
        // The position after resuming must not fall below this value.
        int at = service.getPosition();
        click(a, R.id.play);
        // Resume: the paused track goes on where it was, without preparing again
        assertEquals(Arrays.asList("Playing"), states());
        assertPlaying(a, 0, "A4 tone (440 Hz)");
        assertTrue(service.getPosition() >= at);
        click(a, R.id.next);
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertPlaying(a, 1, "C5 tone (523 Hz)");
        click(a, R.id.prev);
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertPlaying(a, 0, "A4 tone (440 Hz)");
    }

    @Test
    public void nextAtLastTrackFollowsRepeatMode() {
        Audio599530 a = open530();
        // OFF: the playlist has run out, playback stops on the last track
        tap(a, 2);
        // With OFF at the last track, next stops playback and clears the current track and the
        // title, but the index stays at 2.
        click(a, R.id.next);
        assertTrue(service.isStopped());
        assertFalse(service.hasCurrentTrack());
        assertEquals(2, service.getPlaylist().currentIndex());
        assertTrue(shown(a, R.id.play));
        assertEquals("", text(a, R.id.track_title));
        // The repeat button cycles OFF -> ONE_TRACK -> ALL_TRACKS; a manual next always moves and wraps
        for (Playlist.RepeatMode mode : new Playlist.RepeatMode[] {
                Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS}) {
            // Each click moves the repeat mode one step, so the loop sees ONE_TRACK and then
            // ALL_TRACKS.
            click(a, R.id.indicator_repeat);
            assertEquals(mode, service.getRepeatModeSetting());
            // Tapping row 2 again each round restarts from the last track before next is pressed.
            tap(a, 2);
            click(a, R.id.next);
            assertPlaying(a, 0, "A4 tone (440 Hz)");
        }
    }

    @Test
    public void endOfTrackAdvancesByRepeatMode() {
        Audio599530 a = open530();
        tap(a, 0);
        states();
        // 3000 ms is the whole default track length, so the first track completes and OFF moves on
        // to index 1.
        Host.advance(3000);
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertPlaying(a, 1, "C5 tone (523 Hz)");
        // ONE_TRACK: the finished track starts over
        click(a, R.id.indicator_repeat);
        states();
        // The index stays at 1: the same track is prepared again.
        Host.advance(3000);
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertPlaying(a, 1, "C5 tone (523 Hz)");
        // OFF (ALL_TRACKS, then OFF): the last track ends playback
        click(a, R.id.indicator_repeat);
        click(a, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatModeSetting());
        tap(a, 2);
        states();
        // Track 2 completes and OFF at the end gives only Stopped, with no Preparing.
        Host.advance(3000);
        assertEquals(Arrays.asList("Stopped"), states());
        assertTrue(shown(a, R.id.play));
        assertFalse(service.hasCurrentTrack());
    }

    @Test
    public void userSeekMovesServiceAndTime() {
        Audio599530 a = open530();
        tap(a, 0);
        SeekBar bar = a.findViewById(R.id.seekbar);
        // What the framework calls when the user drags the thumb
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2100, true);
        // Idles without moving the clock, so playback has added nothing to the position checked
        // next.
        Host.idle();
        assertEquals(2100, service.getPosition());
        assertEquals(2100, bar.getProgress());
        assertEquals("0:02", text(a, R.id.time_current));
    }

    @Test
    public void optionsMenuStopStopsAndLeavesForeground() {
        Audio599530 a = open530();
        tap(a, 1);
        states();
        menu(a, R.id.stop);
        assertEquals(Arrays.asList("Stopped"), states());
        assertTrue(service.isStopped());
        // Stopping also takes the service out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shown(a, R.id.play));
        assertFalse(shown(a, R.id.pause));
        assertEquals("", text(a, R.id.track_title));
        // The seek bar goes back to 0 along with the cleared track.
        assertEquals(0, ((SeekBar) a.findViewById(R.id.seekbar)).getProgress());
    }

    @Test
    public void mediaErrorsReachTheTitle() {
        Audio599530 a = open530();
        // A source the player cannot take (setDataSource throws)
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        tap(a, 0);
        assertTrue(service.isStopped());
        assertEquals("Unable to play A4 tone (440 Hz)", text(a, R.id.track_title));
        assertTrue(shown(a, R.id.play));
        // A player that fails while playing (error listener)
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            MediaInfo info = new MediaInfo(3000, 100);
            // The error fires 500 ms into playback, with codes 1 and 0 passed to the error
            // listener.
            info.scheduleErrorAtOffset(500, 1, 0);
            return info;
        });
        tap(a, 1);
        // The error is scheduled by playback offset, so playback has started before it fires.
        assertTrue(service.isPlaying());
        states();
        // Moving the clock by 500 ms passes the scheduled offset; the service stops and shows the
        // failure in the title.
        Host.advance(500);
        assertEquals(Arrays.asList("Stopped"), states());
        assertEquals("Unable to play C5 tone (523 Hz)", text(a, R.id.track_title));
    }

    @Test
    public void remoteTrackPlaysByUrlAndNotificationReopensScreen() throws Exception {
        final List<DataSource> sources = new ArrayList<>();
        // Records every data source, so the test can check which one the tapped track used.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            return new MediaInfo(3000, 100);
        });
        // The first start expands the remote playlist through the manager, which saves it
        server = Host.serveStations();
        // With no saved file, the manager loads, fails and expands the list from the server before
        // this call returns, because open395 runs the started services.
        Audio599395 a = open395(null);
        assertEquals(PlaylistStatus.SAVED, Audio599395_PlaylistManager.getStatus(a));
        tap(a, 1);
        // The last source set is the remote URL, so the track plays by URL and not as an asset.
        assertEquals(DataSource.toDataSource(REMOTE), sources.get(sources.size() - 1));
        assertPlaying(a, 1, "Remote tone");
        assertEquals("0:03", text(a, R.id.time_total));
        assertTrue(((SeekBar) a.findViewById(R.id.seekbar)).isEnabled());

        // Unwraps the notification's content PendingIntent into the intent it would start.
        Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Audio599395.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
        // AutoPlayTrack carries the index of the track that was playing when the notification was
        // built.
        assertEquals(1, open.getIntExtra("AutoPlayTrack", -1));
        // Reopened from the notification while stopped, the screen loads the saved file and plays that track
        menu(a, R.id.stop);
        assertTrue(service.isStopped());
        // Reopens with that intent while stopped; the advance lets the auto-played track finish
        // preparing.
        Audio599395 b = open395(open);
        Host.advance(200);
        assertPlaying(b, 1, "Remote tone");
    }

    @Test
    public void audio599530ExpansionKeepsTheScreenForTheNotification() throws Exception {
        Audio599530 a = open530();
        // What the screen does when its arrays hold an expandable entry
        java.lang.reflect.Method expand = Audio599530.class.getDeclaredMethod("expandPlaylist");
        expand.setAccessible(true);
        expand.invoke(a);
        // settle delivers whatever services the call started.
        settle();
        assertEquals(PlaylistStatus.SAVED, Audio599530_PlaylistManager.getStatus(a));
        tap(a, 2);
        Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(Audio599530.class.getName(), open.getComponent().getClassName());
        // Index 2 is the row tapped after expansion.
        assertEquals(2, open.getIntExtra("AutoPlayTrack", -1));
    }

    /** The AutoPlayTrack extra plays its track once: stopped, then rotated, the screen stays stopped. */
    @Test
    public void autoPlayTrackPlaysOnceNotAgainOnRecreate() throws Exception {
        save395();
        for (Class<? extends Activity> screen : Arrays.asList(Audio599530.class, Audio599395.class)) {
            ActivityController<? extends Activity> c = Robolectric.buildActivity(screen,
                    new Intent(host.app, screen).putExtra("AutoPlayTrack", 1)).setup();
            settle();
            assertTrue(service.isPlaying());
            assertEquals(1, service.getPlaylist().currentIndex());
            menu(c.get(), R.id.stop);
            // Recreating the screen is what a rotation does to it.
            c.recreate();
            settle();
            assertTrue(screen.getSimpleName(), service.isStopped());
        }
    }

    @Test
    public void playRequestWithOtherPlaylistLoadsItFirst() throws Exception {
        save395();
        // The download-and-play request as the screens build it for the cache service
        Intent play = new Intent(P + "audio.action.PLAY", null, host.app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYLIST_ID", ID395)
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 7,
                        Audio599395_PlaylistManager.createLoadIntent(host.app, FILE395), 0));
        host.run(play);
        // Right after the request nothing plays yet, because the playlist must be loaded first.
        assertFalse(service.hasCurrentTrack());
        // settle runs the load service that the PendingIntent started and then the play that
        // follows it.
        settle();
        assertEquals(ID395, service.getPlaylist().id);
        assertTrue(service.isPlaying());
        assertEquals("Remote tone", service.getCurrentItem().title);
    }
}
