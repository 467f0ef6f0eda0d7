/*
 * Handles playlist load, expand and save requests one Intent at a time on the IntentService worker
 * thread. Each step's PlaylistStatus is kept both in a volatile field and in private shared
 * preferences, so other components can poll it through readStatus and the isX helpers. Results go
 * out as local broadcasts, and a loaded or expanded playlist is stored in a static field shared
 * across the process, which ACTION_SAVE then writes to a file. Cancel requests are handled in
 * onStartCommand on the main thread, which sets a flag, cancels the active loader and expander,
 * and stops the service; onDestroy cancels the same work. Load and expand also notify AudioService
 * directly.
 */
package com.mivorio.dev546104.app962101;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves playlists.
 * Progress is reported through local broadcasts and a status kept in shared preferences.
 */
public class Audio522501_PlaylistManager extends IntentService {

    /** Load the playlist supplied in the intent extra and make it current. */
    private static final String ACTION_LOAD = "com.mivorio.dev546104.app962101.Audio522501.PlaylistManager.action.LOAD";

    /**
     * Extra keys use a prefix without the Audio522501 segment, so getActionPrefix matches the
     * action and broadcast names but not these keys.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev546104.app962101.PlaylistManager.extra.FILENAME";
    /**
     * A value of 0, as createLoadIntent sets, turns off the staleness check; an intent without
     * this extra gets DEFAULT_PLAYLIST_MAX_AGE.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev546104.app962101.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * 24 hours in milliseconds, 86,400,000, which fits in int arithmetic before widening to long.
     */
    private static final long DEFAULT_PLAYLIST_MAX_AGE = 1000 * 60 * 60 * 24;

    /** Expand the current playlist. */
    private static final String ACTION_EXPAND = "com.mivorio.dev546104.app962101.Audio522501.PlaylistManager.action.EXPAND";

    /** Save the currently active playlist. */
    private static final String ACTION_SAVE = "com.mivorio.dev546104.app962101.Audio522501.PlaylistManager.action.SAVE";
    
    /**
     * Ids of string array resources that are read during expansion; each defaults to 0 when the
     * extra is absent.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev546104.app962101.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev546104.app962101.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev546104.app962101.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev546104.app962101.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    /**
     * Ignored when the filename extra is an empty string, so no save follows the expansion.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev546104.app962101.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Carries the PlaylistStatus name in error and not-loaded broadcasts so receivers can tell
     * failure causes apart.
     */
    private static final String EXTRA_STATUS = "com.mivorio.dev546104.app962101.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev546104.app962101.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * All broadcasts go through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers in
     * this process get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev546104.app962101.Audio522501.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev546104.app962101.Audio522501.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev546104.app962101.Audio522501.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev546104.app962101.Audio522501.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev546104.app962101.Audio522501.PlaylistManager.broadcast.ERROR";
    
    /**
     * Cancel any running load or expansion and stop the service.
     */
    private static final String ACTION_CANCEL = "com.mivorio.dev546104.app962101.Audio522501.PlaylistManager.action.CANCEL";

