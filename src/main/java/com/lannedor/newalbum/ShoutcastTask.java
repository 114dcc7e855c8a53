/*
 * Reads a SHOUTcast server's one-line status page for the host of a track url and turns it into
 * TrackMetadata. fetch does the HTTP request and hands the body to parse, and either step gives
 * null on any failure. The task's work step runs fetch on its first url and swaps a null for the
 * shared empty instance, so its callback never receives null. RemoteInfoTask calls fetch directly
 * to keep the null.
 */
package com.lannedor.newalbum;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the SHOUTcast status page (7.html) of the server a track's url is on. Its line is
 * currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle.
 * A failed lookup gives TrackMetadata.empty().
 */
class ShoutcastTask extends ActiveTask<String> {
    interface Callback {
        void onResult(TrackMetadata metadata);
    }

    private final Callback callback;

    ShoutcastTask(Callback callback) {
        this.callback = callback;
    }

    /** The metadata of the url's server, or null when it can't be read. */
    static TrackMetadata fetch(String trackUrl) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(new URL(trackUrl), "/7.html").openConnection();
            // The connect and read limits are 10 seconds each, so a silent server costs at most
            // about 20 seconds before null.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Servers answer browsers with a page of their own; 7.html is for players.
            connection.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; NewAlbum player)");
            // Any status but 200 gives null without reading the body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                return parse(new String(Playlist.readAll(in), "UTF-8"));
            }
        } catch (IOException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Parses a 7.html page; null when its line has fewer than seven fields or a bad number. */
    static TrackMetadata parse(String page) {
        // Strips all tags, then trims. For example "<html><body>3,1,5,100,4,128,Song, Part
        // 2</body></html>" becomes "3,1,5,100,4,128,Song, Part 2".
        String line = page.replaceAll("<[^>]*>", "").trim();
        // The limit of 7 leaves any later commas in the last field, so the title above stays
        // "Song, Part 2" instead of being cut.
        String[] fields = line.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            TrackMetadata metadata = new TrackMetadata();
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.streamStatus = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            metadata.songTitle = fields[6].trim();
            return metadata;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        TrackMetadata metadata = fetch(urls[0]);
        // Unlike fetch, this step never passes null on; every failure looks the same as a server
        // that reported nothing.
        return metadata != null ? metadata : TrackMetadata.empty();
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        callback.onResult(metadata);
    }
}
