/*
 * Drives the track-info feature end to end under Robolectric. Each test opens a screen and waits
 * until its list has rows, then long-presses a row and picks the first context-menu entry. It then
 * checks that progress dialog 3 gives way to info dialog 2, or to a toast, with the expected
 * sections shown or hidden. On Audio599395, row 0 is an asset, row 1 a remote file and row 2 a
 * live stream; the last two are served by StreamServer, which the after-hook stops. Tags are fed
 * to ShadowMediaMetadataRetriever before the request, because the lookup reads them in a
 * background task. The helpers run in order: open, then askInfo, then infoDialog or the toast
 * checks.
 */
package com.ixdelin.djabanglagidimanamp3;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import com.ixdelin.djabanglagidimanamp3.stubs.StreamServer;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Track info from the rows' context menu: dialog 3 while the lookup runs, then dialog 2. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * Must match the address the screens' rows use, since remote tags are keyed by the full URL,
     * e.g. SERVER + "files/tone.mp3".
     */
    private static final String SERVER = "http://127.0.0.1:8765/";
    /**
     * Expected multi-line texts are joined with this, e.g. name, blank line, song title in the
     * live-stream test.
     */
    private static final String NL = System.lineSeparator();
    // heading, divider and text of artist, album, year, shoutcast, description
    private static final int[][] SECTIONS = {
            {R.id.artist_heading, R.id.artist_line, R.id.artist_text},
            {R.id.album_heading, R.id.album_line, R.id.album_text},
            {R.id.year_heading, R.id.year_line, R.id.year_text},
            {R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text},
            {R.id.description_heading, R.id.description_line, R.id.description_text}};

    /**
     * Set only by open395 and cleared where a test stops it itself; null means stopServer has
     * nothing to stop.
     */
    private StreamServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void assetOn530ShowsTitleAndDescriptionOnly() throws Exception {
        Audio599530 a = open(Audio599530.class).get();
        // Tags are registered even though none are expected, so hidden sections prove the tags are
        // ignored rather than absent.
        tagAsset(a, "tone_440.mp3", "Stand-in Tones", "Tuning Forks", "2021");
        askInfo(a, 0);
        // Audio599530 leaves out the tags, and a file has no stream statistics
        assertSections(infoDialog(a), "A4 tone (440 Hz)", null, null, null, null,
                "Three seconds of a pure sine at concert pitch.");
    }

    @Test
    public void assetOn395ShowsItsTags() throws Exception {
        Audio599395 a = open395().get();
        tagAsset(a, "tone_392.mp3", "Stand-in Tones", "Tuning Forks", "2022");
        askInfo(a, 0);
        assertSections(infoDialog(a), "G4 tone (392 Hz)", "Stand-in Tones", "Tuning Forks", "2022", null,
                "Three seconds of a pure sine, kept in the app.");
    }

    @Test
    public void remoteFileShowsItsTagsAndHidesAMissingOne() throws Exception {
        Audio599395 a = open395().get();
        // No album is added, so the album section must be hidden while artist and year show.
        ShadowMediaMetadataRetriever.addMetadata(SERVER + "files/tone.mp3",
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stand-in Server");
        ShadowMediaMetadataRetriever.addMetadata(SERVER + "files/tone.mp3",
                MediaMetadataRetriever.METADATA_KEY_YEAR, "2023");
        askInfo(a, 1);
        assertSections(infoDialog(a), "Remote tone", "Stand-in Server", null, "2023", null,
                "Four seconds of a pure sine, downloaded from the stand-in server.");
    }

    @Test
    public void liveStreamShowsTheServersStatistics() throws Exception {
        Audio599395 a = open395().get();
        // Three listeners, one of whom leaves: current 2, peak 3, unique 1 (one address)
        HttpURLConnection[] live = new HttpURLConnection[3];
        for (int i = 0; i < live.length; i++) {
            live[i] = (HttpURLConnection) new URL(SERVER + "live").openConnection();
            // Reading a byte proves the server has already counted this listener, since it counts
            // before sending headers.
            assertTrue(live[i].getInputStream().read() >= 0);
        }
        // The server notices the close only when its next write fails, then lowers current to 2;
        // peak stays 3 and the unique set keeps its one loopback address.
        live[0].disconnect();
        // Waits out that delay of up to 250 ms; the prefix reads current 2, status 1, peak 3, max
        // 32, unique 1, bitrate 48.
        Host.waitFor(() -> read(SERVER + "7.html").contains("<body>2,1,3,32,1,48,"));
        askInfo(a, 2);
        // Only the shoutcast section shows, holding the parsed statistics line by line.
        assertSections(infoDialog(a), "Stand-in Radio" + NL + NL + "Stand-in Radio - Arpeggio loop",
                null, null, null, "Stream is online" + NL + "Current listeners: 2 (unique: 1)" + NL
                        + "Peak listeners: 3" + NL + "Max listeners: 32" + NL + "Bitrate: 48 kbps", null);
        // Closed only after the check so the counts stay fixed while the lookup reads them.
        live[1].disconnect();
        live[2].disconnect();
    }

    @Test
    public void unansweredStreamShowsToastThenBasicInfoWithoutLookup() throws Exception {
        Audio599395 a = open395().get();
        server.stop();
        // Nulled so stopServer does not stop it a second time.
        server = null;
        // Keeps the port, so no other run's server answers, and hangs up on every request
        final ServerSocket mute = Host.onPort(() -> new ServerSocket(8765, 50, InetAddress.getLoopbackAddress()));
        // Hangs up on each connection at once, so the lookup fails rather than waits; closing mute
        // makes accept throw and ends the loop.
        new Thread(() -> {
            try {
                while (true) {
                    mute.accept().close();
                }
            } catch (IOException e) {
                // closed
            }
        }).start();
        try {
            askInfo(a, 2);
            // The failed lookup reports by toast and leaves neither the progress dialog nor an
            // info dialog.
            Host.waitFor(() -> ShadowToast.getLatestToast() != null);
            assertEquals(a.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(a).getDialogById(3));
            assertNull(shadowOf(a).getDialogById(2));
            // The stream that gave no answer is remembered: the next request shows the basics at once
            askInfo(a, 2);
            // No background task runs the second time, and the dialog holds only the row name.
            assertNull(a.trackInfoTask);
            assertSections(infoDialog(a), "Stand-in Radio", null, null, null, null, null);
        } finally {
            mute.close();
        }
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLookup() throws Exception {
        Audio599530 a = open(Audio599530.class).get();
        // Holds the lookup in the background until the dialog is cancelled
        final CountDownLatch held = new CountDownLatch(1);
        // Every descriptor-backed source the lookup opens now blocks here until the latch opens or
        // its thread is interrupted.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            try {
                held.await();
            } catch (InterruptedException e) {
                // cancel(true) interrupts the lookup
            }
            return "held";
        });
        Dialog progress = askInfo(a, 0);
        final TrackInfoTask task = a.trackInfoTask;
        // Cancelled while the lookup is still blocked, so any result it produces comes after
        // cancellation.
        progress.cancel();
        Host.idle();
        assertTrue(task.isCancelled());
        assertNull(a.trackInfoTask);
        assertNull(shadowOf(a).getDialogById(3));
        // Releasing the latch lets the background work end; its result must still be dropped, with
        // no dialog 2 and showingTrackInfo false.
        held.countDown();
        Host.waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertNull(shadowOf(a).getDialogById(2));
        assertFalse(a.showingTrackInfo);
    }

    @Test
    public void rotationKeepsTheInfoDialog() throws Exception {
        ActivityController<Audio599395> controller = open395();
        askInfo(controller.get(), 2);
        String title = text(infoDialog(controller.get()), R.id.title_text);
        assertTrue(title.endsWith("Arpeggio loop"));
        // Stopping the server before recreate shows the restored dialog reuses the kept result
        // instead of a new lookup.
        server.stop();
        server = null;
        controller.recreate();
        Audio599395 a = controller.get();
        // Robolectric's ShadowActivity keeps managed dialogs itself and does not restore them;
        // do what Activity.restoreManagedDialogs does for the dialog that was showing
        assertNull(shadowOf(a).getDialogById(2));
        a.showDialog(2);
        Dialog shown = infoDialog(a);
        assertEquals(title, text(shown, R.id.title_text));
        // The shoutcast section is restored too, so the whole result was kept, not just the title.
        assertEquals(View.VISIBLE, shown.findViewById(R.id.shoutcast_text).getVisibility());
    }

    /** Opens the screen as Android would and runs what it starts until its rows are listed. */
    private static <T extends Activity> ActivityController<T> open(Class<T> screen) throws Exception {
        final Host host = new Host();
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        final RecyclerView rows = controller.get().findViewById(R.id.recycler);
        // Each poll runs the services the screen has started, until its adapter lists at least one
        // row.
        Host.waitFor(() -> {
            host.runStartedServices();
            return rows.getAdapter() != null && rows.getAdapter().getItemCount() > 0;
        });
        // A measure and layout pass creates the view holders askInfo looks up by position; 1000 by
        // 2000 px leaves room for rows 0 to 2.
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 2000);
        return controller;
    }

    /** Audio599395 expands its remote playlist from the stand-in server. */
    private ActivityController<Audio599395> open395() throws Exception {
        // Started before the screen opens, because the remote playlist is expanded while it opens.
        server = Host.serveStations();
        return open(Audio599395.class);
    }

    /** Binds the stream port, waiting up to 60 s while another run holds it. */
    /** Gives an asset the tags a device reads from it; the lookup opens it by descriptor, keyed here by offset. */
    private static void tagAsset(Activity a, String name, String artist, String album, String year) throws IOException {
        // Keys each descriptor by its offset alone, so this source and the one the lookup opens
        // later for the same asset match.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor afd = a.getAssets().openFd(name);
        DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    /** Long-presses the row and taps "Track info" in its context menu: dialog 3 shows. */
    private static Dialog askInfo(Activity a, int row) {
        RecyclerView rows = a.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition gives null for a row that was not laid out, so open's
        // layout pass must come first.
        assertTrue(rows.findViewHolderForAdapterPosition(row).itemView.performLongClick());
        android.app.AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // Guards the index: clickOnItem(0) is right only while Track info is the menu's first
        // entry.
        assertEquals(a.getString(R.string.audio_context_menu_track_info),
                menu.getListView().getAdapter().getItem(0).toString());
        shadowOf(menu).clickOnItem(0);
        Dialog progress = shadowOf(a).getDialogById(3);
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        return progress;
    }

    /** Waits for dialog 2, which replaces dialog 3 (removed; Robolectric's removeDialog does not dismiss). */
    private static Dialog infoDialog(final Activity a) throws Exception {
        Host.waitFor(() -> shadowOf(a).getDialogById(2) != null);
        assertNull(shadowOf(a).getDialogById(3));
        Dialog info = shadowOf(a).getDialogById(2);
        assertTrue(info instanceof AlertDialog && info.isShowing());
        return info;
    }

    /** The title, then each section's text (artist, album, year, shoutcast, description); null: hidden. */
    private static void assertSections(Dialog d, String title, String... sections) {
        assertEquals(title, text(d, R.id.title_text));
        // sections needs one entry per SECTIONS row, five in all, or the lookup by index fails.
        for (int i = 0; i < SECTIONS.length; i++) {
            for (int id : SECTIONS[i]) {
                assertEquals(sections[i] == null ? View.GONE : View.VISIBLE, d.findViewById(id).getVisibility());
            }
            if (sections[i] != null) {
                assertEquals(sections[i], text(d, SECTIONS[i][2]));
            }
        }
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private static String read(String url) throws Exception {
        try (Scanner in = new Scanner(new URL(url).openStream(), "UTF-8")) {
            // The \A delimiter matches only at the start, so next() returns the whole body; an
            // empty body throws NoSuchElementException.
            return in.useDelimiter("\\A").next();
        }
    }
}
