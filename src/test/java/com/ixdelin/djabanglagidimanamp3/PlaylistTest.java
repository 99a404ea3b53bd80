/*
 * Tests the playlist jobs as the screens start them. Audio599530 lists its resource arrays
 * directly. Audio599395 goes through its PlaylistManager service, which loads a saved file,
 * expands the remote list when the file is missing or more than a day old, and saves the result.
 * Services do not run on their own: step delivers started intents one job at a time and returns
 * each action's last word, so a test can check the screen between LOAD, EXPAND and SAVE. The
 * refresh item's expanded action view shows whether a job is in progress.
 */
package com.ixdelin.djabanglagidimanamp3;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.widget.TextView;

import com.ixdelin.djabanglagidimanamp3.stubs.StreamServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The playlist jobs through the screens and their PlaylistManager services, as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Prefix of the manager's broadcast actions; the status extra name below has no screen part.
     */
    private static final String PREFIX = "com.ixdelin.djabanglagidimanamp3.Audio599395.PlaylistManager.broadcast.";
    private static final String STATUS = "com.ixdelin.djabanglagidimanamp3.PlaylistManager.extra.STATUS";
    private static final String FILE = "Audio599395_playlist.json";
    /**
     * The playlist id that saved files use, the same as the screen's.
     */
    private static final String ID = "Audio599395/playlist_1039940_823661_599395";
    private static final String SERVER = "http://127.0.0.1:8765/";

    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();
    /**
     * JUnit creates a new instance for each test, so each test gets a fresh Host and AudioService.
     */
    private final Host host = new Host();
    private StreamServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void audio599530ListsItsArraysWithoutAManager() throws Exception {
        Audio599530 a = Robolectric.buildActivity(Audio599530.class).setup().get();
        // Running the started jobs: no LOAD means no manager job was started for this screen.
        assertFalse(startedActions().contains("LOAD"));
        TrackListAdapter adapter = (TrackListAdapter) list(a).getAdapter();
        String[] files = a.getResources().getStringArray(R.array.Audio599530_track_files);
        String[] titles = a.getResources().getStringArray(R.array.Audio599530_track_titles);
        assertEquals(files.length, adapter.getItemCount());
        for (int i = 0; i < files.length; i++) {
            assertEquals(files[i], adapter.getItem(i).url);
            assertEquals(titles[i], adapter.getItem(i).title);
            assertTrue(adapter.getItem(i).isAsset());
        }
        assertEquals(titles[0], rowTitle(list(a), 0));
    }

    @Test
    public void firstStartExpandsTheRemotePlaylistListsAndSavesIt() throws Exception {
        serve(new File("stubs/streamserver"));
        List<Intent> seen = Host.record(PREFIX + "PLAYLIST_NOT_LOADED", PREFIX + "PLAYLIST_EXPANDED", PREFIX + "PLAYLIST_SAVED");
        Audio599395 a = Robolectric.buildActivity(Audio599395.class).setup().get();
        // The first job, LOAD, finds no file and broadcasts NOT_LOADED with NOT_FOUND; refresh
        // stays shown while expansion is pending.
        assertEquals("LOAD", step());
        assertEquals(PREFIX + "PLAYLIST_NOT_LOADED", seen.get(0).getAction());
        assertEquals("NOT_FOUND", seen.get(0).getStringExtra(STATUS));
        assertTrue(refreshShown(a));
        // EXPAND reads the served m3u, and refresh hides when it ends.
        assertEquals("EXPAND", step());
        assertFalse(refreshShown(a));
        // The last recorded broadcast is PLAYLIST_SAVED.
        assertEquals(PREFIX + "PLAYLIST_SAVED", seen.get(seen.size() - 1).getAction());
        // The m3u's two entries replace the playlist entry, after the asset, file and stream.
        assertEquals(5, list(a).getAdapter().getItemCount());
        assertItem(a, 3, "Stand-in Server - Chime", SERVER + "files/chime.mp3", AudioItem.Source.FILE);
        assertItem(a, 4, "Stand-in Radio", SERVER + "live", AudioItem.Source.STREAM);
        Playlist.PlaylistFile saved = new Playlist.PlaylistFile();
        saved.load(a, FILE);
        // The saved file holds the same tracks as the manager's current playlist.
        assertTrue(saved.createPlaylist(a).sameTracksAs(Audio599395_PlaylistManager.getCurrentPlaylist()));
        assertEquals(PlaylistStatus.SAVED, Audio599395_PlaylistManager.getStatus(a));
    }

    @Test
    public void startWithinADayLoadsTheSavedFileAndKeepsItsAge() throws Exception {
        // 23 hours is under a day, so the file counts as fresh and is loaded without expansion.
        long created = saveFile(2, 23 * DateUtils.HOUR_IN_MILLIS);
        Audio599395 a = Robolectric.buildActivity(Audio599395.class).setup().get();
        List<String> actions = startedActions();
        assertEquals("LOAD", actions.get(0));
        assertFalse(actions.contains("EXPAND"));
        assertFalse(refreshShown(a));
        assertEquals(2, list(a).getAdapter().getItemCount());
        assertEquals("Saved 1", rowTitle(list(a), 1));
        // The screen saves what it loaded; the file keeps its expansion time, so it still ages.
        assertTrue(actions.contains("SAVE"));
        Playlist.PlaylistFile saved = new Playlist.PlaylistFile();
        saved.load(a, FILE);
        // The timestamp is the time saveFile wrote, not the load time.
        assertEquals(created, saved.timestamp);
    }

    @Test
    public void staleFileIsExpandedAgain() throws Exception {
        // 25 hours is more than a day, so LOAD reports STALE.
        saveFile(2, 25 * DateUtils.HOUR_IN_MILLIS);
        List<Intent> seen = Host.record(PREFIX + "PLAYLIST_NOT_LOADED");
        Audio599395 a = Robolectric.buildActivity(Audio599395.class).setup().get();
        assertEquals("LOAD", step());
        assertEquals("STALE", seen.get(0).getStringExtra(STATUS));
        // drainActions only reads the queue, so EXPAND is seen queued but never run, and refresh
        // stays shown.
        assertTrue(drainActions().contains("EXPAND"));
        assertTrue(refreshShown(a));
    }

    @Test
    public void refreshMenuItemExpandsAgain() throws Exception {
        saveFile(2, DateUtils.HOUR_IN_MILLIS);
        Audio599395 a = Robolectric.buildActivity(Audio599395.class).setup().get();
        startedActions();
        assertEquals(2, list(a).getAdapter().getItemCount());
        serve(new File("stubs/streamserver"));
        // clickMenuItem returns true when the item was handled.
        assertTrue(shadowOf(a).clickMenuItem(R.id.refresh));
        assertTrue(refreshShown(a));
        assertTrue(startedActions().contains("EXPAND"));
        // startedActions ran EXPAND to the end before this check.
        assertFalse(refreshShown(a));
        assertEquals(5, list(a).getAdapter().getItemCount());
        assertItem(a, 3, "Stand-in Server - Chime", SERVER + "files/chime.mp3", AudioItem.Source.FILE);
    }

    @Test
    public void failedExpansionReportsErrorAndHidesProgress() throws Exception {
        // The port answers, but without the playlist: the expansion fails whatever else runs here.
        serve(tmp.newFolder());
        List<Intent> seen = Host.record(PREFIX + "ERROR", PREFIX + "PLAYLIST_EXPANDED");
        Audio599395 a = Robolectric.buildActivity(Audio599395.class).setup().get();
        assertEquals("LOAD", step());
        assertTrue(refreshShown(a));
        assertEquals("EXPAND", step());
        // Only ERROR arrives; there is no PLAYLIST_EXPANDED.
        assertEquals(1, seen.size());
        assertEquals(PREFIX + "ERROR", seen.get(0).getAction());
        assertEquals("ERROR_EXPANDING", seen.get(0).getStringExtra(STATUS));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio599395_PlaylistManager.getStatus(a));
        assertFalse(refreshShown(a));
        // Nothing is saved after a failed expansion.
        assertFalse(new File(a.getFilesDir(), FILE).exists());
    }

    @Test
    public void listKeepsItsPositionAcrossStops() throws Exception {
        saveFile(12, DateUtils.HOUR_IN_MILLIS);
        ActivityController<Audio599395> first = Robolectric.buildActivity(Audio599395.class).setup();
        startedActions();
        LinearLayoutManager lm = (LinearLayoutManager) list(first.get()).getLayoutManager();
        // Scrolls so that row 6 is at the top; the idle lets layout settle before the screen
        // stops.
        lm.scrollToPositionWithOffset(6, 0);
        Host.idle();
        first.pause().stop().destroy();
        startedActions();
        // 6 shows that the stored value came from the scroll and not from the -1 default.
        assertEquals(6, first.get().getPreferences(Context.MODE_PRIVATE).getInt("listIndex", -1));

        Audio599395 second = Robolectric.buildActivity(Audio599395.class).setup().get();
        startedActions();
        lm = (LinearLayoutManager) list(second).getLayoutManager();
        assertEquals(12, list(second).getAdapter().getItemCount());
        // The second screen opens near row 6 and not at the top.
        assertTrue(lm.findFirstVisibleItemPosition() > 0);
        assertTrue(lm.findLastVisibleItemPosition() >= 6);
    }

    /** Saves n asset tracks under this screen's playlist id, made ageMs ago; returns that time. */
    private long saveFile(int n, long ageMs) throws Exception {
        String[] files = new String[n], titles = new String[n], descr = new String[n], types = new String[n];
        for (int i = 0; i < n; i++) {
            files[i] = "saved_" + i + ".mp3";
            titles[i] = "Saved " + i;
            descr[i] = "";
            types[i] = "asset";
        }
        Playlist p = new Playlist.PlaylistBuilder(ID, "Saved").addTracks(files, titles, descr, types).build();
        // created is set back by ageMs, so the manager's age check sees an old file.
        p.created = System.currentTimeMillis() - ageMs;
        new Playlist.PlaylistFile(p).save(host.app, FILE);
        return p.created;
    }

    /** Runs started services up to the next non-AudioService one; its action's last part. */
    private String step() {
        Intent i;
        // AudioService intents are run but left out of the result, so only manager jobs come back.
        while ((i = shadowOf(host.app).getNextStartedService()) != null) {
            host.run(i);
            Host.idle();
            if (!i.getComponent().getClassName().equals(AudioService.class.getName())) {
                // Returns the part of the action after the last dot, such as LOAD.
                return i.getAction().substring(i.getAction().lastIndexOf('.') + 1);
            }
        }
        // Null once the queue is empty.
        return null;
    }

    private List<String> startedActions() {
        List<String> actions = new ArrayList<>();
        String action;
        // Runs every job to the end, including jobs started by earlier ones.
        while ((action = step()) != null) {
            actions.add(action);
        }
        return actions;
    }

    /** Takes the started services off unrun. */
    private List<String> drainActions() {
        List<String> actions = new ArrayList<>();
        Intent i;
        while ((i = shadowOf(host.app).getNextStartedService()) != null) {
            actions.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1));
        }
        return actions;
    }

    private void serve(File dir) throws Exception {
        // Kept in the field, so stopServer stops it after the test.
        server = Host.serve(dir);
    }

    private static boolean refreshShown(Activity a) {
        // The refresh item's action view is expanded while a job runs.
        return shadowOf(a).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded();
    }

    private static RecyclerView list(Activity a) {
        return (RecyclerView) a.findViewById(R.id.recycler);
    }

    private static String rowTitle(RecyclerView rv, int position) {
        return ((TextView) rv.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.row_title))
                .getText().toString();
    }

    private static void assertItem(Activity a, int position, String title, String url, AudioItem.Source source) {
        AudioItem item = ((TrackListAdapter) list(a).getAdapter()).getItem(position);
        assertEquals(title, item.title);
        assertEquals(url, item.url);
        assertEquals(source, item.source);
    }
}
