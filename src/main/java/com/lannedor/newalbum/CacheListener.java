/*
 * Callbacks through which a track's cache entry, keyed by its url string, is queried and has its
 * status and cached flag changed.
 */
package com.lannedor.newalbum;

/**
 * What a cache answers and changes for a track, keyed by the track's url.
 */
public interface CacheListener {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }

    boolean hasItem(String key);

    boolean isCached(String key);

    String getFilePath(String key);

    void setStatus(String key, CacheItem.CacheStatus status);

    void setCached(String key, boolean state);
}
