/*
 * Keeps an in-memory map of audio cache items for one named cache file and coordinates the helper
 * services that download files, save and load cache files, and record downloads for other cache
 * files. Requests arrive through the public methods and through onStartCommand actions. Each
 * helper is started with an intent and reports back through local broadcasts, which four receivers
 * registered in onCreate turn into item status changes and this service's own AudioCache
 * broadcasts. Shared state includes the current map and file name, a static map of caches by file
 * name, the set of pending download URLs with a counter that keeps the service in the foreground,
 * and change and save timestamps that decide whether a save is needed. onCreate must run before
 * any broadcast handling, and onDestroy unregisters the receivers, saves changes and drops the
 * map.
 */
package com.mivorio.dev546104.app962101;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get this instance through the binder returned by onBind, while started clients
 * send onStartCommand actions; both paths act on the same fields below.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Each receiver field is null while its receiver is not registered. onCreate creates and
     * registers a receiver only when its field is null, and onDestroy unregisters it and sets the
     * field back to null.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Turns FileDownloader broadcasts into item status changes, pending-set and counter
     * bookkeeping, notification updates and AudioCache broadcasts. A broadcast is acted on when it
     * names the current cache file or when its URL is an item of the current map. Finished
     * downloads for other cache files are also passed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String file = intent.getStringExtra("com.mivorio.dev546104.app962101.extra.AUDIO_CACHE_FILENAME");
            // A missing file name extra gives false, so such a broadcast is handled only when the
            // current map already contains the URL. Example: with currentFilename "b" and the
            // extra "a", forCurrentFile is false.
            boolean forCurrentFile = (file != null && file.equals(currentFilename));
            if ("com.mivorio.dev546104.app962101.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev546104.app962101.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrentFile || cache.contains(fromUri)) {
                        final String toPath = intent.getStringExtra("com.mivorio.dev546104.app962101.extra.TO_PATH");
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // Recording the URL as pending makes startDownload return early for it. It
                        // also lets the later DOWNLOADED, CANCELLED or ERROR broadcast take the
                        // branch that lowers activeDownloads.
                        addPendingDownload(fromUri);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.mivorio.dev546104.app962101.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.mivorio.dev546104.app962101.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.mivorio.dev546104.app962101.extra.TO_PATH", toPath);
                        // Relays the event under this service's own action, with the same URL and
                        // target path, for listeners of the AudioCache broadcasts.
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("com.mivorio.dev546104.app962101.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev546104.app962101.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrentFile || cache.contains(fromUri)) {
                        final String toPath = intent.getStringExtra("com.mivorio.dev546104.app962101.extra.TO_PATH");
                        cache.setFlag(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        // AUTOPLAY and AUTOPLAY_INTENT are the extras startDownload put on the
                        // download request, so the pending intent runs only for downloads started
                        // with autoplay and a non-null intent.
                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev546104.app962101.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev546104.app962101.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                    // A cancelled autoplay intent is ignored.
                                }
                            }
                        }
                        // Computed before the URL is removed from pendingDownloads below. After
                        // the removal isPendingDownload would return false, and the counter would
                        // then not be lowered.
                        boolean decrement = forCurrentFile || isPendingDownload(fromUri);
                        // The set goes back to null once it is empty; isPendingDownload and
                        // addPendingDownload both accept a null set.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // The counter is clamped at zero, so extra terminal broadcasts cannot push
                        // it negative. When it reaches zero, the cache is saved if it changed and
                        // the foreground notification is removed. Example: two started downloads
                        // give 2; the first DOWNLOADED gives 1, and the second gives 0 and
                        // triggers the save.
                        if (decrement) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                    // This also runs when the branch above already handled the URL, so a download
                    // tagged with another file name that is present in the current map is both
                    // processed here and forwarded.
                    if (!forCurrentFile) {
                        // The download belongs to another cache file; let the updater record it there.
                        final String toPath = intent.getStringExtra("com.mivorio.dev546104.app962101.extra.TO_PATH");
                        // All four values must be non-empty; otherwise the download is not
                        // recorded in the other cache file.
                        if (file != null && !file.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent updateIntent = new Intent("com.mivorio.dev546104.app962101.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // The downloader's extras are copied first and the three explicit
                                // extras are put afterwards, so they replace any extras with the
                                // same names.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.mivorio.dev546104.app962101.extra.AUDIO_CACHE_FILENAME", file);
                            updateIntent.putExtra("com.mivorio.dev546104.app962101.extra.KEY", fromUri);
                            updateIntent.putExtra("com.mivorio.dev546104.app962101.extra.PATH", toPath);
                            // ContextCompat uses startForegroundService on Android O and later and
                            // plain startService on older versions. The outcome comes back as an
                            // AudioCacheUpdater broadcast, which AudioCacheUpdaterReceiver
                            // handles.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
                return;
            }
            // Progress only updates the shared notification; no item status changes and nothing is
            // broadcast.
            if ("com.mivorio.dev546104.app962101.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev546104.app962101.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrentFile || cache.contains(fromUri)) {
                        long progressBytes = intent.getLongExtra("com.mivorio.dev546104.app962101.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev546104.app962101.extra.TOTAL_BYTES", 0);
                        String text = "";
                        String toPath = intent.getStringExtra("com.mivorio.dev546104.app962101.extra.TO_PATH");
                        // Example: "/sdcard/audio/song.mp3" gives "song.mp3". "dir\song.mp3" has
                        // no '/', so the backslash search gives "song.mp3". "song.mp3" has no
                        // separator and stays whole. A missing TO_PATH leaves the text empty.
                        if (toPath != null) {
                            // Show only the file name part of the path.
                            text = toPath;
                            int idx = text.lastIndexOf('/');
                            if (idx < 0) {
                                idx = text.lastIndexOf('\\');
                            }
                            if (idx >= 0) {
                                text = text.substring(idx + 1);
                            }
                        }
                        // The builder is the one shared with startDownload, so the text and
                        // progress set here stay in it for later builds too.
                        Notification notification = getNotificationBuilder()
                                .setContentText(text)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Posting under the same id that startForeground used replaces the
                        // foreground notification instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
                return;
            }
            // A cancel sets the CANCELLED status, whose status listener sends the STATUS_CHANGE
            // broadcast. It then does the same pending and counter bookkeeping as a finished
            // download, without a broadcast of its own.
            if ("com.mivorio.dev546104.app962101.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev546104.app962101.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrentFile || cache.contains(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                        if (forCurrentFile || isPendingDownload(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }
            if ("com.mivorio.dev546104.app962101.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev546104.app962101.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (forCurrentFile || cache.contains(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.mivorio.dev546104.app962101.extra.ERROR_MESSAGE");
                        // With a message, the ERROR broadcast carries it and the URL. Without one,
                        // it carries an empty FILE extra and no message.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorMessage(fromUri, errorMessage);
                        } else {
                            broadcastError();
                        }
                        // Here the pending check and the removal sit in the same branch, so the
                        // check is made before the URL leaves the set.
                        if (forCurrentFile || isPendingDownload(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the outcome of the save started by startSaver. Only a broadcast whose FILENAME
     * equals savingFilename is acted on, so the result of an older save that a newer request
     * replaced is ignored. Every matched outcome clears savingFilename, which lets startSaver
     * start another save of the same file, and then starts any load queued in pendingLoadFilename.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev546104.app962101.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev546104.app962101.extra.FILENAME");
                if (file != null && file.equals(savingFilename)) {
                    // Set only on SAVED, so after a cancelled or failed save hasUnsavedChanges
                    // still reports the changes. It is the time the save started, so changes made
                    // while it ran still count as unsaved.
                    lastSaveTime = saveStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.mivorio.dev546104.app962101.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.mivorio.dev546104.app962101.extra.FILENAME", file);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        // loadFile returns without starting anything when that file is already
                        // loading, so the queued name is cleared on the next line whether or not a
                        // new load began.
                        loadFile(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.mivorio.dev546104.app962101.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // A cancelled save leaves lastSaveTime unchanged, so the cache still counts as
                // changed.
                String file = intent.getStringExtra("com.mivorio.dev546104.app962101.extra.FILENAME");
                if (file != null && file.equals(savingFilename)) {
                    broadcastCancelled(file);
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadFile(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.mivorio.dev546104.app962101.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // A failed save reports a generic error without the file name and also leaves
                // lastSaveTime unchanged.
                String file = intent.getStringExtra("com.mivorio.dev546104.app962101.extra.FILENAME");
                if (file != null && file.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadFile(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Empty means no cache file is selected; saveCurrentCache then passes an empty name, which
     * startSaver ignores.
     */
    private String currentFilename = "";
    /**
     * Names the file whose normal load is in flight. The loader receiver acts on CANCELLED, ERROR
     * and FILE_NOT_FOUND only for this name, and loadFile skips a second request for it. Empty
     * after onCreate means none.
     */
    private String loadingFilename;
    /**
     * A file name waiting to be loaded once the current save reports back; the saver receiver
     * starts that load and clears the name.
     */
    private String pendingLoadFilename = "";
    /**
     * Names the file whose save is in flight. startSaver skips a new save for the same name, and
     * the saver receiver matches results against it.
     */
    private String savingFilename;

    /**
     * Handles AudioCacheLoader results in two modes. With MERGE_AND_DELETE, which
     * loadFileInBackground sets, another cache file is folded into the current one and then
     * deleted. Without it, the result completes a normal load started by loadFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev546104.app962101.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev546104.app962101.extra.FILENAME");
                if (file != null && file.length() > 0) {
                    if (intent.getBooleanExtra("com.mivorio.dev546104.app962101.extra.MERGE_AND_DELETE", false)) {
                        // The loaded file must differ from the current one, because merging the
                        // current map into itself and then deleting its file would remove the
                        // current cache from disk.
                        if (file.length() > 0 && !file.equals(currentFilename)) {
                            // The loaded map is looked up by name in the static caches map. When
                            // no map is registered under that name, nothing is merged and no
                            // LOADED broadcast is sent.
                            AudioCacheMap inactiveCache = getCache(file);
                            if (inactiveCache != null) {
                                // Merge the current cache into the loaded one, then drop the loaded file.
                                inactiveCache.deleteListener = cacheDeleteListener;
                                inactiveCache.statusListener = cacheStatusListener;
                                if (inactiveCache != cache && cache != null) {
                                    // Example: current file "b" and background file "a". a's map
                                    // takes in b's map through mergeFrom, becomes the current map
                                    // and is registered under "b". File "a" is then deleted from
                                    // disk, marked not found and removed from caches.
                                    inactiveCache.mergeFrom(cache);
                                }
                                cache = inactiveCache;
                                putCache(currentFilename, cache);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the file is deleted only if it exists there.
                                File cacheFile = getFileStreamPath(file);
                                final String filePath = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onComplete(boolean success) {
                                            // The result of deleting the merged file is not used.
                                        }
                                    }).execute(filePath);
                                }
                                // The not-found mark makes loadFileInBackground skip this name
                                // from now on, since its file is being deleted.
                                markNotFound(AudioCacheService.this, file);
                                if (caches != null) {
                                    caches.remove(file);
                                }
                                // Marking a change makes hasUnsavedChanges true, so the merged map
                                // is written under the current name by the next saveCurrentCache
                                // or ONLY_IF_CHANGED save.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(file);
                            }
                        }
                    } else {
                        // A normal result applies only if the file is still current; if the
                        // current file changed while it loaded, the result is not selected here.
                        if (file.equals(currentFilename)) {
                            // With reloadExisting true, a registered map that differs from the one
                            // in memory takes in the in-memory items through mergeFrom before it
                            // becomes current.
                            selectCache(file, true);
                            if (file.equals(pendingLoadFilename)) {
                                pendingLoadFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(file);
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.mivorio.dev546104.app962101.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev546104.app962101.extra.FILENAME");
                if (file != null && file.equals(loadingFilename)) {
                    broadcastCancelled(file);
                    loadingFilename = "";
                }
            } else if ("com.mivorio.dev546104.app962101.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev546104.app962101.extra.FILENAME");
                // In merge mode, a missing file is marked so that later background loads of that
                // name are skipped. Otherwise, only the in-flight normal load is reported as
                // failed.
                if (intent.getBooleanExtra("com.mivorio.dev546104.app962101.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, file);
                } else if (file != null && file.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.mivorio.dev546104.app962101.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev546104.app962101.extra.FILENAME");
                // Errors from background merge loads are dropped without a broadcast or a mark, so
                // a later loadFileInBackground may try that file again.
                if (!intent.getBooleanExtra("com.mivorio.dev546104.app962101.extra.MERGE_AND_DELETE", false)) {
                    if (file != null && file.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for the SET_DOWNLOADED requests that
     * FileDownloaderReceiver sends for downloads tagged with another cache file. Only URLs still
     * in pendingDownloads lower activeDownloads here; URLs no longer pending only produce a
     * DOWNLOADED broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev546104.app962101.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev546104.app962101.extra.KEY");
                if (key != null && key.length() > 0) {
                    String toPath = intent.getStringExtra("com.mivorio.dev546104.app962101.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev546104.app962101.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev546104.app962101.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                                // A cancelled autoplay intent is ignored.
                            }
                        }
                    }
                    // Trace: a URL that is not in the current map and is tagged with another file
                    // skips the downloader receiver's bookkeeping, so it is still pending here and
                    // the counter drops now. A URL that is in the current map was already removed
                    // there, so this branch is skipped and only the broadcast is sent.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, toPath);
                    }
                }
            }
            // A cancelled or failed update only releases the pending entry and the counter; no
            // AudioCache broadcast is sent for it.
            if ("com.mivorio.dev546104.app962101.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev546104.app962101.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.mivorio.dev546104.app962101.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev546104.app962101.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Maps registered by cache file name. putCache creates it lazily as a ConcurrentHashMap, and
     * it is null until then. Because it is static, its entries outlive a single service instance,
     * and the public static putCache and getCache let other classes reach a map by file name.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * Passed as the first constructor argument of every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }
    /**
     * Called by the cache map after it tries to delete an item's file. Success becomes a DELETED
     * broadcast; failure becomes an ERROR broadcast with a formatted message naming the path.
     */
    private AudioCacheMap.DeleteListener cacheDeleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDelete(String key, String path, boolean result) {
            if (result) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Field initializers run in textual order, so cacheDeleteListener above is already set when
     * this map is built. cacheStatusListener below is still null at this point, which is why
     * onCreate attaches it.
     */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(),cacheDeleteListener);
    /**
     * Every status change counts as an unsaved change. It is broadcast as STATUS_CHANGE, with the
     * state's enum name and the item key under FILE, and is then passed to statusListener when one
     * is set.
     */
    private AudioCacheApi.StatusListener cacheStatusListener = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            Intent statusIntent = new Intent();
            statusIntent.setAction("com.mivorio.dev546104.app962101.AudioCache.broadcast.STATUS_CHANGE");
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            statusIntent.putExtra("com.mivorio.dev546104.app962101.extra.STATUS", status.name());
            statusIntent.putExtra("com.mivorio.dev546104.app962101.extra.FILE", key);
            broadcastManager.sendBroadcast(statusIntent);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * All three hold System.currentTimeMillis values. hasUnsavedChanges compares lastChangeTime
     * with lastSaveTime, and a successful save copies saveStartTime into lastSaveTime.
     */
    private long lastSaveTime;
    private long saveStartTime;
    private long lastChangeTime;
    /**
     * Set in onCreate. The receivers and the broadcast helpers all use it, so none of them may run
     * before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * External listener; while it is null, status changes are only broadcast.
     */
    private AudioCacheApi.StatusListener statusListener;
    /**
     * URLs whose downloads are in flight, kept in an ArraySet. The set is null when empty, and
     * callers test it through isPendingDownload.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of downloads keeping the service in the foreground. showForegroundNotification raises
     * it, terminal download broadcasts lower it, and it is clamped at zero.
     */
    private int activeDownloads;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder built around this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only on Android O and later. The id "audio_cache" must match
        // the one in getNotificationBuilder. Low importance, no lights, no vibration, no badge and
        // no lock-screen display keep download progress quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // Gives the service its own map rather than a missing one or the shared EMPTY instance.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getDefaultCacheSize(), cacheDeleteListener);
        }
        cache.statusListener = cacheStatusListener;
        if (downloaderReceiver == null) {
            // Each filter names exactly the actions that its receiver's onReceive compares
            // against.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev546104.app962101.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev546104.app962101.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev546104.app962101.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev546104.app962101.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev546104.app962101.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev546104.app962101.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev546104.app962101.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev546104.app962101.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Resetting to empty marks that no save is in flight when the saver receiver
                // starts listening.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev546104.app962101.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev546104.app962101.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.mivorio.dev546104.app962101.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev546104.app962101.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev546104.app962101.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev546104.app962101.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev546104.app962101.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so no broadcast reaches a service whose map is about to be
     * nulled. A save started here reports to nobody, because the saver receiver is already gone.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Saves only if something changed. When a save starts, startSaver registers the map in
        // caches under the current name, so the map stays reachable after the field is cleared.
        saveCurrentCache();
        if (cache != null) {
            // Detaching the listeners stops the map, which can outlive this instance in caches,
            // from calling back into the destroyed service.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true makes the system call onRebind when clients bind again after all of them had
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Dispatches start requests by their action; an action that matches none of the branches falls
     * through to the return.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev546104.app962101.AudioCache.action.START")) {
            // Starting the service is all this action does.
        } else if (action.equals("com.mivorio.dev546104.app962101.AudioCache.action.SAVE_CACHE")) {
            String file = intent.getStringExtra("com.mivorio.dev546104.app962101.extra.FILENAME");
            // An empty or missing FILENAME falls back to the current file. If that is empty too,
            // saveCache and loadFile ignore the request.
            if ((file == null || file.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                file = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev546104.app962101.extra.ONLY_IF_CHANGED", false);
            // Example: with ONLY_IF_CHANGED true, lastChangeTime 2000 and lastSaveTime 2500, the
            // save is skipped. Without the extra, the save starts regardless.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(file);
            }
        } else if (action.equals("com.mivorio.dev546104.app962101.AudioCache.action.LOAD_CACHE")) {
            String file = intent.getStringExtra("com.mivorio.dev546104.app962101.extra.FILENAME");
            if ((file == null || file.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                file = currentFilename;
            }
            loadFile(file);
        } else if (action.equals("com.mivorio.dev546104.app962101.AudioCache.action.SET_ITEM")) {
            // This action is not handled.
        } else if (action.equals("com.mivorio.dev546104.app962101.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev546104.app962101.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev546104.app962101.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev546104.app962101.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev546104.app962101.extra.AUTOPLAY_INTENT");
            // An empty or null URL reaches startDownload, which returns false for it without
            // showing a notification.
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.mivorio.dev546104.app962101.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev546104.app962101.extra.FROM_URI");
            // deleteCachedFile's boolean result is not used for a start request; the outcome is
            // reported by broadcasts.
            deleteCachedFile(fromUri);
        }
        // The system does not restart the service after killing it unless it is started again.
        return START_NOT_STICKY;
    }

    /**
     * Example: a change at 1000 and a save that started at 1500 and reported SAVED give
     * lastSaveTime 1500, so this returns false. A further change at 1700 makes it return true.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused, so each download notification posts with the same settings.
     * setOnlyAlertOnce keeps repeated progress updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Each call counts one more active download; repeated startForeground calls with the same id
     * update the existing notification.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Each helper sends a local broadcast with CATEGORY_DEFAULT, so a receiver's filter must list
     * that category to get it.
     */
    final void broadcastLoaded(String file) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev546104.app962101.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev546104.app962101.extra.FILENAME", file);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev546104.app962101.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev546104.app962101.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev546104.app962101.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev546104.app962101.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev546104.app962101.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev546104.app962101.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev546104.app962101.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev546104.app962101.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev546104.app962101.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shares the ERROR action with broadcastError. This one carries the message and the item key
     * under FILE, while broadcastError sends an empty FILE and no message.
     */
    final void broadcastErrorMessage(String filename, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev546104.app962101.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev546104.app962101.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.mivorio.dev546104.app962101.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String file) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev546104.app962101.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev546104.app962101.extra.FILENAME", file);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev546104.app962101.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev546104.app962101.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns false for a null key or while no downloads are pending.
     */
    final boolean isPendingDownload(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Creates the set on first use. Adding a URL that is already present leaves the set unchanged,
     * so repeated DOWNLOADING broadcasts do not duplicate entries.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * An empty or null file name is ignored. A null map removes the entry, so putCache(name, null)
     * unregisters that name.
     */
    public static void putCache(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (map != null) {
                    caches.put(filename, map);
                } else {
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before any map is registered, or when no map is stored under
     * the name.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0) {
            if (caches != null) {
                return caches.get(filename);
            }
        }
        return null;
    }

    /**
     * Stores a per-file flag under "notfound_" plus the name, in the preferences file named after
     * this class. apply writes it to disk in the background.
     */
    private static void markNotFound(Context context, String file) {
        if (file != null && file.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + file, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reads the flag that markNotFound writes; a missing flag or an empty name means not marked.
     */
    private static boolean isMarkedNotFound(Context context, String file) {
        if (file != null && file.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                return sharedPreferences.getBoolean("notfound_" + file, false);
            }
        }
        return false;
    }

    /**
     * Writes the current map only when something changed since the last successful save;
     * startSaver ignores an empty currentFilename.
     */
    private void saveCurrentCache() {
        if (hasUnsavedChanges()) {
            startSaver(currentFilename, cache);
        }
    }

    /**
     * Registers and saves the current map without checking for changes. setCurrentFilename calls
     * it before switching, so the old file is written first.
     */
    private void storeCurrentCache() {
        putCache(currentFilename, cache);
        saveCache(currentFilename);
    }

    /**
     * The map is registered under the file name before the saver starts. savingFilename and
     * saveStartTime are set so the SAVED broadcast can be matched and can update lastSaveTime. A
     * request for the file already being saved is skipped. A request for a different file replaces
     * savingFilename, so the earlier save's result no longer matches.
     */
    private void startSaver(String file, AudioCacheMap map) {
        if (file != null && file.length() > 0) {
            if (map != null) {
                if (!file.equals(savingFilename)) {
                    Intent saverIntent = new Intent(this, AudioCacheSaver.class);
                    putCache(file, map);
                    saverIntent.putExtra("com.mivorio.dev546104.app962101.extra.FILENAME", file);
                    savingFilename = file;
                    saveStartTime = System.currentTimeMillis();
                    ContextCompat.startForegroundService(AudioCacheService.this, saverIntent);
                }
            }
        }
    }

    /**
     * Saves the current map under the given name, which may differ from currentFilename.
     */
    private void saveCache(String file) {
        startSaver(file, cache);
    }

    /**
     * Starts a normal load unless the same file is already loading. loadingFilename is set before
     * startService so the loader receiver can match the results.
     */
    final void loadFile(String file) {
        if (file != null && file.length() > 0) {
            if (!file.equals(loadingFilename)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.mivorio.dev546104.app962101.extra.FILENAME", file);
                loadingFilename = file;
                startService(loaderIntent);
                if (file.equals(pendingLoadFilename)) {
                    pendingLoadFilename = "";
                }
            }
        }
    }

    /**
     * Makes the map registered under the file the current one. When none is registered, an empty
     * map is created, registered and filled by a load. Otherwise the registered map takes the
     * listeners and, if reloadExisting is true, takes in the in-memory map through mergeFrom.
     * currentFilename is set last, but LOADED arrives later through the receiver, when the name
     * already equals the file.
     */
    private void selectCache(String file, boolean reloadExisting) {
        AudioCacheMap map = getCache(file);
        if (map == null) {
            cache = new AudioCacheMap(getDefaultCacheSize(), cacheDeleteListener);
            cache.statusListener = cacheStatusListener;
            putCache(file, cache);
            loadFile(file);
        } else {
            map.deleteListener = cacheDeleteListener;
            map.statusListener = cacheStatusListener;
            if (reloadExisting && cache != null) {
                if (map != cache) {
                    map.mergeFrom(cache);
                }
            }
            cache = map;
        }
        currentFilename = file;
    }

    /**
     * With no map, the file is selected without merging, and the same name does nothing. With no
     * current name, a map already registered for the new file takes in the items gathered so far.
     * Otherwise the old file is registered and saved, and the new one is selected without merging.
     * Example: switching from "a" to "b" saves "a", then uses b's registered map or loads "b" into
     * a new one.
     */
    public final void setCurrentFilename(String file) {
        if (file.length() > 0) {
            if (cache == null) {
                selectCache(file, false);
            } else if (!file.equals(currentFilename)) {
                if (currentFilename == null || currentFilename.length() <= 0) {
                    selectCache(file, true);
                } else {
                    storeCurrentCache();
                    selectCache(file, false);
                }
            }
        }
    }

    /**
     * Loads another cache file for merging into the current map, skipping names marked not found
     * and the current name. loadingFilename is not set, so normal load matching and loadFile's
     * duplicate check are unaffected.
     */
    public final void loadFileInBackground(String file) {
        if (file.length() > 0 && !isMarkedNotFound(this, file)) {
            if (!file.equals(currentFilename)) {
                Intent loaderIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.mivorio.dev546104.app962101.extra.FILENAME", file);
                loaderIntent.putExtra("com.mivorio.dev546104.app962101.extra.MERGE_AND_DELETE", true);
                startService(loaderIntent);
            }
        }
    }

    /**
     * The getters below return an empty value when the map is gone, which is the case after
     * onDestroy.
     */
    public final String getCacheDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

    public final String getCacheKey(String fromUri) {
        if (cache != null) {
            return cache.getKey(fromUri);
        }
        return "";
    }

    public final String getCachedPath(String fromUri) {
        if (cache != null) {
            return cache.getPath(fromUri);
        }
        return "";
    }

    public final boolean hasCachedFile(String fromUri) {
        if (cache != null) {
            return cache.isCached(fromUri);
        }
        return false;
    }

    public final boolean containsItem(String fromUri) {
        if (cache != null) {
            return cache.contains(fromUri);
        }
        return false;
    }

    public final CacheItem getCacheItem(String fromUri) {
        if (cache != null) {
            return cache.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    /**
     * Returns true when downloads are allowed and the URL is cached, even before the delete task
     * reports; its result arrives later as a DELETED or ERROR broadcast. When the file is already
     * missing, the item is reset at once and no DELETED broadcast is sent. An empty path also
     * returns true without changing anything.
     */
    public final boolean deleteCachedFile(final String url) {
        if (cache != null) {
            if (url != null && url.length() > 0) {
                if (CachePreferences.canDownload() && cache.isCached(url)) {
                    final String path = cache.getPath(url);
                    if (path != null && path.length() > 0) {
                        File target = new File(path);
                        if (target.exists()) {
                            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onComplete(boolean result) {
                                    if (result) {
                                        // After onDestroy the cache field is null.
                                        if (cache != null) {
                                            cache.setFlag(url, false);
                                            cache.setStatus(url, CacheItem.CacheState.READY);
                                        }
                                        broadcastDeleted(url, path);
                                    } else {
                                        broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            deleteTask.execute(path);
                        } else {
                            cache.setFlag(url, false);
                            cache.setStatus(url, CacheItem.CacheState.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The item setters do nothing once the map is gone; status changes made through them reach
     * cacheStatusListener.
     */
    public final void setItemFlag(String key, boolean flag) {
        if (cache != null) {
            cache.setFlag(key, flag);
        }
    }

    public final void setItemSize(String key, int estimatedSize) {
        if (cache != null) {
            cache.setSize(key, estimatedSize);
        }
    }

    public final void setItemStatus(String key, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setStatus(key, state);
        }
    }

    public final void setItemSizeAndStatus(String key, int estimatedSize, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setSizeAndStatus(key, estimatedSize, state);
        }
    }

    /**
     * Behaves like startDownload without overwrite or autoplay.
     */
    public final boolean downloadFile(String url) {
        return startDownload(url, false, false, null);
    }

    /**
     * Only queued or downloading items get a cancel request; the downloader's CANCELLED broadcast
     * then updates the status and the counter.
     */
    public final void cancelDownload(String url) {
        if (cache != null) {
            if (url != null && url.length() > 0) {
                CacheItem.CacheState state = cache.getStatus(url);
                if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                    Intent cancelIntent = new Intent("com.mivorio.dev546104.app962101.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    cancelIntent.putExtra("com.mivorio.dev546104.app962101.extra.FROM_URI", url);
                    cancelIntent.putExtra("com.mivorio.dev546104.app962101.extra.TIMESTAMP", System.currentTimeMillis());
                    cancelIntent.putExtra("com.mivorio.dev546104.app962101.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    startService(cancelIntent);
                }
            }
        }
    }

    /**
     * Returns true early if the URL is already pending, and then no second notification is shown.
     * Otherwise the foreground notification is shown and activeDownloads rises only for a download
     * that is queued, whose terminal broadcast lowers it again.
     */
    public final boolean startDownload(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // This check comes before the map null test, so a pending URL returns true even when the
        // map is gone.
        if (isPendingDownload(url)) {
            return true;
        }

        if (cache != null) {
            if (url != null && url.length() > 0) {
                // Example: with overwrite false, an item cached at an existing path is marked
                // READY and reported as ALREADY_IN_CACHE without a notification. If its file was
                // removed, the code falls through and downloads it again.
                if (!overwrite && cache.isCached(url)) {
                    final String path = cache.getPath(url);
                    File target = new File(path);
                    if (target.exists()) {
                        cache.setStatus(url, CacheItem.CacheState.READY);
                        broadcastAlreadyInCache(url, path);
                        return true;
                    }
                }
                // When CachePreferences does not allow downloads, nothing is shown and false is
                // returned.
                if (CachePreferences.canDownload()) {
                    // The foreground notification is posted before the downloader starts; this
                    // call raises activeDownloads.
                    showForegroundNotification(getNotificationBuilder()
                            .setContentText("")
                            .build());
                    cache.setStatus(url, CacheItem.CacheState.QUEUED);
                    // Creates the cache directory if needed; the result of mkdirs is not checked.
                    File cacheDirFile = new File(cache.getDirectory());
                    cacheDirFile.mkdirs();
                    // The temp path is stored on the item, while TO_PATH below carries the final
                    // path.
                    String tempPath = cache.getTempPath(url);
                    cache.setTempPath(url, tempPath);
                    Intent downloadIntent = new Intent(this, FileDownloader.class);
                    downloadIntent.putExtra("com.mivorio.dev546104.app962101.extra.FROM_URI", url);
                    downloadIntent.putExtra("com.mivorio.dev546104.app962101.extra.TO_PATH", cache.getPath(url));
                    downloadIntent.putExtra("com.mivorio.dev546104.app962101.extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra("com.mivorio.dev546104.app962101.extra.AUTOPLAY", autoplay);
                    downloadIntent.putExtra("com.mivorio.dev546104.app962101.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    downloadIntent.putExtra("com.mivorio.dev546104.app962101.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        downloadIntent.putExtra("com.mivorio.dev546104.app962101.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    downloadIntent.putExtra("com.mivorio.dev546104.app962101.extra.OVERWRITE", overwrite);
                    ArrayList<String> unacceptable = new ArrayList<>();
                    unacceptable.add("text/html");
                    downloadIntent.putStringArrayListExtra("com.mivorio.dev546104.app962101.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                    startService(downloadIntent);
                    // Added after the downloader is started; a later DOWNLOADING broadcast adds
                    // the same URL again without effect.
                    addPendingDownload(url);
                    return true;
                }
            }
        }
        return false;
    }
}
