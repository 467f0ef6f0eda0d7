/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by intent action, and reports each outcome as a local broadcast carrying a
 * status name, file name or playlist id. Every status change goes both to the volatile field and
 * to a private SharedPreferences file, so the static readStatus helpers can query progress from
 * any ContextWrapper without binding to the service. The static sharedPlaylist is the hand-off
 * point between requests: building a loaded or expanded broadcast stores the result there, and
 * later expand and save requests take their input from it. Cancel intents are acted on in
 * onStartCommand, on the main thread, so they can flag and stop work that is already running on
 * the worker thread.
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
 * Loads, expands and saves playlists, and handles cancellation
 */
public class Audio523067_PlaylistManager extends IntentService {
    /**
     * Ends with a dot; readStatus and storeStatus both drop that last character to name the
     * preferences file, so the two must keep deriving the name the same way.
     */
    public static final String ACTION_PREFIX =
            "com.mivorio.dev546104.app962101.Audio523067.PlaylistManager.";
    public static String getActionPrefix() { return ACTION_PREFIX;}
    public static final String BROADCAST_ACTION_PREFIX =
            ACTION_PREFIX + "broadcast.";
    /**
     * Extra keys use this prefix, which differs from ACTION_PREFIX, so senders must use the EXTRA_
     * constants rather than build keys from the action prefix.
     */
    public static final String PREFIX = "com.mivorio.dev546104.app962101.PlaylistManager.";

    public static final String ACTION_LOAD = ACTION_PREFIX +
            "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX +
            "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX +
            "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX +
            "action.CANCEL";

    /**
     * Every outgoing broadcast also carries CATEGORY_DEFAULT, so a receiver's filter has to
     * include that category to match.
     */
    public static final String PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX +
            "PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX +
            "PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX +
            "PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX +
            "PLAYLIST_SAVED";
    public static final String ERROR = BROADCAST_ACTION_PREFIX +
            "ERROR";


    /**
     * Read only for ACTION_LOAD; a missing extra means one day, and zero or less turns off the age
     * check in loadPlaylist.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            PREFIX + "extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_FILENAME =
            PREFIX + "extra.FILENAME";
    /**
     * Each is a string-array resource id for ACTION_EXPAND; callers must supply all four, since a
     * missing one reads as 0 and goes straight to getStringArray.
     */
    public static final String EXTRA_FILES_RES_ID =
            PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            PREFIX + "extra.DESCRIPTIONS_RES_ID";
    /**
     * An empty file name turns this off; a null name still reaches savePlaylist, which then
     * reports ERROR_SAVING.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID =
            PREFIX + "extra.PLAYLIST_ID";

    /**
     * Carries status.name() on ERROR and PLAYLIST_NOT_LOADED broadcasts.
     */
    public static final String EXTRA_STATUS =
            PREFIX + "extra.STATUS";
    /**
     * Static, so it outlives each service instance; it is the input for ACTION_EXPAND and
     * ACTION_SAVE.
     */
    private static Playlist sharedPlaylist = null;

