/*
 * Fetches a stream server's statistics page in the background and parses it into a LoadedTrack. It
 * then reports on the main thread, either to the base class's TrackInfoListener or to a
 * TrackLoadListener with an error code. doInBackground records each failure through fail, which
 * sets errorMessage and errorCode and returns LoadedTrack.unknown(). onPostExecute then picks the
 * listener and the callback from those fields. Each instance serves one lookup, as AsyncTask runs
 * a task only once.
 */
package com.ixdelin.djabanglagidimanamp3;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's statistics from its server's page {@code /7.html}, the classic
 * comma-separated form {@code CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,
 * UNIQUELISTENERS,BITRATE,SONGTITLE} inside the page body. The parameter is the stream URL.
 */
final class RemoteInfoTask extends TrackInfoTask<String> {

    /** Receives the statistics, or the reason there are none. */
    interface TrackLoadListener {
        void onTrackLoaded(LoadedTrack info);

        /**
         * Status codes: -1 the server gave no answer (message = the stream URL), -2 it answered
         * with an HTTP status other than 200 (message = "HTTP " + status), -3 the page could not
         * be read as statistics (message = the stream URL).
         */
        void onLoadError(String message, int statusCode);
    }

    private static final int TIMEOUT_MS = 10000;
    private static final Pattern BODY = Pattern.compile("<body>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * Null when the task is built with a TrackInfoListener; onPostExecute uses that to choose
     * between the base class's reporting and this listener.
     */
    private final TrackLoadListener loadListener;
    // Set by doInBackground when the lookup fails; AsyncTask makes them visible to onPostExecute.
    private String errorMessage;
    /**
     * Zero means success, since fail only ever stores -1, -2 or -3.
     */
    private int errorCode;

    /**
     * With this kind of listener, failures are not told apart: the listener gets
     * LoadedTrack.unknown() for every kind of error.
     */
    RemoteInfoTask(TrackInfoListener listener) {
        super(listener);
        this.loadListener = null;
    }

    RemoteInfoTask(TrackLoadListener listener) {
        super(null);
        this.loadListener = listener;
    }

    @Override
    protected LoadedTrack doInBackground(String... urls) {
        String streamUrl = urls[0];
        HttpURLConnection connection = null;
        String page;
        try {
            URL stream = new URL(streamUrl);
            URL stats = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) stats.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Some stream servers answer only clients that look like a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // getResponseCode connects and sends the request; an unreachable host, a timeout or a
            // malformed stream URL all end in the IOException branch as code -1.
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                return fail("HTTP " + status, -2);
            }
            // The whole body is read before the finally block disconnects, so parsing works on a
            // complete copy.
            page = readAll(connection.getInputStream());
        } catch (IOException e) {
            return fail(streamUrl, -1);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        // Parsing runs outside the try, after the connection is closed; a page without the seven
        // fields gives code -3.
        LoadedTrack info = parse(page);
        return info != null ? info : fail(streamUrl, -3);
    }

    @Override
    protected void onPostExecute(LoadedTrack info) {
        // errorCode is read here on the main thread, after doInBackground has set it.
        if (loadListener == null) {
            super.onPostExecute(info);
        } else if (errorCode != 0) {
            loadListener.onLoadError(errorMessage, errorCode);
        } else {
            loadListener.onTrackLoaded(info);
        }
    }

    private LoadedTrack fail(String message, int code) {
        errorMessage = message;
        errorCode = code;
        return LoadedTrack.unknown();
    }

    /** The statistics in the page's body, or null when it does not hold the seven fields. */
    private static LoadedTrack parse(String page) {
        Matcher body = BODY.matcher(page);
        if (!body.find()) {
            return null;
        }
        // The song title is last and may itself hold commas.
        String[] fields = body.group(1).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        LoadedTrack info = new LoadedTrack(fields[6].trim());
        // A single non-numeric count or bitrate rejects the whole page rather than keeping some of
        // the numbers.
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.onlineStatus = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        return info;
    }

    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            // The bytes are decoded as UTF-8, whatever charset the server declares.
            return out.toString("UTF-8");
        } finally {
            // Closing in finally releases the stream even when a read fails partway.
            in.close();
        }
    }
}
