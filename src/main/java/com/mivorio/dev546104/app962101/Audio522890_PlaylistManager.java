/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. onHandleIntent dispatches on the Intent action:
 * loads go through loadPlaylist, saves go through savePlaylist, and expansion builds a new
 * playlist from string-array resources seeded with the current playlist. Load, expand and save
 * record their progress with setStatus, which keeps the status in a field and in private
 * preferences so the static readStatus helpers can query it without a service instance. A loaded
 * or expanded playlist is kept in a static field that later expand and save requests read. Cancel
 * requests skip the queue in onStartCommand and flag the running loader and expander.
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

/**
 * A background manager for playlists.
 * 
 * Loads, expands and saves playlists and broadcasts the results locally.
 */
public class Audio522890_PlaylistManager extends IntentService
{
    /**
     * Shared prefix for the service actions and, through BROADCAST_ACTION_PREFIX, for the
     * broadcast actions; getActionPrefix exposes it to callers.
     */
    private static final String ACTION_PREFIX =
            "com.mivorio.dev546104.app962101.Audio522890.PlaylistManager.";

    // Name of the preferences file that holds the last status
    private static final String PREFS_NAME =
            "com.mivorio.dev546104.app962101.Audio522890.PlaylistManager";

    /**
     * Prefix for the extra keys of both incoming intents and outgoing broadcasts.
     */
    private static final String EXTRA_PREFIX =
            "com.mivorio.dev546104.app962101.PlaylistManager.";

    // Actions that can be sent to this service.
    //
    // Loads a playlist from file
    private static final String ACTION_LOAD  = ACTION_PREFIX + "action.LOAD";
    // Expands the current playlist
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    // Saves a playlist to file
    private static final String ACTION_SAVE  = ACTION_PREFIX + "action.SAVE";
    // Cancels; if there is a pending or current task then it should be cancelled.
    private static final String ACTION_CANCEL  = ACTION_PREFIX + "action.CANCEL";

    // Parameters passed in as Intent extras
    private static final String EXTRA_FILENAME   =
            EXTRA_PREFIX + "extra.FILENAME";
    /**
     * Read with a default of one day when absent; zero or a negative value turns the age check in
     * loadPlaylist off.
     */
    private static final String EXTRA_MAX_AGE_MILLIS  =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * First of the four array resource ids used by ACTION_EXPAND; the arrays are passed to the
     * expander as files, titles, descriptions and track types, and each id defaults to 0.
     */
    private static final String EXTRA_FILES_RES_ID  =
            EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID  =
            EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID  =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID  =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Only read when the filename extra is not an empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING  =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    // Parameters passed with broadcasts
    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /**
     * Carries the PlaylistStatus constant name, taken from the status field when the broadcast is
     * built.
     */
    private static final String EXTRA_STATUS   =
            EXTRA_PREFIX + "extra.STATUS";

    // Broadcast actions
    private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";

    /**
     * Sent when a playlist is not loaded
     */
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";

    /**
     * Sent when a playlist is loaded
     */
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";

    /**
     * Sent when a playlist is expanded
     */
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";

    /**
     * Sent when a playlist is saved
     */
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED =
            BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";

    /**
     * Sent when something went wrong during a load/expand/save.
     * The "status" is checked to determine what happened.
     *
     * @see PlaylistStatus
     */
    private static final String BROADCAST_ACTION_ERROR =
            BROADCAST_ACTION_PREFIX + "ERROR";

    /**
     * Obtained in onCreate; every broadcast of this service goes through it, so results stay
     * inside the app process.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Static so it outlives the service instance, which IntentService stops once its queue is
     * empty; set after each successful load or expand and read by expand and save.
     */
    private static Playlist currentPlaylist;

    // The playlist loader that this class delegates to
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Volatile like loader because onStartCommand and onDestroy read these on the main thread
     * while onHandleIntent writes them on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * In-memory copy of the last status; setStatus also writes it to preferences, and
     * broadcastError and the not-loaded broadcast read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by a cancel request in onStartCommand and never cleared, so any load or expand this
     * instance handles afterwards reports cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Passes the name that IntentService gives its worker thread.
     */
    public Audio522890_PlaylistManager() {
        super("Audio522890_PlaylistManager");
    }

    // --------------------
    // ACTION HELPERS
    // --------------------
    
