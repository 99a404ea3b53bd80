/*
 * A started service that runs downloads one at a time on a single worker thread and reports each
 * one by local broadcast. Start intents with no action become Download records: they are added to
 * a list on the main thread, then fetched on the worker. A CANCEL intent only sets flags on those
 * records, and the worker checks the flags between chunks. The list is owned by the main thread:
 * the worker posts each record's removal back to it, and the service stops itself once the list is
 * empty. A file is written to a ".part" sibling first and renamed onto TO_PATH only when it is
 * complete.
 */
package com.ixdelin.djabanglagidimanamp3;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads one remote file at a time into the cache, on a worker thread, and reports each
 * download by local broadcast: DOWNLOADING, any number of PROGRESS, then exactly one of
 * DOWNLOADED, CANCELLED or ERROR. A start with no action queues a download; the CANCEL action
 * cancels the queued or running downloads of its FROM_URI. The service stops when nothing is left.
 */
public class FileDownloader extends Service {

    /**
     * This is the only named action; any start intent with a null action is taken as a download
     * request.
     */
    private static final String ACTION_CANCEL = "com.ixdelin.djabanglagidimanamp3.FileDownloader.action.CANCEL";

    private static final String BROADCAST_DOWNLOADING = "com.ixdelin.djabanglagidimanamp3.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_PROGRESS    = "com.ixdelin.djabanglagidimanamp3.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_DOWNLOADED  = "com.ixdelin.djabanglagidimanamp3.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_CANCELLED   = "com.ixdelin.djabanglagidimanamp3.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR       = "com.ixdelin.djabanglagidimanamp3.FileDownloader.broadcast.ERROR";

    private static final String EXTRA_FROM_URI                = "com.ixdelin.djabanglagidimanamp3.extra.FROM_URI";
    private static final String EXTRA_TO_PATH                 = "com.ixdelin.djabanglagidimanamp3.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER           = "com.ixdelin.djabanglagidimanamp3.extra.ACCEPT_HEADER";
    private static final String EXTRA_AUTOPLAY                = "com.ixdelin.djabanglagidimanamp3.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT         = "com.ixdelin.djabanglagidimanamp3.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_AUDIO_CACHE_FILENAME    = "com.ixdelin.djabanglagidimanamp3.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.ixdelin.djabanglagidimanamp3.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES          = "com.ixdelin.djabanglagidimanamp3.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES             = "com.ixdelin.djabanglagidimanamp3.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE           = "com.ixdelin.djabanglagidimanamp3.extra.ERROR_MESSAGE";

    /**
     * The limit applies to connecting and, separately, to each read.
     */
    private static final int TIMEOUT_MS = 30000;
    // PROGRESS is sent at most once per this many bytes
    private static final long PROGRESS_STEP = 64 * 1024;

    /** One requested download; cancelled is read by the worker between chunks. */
    private static final class Download {
        final String fromUri;
        final String toPath;
        final String acceptHeader;
        final String cacheName;
        final boolean autoplay;
        final PendingIntent autoplayIntent;
        final List<String> unacceptableMimeTypes;
        /**
         * volatile so the worker sees a flag set on the main thread by CANCEL or onDestroy.
         */
        volatile boolean cancelled;

        Download(Intent intent) {
            fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            toPath = intent.getStringExtra(EXTRA_TO_PATH);
            acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            cacheName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            List<String> types = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            // A missing list becomes an empty one, so fetch can loop over it without a null check.
            unacceptableMimeTypes = (types != null) ? types : new ArrayList<String>();
        }
    }

