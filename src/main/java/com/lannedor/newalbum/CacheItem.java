/*
 * Mutable record kept in an AudioCacheMap, whose getters and setters read and write its fields
 * directly; a new record starts at NONE, not kept, with an empty path and position 0.
 */
package com.lannedor.newalbum;

/**
 * The cache's record of one track: its download and playback status, whether a downloaded file
 * is kept, where that file lies and the playback position to resume at.
 */
public class CacheItem {
    public enum CacheStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    private static final CacheItem EMPTY = new CacheItem();

    CacheStatus status = CacheStatus.NONE;
    boolean keepCached;
    String filePath = "";
    int progress;

    /** The shared item answered for a track the cache does not hold; never changed. */
    static CacheItem empty() {
        return EMPTY;
    }
}
