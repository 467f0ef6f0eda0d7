/*
 * Runs each load request on the IntentService worker thread, one at a time. read turns the file
 * into an AudioCacheMap; onHandleIntent registers that map and broadcasts the outcome. Any other
 * result leaves the registered caches as they were.
 */
package com.mivorio.dev546104.app962101;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file named by FILENAME into a map, registers it with AudioCacheService.putCache
 * and answers LOADED, FILE_NOT_FOUND or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra("com.mivorio.dev546104.app962101.extra.FILENAME");
        // Stays LOADED unless a catch below replaces it.
        String result = "LOADED";
        try {
            AudioCacheService.putCache(file, read(this, file));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // The outcome ends the action; a missing file, for example, is broadcast as
        // ".broadcast.FILE_NOT_FOUND" under the loader's prefix.
        Intent resultIntent = new Intent("com.mivorio.dev546104.app962101.AudioCacheLoader.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras, FILENAME among them, lets receivers tell which file the
        // answer is about.
        resultIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    /**
     * Reads what AudioCacheSaver.write wrote.
     */
    static AudioCacheMap read(Context context, String file) throws IOException, JSONException {
        // The whole file is read into memory before parsing, because JSONArray needs the complete
        // text.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        }
        // The file holds one JSON array of objects, each with key, state, cached and size; state
        // must be a CacheItem.CacheState constant name.
        JSONArray entries = new JSONArray(bytes.toString("UTF-8"));
        // Built with the default capacity and no delete listener. The map still deletes the cached
        // files of any entries it evicts.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            // item adds each key in file order. A repeated key updates the same entry, so its last
            // values win. A file with more entries than the capacity evicts the earliest ones and
            // deletes the files of those marked cached.
            CacheItem item = map.item(entry.getString("key"));
            item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
            item.cached = entry.getBoolean("cached");
            item.size = entry.getInt("size");
        }
        return map;
    }
}
