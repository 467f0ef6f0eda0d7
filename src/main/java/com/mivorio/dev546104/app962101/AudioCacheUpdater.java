/*
 * Marks one track as downloaded in a cache file on a foreground worker thread and reports the
 * result by local broadcast, reusing AudioCacheSaver's notification and writer.
 */
package com.mivorio.dev546104.app962101;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY cached and DOWNLOADED in the cache file AUDIO_CACHE_FILENAME (its
 * registered map, else the file, else a new map), writes that file and answers SAVED or ERROR
 * with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this, R.id.audio_cache_update_notification);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra("com.mivorio.dev546104.app962101.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev546104.app962101.extra.KEY");
        String result = "SAVED";
        try {
            // Changing the registered map itself keeps that map and the file in step; the file is
            // read only when no map is registered.
            AudioCacheMap map = AudioCacheService.getCache(file);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, file);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            // Both changes are made before the single write, so the file never records one without
            // the other.
            map.setFlag(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.write(this, file, map);
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent resultIntent = new Intent("com.mivorio.dev546104.app962101.AudioCacheUpdater.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
