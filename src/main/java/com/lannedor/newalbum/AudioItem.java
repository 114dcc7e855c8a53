/*
 * Describes a track and carries it between components as a Parcelable. The url decides how it is
 * played: a url without "://" is an asset name, an http or https url may be cached, and any other
 * scheme is only streamed.
 */
package com.lannedor.newalbum;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. An asset track's url is a file name under the playlist's folder in
 * assets/; every other track has a full url.
 */
public class AudioItem implements Parcelable {

    /**
     * Whether the track is a file with an end or a live stream without one.
     */
    public enum StreamType {
        FILE,
        LIVE_STREAM;

        boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /** The track type word of the resource arrays: "live" or "stream" for a live stream. */
        static StreamType fromWord(String word) {
            // Any other word, null included, means a file.
            return "live".equalsIgnoreCase(word) || "stream".equalsIgnoreCase(word) ? LIVE_STREAM : FILE;
        }
    }

    String title;
    String description;
    String url;
    String artist;
    String album;
    String year;
    StreamType streamType;

    AudioItem(String title, String description, String url, StreamType streamType) {
        this.title = title;
        this.description = description;
        this.url = url;
        this.streamType = streamType;
    }

    static AudioItem createEmpty() {
        // Uses empty strings rather than null, so hasUrl answers false and equals compares the
        // fields as values.
        return new AudioItem("", "", "", StreamType.FILE);
    }

    boolean hasUrl() {
        return url != null && url.length() > 0;
    }

    boolean isAsset() {
        return hasUrl() && !url.contains("://");
    }

    /** Only files fetched over http(s) can be downloaded to the cache. */
    boolean isCacheable() {
        // Asset names and other schemes, such as file or content urls, are never cacheable.
        return hasUrl() && (url.startsWith("http://") || url.startsWith("https://"));
    }

    static boolean areSame(AudioItem first, AudioItem second) {
        // A null first item never matches, not even a null second one.
        return first != null && first.equals(second);
    }

    /** The last path segment of a url without its query, e.g. "http://h/a/b.mp3?x=1" gives "b.mp3". */
    static String getFileName(String url) {
        String path = url;
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        // With no slash, lastIndexOf gives -1 and the whole path is kept; a url ending in a slash
        // gives an empty name.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof AudioItem)) {
            return false;
        }
        AudioItem item = (AudioItem) other;
        return EqualsUtil.areEqual(title, item.title) && EqualsUtil.areEqual(description, item.description)
                && EqualsUtil.areEqual(url, item.url) && EqualsUtil.areEqual(artist, item.artist)
                && EqualsUtil.areEqual(album, item.album) && EqualsUtil.areEqual(year, item.year)
                && streamType == item.streamType;
    }

    @Override
    public int hashCode() {
        // Items that are equal under equals share a url, so hashing the url alone keeps hashCode
        // consistent with equals; items that differ only in, say, the title collide.
        return url == null ? 0 : url.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(url);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(streamType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Reads must follow the order in which writeToParcel wrote the fields.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), StreamType.FILE);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            // The type travels as its enum name, and an unknown name throws.
            item.streamType = StreamType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
