/*
 * Stand-in for the media host that the sample playlist's remote entries live on: a small HTTP
 * server on this machine. It serves the files of a folder (/media/...), a live stream (/live)
 * that loops the folder's .wav files, and that stream's SHOUTcast-style status page (/7.html).
 * Settings: system properties media.host.port (8765) and media.host.root (stubs/media).
 * Run alone with: java -cp target/classes com.lannedor.newalbum.MediaHost
 */
package com.lannedor.newalbum;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

public final class MediaHost {
    static final int MAX_LISTENERS = 32;
    /** A live connection ends after this long, so no client holds the server forever. */
    static final long LIVE_MILLIS = 30000L;

    private final File root;
    private final HttpServer server;
    private int listeners;
    private int peakListeners;
    private final Set<String> listenerAddresses = new HashSet<>();
    private volatile String songTitle = "";

    private MediaHost(File root, int port) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 16);
        server.createContext("/media/", this::serveFile);
        server.createContext("/live", this::serveLive);
        server.createContext("/7.html", this::serveStatus);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "MediaHost");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    /** Starts the host on its configured port; false when the port is taken (a host already serves). */
    public static boolean start() throws IOException {
        try {
            new MediaHost(new File(System.getProperty("media.host.root", "stubs/media")),
                    Integer.getInteger("media.host.port", 8765));
            return true;
        } catch (BindException e) {
            return false;
        }
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        start();
        System.out.println("Media host on port " + Integer.getInteger("media.host.port", 8765));
        Thread.currentThread().join();
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase();
        if (lower.endsWith(".wav")) {
            return "audio/wav";
        } else if (lower.endsWith(".m3u")) {
            return "audio/x-mpegurl";
        } else if (lower.endsWith(".pls")) {
            return "audio/x-scpls";
        }
        return "application/octet-stream";
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        File file = new File(root, exchange.getRequestURI().getPath().substring("/media/".length()));
        if (!file.isFile() || !file.getCanonicalPath().startsWith(root.getCanonicalPath())) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] data = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
        exchange.sendResponseHeaders(200, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    private File[] liveTracks() {
        File[] tracks = root.listFiles((dir, name) -> name.toLowerCase().endsWith(".wav"));
        tracks = tracks != null ? tracks : new File[0];
        Arrays.sort(tracks);
        return tracks;
    }

    /** Streams the folder's tracks one after another, sound data only, until time runs out. */
    private void serveLive(HttpExchange exchange) throws IOException {
        File[] tracks = liveTracks();
        synchronized (this) {
            if (listeners >= MAX_LISTENERS || tracks.length == 0) {
                exchange.sendResponseHeaders(503, -1);
                exchange.close();
                return;
            }
            listeners++;
            peakListeners = Math.max(peakListeners, listeners);
            // Addresses are only ever added, so the unique count on the status page covers every
            // listener since start, unlike SHOUTcast, whose unique count covers only the listeners
            // connected now.
            listenerAddresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        long end = System.currentTimeMillis() + LIVE_MILLIS;
        // No icy-metaint header is sent and no song titles are mixed into the sound, even when the
        // client asks with Icy-MetaData: 1, unlike SHOUTcast, which then interleaves title blocks
        // into the stream.
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.getResponseHeaders().set("icy-name", "Album Radio");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(Arrays.copyOf(Files.readAllBytes(tracks[0].toPath()), 44));
            for (int i = 0; System.currentTimeMillis() < end; i = (i + 1) % tracks.length) {
                byte[] data = Files.readAllBytes(tracks[i].toPath());
                songTitle = tracks[i].getName().replaceFirst("\\.[^.]*$", "");
                // Sent in tenths of a second of sound, at the pace it plays.
                int tenth = Math.max(1, byteRate(data) / 10);
                for (int offset = 44; offset < data.length && System.currentTimeMillis() < end; offset += tenth) {
                    out.write(data, offset, Math.min(tenth, data.length - offset));
                    out.flush();
                    Thread.sleep(100);
                }
            }
        } catch (IOException | InterruptedException ignored) {
            // The listener went away.
        } finally {
            synchronized (this) {
                listeners--;
            }
            exchange.close();
        }
    }

    /** The bytes a second of a WAV file's sound takes, from its header. */
    static int byteRate(byte[] wav) {
        return (wav[28] & 0xff) | (wav[29] & 0xff) << 8 | (wav[30] & 0xff) << 16 | (wav[31] & 0xff) << 24;
    }

    /** currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle */
    private void serveStatus(HttpExchange exchange) throws IOException {
        File[] tracks = liveTracks();
        int bitrate = 0;
        if (tracks.length > 0) {
            bitrate = byteRate(Files.readAllBytes(tracks[0].toPath())) * 8 / 1000;
        }
        String line;
        synchronized (this) {
            line = listeners + "," + (tracks.length > 0 ? 1 : 0) + "," + peakListeners + "," + MAX_LISTENERS + ","
                    + listenerAddresses.size() + "," + bitrate + "," + songTitle;
        }
        byte[] page = ("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + line + "</body></html>").getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/html");
        exchange.sendResponseHeaders(200, page.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(page);
        }
    }
}
