/*
 * Holds a playlist's tracks, modes and current index, and works out the next or previous track
 * from the playing order and the repeat mode. PlaylistFile turns a playlist into JSON and back,
 * stamping the write time. PlaylistExpander builds a new playlist from string arrays of track
 * sources, fetching remote .m3u and .pls lists and splicing their tracks in. Both nested classes
 * keep a volatile state that another thread can set to CANCELLED, and their long steps check it
 * before publishing results.
 */
package com.lannedor.newalbum;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current index, a shuffle order and the repeat rules that decide
 * where playback goes next.
 */
public class Playlist {
    public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** MANUAL is a next or previous asked for by the user; TRACK_ENDED follows a track's end. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    public enum ExpandMode { AUTOMATIC, MANUAL }

    private static final Charset UTF8 = Charset.forName("UTF-8");

    String id;
    String title;
    String description;
    /** The assets folder of the asset tracks. */
    String folder;
    String className;
    PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    ExpandMode expandMode = ExpandMode.AUTOMATIC;
    RepeatMode repeatMode = RepeatMode.OFF;
    List<AudioItem> items = new ArrayList<>();
    /**
     * Holds indices into items, each once; it is null until first shuffled, and order() rebuilds
     * it whenever its size no longer matches items.
     */
    List<Integer> shuffleOrder;
    AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /** The track sources the playlist was built from, one entry a track. */
    String[] files = new String[0];
    /**
     * Parallel to files, like descriptions and trackTypes; these are set by PlaylistExpander.build
     * and are not restored from a PlaylistFile.
     */
    String[] titles = new String[0];
    String[] descriptions = new String[0];
    String[] trackTypes = new String[0];
    /**
     * An index into items, not a position in the playing order; -1 means there is no current
     * track.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    /** Rebuilds a playlist from a file that PlaylistFile loaded. */
    Playlist(PlaylistFile playlistFile, Context context) throws IOException {
        try {
            JSONObject json = playlistFile.json;
            // optString with a null default leaves absent keys as null rather than empty strings.
            id = json.optString("id", null);
            title = json.optString("title", null);
            description = json.optString("description", null);
            folder = json.optString("folder", null);
            className = json.optString("className", null);
            // The three mode keys are required: a missing key or an unknown name fails the whole
            // load as IOException.
            playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
            expandMode = ExpandMode.valueOf(json.getString("expandMode"));
            repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            JSONArray jsonItems = json.getJSONArray("items");
            for (int i = 0; i < jsonItems.length(); i++) {
                JSONObject item = jsonItems.getJSONObject(i);
                AudioItem audioItem = new AudioItem(item.optString("title", null), item.optString("description", null),
                        item.optString("url", null), AudioItem.StreamType.valueOf(item.getString("streamType")));
                audioItem.artist = item.optString("artist", null);
                audioItem.album = item.optString("album", null);
                audioItem.year = item.optString("year", null);
                items.add(audioItem);
            }
            // Optional; when it is absent, order() makes a new shuffle the first time SHUFFLE
            // needs one.
            JSONArray order = json.optJSONArray("shuffleOrder");
            if (order != null) {
                shuffleOrder = new ArrayList<>();
                for (int i = 0; i < order.length(); i++) {
                    shuffleOrder.add(order.getInt(i));
                }
            }
            // Restored as stored, with no range check; a value outside items simply makes
            // currentItem() return null.
            currentIndex = json.getInt("currentIndex");
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Bad playlist file", e);
        }
    }

    /** True when the screen's track sources hold a remote .m3u or .pls list to expand. */
    static boolean isExpandable(Context context) {
        // Reads the screen's fixed track-file array from resources, and a single remote list is
        // enough to return true.
        for (String file : context.getResources().getStringArray(R.array.Audio548142_track_files)) {
            if (PlaylistExpander.isRemoteList(file)) {
                return true;
            }
        }
        return false;
    }

    static void trace() {
        Log.v("Playlist", "synchronizing playlists on " + Thread.currentThread().getName());
    }

    /** Two playlists match when they are the same list, whatever their tracks' state. */
    boolean matches(Playlist other) {
        // Only the ids are compared, so two playlists whose ids are both null also match.
        return other != null && EqualsUtil.areEqual(id, other.id);
    }

