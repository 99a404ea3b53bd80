package com.ixdelin.djabanglagidimanamp3;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.ixdelin.djabanglagidimanamp3.stubs.StreamServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The screens open, their shuffle/repeat controls and options menu work, and rotation keeps their state. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    // ToolbarTheme's android:textColorPrimary (accent) and textColorSecondary (inactive).
    private static final int ACTIVE = 0xFFFFFFFF, INACTIVE = 0x80FFFFFF;

    /**
     * A new test instance is made for each test, so every test gets its own Host.
     */
    private final Host host = new Host();
    private StreamServer server;
    private ServerSocket silent;

    @After
    public void stopServer() throws IOException {
        if (server != null) {
            server.stop();
        }
        if (silent != null) {
            silent.close();
        }
    }

    private void serve() throws Exception {
        server = Host.serveStations();
    }

    private <T extends Activity> ActivityController<T> open(Class<T> screen) {
        ActivityController<T> c = Robolectric.buildActivity(screen).setup();
        // Lets the services started during setup run before the screen is checked.
        host.runStartedServices();
        return c;
    }

    private static RecyclerView list(Activity a) {
        RecyclerView rv = a.findViewById(R.id.recycler);
        // View holders exist only after layout, so the list is measured and laid out first; 1000
        // by 2000 leaves room for every row to bind.
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 2000);
        return rv;
    }

    private static String row(Activity a, int position) {
        // Reads the title text of the row's bound view holder.
        View row = list(a).findViewHolderForAdapterPosition(position).itemView;
        return ((TextView) row.findViewById(R.id.row_title)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void tap(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    private static void assertTint(Activity a, int id, int color) {
        // The expected filter is built with the same colour and mode, so equality checks the tint
        // applied to the icon.
        assertEquals(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN),
                ((ImageView) a.findViewById(id)).getColorFilter());
    }

    private static int repeatIcon(Activity a) {
        // Reports which drawable resource the icon was created from, which is how repeat-one is
        // told apart from plain repeat.
        return shadowOf(((ImageView) a.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId();
    }

    private static void assertChecked(Activity a, int id) {
        Menu menu = shadowOf(a).getOptionsMenu();
        // The menu is prepared again first so its checked states match the current settings.
        a.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(id).isChecked());
    }

    /** Plays the row at position through a tap, as the user would. */
    private void play(Activity a, int position) {
        list(a).findViewHolderForAdapterPosition(position).itemView.performClick();
        host.runStartedServices();
        // Lets 200 ms of scheduled work run so playback is under way before the caller checks it.
        Host.advance(200);
    }

    /** The next started service intent whose action ends so, skipping the others (binds). */
    private Intent started(String action) {
        Intent intent;
        // Each call removes an intent from the queue, and intents with other actions are dropped;
        // if the queue runs out, intent is null and the test fails with an exception.
        do {
            intent = shadowOf(host.app).getNextStartedService();
        } while (!intent.getAction().endsWith(action));
        return intent;
    }

    private static String shared(Activity a) {
        // The share item must start an ACTION_SEND activity; its text is what the screen would
        // share.
        shadowOf(a).clickMenuItem(R.id.share);
        Intent sent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Play shown, pause gone, seek bar off, no track; the toolbar colour is the controls' background. */
    private static void assertIdleControls(Activity a) {
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.pause).getVisibility());
        assertFalse(a.findViewById(R.id.seekbar).isEnabled());
        assertEquals(a.getString(R.string.no_track), text(a, R.id.track_title));
        // The controls' background is compared with the primary colour resource.
        assertEquals(a.getResources().getColor(R.color.primary),
                ((ColorDrawable) a.findViewById(R.id.music_controls).getBackground()).getColor());
    }

    @Test
    public void audio599530OpensWithTitleRowsAndControls() {
        Audio599530 a = open(Audio599530.class).get();
        assertEquals("Audio 599530", a.getTitle().toString());
        // Three rows, with row 1 titled as checked below.
        assertEquals(3, list(a).getAdapter().getItemCount());
        assertEquals("C5 tone (523 Hz)", row(a, 1));
        assertIdleControls(a);
        assertTint(a, R.id.play, ACTIVE);
        assertTint(a, R.id.indicator_shuffle, INACTIVE);
        // Not expandable: no refresh item.
        assertNull(shadowOf(a).getOptionsMenu().findItem(R.id.refresh));
    }

    @Test
    public void audio599395OpensWithTitleExpandedRowsAndControls() throws Exception {
        serve();
        Audio599395 a = open(Audio599395.class).get();
        assertEquals("Audio 599395", a.getTitle().toString());
        // asset, file, stream, then the m3u playlist's two entries
        assertEquals(5, list(a).getAdapter().getItemCount());
        assertEquals("Stand-in Server - Chime", row(a, 3));
        assertIdleControls(a);
        // The expandable screen offers the refresh item.
        assertNotNull(shadowOf(a).getOptionsMenu().findItem(R.id.refresh));
    }

    /** Drives both indicators and both submenus of a bound screen whose playlist is on the service. */
    private void checkModes(Activity a) {
        // The screens persist modes in this preferences file under PLAYLIST_MODE and REPEAT_MODE.
        SharedPreferences prefs = a.getSharedPreferences("com.ixdelin.djabanglagidimanamp3.AudioActivity", 0);
        String[] shuffleToasts = {"Shuffle is on", "Shuffle is off"};
        // Two taps from the off state turn shuffle on and then off again.
        for (int i = 0; i < 2; i++) {
            tap(a, R.id.indicator_shuffle);
            assertEquals(shuffleToasts[i], ShadowToast.getTextOfLatestToast());
            assertShuffle(a, prefs, i == 0);
        }
        String[] toasts = {"Repeating current song", "Repeating all songs", "Repeat is off"};
        Playlist.RepeatMode[] cycle = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
                Playlist.RepeatMode.OFF};
        int[] checked = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
        // From OFF, three taps cycle through single, all and back to off, each with its toast.
        for (int i = 0; i < 3; i++) {
            tap(a, R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertRepeat(a, prefs, cycle[i], checked[i]);
        }

        // The submenus set the same, silently.
        int toastsBefore = ShadowToast.shownToastCount();
        shadowOf(a).clickMenuItem(R.id.shuffle_mode_on);
        assertShuffle(a, prefs, true);
        for (int i = 0; i < 3; i++) {
            shadowOf(a).clickMenuItem(checked[i]);
            assertRepeat(a, prefs, cycle[i], checked[i]);
        }
        shadowOf(a).clickMenuItem(R.id.shuffle_mode_off);
        assertShuffle(a, prefs, false);
        assertEquals(toastsBefore, ShadowToast.shownToastCount());
    }

    private void assertShuffle(Activity a, SharedPreferences prefs, boolean on) {
        Playlist.ShuffleMode mode = on ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
        assertEquals(mode.name(), prefs.getString("PLAYLIST_MODE", null));
        // The bound audio service must hold the same mode as the preferences.
        assertEquals(mode, host.audioService.getShuffleModeSetting());
        assertTint(a, R.id.indicator_shuffle, on ? ACTIVE : INACTIVE);
        assertChecked(a, on ? R.id.shuffle_mode_on : R.id.shuffle_mode_off);
    }

    private void assertRepeat(Activity a, SharedPreferences prefs, Playlist.RepeatMode mode, int checked) {
        assertChecked(a, checked);
        assertEquals(mode.name(), prefs.getString("REPEAT_MODE", null));
        assertEquals(mode, host.audioService.getRepeatModeSetting());
        assertTint(a, R.id.indicator_repeat, mode == Playlist.RepeatMode.OFF ? INACTIVE : ACTIVE);
        // The repeat-one icon is used only for ONE_TRACK; ALL_TRACKS and OFF share the plain icon
        // and differ only in tint.
        assertEquals(mode == Playlist.RepeatMode.ONE_TRACK ? R.drawable.ic_repeat_one_black_24dp
                : R.drawable.ic_repeat_black_24dp, repeatIcon(a));
    }

    @Test
    public void audio599530ShuffleAndRepeatCycleTintAndPersist() {
        checkModes(open(Audio599530.class).get());
    }

    @Test
    public void audio599395ShuffleAndRepeatCycleTintAndPersist() throws Exception {
        serve();
        checkModes(open(Audio599395.class).get());
    }

    @Test
    public void audio599530SharesWhatPlaysOrTheFallback() {
        Audio599530 a = open(Audio599530.class).get();
        // The fallback text before anything has played.
        assertEquals("Listening to Audio Player", shared(a));
        play(a, 1);
        assertTrue(host.audioService.isPlaying());
        // While playing, the shared text names the track.
        assertEquals("Listening to C5 tone (523 Hz)", shared(a));
        // Stopped: the service has no track, so the playlist's current item is named.
        shadowOf(a).clickMenuItem(R.id.stop);
        host.runStartedServices();
        assertTrue(host.audioService.isStopped());
        assertEquals("Listening to C5 tone (523 Hz)", shared(a));
    }

    @Test
    public void audio599395SharesWhatPlaysWithItsUrl() throws Exception {
        serve();
        Audio599395 a = open(Audio599395.class).get();
        assertEquals("Listening to Audio Player", shared(a));
        play(a, 1);
        assertTrue(host.audioService.isPlaying());
        // For the remote file in row 1 the shared text adds the track's URL; it stays the same
        // after stopping.
        String remote = "Listening to Remote tone http://127.0.0.1:8765/files/tone.mp3";
        assertEquals(remote, shared(a));
        shadowOf(a).clickMenuItem(R.id.stop);
        host.runStartedServices();
        assertTrue(host.audioService.isStopped());
        assertEquals(remote, shared(a));
    }

    /** The item only ever shows its toast, whether or not a track plays. */
    @Test
    public void gotoCurrentTrackShowsItsToast() {
        Audio599530 a = open(Audio599530.class).get();
        play(a, 0);
        shadowOf(a).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        Audio599395 b = open(Audio599395.class).get();
        shadowOf(b).clickMenuItem(R.id.goto_current_track);
        // Two toasts in all, so playing the track showed none and each go-to-track click showed
        // one.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void audio599530RotationKeepsModesListAndTrack() {
        ActivityController<Audio599530> c = open(Audio599530.class);
        tap(c.get(), R.id.indicator_shuffle);
        tap(c.get(), R.id.indicator_repeat);
        play(c.get(), 2);
        // Recreating destroys the activity and builds a new one from its saved state; running
        // started services lets the new instance bind again.
        c.recreate();
        host.runStartedServices();
        Audio599530 a = c.get();
        assertEquals(3, list(a).getAdapter().getItemCount());
        // Row 2 is the E5 tone; one shuffle tap turned shuffle on and one repeat tap chose
        // single-track repeat.
        assertEquals("E5 tone (659 Hz)", text(a, R.id.track_title));
        assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
        assertTrue(a.findViewById(R.id.seekbar).isEnabled());
        assertTint(a, R.id.indicator_shuffle, ACTIVE);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon(a));
        assertChecked(a, R.id.repeat_mode_single);
    }

    /**
     * Rotating while the manager expands (its server silent) keeps the refresh item and its
     * progress, which the restored NeedRefreshAction flag alone decides; the failure then stops it.
     */
    @Test
    public void audio599395RotationDuringExpansionKeepsRefreshProgress() throws Exception {
        silent = Host.onPort(() -> new ServerSocket(StreamServer.DEFAULT_PORT, 5, InetAddress.getByName("127.0.0.1")));
        ActivityController<Audio599395> c = Robolectric.buildActivity(Audio599395.class).setup();
        host.run(started("action.LOAD"));  // no saved file: NOT_LOADED, so the screen asks to EXPAND
        Host.idle();
        final Intent expand = started("action.EXPAND");
        // The service is built directly so its handler can run on a separate thread while the test
        // keeps the main looper.
        final Audio599395_PlaylistManager manager =
                Robolectric.buildIntentService(Audio599395_PlaylistManager.class, expand).create().get();
        Thread worker = new Thread(() -> manager.onHandleIntent(expand));  // the IntentService's worker
        worker.start();
        // Waits until the screen sees the expansion as running before checking the refresh
        // progress.
        Host.waitFor(() -> Audio599395_PlaylistManager.isExpanding(c.get()));
        assertTrue(shadowOf(c.get()).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded());

        // Recreating mid-expansion; the new instance must restore the refresh progress.
        c.recreate();
        Host.idle();
        MenuItem refresh = shadowOf(c.get()).getOptionsMenu().findItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        // Closing the socket makes the pending request fail; the join bounds the wait at 15
        // seconds, and idling delivers the outcome to the screen.
        silent.close();
        worker.join(15000);
        Host.idle();
        assertFalse(refresh.isActionViewExpanded());
    }
}