    /**
     * Builds an Intent to load the playlist with the given filename.
     * A max age of 0 is passed, so the playlist is loaded without checking its age.
     *
     * @return Intent the intent that this service can be started with
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent naming this service class; the action string only steers the dispatch in
        // onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio522890_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero disables the staleness check; without this extra the one-day default in
        // onHandleIntent would apply.
        intent.putExtra(EXTRA_MAX_AGE_MILLIS, 0L);
        return intent;
    }

    /**
     * Loads the playlist stored under the given filename.
     * If maxAgeMillisecs is > 0 and the stored playlist is older, it is not parsed.
     * 
     * @return Playlist the parsed playlist or null on failure
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // Kept in the field rather than a local so a cancel request or onDestroy can reach the
        // running loader.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }
        PlaylistStatus errorStatus = null;
        try {
            // Taken before loading so the age is measured from when the request started.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled load returns null without setting a status; onHandleIntent then sees
            // isCancelled and records CANCELLED_LOADING.
            if (loader.hasFailed() || loader.isCancelled()) {
                //  Already done - do nothing
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            long lastModified = loader.timestamp;
            long age = now - lastModified;
            // With the default limit of 86,400,000 ms, a playlist written 90,000,000 ms ago is
            // STALE, and a timestamp later than now gives a negative age that is also STALE; with
            // a limit of 0 any age passes.
            if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            //  Turns out the playlist is good!
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // The audio service is notified here, before onHandleIntent checks for cancellation
            // and sends PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(playlist);
        }
        catch (FileNotFoundException e) {
            // FileNotFoundException has to be caught ahead of its superclass IOException; a
            // missing file gets its own NOT_FOUND status.
            errorStatus = PlaylistStatus.NOT_FOUND;
        }
        catch (IOException e) {
            e.printStackTrace();
            errorStatus = PlaylistStatus.ERROR_LOADING;
        }
        // On either exception playlist is still null, so the caller sends PLAYLIST_NOT_LOADED
        // carrying this status.
        if (errorStatus != null) {
            setStatus(errorStatus);
        }
        return playlist;
    }

    /**
     * Reads the status persisted by saveStatus, giving UNKNOWN when none has been written yet; it
     * works from any context without a running service.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // The stored string is a constant name written by saveStatus and is turned back into
            // the enum with valueOf.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Package-level setter so other classes can supply the playlist that expand and save act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist newPlaylist, String filename) {
        // Null or empty inputs fail at once with ERROR_SAVING and an error broadcast instead of
        // reaching the loader.
        if (newPlaylist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // A loader wrapping the playlist does the writing; it replaces any loader left from an
        // earlier load, so a cancel request now targets this save.
        loader = new Playlist.PlaylistLoader(newPlaylist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
            // Returning here means the error status and broadcast below run only when save threw
            // IOException.
            return;
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Every status change is written to preferences at once, so readStatus in other components
        // sees it.
        saveStatus("STATUS", status);
    }

    private void broadcastSaved(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(localIntent);
    }

    /**
     * commit writes synchronously on the worker thread, so the status is stored before the next
     * step or broadcast.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ACTION_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the status field, so each caller sets its error status before calling this.
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(localIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    // --------------------
    // LIFECYCLE
    // --------------------
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A load still running or pending is marked cancelled when the service is destroyed,
        // except while the status is SAVING, when the loader is left alone.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is recorded before the filename is checked, so isLoading reports true from
            // the start of the request.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day when the extra is absent; createLoadIntent always sends 0.
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, DateUtils.DAY_IN_MILLIS);
            Playlist playlist;
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            playlist = loadPlaylist(filename, maxAgeMillisecs);
            // Loading may have been cancelled while it was running.
            if (cancelled ||
                    (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                // Cancellation takes priority over a loaded playlist: it is neither stored as
                // current nor broadcast.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    //  Notify anyone that cares
                    Intent localIntent = new Intent();
                    localIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The playlist becomes current before the broadcast goes out, so receivers can
                    // fetch it with getCurrentPlaylist.
                    setCurrentPlaylist(playlist);
                    localIntent.putExtra(EXTRA_FILENAME, filename);
                    localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(localIntent);
                }
            }
            else {
                Intent localIntent = new Intent();
                localIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries the status loadPlaylist left behind, such as STALE, NOT_FOUND or
                // ERROR_LOADING.
                localIntent.putExtra(EXTRA_STATUS, status.name());
                localIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(localIntent);
            }
        } else {
            if (ACTION_EXPAND.equals(action)) {
                // Expansion needs a current playlist from an earlier load, expand or
                // setCurrentPlaylist call.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist originalPlaylist = getCurrentPlaylist();
                if (originalPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist playlist = null;
                // Captured so cancel and error broadcasts can name the playlist being expanded.
                String playlistId = originalPlaylist.id;
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;
                // A null filename also passes this check; if saving is then requested,
                // savePlaylist rejects it with ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                // Cancellation is checked both before and after expanding.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else {
                    if (originalPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(originalPlaylist.id,
                                    originalPlaylist.title);
                            // Publishing the local in the field lets a cancel request stop the
                            // expander while expand runs.
                            this.expander = expander;
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expander is seeded with the current playlist's feed fields before
                                // expand receives the resource arrays.
                                expander.author = originalPlaylist.author;
                                expander.description = originalPlaylist.description;
                                expander.artwork = originalPlaylist.artwork;
                                expander.link = originalPlaylist.link;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }
                // Second check: a cancel that arrived while expand ran is reported instead of the
                // result.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The audio service hears of the expanded playlist before it becomes current
                    // and is broadcast.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(localIntent);
                    }
                    // The save runs after the EXPANDED broadcast and sets its own SAVING, SAVED or
                    // ERROR_SAVING status.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist once its inputs pass.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while onHandleIntent is still busy with an earlier request.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still handed to super and queued like any other.
        return super.onStartCommand(intent, flags, startId);
    }
}