    int size() {
        return items.size();
    }

    int currentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        currentIndex = index;
    }

    boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem itemAt(int index) {
        // Out-of-range indexes, including -1, give null rather than throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    AudioItem currentItem() {
        return itemAt(currentIndex);
    }

    String getUrl(int index) {
        AudioItem item = itemAt(index);
        return item == null ? null : item.url;
    }

    /** The playing order: the shuffle order in SHUFFLE mode, else the list's own order. */
    private List<Integer> order() {
        if (playlistMode == PlaylistMode.SHUFFLE) {
            // An order that is missing, or was made before tracks were added or removed, is
            // replaced, which also changes the shuffle.
            if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
                reshuffle();
            }
            return shuffleOrder;
        }
        // The sequential order 0, 1, …, size-1 is built fresh on each call.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        return order;
    }

    /** Steps back in the playing order; before the first track it wraps only in ALL_TRACKS. */
    void previous() {
        List<Integer> order = order();
        // indexOf gives -1 when the current index is not in the order, for example when it is -1
        // or out of range.
        int position = order.indexOf(currentIndex);
        if (position > 0) {
            currentIndex = order.get(position - 1);
        } else if (position == 0 && repeatMode == RepeatMode.ALL_TRACKS) {
            // Wraps to the last track only in ALL_TRACKS; at the first track with OFF or
            // ONE_TRACK, nothing changes.
            currentIndex = order.get(order.size() - 1);
        } else if (position < 0 && !order.isEmpty()) {
            // With no valid current track, moves to the first track of the playing order.
            currentIndex = order.get(0);
        }
    }

    /**
     * Moves to the next track in the playing order. A MANUAL advance always moves, wrapping at the
     * end. After a track's end, ONE_TRACK stays on it, ALL_TRACKS wraps and OFF ends. Returns false
     * when there is nothing to play next.
     */
    boolean advance(AdvanceReason reason) {
        List<Integer> order = order();
        if (order.isEmpty()) {
            return false;
        }
        // After a track ends, ONE_TRACK replays it by leaving the index unchanged and returning
        // true.
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // An unknown current index gives position 0, so playback starts at the head of the order.
        int position = order.indexOf(currentIndex) + 1;
        // Example with shuffle order [2, 0, 1] and current index 1: position is 3. TRACK_ENDED
        // with OFF returns false and keeps index 1, while MANUAL, or ALL_TRACKS, moves to 2.
        if (position >= order.size()) {
            if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return true;
    }

    /** Makes a new random playing order holding each track once. */
    void reshuffle() {
        // Replaces the old order outright; the current index is untouched, so the current track
        // just lands at a new position in the order.
        shuffleOrder = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            shuffleOrder.add(i);
        }
        Collections.shuffle(shuffleOrder);
    }

    /**
     * The stored form of a playlist: JSON with the time it was written.
     */
    static class PlaylistFile {
        enum PlaylistFileState { NEW, LOADING, LOADED, SAVING, SAVED, CANCELLED, FAILED }

        /**
         * Volatile so that a CANCELLED set on another thread is seen by load.
         */
        volatile PlaylistFileState state = PlaylistFileState.NEW;
        /**
         * Milliseconds when json was last written, read back from its "timestamp" key.
         */
        long timestamp;
        JSONObject json;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            try {
                json = new JSONObject();
                // Modes are stored by enum name, matching what the Playlist constructor reads back
                // with valueOf.
                json.put("id", playlist.id).put("title", playlist.title).put("description", playlist.description)
                        .put("folder", playlist.folder).put("className", playlist.className)
                        .put("playlistMode", playlist.playlistMode.name()).put("expandMode", playlist.expandMode.name())
                        .put("repeatMode", playlist.repeatMode.name()).put("currentIndex", playlist.currentIndex);
                JSONArray jsonItems = new JSONArray();
                for (AudioItem item : playlist.items) {
                    jsonItems.put(new JSONObject().put("title", item.title).put("description", item.description)
                            .put("url", item.url).put("artist", item.artist).put("album", item.album)
                            .put("year", item.year).put("streamType", item.streamType.name()));
                }
                json.put("items", jsonItems);
                // Left out when no order exists, so the loaded playlist shuffles on demand.
                if (playlist.shuffleOrder != null) {
                    json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        /** Reads the named file from the app's files; FileNotFoundException when there is none. */
        void load(Context context, String name) throws IOException {
            state = PlaylistFileState.LOADING;
            byte[] data;
            // The whole file is read before parsing, and the stream is closed even when reading
            // fails.
            try (InputStream in = context.openFileInput(name)) {
                data = readAll(in);
            }
            // A cancel during the read leaves json and timestamp unchanged and the state
            // CANCELLED.
            if (isCancelled()) {
                return;
            }
            try {
                json = new JSONObject(new String(data, UTF8));
                // A file without a timestamp key counts as malformed and ends in FAILED.
                timestamp = json.getLong("timestamp");
                state = PlaylistFileState.LOADED;
            } catch (JSONException e) {
                // Unlike a missing file, malformed content does not throw, so callers must check
                // the state.
                state = PlaylistFileState.FAILED;
            }
        }

        boolean isCancelled() {
            return state == PlaylistFileState.CANCELLED;
        }

        void write(DataOutputStream out) throws IOException {
            try {
                // The stamp is put into json itself, so the in-memory json also gains the
                // timestamp key; state is not changed by write.
                timestamp = System.currentTimeMillis();
                // Only the JSON bytes are written, with no length prefix, so a reader must take
                // the whole file.
                out.write(json.put("timestamp", timestamp).toString().getBytes(UTF8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * Reads to the end of the stream in 8 KiB chunks; closing the stream is left to the caller.
     */
    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int count; (count = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    /**
     * Builds a playlist from track sources, putting the tracks of each remote .m3u or .pls list in
     * the list's place.
     */
    static class PlaylistExpander {
        enum ExpanderState { WAITING, RUNNING, FROM_RESOURCES, DONE, CANCELLED }

        /**
         * Volatile so that cancel() from another thread is seen by expand between sources.
         */
        volatile ExpanderState state = ExpanderState.WAITING;
        String id;
        String name;
        String[] files = new String[0];
        String[] titles = new String[0];
        String[] descriptions = new String[0];
        String[] trackTypes = new String[0];
        ExpandMode expandMode = ExpandMode.AUTOMATIC;
        PlaylistMode shuffleMode = PlaylistMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String className;

        PlaylistExpander(Context context) {
            name = context.getString(R.string.Audio548142_activity_title);
        }

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        static boolean isRemoteList(String url) {
            String path = url.toLowerCase(java.util.Locale.US).split("\\?")[0];
            return url.contains("://") && (path.endsWith(".m3u") || path.endsWith(".pls"));
        }

        /**
         * Keeps the given arrays themselves, not copies.
         */
        void setTrackSources(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
        }

        /**
         * Appends the given sources to the ones held and replaces each remote list by the tracks it
         * names; a list that can't be fetched is left out.
         */
        PlaylistExpander expand(String[] moreFiles, String[] moreTitles, String[] moreDescriptions, String[] moreTypes) {
            // An already cancelled expander is returned untouched, with its state still CANCELLED.
            if (isCancelled()) {
                return this;
            }
            state = ExpanderState.RUNNING;
            List<String> allFiles = new ArrayList<>(), allTitles = new ArrayList<>();
            List<String> allDescriptions = new ArrayList<>(), allTypes = new ArrayList<>();
            // The held arrays come first, then the new ones, so each held title, description and
            // type array must be as long as the held files for the entries to stay aligned.
            String[] sourceFiles = concat(files, moreFiles), sourceTitles = concat(titles, moreTitles);
            String[] sourceDescriptions = concat(descriptions, moreDescriptions), sourceTypes = concat(trackTypes, moreTypes);
            // Cancel is checked once per source; a list fetch already under way runs to its end.
            for (int i = 0; i < sourceFiles.length && !isCancelled(); i++) {
                String title = entry(sourceTitles, i), description = entry(sourceDescriptions, i), type = entry(sourceTypes, i);
                if (!isRemoteList(sourceFiles[i])) {
                    allFiles.add(sourceFiles[i]);
                    allTitles.add(title);
                    allDescriptions.add(description);
                    allTypes.add(type);
                    continue;
                }
                try {
                    List<String[]> listed = fetchList(sourceFiles[i]);
                    for (String[] track : listed) {
                        allFiles.add(track[0]);
                        // A listed track without its own title takes the list entry's title, and
                        // all of the list's tracks share the entry's description and type.
                        allTitles.add(track[1] != null ? track[1] : title);
                        allDescriptions.add(description);
                        allTypes.add(type);
                    }
                } catch (IOException e) {
                    // A failing list drops only its own tracks, and expansion carries on with the
                    // rest.
                    Log.w("Playlist", "Leaving out " + sourceFiles[i] + ": " + e);
                }
            }
            // When cancelled part-way, the old sources stay in place and the state stays
            // CANCELLED, so partial results are never stored.
            if (!isCancelled()) {
                setTrackSources(allFiles.toArray(new String[0]), allTitles.toArray(new String[0]),
                        allDescriptions.toArray(new String[0]), allTypes.toArray(new String[0]));
                state = ExpanderState.DONE;
            }
            return this;
        }

        /**
         * Null arrays count as empty.
         */
        private static String[] concat(String[] first, String[] second) {
            List<String> all = new ArrayList<>(Arrays.asList(first != null ? first : new String[0]));
            all.addAll(Arrays.asList(second != null ? second : new String[0]));
            return all.toArray(new String[0]);
        }

        private static String entry(String[] values, int index) {
            // Entries beyond an array's end read as empty strings.
            return index < values.length ? values[index] : "";
        }

        /** Each track a list names, as {absolute url, title or null}. */
        static List<String[]> fetchList(String listUrl) throws IOException {
            URL url = new URL(listUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                // Any status other than 200 makes this whole list fail.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode());
                }
                String text;
                try (InputStream in = connection.getInputStream()) {
                    text = new String(readAll(in), UTF8);
                }
                // The format is chosen by the list url's ending, not by its content.
                boolean pls = listUrl.toLowerCase(java.util.Locale.US).split("\\?")[0].endsWith(".pls");
                List<String[]> tracks = new ArrayList<>();
                String title = null;
                for (String line : text.split("\r?\n")) {
                    line = line.trim();
                    if (pls) {
                        int equals = line.indexOf('=');
                        if (line.regionMatches(true, 0, "File", 0, 4) && equals > 0) {
                            tracks.add(new String[]{new URL(url, line.substring(equals + 1).trim()).toString(), null});
                        } else if (line.regionMatches(true, 0, "Title", 0, 5) && equals > 0 && !tracks.isEmpty()) {
                            tracks.get(tracks.size() - 1)[1] = line.substring(equals + 1).trim();
                        }
                    } else if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // "#EXTINF:123,Song" gives the title "Song" for the next url line; without
                        // a comma the title is null.
                        title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // Each non-comment line is resolved as a url against the list's; a
                        // malformed one throws, which drops the whole list, and the pending title
                        // is used once and then cleared.
                        tracks.add(new String[]{new URL(url, line).toString(), title});
                        title = null;
                    }
                }
                return tracks;
            } finally {
                // Runs after success and after any failure alike.
                connection.disconnect();
            }
        }

        Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = name;
            // The assets folder is taken to be the id.
            playlist.folder = id;
            playlist.className = className;
            playlist.expandMode = expandMode;
            playlist.playlistMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.files = files;
            playlist.titles = titles;
            playlist.descriptions = descriptions;
            playlist.trackTypes = trackTypes;
            for (int i = 0; i < files.length; i++) {
                // Missing titles, descriptions and type words read as empty strings before the
                // AudioItem is built.
                playlist.items.add(new AudioItem(entry(titles, i), entry(descriptions, i), files[i],
                        AudioItem.StreamType.fromWord(entry(trackTypes, i))));
            }
            if (shuffleMode == PlaylistMode.SHUFFLE) {
                playlist.reshuffle();
            }
            // Starts at item 0, or -1 when empty; in SHUFFLE, item 0 may sit anywhere in the new
            // order.
            playlist.currentIndex = playlist.items.isEmpty() ? -1 : 0;
            return playlist;
        }

        void cancel() {
            // Only sets the flag; expand acts on it at its next check.
            state = ExpanderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }
}
