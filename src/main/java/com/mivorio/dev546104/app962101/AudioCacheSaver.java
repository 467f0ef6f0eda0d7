/*
 * Saves an audio cache map as a JSON array in app-private storage, from a foreground IntentService
 * that AudioCacheService starts. onHandleIntent looks up the map by the FILENAME extra, hands it
 * to write, and reports the outcome as a local broadcast whose action ends in SAVED or ERROR.
 * write and startForeground are static so that AudioCacheUpdater reuses them for its own save and
 * notification.
 */
package com.mivorio.dev546104.app962101;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file and answers SAVED
 * or ERROR with the request's extras.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before the first intent is handled, so the notification is shown within
        // the time that startForegroundService allows.
        startForeground(this, R.id.audio_cache_save_notification);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra("com.mivorio.dev546104.app962101.extra.FILENAME");
        String result = "SAVED";
        try {
            write(this, file, AudioCacheService.getCache(file));
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent resultIntent = new Intent("com.mivorio.dev546104.app962101.AudioCacheSaver.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying the request's extras back lets a receiver tell which file and which request the
        // result belongs to.
        resultIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    /**
     * AudioCacheService starts the saver and the updater with startForegroundService, so each
     * must show a notification, on the channel that AudioCacheService creates.
     */
    static void startForeground(Service service, int id) {
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.saving_audio_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }

    static void write(Context context, String file, AudioCacheMap map) throws IOException, JSONException {
        JSONArray entries = new JSONArray();
        // The map's lock is held only while its entries are copied into JSON, so other threads
        // that lock it cannot change items mid-iteration; the slower file write happens after the
        // lock is released.
        synchronized (map) {
            for (Map.Entry<String, CacheItem> item : map.items.entrySet()) {
                JSONObject entry = new JSONObject();
                entry.put("key", item.getKey());
                // Only key, state name, cached and size are saved, e.g.
                // {"key":"a.mp3","state":"DOWNLOADED","cached":true,"size":1024}.
                entry.put("state", item.getValue().state.name());
                entry.put("cached", item.getValue().cached);
                entry.put("size", item.getValue().size);
                entries.put(entry);
            }
        }
        // MODE_PRIVATE replaces any earlier content of the file rather than appending to it.
        try (OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE)) {
            out.write(entries.toString().getBytes("UTF-8"));
        }
    }
}
