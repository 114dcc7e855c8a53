/*
 * Plain holder for a stream server's listener counts, status, bitrate and song title, filled field
 * by field by ShoutcastTask.parse. Counts left unset stay 0 and the title stays null.
 */
package com.lannedor.newalbum;

/**
 * What a stream server or a file tells about a track; empty() is the one shared "nothing known".
 */
public class TrackMetadata {
    /**
     * Every empty() call returns this same object, so a field set on it is seen by all its
     * holders.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata();

    int streamStatus;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    String songTitle;

    static TrackMetadata empty() {
        return EMPTY;
    }

    String getSongTitle() {
        // Callers get "" rather than null, whether the title was never set or the object is the
        // empty instance.
        return songTitle == null ? "" : songTitle;
    }
}
