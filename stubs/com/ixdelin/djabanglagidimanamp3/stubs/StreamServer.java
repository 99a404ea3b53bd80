/*
 * Serves a data folder over HTTP on the loopback address. handle routes each request by path to a
 * file sender, an endless live stream or a statistics page, and always closes the exchange. The
 * live stream and the statistics page share listener counts under the server's lock, so /7.html
 * counts listeners whose /live request is still open. stop ends live loops by interrupting their
 * pool threads.
 */
package com.ixdelin.djabanglagidimanamp3.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the internet radio and file servers that cannot be had here: a small HTTP server on
 * 127.0.0.1 that serves, from a data folder (stubs/streamserver), the stations the track arrays name.
 * <ul>
 * <li>{@code GET /files/<name>}: a file of {@code files/}, typed by its extension;</li>
 * <li>{@code GET /playlists/<name>}: a playlist of {@code playlists/} (m3u as audio/x-mpegurl);</li>
 * <li>{@code GET /live}: an endless audio/mpeg stream with icy-* headers, repeating the bytes of the
 * configured file at the configured bitrate until the client closes;</li>
 * <li>{@code GET /7.html}: the stream statistics page in the classic comma-separated form
 * {@code CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE}.</li>
 * </ul>
 * Settings (name, bitrate, title, max.listeners, live.file) come from {@code stream.properties} in the
 * folder. Run: {@code java StreamServer [port] [dir]}, or with {@code -Dstream.port} / {@code -Dstream.dir};
 * the defaults are 8765 and stubs/streamserver.
 */
public final class StreamServer {

    /** The port the track arrays name. */
    public static final int DEFAULT_PORT = 8765;

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final File dir;
    private final Properties config = new Properties();

    // Listener statistics for /7.html, guarded by this
    private int currentListeners;
    private int peakListeners;
    private final Set<String> uniqueListeners = new HashSet<>();

    private StreamServer(int port, File dir) throws IOException {
        this.dir = dir;
        File settings = new File(dir, "stream.properties");
        if (settings.isFile()) {
            try (Reader reader = new InputStreamReader(new FileInputStream(settings), StandardCharsets.UTF_8)) {
                config.load(reader);
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        // Each live listener holds a thread for as long as it listens
        server.setExecutor(executor);
    }

    /** Starts a server on 127.0.0.1:{@code port} that serves the data folder {@code dir}. */
    public static StreamServer start(int port, File dir) throws IOException {
        StreamServer streamServer = new StreamServer(port, dir);
        streamServer.server.start();
        return streamServer;
    }

    /** Stops the server and ends open live streams. */
    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.startsWith("/files/")) {
                sendFile(exchange, new File(dir, "files"), path.substring("/files/".length()));
            } else if (path.startsWith("/playlists/")) {
                sendFile(exchange, new File(dir, "playlists"), path.substring("/playlists/".length()));
            } else if (path.equals("/live")) {
                sendLiveStream(exchange);
            } else if (path.equals("/7.html")) {
                sendStatistics(exchange);
            } else {
                sendNotFound(exchange);
            }
        } finally {
            exchange.close();
        }
    }

    private void sendFile(HttpExchange exchange, File folder, String name) throws IOException {
        File file = new File(folder, name);
        // Only plain names inside the folder
        if (name.isEmpty() || name.contains("/") || name.startsWith(".") || !file.isFile()) {
            sendNotFound(exchange);
            return;
        }
        send(exchange, 200, mimeType(name), Files.readAllBytes(file.toPath()));
    }

    private void sendLiveStream(HttpExchange exchange) throws IOException {
        byte[] audio = Files.readAllBytes(new File(dir, config.getProperty("live.file", "live.mp3")).toPath());
        int bitrate = bitrate();
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-name", config.getProperty("name", "Stand-in Radio"));
        exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
        exchange.getResponseHeaders().set("icy-pub", "0");
        synchronized (this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            // Length 0: a chunked body with no end
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            // A quarter of a second of audio at a time, so the stream keeps the pace of a live station
            int chunk = Math.max(1, bitrate * 1000 / 8 / 4);
            int position = 0;
            while (true) {
                int length = Math.min(chunk, audio.length - position);
                out.write(audio, position, length);
                out.flush();
                position = (position + length) % audio.length;
                Thread.sleep(250);
            }
        } catch (IOException | InterruptedException e) {
            // The client closed the stream, or the server stopped
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    private void sendStatistics(HttpExchange exchange) throws IOException {
        String statistics;
        synchronized (this) {
            // The second field is always 1 here, while a real stream server reports 0 there when
            // no source feeds the stream.
            statistics = currentListeners + ",1," + peakListeners + "," + maxListeners() + ","
                    + uniqueListeners.size() + "," + bitrate() + "," + config.getProperty("title", "");
        }
        String page = "<html><body>" + statistics + "</body></html>";
        send(exchange, 200, "text/html", page.getBytes(StandardCharsets.UTF_8));
    }

    private void sendNotFound(HttpExchange exchange) throws IOException {
        send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
    }

    private void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        // A HEAD answer has headers only (-1: no body)
        exchange.sendResponseHeaders(status, head ? -1 : body.length);
        if (!head) {
            exchange.getResponseBody().write(body);
        }
    }

    private int bitrate() {
        return Integer.parseInt(config.getProperty("bitrate", "48").trim());
    }

    private int maxListeners() {
        return Integer.parseInt(config.getProperty("max.listeners", "32").trim());
    }

    private static String mimeType(String name) {
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (extension) {
            case "mp3":
                return "audio/mpeg";
            case "wav":
                return "audio/wav";
            case "ogg":
                return "audio/ogg";
            case "m3u":
                return "audio/x-mpegurl";
            case "pls":
                return "audio/x-scpls";
            case "html":
                return "text/html";
            default:
                return "application/octet-stream";
        }
    }

    /** Runs the server until the process ends: {@code [port] [dir]}. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("stream.port", DEFAULT_PORT);
        File dir = new File(args.length > 1 ? args[1] : System.getProperty("stream.dir", "stubs/streamserver"));
        start(port, dir);
        System.out.println("Stream server on http://127.0.0.1:" + port + "/ serving " + dir.getAbsolutePath());
    }
}
