/*
 * Keeps one CacheItem per track key in insertion order and evicts the oldest once there are more
 * than maxItems. Reads and writes lock on the map instance. Lookups do not refresh an entry's age,
 * so eviction always takes the first key added. Listeners are called outside that lock, and
 * mergeFrom locks the other map before this one.
 */
package com.mivorio.dev546104.app962101;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache of one cache file: a CacheItem per track URI, at most maxItems of them. Adding one
 * more drops the oldest entry and deletes its cached file. Cached files live in the cache
 * directory under the last segment of their URI.
 */
public class AudioCacheMap {

    /**
     * With maxItems 0, any key added through item is dropped again at once. The caller still gets
     * the new item, but the map stays empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface DeleteListener {
        void onDelete(String key, String path, boolean result);
    }

    /**
     * May be null; eviction still deletes the cached file and only skips the report.
     */
    DeleteListener deleteListener;
    AudioCacheApi.StatusListener statusListener;
    final Map<String, CacheItem> items;

    public AudioCacheMap(final int maxItems, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // With maxItems 2, the third put makes size 3, so the first key is removed; the
                // first two puts return false here.
                if (size() <= maxItems) {
                    return false;
                }
                // Only a cached entry has a file to delete. result is false when delete fails, for
                // example because the file is missing.
                if (eldest.getValue().cached) {
                    String path = getPath(eldest.getKey());
                    boolean result = new File(path).delete();
                    if (AudioCacheMap.this.deleteListener != null) {
                        AudioCacheMap.this.deleteListener.onDelete(eldest.getKey(), path, result);
                    }
                }
                return true;
            }
        };
    }

    /**
     * Android points java.io.tmpdir at the app's cache directory.
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    public String getKey(String uri) {
        // Keeps the text after the last slash: "a/b/c.mp3" gives "c.mp3", and a string without a
        // slash is returned whole. Two URIs that end alike share one path.
        return uri.substring(uri.lastIndexOf('/') + 1);
    }

    public String getPath(String uri) {
        return new File(getDirectory(), getKey(uri)).getPath();
    }

    public String getTempPath(String uri) {
        return getPath(uri) + ".tmp";
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A missing key gives CacheItem.empty() without adding anything, unlike item.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    /**
     * The entry for key, added if missing.
     */
    synchronized CacheItem item(String key) {
        // Adding an entry here can evict the oldest one, and with it that entry's cached file.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            // Only the file name is stored on the entry; getPath joins it to the cache directory
            // when needed.
            item.cachedFilename = getKey(key);
            items.put(key, item);
        }
        return item;
    }

    public synchronized void setFlag(String key, boolean flag) {
        item(key).cached = flag;
    }

    public synchronized void setSize(String key, int size) {
        item(key).size = size;
    }

    public synchronized void setTempPath(String key, String tempPath) {
        item(key).tempPath = tempPath;
    }

    /**
     * The status listener hears only real changes.
     */
    public void setStatus(String key, CacheItem.CacheState state) {
        // Compare and set happen under the lock, so two threads setting the same state notify only
        // once.
        synchronized (this) {
            CacheItem item = item(key);
            if (item.state == state) {
                return;
            }
            item.state = state;
        }
        // Called outside the lock, so the listener can call back into this map while another
        // thread is waiting on it.
        if (statusListener != null) {
            statusListener.onStatusChanged(key, state);
        }
    }

    /**
     * Size and status are set under two separate locks, so another thread can see the new size
     * before the new status.
     */
    public void setSizeAndStatus(String key, int size, CacheItem.CacheState state) {
        setSize(key, size);
        setStatus(key, state);
    }

    /**
     * The other map's entries replace this map's entries for the same keys.
     */
    public void mergeFrom(AudioCacheMap other) {
        // The other map is locked first, then this one. putAll stores the other map's CacheItem
        // objects themselves, so both maps then hold the same objects. Keys already present keep
        // their place in the order, while new keys go last and can evict this map's oldest
        // entries.
        synchronized (other) {
            synchronized (this) {
                items.putAll(other.items);
            }
        }
    }
}