    /**
     * Written by onStartCommand on the main thread and read on the worker thread, hence volatile;
     * nothing resets it, so it stays true for the rest of this instance.
     */
    private volatile boolean cancelled = false;
    /**
     * onDestroy reads this copy of the last status to avoid cancelling a loader while a save is
     * running.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on every load and save, so a cancel always reaches whichever loader is current.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager localBroadcaster;

    public Audio523067_PlaylistManager() {
        super("Audio523067_PlaylistManager");
    }


    /**
     * The explicit 0 matters: if the extra were left out, onHandleIntent would fall back to a
     * one-day limit.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
                /* Tell the IntentService to load the playlist, whatever its age */
        Intent i = new Intent(ACTION_LOAD, null, ctx, Audio523067_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    /**
     * Returns null when the file is cancelled, failed, stale or not found. The failed path sets
     * ERROR_LOADING; the cancelled one leaves the status at LOADING.
     */
    private Playlist loadPlaylist(String name, long maxAgeMillis) {

        // Stored in the field before loading starts so onStartCommand and onDestroy can mark it
        // cancelled mid-load.
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        if (null == this.loader)
            return null;

        try {
            // Taken before load, so the age is measured from when the request began, not from when
            // reading finished.
            long now = System.currentTimeMillis();
            this.loader.load(this, name);
            if (this.loader.hasFailed())
                setStatus(PlaylistStatus.ERROR_LOADING);
            // A cancelled load returns null without changing the status; onHandleIntent then sees
            // loader.isCancelled() and records CANCELLED_LOADING.
            if (this.loader.isCancelled() || this.loader.hasFailed())
                return playlist;

            long age = now - this.loader.timestamp;

            // A negative age, meaning a timestamp in the future, also counts as stale. Example:
            // now 100000, timestamp 40000 and a limit of 50000 give an age of 60000, so the status
            // becomes STALE.
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }

            playlist = this.loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService hears about the playlist before onHandleIntent sends the loaded
            // broadcast.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            // Caught ahead of IOException, of which FileNotFoundException is a subclass, so a
            // missing file reports NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
            return playlist;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Opens the same file storeStatus writes to. A stored string that is not a PlaylistStatus
        // constant makes valueOf throw IllegalArgumentException.
        SharedPreferences prefs = ctx.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
        if (null != prefs && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper sends through this, so it must exist before any intent is
        // handled.
        localBroadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // Stop an unfinished load unless a save is in progress
        if (status != PlaylistStatus.SAVING && loader != null)
            if (loader.isRunning() || loader.isPending())
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        // Unlike the loader above, the expander is cancelled whatever the current status is.
        if (expander != null)
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // Stored first, so isLoadingOrExpanding reports true for the whole time the file is
            // being read.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    1000 * 60 * 60 * 24);

            if (null == filename || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Checked after loading because a cancel can arrive from onStartCommand at any moment;
            // any of the three signals overrides the result, even a successful load.
            if (cancelled ||
                    (null != loader && loader.isCancelled()) ||
                    (null != expander && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // Null covers stale, not found, failed and errored loads alike; receivers tell them
            // apart by EXTRA_STATUS.
            if (null == playlist)
                broadcastPlaylistNotLoaded(filename);
            else
                broadcastPlaylistLoaded(filename, playlist);

            return;
        }

        if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Read once into a local so the whole expansion works from one source even if
            // sharedPlaylist is replaced meanwhile.
            Playlist sourcePlaylist = sharedPlaylist;
            if (null == sourcePlaylist) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Kept for the error broadcasts sent after the expansion attempt.
            String sourceId = sourcePlaylist.id;
            // Read extras
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId
                    = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            boolean saveAfterExpanding =
                        !"".equals(filename) &&
                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist expandedPlaylist = null;

            // A cancel that has already arrived skips building the expander at all.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylist.id);
                return;
            } else {
                if (null != sourcePlaylist) {
                    Resources r = getResources();
                    if (r != null) {
                        // Stored in the field before expand runs so a cancel from onStartCommand
                        // or onDestroy can reach it.
                        this.expander =
                                new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                        if (null != this.expander) {
                            String[] tracks = r.getStringArray(filesResId);
                            String[] titles
                                    = r.getStringArray(titlesResId);
                            String[] descriptions
                                    = r.getStringArray(descriptionsResId);
                            String[] trackTypes
                                    = r.getStringArray(trackTypesResId);
                            Playlist.PlaylistExpander expander = this.expander;

                            // Author, description, artwork and link come from the source playlist;
                            // only the track data comes from the resource arrays.
                            expander.author = sourcePlaylist.author;
                            expander.description = sourcePlaylist.description;
                            expander.artwork = sourcePlaylist.artwork;
                            expander.link = sourcePlaylist.link;
                            expandedPlaylist = expander.expand(tracks, titles, descriptions, trackTypes).build();
                        }
                    }
                }
            }
            // A cancel takes precedence even when a playlist was built.
            if (null != this.expander && this.expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourceId);
                return;
            }
            // Listeners get PLAYLIST_EXPANDED before any save starts, and during a save the status
            // moves on from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expandedPlaylist);
                broadcastPlaylistExpanded(expandedPlaylist);
                if (saveAfterExpanding)
                    savePlaylist(expandedPlaylist, filename);
                return;
            }
            // Reached when getResources returned null or build produced no playlist.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, sourceId);
            return;
        }

        if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            // Saves whatever was last loaded or expanded; if there is none, savePlaylist reports
            // ERROR_SAVING.
            Playlist playlist = sharedPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
            return;
        }

        if (ACTION_CANCEL.equals(action)) {
            // Handled in onStartCommand
            return;
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // No playlist, or a null or empty name, fails before any loader is created.
        if (null == playlist || null == filename || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Save the playlist
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (null == this.loader)
            return;
        try {
            // The saving loader now fills the loader field, so a cancel from onStartCommand marks
            // it too, while onDestroy leaves it alone as long as the status is SAVING.
            this.loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
            return;
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Only reached after an IOException, since success returns early.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        // Field and preferences change together so this instance and readStatus callers see the
        // same value.
        this.status = status;
        storeStatus("STATUS", status);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        // getLoadedIntent also makes the playlist the shared one as it builds the intent.
        localBroadcaster.sendBroadcast(getLoadedIntent(filename, playlist));
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        localBroadcaster.sendBroadcast(getExpandedIntent(playlist));
    }

    private Intent getExpandedIntent(Playlist playlist) {
        if (null == playlist)
            return null;
        Intent i = new Intent();
        i.setAction(PLAYLIST_EXPANDED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Side effect: the expanded playlist becomes the input for later ACTION_SAVE and
        // ACTION_EXPAND requests.
        sharedPlaylist = playlist;
        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        return i;
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        localBroadcaster.sendBroadcast(i);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status already set, so callers must call setStatus before broadcastError.
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            i.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcaster.sendBroadcast(i);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent i = new Intent();
        i.setAction(PLAYLIST_NOT_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Like broadcastError, this relies on the caller having set the status first.
        i.putExtra(EXTRA_STATUS, status.name());
        i.putExtra(EXTRA_FILENAME, filename);
        localBroadcaster.sendBroadcast(i);
    }

    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
                ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so a readStatus call that
                // follows sees the new value.
                editor.commit();
            }
        }
    }

    private Intent getLoadedIntent(String filename, Playlist playlist) {
        if (null == playlist)
            return null;
        Intent i = new Intent();
        i.setAction(PLAYLIST_LOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Side effect: the loaded playlist becomes the input for later ACTION_EXPAND and
        // ACTION_SAVE requests.
        sharedPlaylist = playlist;
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        return i;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as an intent arrives, while onHandleIntent only sees it
        // after earlier jobs finish, so this is where a cancel can reach the running job.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // Asks the service to stop, which leads to onDestroy and its own cancellation
                // checks.
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