    /**
     * A single thread runs the downloads strictly in the order they were queued.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // Queued and running downloads; only touched on the main thread.
    private final List<Download> downloads = new ArrayList<>();
    /**
     * stopSelf(lastStartId) takes effect only if no newer start has arrived, so a request that
     * comes in while the last download is finishing keeps the service alive.
     */
    private int lastStartId;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        if (intent != null) {
            if (intent.getAction() == null) {
                enqueue(new Download(intent));
            } else if (ACTION_CANCEL.equals(intent.getAction())) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                for (Download download : downloads) {
                    if (download.fromUri != null && download.fromUri.equals(fromUri)) {
                        download.cancelled = true;
                    }
                }
            }
        }
        // A CANCEL, or an intent with no download behind it, leaves nothing to wait for, so the
        // service stops now.
        if (downloads.isEmpty()) {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    private void enqueue(final Download download) {
        // The record joins the list before the worker can reach it, so a CANCEL that arrives while
        // it waits in the queue still finds it.
        downloads.add(download);
        worker.execute(new Runnable() {
            @Override
            public void run() {
                fetch(download);
                // The list is only touched on the main thread, so the removal is posted there
                // rather than done on the worker.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        downloads.remove(download);
                        if (downloads.isEmpty()) {
                            stopSelf(lastStartId);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onDestroy() {
        // Anything still queued ends quickly with CANCELLED
        for (Download download : downloads) {
            // Records that have not started yet will only send CANCELLED when the worker reaches
            // them.
            download.cancelled = true;
        }
        // shutdown accepts no new tasks but still lets the queued ones run, which is why they were
        // flagged first.
        worker.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service cannot be bound; it works only through start intents.
        return null;
    }

    /** Runs on the worker thread and sends exactly one final broadcast. */
    private void fetch(Download download) {
        // A download cancelled before it starts sends CANCELLED without ever sending DOWNLOADING.
        if (download.cancelled) {
            send(report(download, BROADCAST_CANCELLED));
            return;
        }
        send(report(download, BROADCAST_DOWNLOADING));

        // Writing to a ".part" sibling means TO_PATH only ever holds a complete file.
        File part = new File(download.toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection)new URL(download.fromUri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (download.acceptHeader != null) {
                connection.setRequestProperty("Accept", download.acceptHeader);
            }
            int status = connection.getResponseCode();
            // Any status outside 2xx is an error, for example "HTTP 404 Not Found".
            if ((status < 200) || (status > 299)) {
                sendError(download, "HTTP " + status + " " + connection.getResponseMessage());
                return;
            }
            // Only the bare, lowercased type is compared, and the comparison ignores case, so the
            // refused list may use any case.
            String mimeType = mimeType(connection.getContentType());
            for (String refused : download.unacceptableMimeTypes) {
                if (refused.equalsIgnoreCase(mimeType)) {
                    sendError(download, "Unacceptable content type " + mimeType);
                    return;
                }
            }

            // getContentLength() rather than the long form, which needs API 24
            long totalBytes = Math.max(connection.getContentLength(), 0);
            // totalBytes is 0 when the server sends no length (getContentLength gives -1), so
            // receivers must treat 0 as unknown.
            long doneBytes = 0;
            long reportedBytes = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16 * 1024];
                int count;
                // The flag is read before every read, so a cancel takes effect within one 16 KiB
                // chunk, or once a blocked read returns or times out.
                while ((!download.cancelled) && ((count = in.read(buffer)) != -1)) {
                    out.write(buffer, 0, count);
                    doneBytes += count;
                    // With full 16 KiB reads, PROGRESS goes out at 65536, then at 131072 bytes;
                    // shorter reads send it at the first count that is at least 64 KiB past the
                    // last report.
                    if (doneBytes - reportedBytes >= PROGRESS_STEP) {
                        reportedBytes = doneBytes;
                        Intent progress = report(download, BROADCAST_PROGRESS);
                        progress.putExtra(EXTRA_PROGRESS_BYTES, doneBytes);
                        progress.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                        send(progress);
                    }
                }
            }
            // A cancel that ends the loop early throws the partial file away.
            if (download.cancelled) {
                part.delete();
                send(report(download, BROADCAST_CANCELLED));
                return;
            }

            // The cache map keeps pointing at TO_PATH, so the file must end up exactly there
            File target = new File(download.toPath);
            // Any old file at TO_PATH is deleted first, so the rename replaces it.
            target.delete();
            if (!part.renameTo(target)) {
                part.delete();
                sendError(download, "Unable to move the download to " + download.toPath);
                return;
            }
            // DOWNLOADED carries the autoplay flag and, when one was given, the PendingIntent, so
            // the receiver can start playback itself.
            Intent done = report(download, BROADCAST_DOWNLOADED);
            done.putExtra(EXTRA_AUTOPLAY, download.autoplay);
            if (download.autoplayIntent != null) {
                done.putExtra(EXTRA_AUTOPLAY_INTENT, download.autoplayIntent);
            }
            send(done);

        } catch (IOException | RuntimeException e) {
            // RuntimeException covers a missing or malformed URL or path in the request
            part.delete();
            // An exception that follows a cancel is reported as CANCELLED, keeping the promise of
            // one final broadcast of the expected kind.
            if (download.cancelled) {
                send(report(download, BROADCAST_CANCELLED));
            } else {
                sendError(download, e.toString());
            }
        } finally {
            // Runs on every path, early returns included, so no connection is left open.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    // "text/html; charset=utf-8" gives "text/html"; a missing type gives ""
    private static String mimeType(String contentType) {
        // A missing Content-Type gives "", which only a refused-type entry that is itself empty
        // would match.
        if (contentType == null) {
            return "";
        }
        int semicolon = contentType.indexOf(';');
        String type = (semicolon >= 0) ? contentType.substring(0, semicolon) : contentType;
        return type.trim().toLowerCase(Locale.ROOT);
    }

    /** A broadcast carrying the request's FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME. */
    private static Intent report(Download download, String action) {
        Intent intent = new Intent(action);
        // Receivers filter on CATEGORY_DEFAULT, and an intent matches a filter only when all of
        // its categories are listed there.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, download.fromUri);
        intent.putExtra(EXTRA_TO_PATH, download.toPath);
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, download.cacheName);
        return intent;
    }

    private void sendError(Download download, String message) {
        Intent error = report(download, BROADCAST_ERROR);
        error.putExtra(EXTRA_ERROR_MESSAGE, message);
        send(error);
    }

    private void send(Intent intent) {
        // Sending is done from the worker thread; LocalBroadcastManager delivers to receivers on
        // the main thread.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
