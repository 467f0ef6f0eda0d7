/*
 * Holds a track's mutable cache record, which AudioCacheMap and the saver read and change in place
 * through public fields.
 */
package com.mivorio.dev546104.app962101;

/**
 * One track's entry in an AudioCacheMap.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    /**
     * True while the track's file is kept in the cache directory.
     */
    public boolean cached;
    /**
     * The cached file's name; AudioCacheService.getCachedPath maps it to its path.
     */
    public String cachedFilename;
    /**
     * A new item starts in NONE, not cached, with size 0, and empty() returns exactly that.
     */
    public CacheState state = CacheState.NONE;
    public int size;
    String tempPath;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
