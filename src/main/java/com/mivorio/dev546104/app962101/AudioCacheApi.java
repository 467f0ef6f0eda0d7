/*
 * Declares the listener that AudioCacheMap.setStatus calls when an entry's state really changes.
 */
package com.mivorio.dev546104.app962101;

/**
 * The audio cache as its clients hold it. AudioCacheService implements it.
 */
public interface AudioCacheApi {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
