/*
 * Tests Playlist directly, without screens or services. It covers moving between tracks under each
 * repeat and shuffle mode, expanding m3u and pls entries fetched from a local server, and saving
 * and loading a playlist file. The assets helper builds lists whose titles T0, T1 and onward
 * follow list order, so a title reveals its index.
 */
package com.ixdelin.djabanglagidimanamp3;

import static org.junit.Assert.*;

import android.content.Context;

import com.ixdelin.djabanglagidimanamp3.Playlist.AdvanceReason;
import com.ixdelin.djabanglagidimanamp3.Playlist.RepeatMode;
import com.ixdelin.djabanglagidimanamp3.Playlist.ShuffleMode;
import com.ixdelin.djabanglagidimanamp3.stubs.StreamServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of Playlist that the playlist jobs and playback rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {
    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Builds n asset tracks with file ti.mp3 and title Ti for i from 0, each with an empty
     * description.
     */
    private static Playlist assets(int n) {
        String[] files = new String[n], titles = new String[n], descr = new String[n], types = new String[n];
        for (int i = 0; i < n; i++) {
            files[i] = "t" + i + ".mp3";
            titles[i] = "T" + i;
            descr[i] = "";
            types[i] = "asset";
        }
        // This builder form takes plain string arrays and no Context.
        return new Playlist.PlaylistBuilder("id", "title").addTracks(files, titles, descr, types).build();
    }

    @Test
    public void advanceAndPreviousFollowRepeatAndShuffleModes() {
        Playlist p = assets(3);
        // OFF: no wrapping at either end; the index stays.
        p.setCurrentIndex(0);
        // advance returns whether the index moved; here it goes from 0 to 1.
        assertTrue(p.advance(AdvanceReason.COMPLETED));
        assertEquals(1, p.currentIndex());
        p.setCurrentIndex(2);
        // At the last track with OFF, advance returns false and the index is left at 2.
        assertFalse(p.advance(AdvanceReason.MANUAL));
        assertEquals(2, p.currentIndex());
        p.setCurrentIndex(0);
        assertFalse(p.playPrevious());
        assertEquals(0, p.currentIndex());
        // ALL_TRACKS: both ends wrap.
        p.repeatMode = RepeatMode.ALL_TRACKS;
        // From 0, previous wraps to the last index, 2.
        assertTrue(p.playPrevious());
        assertEquals(2, p.currentIndex());
        assertTrue(p.advance(AdvanceReason.COMPLETED));
        assertEquals(0, p.currentIndex());
        // ONE_TRACK: a finished track plays again; next still moves on.
        p.repeatMode = RepeatMode.ONE_TRACK;
        // Under ONE_TRACK, COMPLETED keeps the index at 0 and still returns true.
        assertTrue(p.advance(AdvanceReason.COMPLETED));
        assertEquals(0, p.currentIndex());
        assertTrue(p.advance(AdvanceReason.MANUAL));
        assertEquals(1, p.currentIndex());

        // SHUFFLE: from the current track, each other track once, in list order untouched.
        Playlist s = assets(6);
        s.shuffleMode = ShuffleMode.SHUFFLE;
        s.setCurrentIndex(2);
        // doShuffle runs after the current index is set, and that track starts the shuffled order,
        // so order[0] is 2.
        s.doShuffle();
        int[] order = new int[6];
        order[0] = 2;
        Set<Integer> visited = new HashSet<>();
        visited.add(2);
        for (int k = 1; k < 6; k++) {
            // Five advances visit the five other tracks; the set proves that none repeats.
            assertTrue(s.advance(AdvanceReason.COMPLETED));
            order[k] = s.currentIndex();
            visited.add(order[k]);
        }
        assertEquals(6, visited.size());
        // With repeat OFF, the shuffled order ends after six tracks and the index stays on the
        // last one.
        assertFalse(s.advance(AdvanceReason.COMPLETED));
        assertEquals(order[5], s.currentIndex());
        // playPrevious walks the same order backwards, from order[4] down to order[0].
        for (int k = 4; k >= 0; k--) {
            assertTrue(s.playPrevious());
            assertEquals(order[k], s.currentIndex());
        }
        s.repeatMode = RepeatMode.ALL_TRACKS;
        // ALL_TRACKS makes previous wrap from the first shuffled track to the last.
        assertTrue(s.playPrevious());
        assertEquals(order[5], s.currentIndex());
        // After shuffling, getItem still returns T0 to T5 by index.
        for (int i = 0; i < 6; i++) {
            assertEquals("T" + i, s.getItem(i).title);
        }
    }

    @Test
    public void expansionTurnsM3uAndPlsEntriesIntoTracks() throws Exception {
        File lists = tmp.newFolder("playlists");
        // The parser must skip the blank line and the attributes before the comma in the second
        // EXTINF; the title is the text after the comma.
        write(new File(lists, "mix.m3u"), "#EXTM3U\n#EXTINF:12,Song One\na.mp3\n\n"
                + "#EXTINF:-1 tvg-id=\"x\",Radio\nhttp://example.invalid/live\n");
        // The entries are written out of order, 2 before 1, and entry 1 has no title.
        write(new File(lists, "radio.pls"), "[playlist]\nNumberOfEntries=2\nFile2=http://example.invalid/two.mp3\n"
                + "Title2=Two\nLength2=30\nFile1=one.mp3\nLength1=-1\nVersion=2\n");
        int port;
        // Asks the system for a free loopback port and releases it, so this server does not clash
        // with the fixed default port.
        try (ServerSocket free = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        // Serves the temporary root, so the playlists folder appears under /playlists/.
        StreamServer server = StreamServer.start(port, tmp.getRoot());
        Playlist p;
        String base = "http://127.0.0.1:" + port + "/playlists/";
        try {
            // build fetches and expands the playlist entries, so the server must stay up until it
            // returns; finally stops it even when the expansion throws.
            p = new Playlist.PlaylistBuilder("id", "title").addTracks(
                    new String[] {"tone.mp3", base + "mix.m3u", base + "radio.pls"},
                    new String[] {"Asset", "Mix", "Radio list"},
                    new String[] {"d0", "d1", "d2"},
                    new String[] {"asset", "playlist", "playlist"}).build();
        } finally {
            server.stop();
        }
        // One asset plus two tracks from each list makes 5.
        assertEquals(5, p.size());
        assertTrack(p.getItem(0), "Asset", "tone.mp3", "d0", AudioItem.Source.ASSET);
        // Relative entries resolve against the list's URL; a negative length is a live stream.
        assertTrack(p.getItem(1), "Song One", base + "a.mp3", "d1", AudioItem.Source.FILE);
        // Expanded tracks keep the description of the entry they came from.
        assertTrack(p.getItem(2), "Radio", "http://example.invalid/live", "d1", AudioItem.Source.STREAM);
        // pls entries in the order of their numbers; one without a title takes the entry's.
        assertTrack(p.getItem(3), "Radio list", base + "one.mp3", "d2", AudioItem.Source.STREAM);
        // Length 30 makes entry 2 a file, not a stream.
        assertTrack(p.getItem(4), "Two", "http://example.invalid/two.mp3", "d2", AudioItem.Source.FILE);
    }

    @Test
    public void playlistFileKeepsItsTimeAndTracksAndReportsAMissingFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Playlist p = assets(3);
        // A fixed creation time shows that saving keeps it and does not stamp the current time.
        p.created = 123456789L;
        p.folder = "audio";
        p.repeatMode = RepeatMode.ALL_TRACKS;
        p.getItem(1).artist = "Artist";
        // The playlist makes a round trip through the app's storage under list.json.
        new Playlist.PlaylistFile(p).save(context, "list.json");
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(context, "list.json");
        // The file's timestamp is the playlist's created time.
        assertEquals(123456789L, file.timestamp);
        Playlist loaded = file.createPlaylist(context);
        assertTrue(loaded.matches(p));
        assertTrue(loaded.sameTracksAs(p));
        assertEquals(123456789L, loaded.created);
        assertEquals("audio", loaded.folder);
        assertEquals(RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals("Artist", loaded.getItem(1).artist);
        // The source is rebuilt as ASSET from the saved data.
        assertEquals(AudioItem.Source.ASSET, loaded.getItem(1).source);

        Playlist.PlaylistFile missing = new Playlist.PlaylistFile();
        try {
            // A missing name throws FileNotFoundException, marks the file as failed and yields no
            // playlist.
            missing.load(context, "none.json");
            fail("a missing file loaded");
        } catch (FileNotFoundException expected) {
            assertTrue(missing.isFailed());
            assertNull(missing.createPlaylist(context));
        }
    }

    private static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static void assertTrack(AudioItem item, String title, String url, String descr, AudioItem.Source source) {
        assertEquals(title, item.title);
        assertEquals(url, item.url);
        assertEquals(descr, item.description);
        assertEquals(source, item.source);
    }
}
