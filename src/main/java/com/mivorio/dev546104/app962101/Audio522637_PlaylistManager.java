/*
 * Background worker that loads, expands and saves a playlist one request at a time, driven by
 * LOAD, EXPAND, SAVE and CANCEL intents. Each step writes a PlaylistStatus both to a volatile
 * field and to private shared preferences, so other components can poll it through readStatus and
 * the three is-helpers, while results go out as local broadcasts. The static currentPlaylist is
 * the shared hand-off: a successful LOAD or EXPAND replaces it, EXPAND reads its source from it
 * and SAVE writes it out. A CANCEL is acted on as soon as it arrives in onStartCommand, flagging
 * the running loader or expander, and the queued work checks those flags after each long step.
 */
package com.mivorio.dev546104.app962101;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio522637_PlaylistManager extends IntentService
{
    /**
     * In-process broadcaster created in onCreate; every result broadcast goes through it.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because onDestroy, on the main thread, reads it while onHandleIntent writes it on
     * the worker thread.
     */
    private volatile PlaylistStatus status;
    /**
     * Kept in a field so onStartCommand and onDestroy can cancel an expansion from the main thread
     * while it runs.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Replaced at the start of each load or save; a cancel sets its state field directly.
     */
    private volatile Playlist.PlaylistLoader fileStore;
    /**
     * Set only by a CANCEL in onStartCommand; it is checked after loading and before expanding.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives any one service instance and is shared with getCurrentPlaylist and
     * setCurrentPlaylist callers in the process.
     */
    private static Playlist currentPlaylist;
    
    /**
     * IntentService uses the name for its worker thread. The status starts as UNKNOWN in memory
     * only, and the stored value stays untouched until the first setStatus.
     */
    public Audio522637_PlaylistManager() {
        super("Audio522637_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }
    
    /**
     * The maximum age of 0 turns off the staleness test in loadPlaylist, so a file built with this
     * intent is accepted however old it is.
     */
    static Intent buildLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent("com.mivorio.dev546104.app962101.Audio522637.PlaylistManager.action.LOAD", null, context, Audio522637_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev546104.app962101.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev546104.app962101.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. A failed open
     * sets ERROR_LOADING; a cancelled one sets no status here, so the status stays LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        this.fileStore = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.fileStore == null) {
            return playlist;
        }
        PlaylistStatus errorStatus;
        try {
            // The time is taken before load, so a slow read does not add to the file's measured
            // age.
            final long currentTimeMillis = System.currentTimeMillis();
            this.fileStore.load(this, filename);
            if (!this.fileStore.isCancelled() && !this.fileStore.hasFailed()) {
                // With the one-day limit of 86,400,000 ms, a file stamped 90,000,000 ms ago is
                // STALE, and so is one stamped 1,000 ms ahead, which gives an age of -1,000; with
                // a limit of 0 neither test runs.
                final long age = currentTimeMillis - this.fileStore.timestamp;
                // a positive maximum age rejects files that are too old or dated in the future
                if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                    this.setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = this.fileStore.getPlaylist(this);
                this.setStatus(PlaylistStatus.FRESH);
                // AudioService hears of the playlist here, before onHandleIntent makes it
                // currentPlaylist and broadcasts it.
                AudioService.onPlaylistLoaded(playlist);
            } else if (this.fileStore.hasFailed()) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
            return playlist;
        }
        catch (FileNotFoundException ex) {
            errorStatus = PlaylistStatus.NOT_FOUND;
        }
        catch (IOException e) {
            e.printStackTrace();
            errorStatus = PlaylistStatus.ERROR_LOADING;
        }
        this.setStatus(errorStatus);
        return playlist;
    }
    
    /**
     * Reads the stored status rather than the field, so it answers from any context even when no
     * service instance exists. It returns UNKNOWN when the preferences or the STATUS key are
     * absent.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev546104.app962101.Audio522637.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }
    
    /**
     * Prefix shared by this class's action and broadcast names, though not by its extra keys.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev546104.app962101.Audio522637.PlaylistManager.";
    }
    
    /**
     * Lets other code supply the playlist that EXPAND expands and SAVE writes without running a
     * LOAD.
     */
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audio522637_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    
    /**
     * The STATUS extra is the current status name, so setStatus must run first. Filename and
     * playlist id are added only when non-null, so receivers must handle either one being missing.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev546104.app962101.Audio522637.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev546104.app962101.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev546104.app962101.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev546104.app962101.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcaster.sendBroadcast(intent);
    }
    
    private void broadcastSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev546104.app962101.Audio522637.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev546104.app962101.PlaylistManager.extra.FILENAME", filename);
        this.broadcaster.sendBroadcast(intent);
    }
    
    /**
     * commit writes synchronously, so the stored status is in place before any broadcast that
     * follows a setStatus call.
     */
    private void saveStatus(final String key, final PlaylistStatus playlistStatus) {
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev546104.app962101.Audio522637.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(key, playlistStatus.name());
                edit.commit();
            }
        }
    }
    
    /**
     * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING, as does an
     * IOException from save. For example, an EXPAND with SAVE_AFTER_EXPANDING set and no FILENAME
     * extra arrives here with null and reports ERROR_SAVING.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // SAVING is set before the loader is replaced, so onDestroy, which tests the status
            // first, does not cancel this save.
            this.setStatus(PlaylistStatus.SAVING);
            this.fileStore = new Playlist.PlaylistLoader(playlist);
            if (this.fileStore == null) {
                return;
            }
            try {
                this.fileStore.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastSaved(filename);
                return;
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }
    
    private void setStatus(final PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        this.saveStatus("STATUS", playlistStatus);
    }
    
    static Playlist getCurrentPlaylist() {
        return Audio522637_PlaylistManager.currentPlaylist;
    }
    
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * These helpers read the stored value, so the last status written stays visible after the
     * service is destroyed.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // An unfinished load is cancelled when the service is destroyed, but a loader is left
        // alone while the status is SAVING.
        if (this.status != PlaylistStatus.SAVING && this.fileStore != null && (this.fileStore.isRunning() || this.fileStore.isPending())) {
            this.fileStore.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        // The worker's isCancelled check then turns this into CANCELLED_EXPANDING.
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, one intent at a time, so LOAD, EXPAND and SAVE
        // never overlap within an instance.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev546104.app962101.Audio522637.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the filename is checked, so a missing name is recorded
                // as LOADING and then ERROR_LOADING.
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev546104.app962101.PlaylistManager.extra.FILENAME");
                // The one-day default applies only when the sender leaves out the extra.
                final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev546104.app962101.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                final Playlist loadedPlaylist = this.loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked after loading returns, so a CANCEL that arrived during
                // the load overrides any playlist or error it produced, and nothing is published.
                if (this.cancelled || (this.fileStore != null && this.fileStore.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                // The playlist becomes currentPlaylist before PLAYLIST_LOADED is sent, so
                // receivers can already read it through getCurrentPlaylist.
                if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev546104.app962101.Audio522637.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio522637_PlaylistManager.currentPlaylist = loadedPlaylist;
                        broadcast.putExtra("com.mivorio.dev546104.app962101.PlaylistManager.extra.FILENAME", filename);
                        broadcast.putExtra("com.mivorio.dev546104.app962101.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                        this.broadcaster.sendBroadcast(broadcast);
                    }
                    return;
                }
                // The STATUS extra carries the status that loadPlaylist left, such as STALE,
                // NOT_FOUND or ERROR_LOADING.
                final Intent broadcast = new Intent();
                broadcast.setAction("com.mivorio.dev546104.app962101.Audio522637.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.mivorio.dev546104.app962101.PlaylistManager.extra.STATUS", this.status.name());
                broadcast.putExtra("com.mivorio.dev546104.app962101.PlaylistManager.extra.FILENAME", filename);
                this.broadcaster.sendBroadcast(broadcast);
            }
            else {
                // break handled ends the request, while break expanding leaves the setup early and
                // falls through to the cancel and result checks.
                handled: {
                    if ("com.mivorio.dev546104.app962101.Audio522637.PlaylistManager.action.EXPAND".equals(action)) {
                        this.setStatus(PlaylistStatus.EXPANDING);
                        // The source comes from the static currentPlaylist, so a LOAD or
                        // setCurrentPlaylist must come first. If it is null, the request ends with
                        // ERROR_EXPANDING and an error broadcast that carries neither filename nor
                        // id.
                        final Playlist sourcePlaylist = Audio522637_PlaylistManager.currentPlaylist;
                        if (sourcePlaylist != null) {
                            final String playlistId = sourcePlaylist.id;
                            // Each of the four ids names a string array resource, and each
                            // defaults to 0 when absent, so callers must supply all four.
                            final int filesResId = intent.getIntExtra("com.mivorio.dev546104.app962101.PlaylistManager.extra.FILES_RES_ID", 0);
                            final int titlesResId = intent.getIntExtra("com.mivorio.dev546104.app962101.PlaylistManager.extra.TITLES_RES_ID", 0);
                            final int descriptionsResId = intent.getIntExtra("com.mivorio.dev546104.app962101.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                            final int trackTypesResId = intent.getIntExtra("com.mivorio.dev546104.app962101.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                            final String filename = intent.getStringExtra("com.mivorio.dev546104.app962101.PlaylistManager.extra.FILENAME");
                            // Saving afterwards needs the flag and a filename that is not the
                            // empty string. A null filename passes this test and later fails in
                            // savePlaylist.
                            final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev546104.app962101.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                            Playlist expandedPlaylist = null;
                            expanding: {
                                // A CANCEL that came before this point stops the request before
                                // any resources are read.
                                if (this.cancelled) {
                                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                                    this.broadcastError(null, sourcePlaylist.id);
                                    break handled;
                                }
                                else {
                                    if (sourcePlaylist != null) {
                                        final Resources resources = this.getResources();
                                        if (resources != null) {
                                            // The expander is stored in the field before the slow
                                            // expand call, so a CANCEL can reach it meanwhile. It
                                            // takes the source's id and title here, and its
                                            // author, artwork, description and link below.
                                            this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                                            if (this.expander != null) {
                                                final String[] files = resources.getStringArray(filesResId);
                                                final String[] titles = resources.getStringArray(titlesResId);
                                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                                this.expander.author = sourcePlaylist.author;
                                                this.expander.artwork = sourcePlaylist.artwork;
                                                this.expander.description = sourcePlaylist.description;
                                                this.expander.link = sourcePlaylist.link;
                                                expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                                            }
                                            else {
                                                expandedPlaylist = null;
                                            }
                                            break expanding;
                                        }
                                    }
                                    expandedPlaylist = null;
                                }
                            }
                            // A cancel during expand or build wins over any result that was
                            // produced.
                            if (this.expander != null && this.expander.isCancelled()) {
                                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                                this.broadcastError(null, playlistId);
                                break handled;
                            }
                            // On success the order is: EXPANDED status, then AudioService notice,
                            // then currentPlaylist replaced and announced by id, then the optional
                            // save, which moves the status on to SAVING and then SAVED or
                            // ERROR_SAVING.
                            if (expandedPlaylist != null) {
                                this.setStatus(PlaylistStatus.EXPANDED);
                                AudioService.onPlaylistExpanded(expandedPlaylist);
                                if (expandedPlaylist != null) {
                                    final Intent broadcast = new Intent();
                                    broadcast.setAction("com.mivorio.dev546104.app962101.Audio522637.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                    Audio522637_PlaylistManager.currentPlaylist = expandedPlaylist;
                                    broadcast.putExtra("com.mivorio.dev546104.app962101.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                                    this.broadcaster.sendBroadcast(broadcast);
                                }
                                if (!saveAfterExpanding) {
                                    break handled;
                                }
                                this.savePlaylist(expandedPlaylist, filename);
                                break handled;
                            }
                            else {
                                // A null result from build, or a null Resources, ends as
                                // ERROR_EXPANDING with the source playlist's id.
                                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                                this.broadcastError(null, playlistId);
                                break handled;
                            }
                        }
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, null);
                        return;
                    }
                    if ("com.mivorio.dev546104.app962101.Audio522637.PlaylistManager.action.SAVE".equals(action)) {
                        // SAVE writes whatever currentPlaylist holds at this moment, whether from
                        // the latest LOAD, EXPAND or setCurrentPlaylist.
                        this.setStatus(PlaylistStatus.SAVING);
                        this.savePlaylist(Audio522637_PlaylistManager.currentPlaylist, intent.getStringExtra("com.mivorio.dev546104.app962101.PlaylistManager.extra.FILENAME"));
                    }
                    else if ("com.mivorio.dev546104.app962101.Audio522637.PlaylistManager.action.CANCEL".equals(action)) {
                    }
                }
            }
        }
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread as each intent arrives, before it is queued, so a CANCEL can
        // flag work already running on the worker thread instead of waiting behind it. The queued
        // copy later reaches onHandleIntent, which does nothing for it.
        if (intent != null && "com.mivorio.dev546104.app962101.Audio522637.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.fileStore != null) {
                this.fileStore.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // stopSelf asks for the service to stop, which leads to onDestroy and its own cancel
            // checks; super still receives the intent as for any other action.
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