    /**
     * Name of the shared preferences file; the PREFS_STATUS key holds the enum name of the last
     * status.
     */
    private static final String PLAYLIST_CACHE_NAME = "com.mivorio.dev546104.app962101.Audio522501.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    /** Info about the current playlist. */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Loads and saves playlist files.
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Volatile like playlistLoader, so that onStartCommand and onDestroy on the main thread see
     * the expander the worker thread last created.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a cancel request and never cleared in this class, so it stays true for the rest
     * of this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate; every broadcast method depends on it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Creates an IntentService for {@link Audio522501_PlaylistManager} with the name "Audio522501_PlaylistManager".
     */
    public Audio522501_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio522501_PlaylistManager");
    }

    /** Creates an intent that loads the given playlist file whatever its age. */
    static Intent createLoadIntent(final Context context, final String internalFileName) {
        // Names the component explicitly, so the intent goes to this service.
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio522501_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, internalFileName);
        // A maxAge of 0 makes loadPlaylist accept a file of any age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null unless the load completes uncancelled and is not stale. It sets STALE, FRESH,
     * NOT_FOUND or ERROR_LOADING. A failed loader gives ERROR_LOADING; a cancelled one leaves the
     * status untouched.
     */
    private Playlist loadPlaylist(String internalFileName, long maxAge) {
        Playlist playlist = null;
        // A fresh loader replaces the field each time, so a cancel request reaches the one now
        // running.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            // The time is taken before the load, so the age is measured from when the request
            // started.
            long now = System.currentTimeMillis();
            try {
                playlistLoader.load(this, internalFileName);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    // Example: maxAge 86,400,000 and a timestamp 25 hours old give age 90,000,000,
                    // which exceeds maxAge, so the status is STALE and null is returned; a
                    // timestamp in the future gives a negative age and is also stale.
                    long age = now - playlistLoader.timestamp;
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        // Stale
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent sends the
                        // loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns the status stored in shared preferences, or UNKNOWN if none is stored.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_CACHE_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
            // name.
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Matches the start of every action and broadcast name above, so receivers can filter by it.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev546104.app962101.Audio522501.PlaylistManager.";
    }

    /**
     * Static and shared by the process; onHandleIntent also writes it from the worker thread.
     */
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audio522501_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    private void savePlaylist(final Playlist currentPlaylist, final String internalFileName) {
        // A missing playlist or a null or empty filename reports ERROR_SAVING and a broadcast
        // without writing anything.
        if (currentPlaylist == null || internalFileName == null || "".equals(internalFileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(internalFileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // The loader wraps the playlist to save, and while the status is SAVING onDestroy leaves
        // it running.
        playlistLoader = new Playlist.PlaylistLoader(currentPlaylist);
        if (playlistLoader != null) {
            try {
                playlistLoader.save(this, internalFileName);
                // SAVED is set and broadcast only once save returns without an IOException.
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(internalFileName);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(internalFileName, null);
            }
        }

    }

    /**
     * Every status change passes through here, so the field and the stored preference stay in
     * step.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        writeStatus(PREFS_STATUS, status);
    }

    private void broadcastSaved(final String internalFileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, internalFileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void writeStatus(final String key, final PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_CACHE_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, value.name());
                // commit writes at once, so a poller that calls readStatus right after sees the
                // new value.
                prefsEditor.commit();
            }
        }
    }

    private void broadcastError(final String internalFileNameOrNull, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the field, so callers must call setStatus before broadcasting the error.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (internalFileNameOrNull != null) {
            intent.putExtra(EXTRA_FILENAME, internalFileNameOrNull);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /** Whether the stored status is EXPANDING. */
    static boolean isExpanding(final ContextWrapper context) {
        // Reads the stored preference rather than the field, so any component with a Context can
        // ask.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left alone when the service is destroyed; any other running or
        // pending load is marked CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
                playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles load, expand and save requests on the worker thread, one Intent at a time.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        // A null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first so pollers see it for the whole load.
                setStatus(PlaylistStatus.LOADING);
                String sourceFile = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE);
                Playlist playlist = null;
                if (sourceFile == null || "".equals(sourceFile)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(sourceFile, null);
                } else {
                    playlist = loadPlaylist(sourceFile, maxAge);
                    // Checked after the load: the service flag, a cancelled loader or a cancelled
                    // expander gives CANCELLED_LOADING, replacing whatever loadPlaylist set.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(sourceFile, null);
                    } else if (playlist != null) {
                        // Broadcast the fact that we have a new playlist available.
                        Intent broadcast = null;
                        if (playlist != null) {
                            broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static field is updated before the broadcast, so receivers
                            // calling getCurrentPlaylist get the new playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, sourceFile);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // Reached when loadPlaylist returned null without being cancelled; the
                        // status extra is STALE, NOT_FOUND or ERROR_LOADING.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, sourceFile);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes a snapshot of the shared field so that setCurrentPlaylist cannot swap the
                // source partway through.
                final Playlist sourcePlaylist = currentPlaylist;
                Playlist playlist = null;
                if (sourcePlaylist != null) {
                    String playlistId = sourcePlaylist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String internalFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off the save, while a null filename still lets the
                    // save run, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfter = "".equals(internalFileName) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that came before expansion started ends the request with no
                    // expander created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // Stored in the field so onStartCommand can cancel the expansion while
                            // it runs.
                            playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander expander = playlistExpander;
                                // The new playlist takes its author, artwork, description and link
                                // from the source playlist.
                                expander.author = sourcePlaylist.author;
                                expander.artwork = sourcePlaylist.artwork;
                                expander.description = sourcePlaylist.description;
                                expander.link = sourcePlaylist.link;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }

                        }
                    }
                    // Cancellation is checked before the result, so a cancelled expander reports
                    // CANCELLED_EXPANDING even if a playlist was built.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // Order: the EXPANDED status, then AudioService, then the shared field and
                        // the broadcast, then the optional save, which moves the status on to
                        // SAVING and SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        // Broadcast the fact that we have a new playlist available.
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        if (saveAfter) {
                            savePlaylist(playlist, internalFileName);
                        }
                    } else {
                        // The expander produced no playlist and was not cancelled.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // There was no current playlist to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String internalFileName = intent.getStringExtra(EXTRA_FILENAME);
                // When nothing has been loaded or expanded, currentPlaylist is null and
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, internalFileName);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread before the intent is queued, so it can cancel work the
            // worker thread is doing now.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // The cancel intent still goes to super below; onHandleIntent has no branch for
                // it, so it does nothing there.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
