/*
 * Runs AudioCacheService, and the FileDownloader it starts, under Robolectric against a local
 * StreamServer. It checks cache states, files, broadcasts and the download notification. send
 * starts the single cache service with an action intent, and runStarted then drains every service
 * it started. last and waitBroadcast search the recorded broadcasts. startId, downloads and the
 * two controllers carry over between calls within one test, while serve and stop start and end the
 * server around each test.
 */
package com.ixdelin.djabanglagidimanamp3;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import com.ixdelin.djabanglagidimanamp3.CacheItem.CacheState;
import com.ixdelin.djabanglagidimanamp3.stubs.StreamServer;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** The audio cache service driven through its intents, with the services it starts run as Android would. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Prefix shared by the action, broadcast and extra names built below.
     */
    static final String P = "com.ixdelin.djabanglagidimanamp3.";
    static final String SERVER = "http://127.0.0.1:" + StreamServer.DEFAULT_PORT;
    static final String TONE = SERVER + "/files/tone.mp3";

    final Host host = new Host();
    final Application app = host.app;
    /**
     * The five broadcast actions whose intents collect in seen, which last searches.
     */
    final List<Intent> seen = Host.record(P + "AudioCache.broadcast.DOWNLOADED", P + "AudioCache.broadcast.ALREADY_IN_CACHE",
            P + "AudioCache.broadcast.ERROR", P + "AudioCache.broadcast.DELETED", P + "AudioCache.broadcast.SAVED");
    ServiceController<AudioCacheService> cache;
    ServiceController<FileDownloader> downloader;
    StreamServer server;
    /**
     * startId is shared by both controllers, so every startCommand gets a new id; downloads counts
     * only downloader intents that have no action.
     */
    int startId, downloads;

    @Before
    public void serve() throws Exception {
        server = Host.serveStations();
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Sends an AudioCache action to the one running cache service, then runs what it started. */
    AudioCacheService send(String action, String extra, String value) {
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        if (extra != null) intent.putExtra(P + "extra." + extra, value);
        // The controller is built once and reused, so later intents reach the same service
        // instance and its state; a test sets cache to null to get a fresh instance.
        if (cache == null) cache = Robolectric.buildService(AudioCacheService.class, intent).create();
        cache.withIntent(intent).startCommand(0, ++startId);
        runStarted();
        return cache.get();
    }

    /** Started services: the downloader keeps one running instance (a cancel must reach it); the rest via Host. */
    void runStarted() {
        Intent intent;
        Host.idle();
        // Each started intent is taken once from the shadow's queue, and the loop repeats after
        // idling because a started service may start more.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(FileDownloader.class.getName())) {
                if (downloader == null) downloader = Robolectric.buildService(FileDownloader.class, intent).create();
                // Intents with an action are not new downloads, so only action-less starts raise
                // the count that tests compare with 0 or 1.
                if (intent.getAction() == null) downloads++;
                downloader.withIntent(intent).startCommand(0, ++startId);
            } else {
                host.run(intent);
            }
            Host.idle();
        }
    }

    Intent last(String action, String uri) {
        Intent found = null;
        // The loop keeps overwriting found, so the latest matching broadcast wins; a null uri
        // matches any FROM_URI.
        for (Intent i : seen)
            if (i.getAction().equals(P + "AudioCache.broadcast." + action)
                    && (uri == null || uri.equals(i.getStringExtra(P + "extra.FROM_URI")))) found = i;
        return found;
    }

    void waitBroadcast(final String action, final String uri) throws Exception {
        Host.waitFor(() -> last(action, uri) != null);
    }

    Notification downloadNotification() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Looks up the notification by R.id.audio_download_notification, so null means no
        // notification with that id is posted.
        return shadowOf(nm).getNotification(R.id.audio_download_notification);
    }

    AudioCacheService download(String url) throws Exception {
        AudioCacheService service = send("DOWNLOAD", "FROM_URI", url);
        waitBroadcast("DOWNLOADED", url);
        return service;
    }

    @Test
    public void downloadEndsInCacheFileAndDownloadedBroadcast() throws Exception {
        AudioCacheService service = download(TONE);
        CacheItem item = service.getItem(TONE);
        assertEquals(CacheState.DOWNLOADED, item.state);
        assertTrue(item.downloadFlag);
        File cached = new File(service.getPath(TONE));
        assertEquals(cached.getPath(), last("DOWNLOADED", TONE).getStringExtra(P + "extra.TO_PATH"));
        // The cached bytes must match the server's source file exactly.
        assertArrayEquals(Files.readAllBytes(new File("stubs/streamserver/files/tone.mp3").toPath()),
                Files.readAllBytes(cached.toPath()));
        assertFalse(new File(cached.getPath() + ".part").exists());
        assertNull("download notification gone once done", downloadNotification());
    }

    @Test
    public void secondDownloadAnswersAlreadyInCacheAndLeavesNoNotification() throws Exception {
        download(TONE);
        AudioCacheService service = send("DOWNLOAD", "FROM_URI", TONE);
        // Only one action-less downloader start across both requests shows that the second request
        // was answered from the cache.
        assertEquals("no second download", 1, downloads);
        assertEquals(service.getPath(TONE), last("ALREADY_IN_CACHE", TONE).getStringExtra(P + "extra.TO_PATH"));
        assertTrue(service.getItem(TONE).downloadFlag);
        assertNull("the Downloading notification must go away", downloadNotification());
    }

    @Test
    public void htmlAnswerAndMissingFileTakeTheErrorPath() throws Exception {
        // The same checks run for an HTML answer and a missing file; seen is cleared so that the
        // ERROR broadcast found belongs to this url.
        for (String url : new String[] {SERVER + "/files/page.html", SERVER + "/files/missing.mp3"}) {
            seen.clear();
            final AudioCacheService service = send("DOWNLOAD", "FROM_URI", url);
            Host.waitFor(() -> service.getItem(url).state == CacheState.ERROR);
            assertNotNull(url, last("ERROR", null));
            assertNull(last("DOWNLOADED", url));
            assertFalse(service.getItem(url).downloadFlag);
            assertFalse(new File(service.getPath(url)).exists());
            assertNull(downloadNotification());
        }
    }

    @Test
    public void cancelDuringDownloadEndsCancelled() throws Exception {
        final String live = SERVER + "/live";
        final AudioCacheService service = send("DOWNLOAD", "FROM_URI", live);
        final File part = new File(service.getPath(live) + ".part");
        // Waiting for bytes in the .part file makes the cancel arrive mid-download rather than
        // before the download starts.
        Host.waitFor(() -> part.length() > 0); // bytes are arriving
        assertEquals(CacheState.DOWNLOADING, service.getItem(live).state);
        Notification shown = downloadNotification();
        assertNotNull("notification while downloading", shown);
        assertEquals(app.getString(R.string.status_downloading),
                shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        service.cancelDownload(live);
        // runStarted passes the cancel to the same FileDownloader instance that is downloading.
        runStarted();
        Host.waitFor(() -> service.getItem(live).state == CacheState.CANCELLED);
        assertFalse(service.getItem(live).downloadFlag);
        assertFalse(part.exists());
        assertFalse(new File(service.getPath(live)).exists());
        assertNull(last("DOWNLOADED", live));
        assertNull(downloadNotification());
    }

    @Test
    public void deleteRemovesCachedFileAndBroadcastsDeleted() throws Exception {
        AudioCacheService service = download(TONE);
        final File cached = new File(service.getPath(TONE));
        send("DELETE", "FROM_URI", TONE);
        waitBroadcast("DELETED", TONE);
        assertEquals(cached.getPath(), last("DELETED", TONE).getStringExtra(P + "extra.TO_PATH"));
        assertFalse(cached.exists());
        assertFalse(service.isInCache(TONE));
    }

    @Test
    public void saveThenLoadBringsTheMapBackFromItsFile() throws Exception {
        String name = "cache_test.dat";
        AudioCacheService first = download(TONE);
        String path = first.getPath(TONE);
        send("SAVE_CACHE", "FILENAME", name);
        assertEquals(name, last("SAVED", null).getStringExtra(P + "extra.FILENAME"));
        assertTrue(app.getFileStreamPath(name).length() > 0);

        // A new process: a new service, and nothing registered under the name but the file
        cache.destroy();
        cache = null;
        // Clearing the static registry entry forces LOAD_CACHE to read the map from the saved
        // file.
        AudioCacheService.putMap(name, null);
        send("LOAD_CACHE", "FILENAME", name);
        AudioCacheMap loaded = AudioCacheService.getMap(name);
        assertNotNull(loaded);
        assertTrue(loaded.isInCache(TONE));
        assertEquals(path, loaded.getPath(TONE));
        assertEquals(CacheState.DOWNLOADED, loaded.getState(TONE));

        // Made current as the screen does on binding, the service answers from the loaded map
        AudioCacheService second = cache.get();
        second.setCurrent(name);
        assertTrue(second.isInCache(TONE));
        assertEquals(path, second.getPath(TONE));
        // The static registry outlives the test, so the entry is cleared for the next one.
        AudioCacheService.putMap(name, null);
    }

    @Test
    public void namingTheUnnamedCacheKeepsItsEntries() throws Exception {
        AudioCacheService service = download(TONE);
        // As the screens do on binding; no map or file goes by that name yet
        service.setCurrent("audio_cache.dat");
        runStarted();
        assertTrue(service.isInCache(TONE));
        AudioCacheService.putMap("audio_cache.dat", null);
    }

    @Test
    public void offlineDownloadStartsNothingAndLeavesNoNotification() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        AudioCacheService service = send("DOWNLOAD", "FROM_URI", TONE);
        assertEquals(0, downloads);
        assertFalse(service.isTracked(TONE));
        assertNull(downloadNotification());
    }

    @Test
    public void mergeFromLetsTheOtherMapWin() {
        AudioCacheMap mine = new AudioCacheMap(null), other = new AudioCacheMap(null);
        mine.setPath("both", "/mine");
        mine.setPath("onlyMine", "/m");
        other.setPath("both", "/other");
        other.setDownloaded("onlyOther", true);
        // mergeFrom copies into mine, with other taking precedence on shared keys, and leaves
        // other unchanged.
        mine.mergeFrom(other);
        assertEquals("/other", mine.getPath("both"));
        assertEquals("/m", mine.getPath("onlyMine"));
        assertTrue(mine.isInCache("onlyOther"));
        assertFalse(other.isTracked("onlyMine"));
    }
}
