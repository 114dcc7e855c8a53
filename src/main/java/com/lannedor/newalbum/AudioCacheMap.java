/*
 * Holds per-track cache records in a concurrent map, so the player, the loaders and the savers can
 * reach it from different threads. Getters never create entries and answer the shared empty record
 * for unknown or null keys, while setters create an entry on first use. write and read share one
 * binary layout: a count, then for each entry its key, status name, keep flag, file path and
 * position.
 */
package com.lannedor.newalbum;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache entries of one cache file, keyed by track url; it is what the cache files hold.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    /** Stands for "no map"; the service replaces it before use. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();
    DeleteListener deleteListener;
    CacheListener.StatusListener statusListener;

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /** Takes in every entry of the other map; on a key both hold, the other's entry wins. */
    void merge(AudioCacheMap other) {
        items.putAll(other.items);
    }

    boolean hasItem(String key) {
        return key != null && items.containsKey(key);
    }

    CacheItem getItem(String key) {
        // A null key would throw in ConcurrentHashMap, so it gets the empty record instead.
        CacheItem item = key == null ? null : items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Only the setters use this, so reading a key never adds it; the record returned is the stored
     * one, so setting its fields changes the map.
     */
    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    CacheItem.CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    void setStatus(String key, CacheItem.CacheStatus status) {
        itemFor(key).status = status;
        // The listener hears every status set, including one that repeats the current status.
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    boolean isCached(String key) {
        return getItem(key).keepCached;
    }

    void setCached(String key, boolean cached) {
        itemFor(key).keepCached = cached;
    }

    String getFilePath(String key) {
        return getItem(key).filePath;
    }

    void setFilePath(String key, String path) {
        itemFor(key).filePath = path;
    }

    void setProgress(String key, int progress) {
        itemFor(key).progress = progress;
    }

    /** The folder on external storage that downloads go to. */
    String getDirectory() {
        // Lies on shared external storage, apart from the app's private files where the cache
        // files themselves are kept.
        return new File(Environment.getExternalStorageDirectory(), "NewAlbum/audio_cache").getPath();
    }

    String createFilePath(String key) {
        return new File(getDirectory(), AudioItem.getFileName(key)).getPath();
    }

    void write(DataOutputStream out) throws IOException {
        // Fields go out in the order read expects them back; changing either side alone breaks
        // existing files.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.status.name());
            out.writeBoolean(item.keepCached);
            out.writeUTF(item.filePath);
            out.writeInt(item.progress);
        }
    }

    static AudioCacheMap read(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        // A count of 0 or less gives an empty map; a later entry with a key already read replaces
        // the earlier record.
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = new CacheItem();
            String key = in.readUTF();
            item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
            item.keepCached = in.readBoolean();
            item.filePath = in.readUTF();
            item.progress = in.readInt();
            map.items.put(key, item);
        }
        return map;
    }
}
