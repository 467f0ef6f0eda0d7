/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time. It reports each outcome to the app through local broadcasts. onHandleIntent dispatches on
 * the action: LOAD reads a file into the static currentPlaylist, EXPAND builds a new playlist from
 * currentPlaylist plus four string-array resources and may save it, and SAVE writes
 * currentPlaylist to a file. CANCEL is handled in onStartCommand on the main thread, which is why
 * loader, expander and cancelled are volatile. Every state change goes through setStatus, which
 * also stores the status name in private SharedPreferences so that other components can read it
 * through the static helpers.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio522684_PlaylistManager extends IntentService {
	// General constants
    public static String getActionPrefix() {
    	// Every action string is this prefix plus a suffix, so ACTION_LOAD ends in "action.LOAD".
    	// The extras below use their own prefix, which lacks the "Audio522684" segment.
    	return "com.mivorio.dev546104.app962101.Audio522684.PlaylistManager.";
    }

    // Actions - either requested as intents, or broadcast as intents

    // Intent actions - requested by senders
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    // Broadcast actions - sent from this service to the application
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    /**
     * Unlike BROADCAST_PLAYLIST_LOADED, this carries a status name and the filename but no
     * playlist ID.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	 // Status sent as a broadcast extra
    private static final String EXTRA_STATUS =
            "com.mivorio.dev546104.app962101.PlaylistManager.extra.STATUS";
    // Extras sent with Intents between the app and the PlaylistManager
    private static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev546104.app962101.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILENAME =
            "com.mivorio.dev546104.app962101.PlaylistManager.extra.FILENAME";
    /**
     * A LOAD intent that lacks this extra gets a default of one day (86,400,000 ms), while
     * createLoadIntent always sets it to 0.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev546104.app962101.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * These four resource IDs are read with a default of 0 when the EXPAND intent omits them.
     */
    private static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev546104.app962101.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev546104.app962101.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev546104.app962101.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev546104.app962101.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * This is honoured only when the EXPAND intent's filename is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev546104.app962101.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * This is assigned in onCreate, and every broadcast helper depends on it.
	 */
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * This is static, so it outlives a service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist. Only a successful load or expand replaces it
	 * here.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * The worker thread writes this field while onStartCommand and onDestroy read it on the main
	 * thread. savePlaylist also reuses it for writing.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * This is set only by CANCEL and nothing here clears it. For the rest of this instance's life,
	 * a LOAD that reaches loadPlaylist reports CANCELLED_LOADING and an EXPAND with a current
	 * playlist reports CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;

	// Must have constructor, since manifest requires the service
    public Audio522684_PlaylistManager() {
        // IntentService uses this string as the name of its worker thread.
        super("Audio522684_PlaylistManager");
    }

    @Override
	public void onCreate(){
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

    /**
     * While status is SAVING the loader is left alone, so an in-progress write can finish.
     * Otherwise a pending or running loader is cancelled by setting its state directly, and the
     * expander through cancel().
     */
    @Override
	public void onDestroy() {
    	// Don't cancel a save if it's already in progress
    	if (status != PlaylistStatus.SAVING && loader != null
    			&& (loader.isPending() || loader.isRunning())) {
    		loader.state = Playlist.PlaylistLoader.State.CANCELLED;
    	}
    	if (expander != null && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
    	super.onDestroy();
    }

	/**
	 * This runs on the main thread, so CANCEL takes effect while a long load or expand is still
	 * running on the worker. The intent is still passed to super and queued, but no branch in
	 * onHandleIntent matches it.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
            	if (loader != null) {
            		loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            	}
            	if (expander != null) {
            		expander.cancel();
            	}
        		stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

	/**
	 * This builds an explicit LOAD intent for this service. The max age of 0 means loadPlaylist
	 * never treats the result as stale.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(Audio522684_PlaylistManager.ACTION_LOAD, null,
				context, Audio522684_PlaylistManager.class);
		result.putExtra(Audio522684_PlaylistManager.EXTRA_FILENAME, filename);

		// A max age of 0 disables the staleness check.
		long maxAge = 0;
		result.putExtra(Audio522684_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAge);
		return result;
	}

	/**
	 * Returns the playlist only if it loaded, was neither cancelled nor failed, and is fresh;
	 * otherwise null. Status is then STALE, NOT_FOUND or ERROR_LOADING, or stays LOADING after a
	 * cancel.
	 */
	private Playlist loadPlaylist(String loadFilename, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		Playlist result = null;
		if (loader != null) {
			try {
				// Time is captured before load(), so the load's own duration is not counted toward
				// the playlist's age.
				long now = System.currentTimeMillis();

				loader.load(this, loadFilename);
				if (loader.isCancelled() || loader.hasFailed()) {
					// Nothing to hand out.
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// For example, with now = 10,000 and timestamp = 4,000 the age is 6,000. A max
					// age of 5,000 gives STALE, while 0 or 6,000 gives FRESH. A negative age
					// (timestamp in the future) counts as stale unless maxAgeMillis <= 0.
					long playlistAge = now - loader.timestamp;
					if (maxAgeMillis <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillis)) {
						// The playlist is fresh
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService learns of the playlist here, before onHandleIntent stores
						// it in currentPlaylist and broadcasts.
						AudioService.onPlaylistLoaded(result);
					} else {
						// The playlist is stale
						setStatus(PlaylistStatus.STALE);   
					}
				}
			} catch (FileNotFoundException fnfe) {
		    	// This catch must come before the IOException one because FileNotFoundException is
		    	// a subclass of it.
		    	setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
		    	ioe.printStackTrace();
		    	setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
	    return result;
	}

	/**
	 * Null or empty input sets ERROR_SAVING and sends an error whose filename extra is omitted
	 * when null. Otherwise the playlist is wrapped in a new loader and written out.
	 */
	private void savePlaylist(Playlist playlistToSave, String saveFilename) {
		if (playlistToSave == null || saveFilename == null || "".equals(saveFilename)) {
	    	setStatus(PlaylistStatus.ERROR_SAVING);
	    	broadcastError(saveFilename, null);
		} else {
	    	// SAVING is set before the loader is replaced, so an onDestroy arriving mid-write
	    	// skips cancelling it.
	    	setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if (loader != null) {
				try {
					loader.save(this, saveFilename);
			    	setStatus(PlaylistStatus.SAVED);
			    	broadcastPlaylistSaved(saveFilename);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
			    	broadcastError(saveFilename, null);
				}
			}
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

        		Playlist playlist = null;
            	
            	if (filename == null || filename.equals("")) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            	} else {
                	playlist = loadPlaylist(filename, maxAgeMillis);
                	// Cancellation is checked after the load, and a loaded playlist is then
                	// discarded, leaving currentPlaylist unchanged. A cancelled expander left over
                	// from an earlier EXPAND also lands here.
                	if (cancelled
            				|| (loader != null && loader.isCancelled())
            				|| (expander != null && expander.isCancelled())) {
            			setStatus(PlaylistStatus.CANCELLED_LOADING);
                    	broadcastError(filename, null);
                	} else {
                		if (playlist != null) {
                    		// broadcast LOADED, FILENAME, PLAYLIST_ID
                    		if (playlist != null) {
        	            		Intent broadcast = new Intent();
        	            		broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
        	            		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        	            		currentPlaylist = playlist;
        	            		broadcast.putExtra(EXTRA_FILENAME, filename);
        	            		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        	            		localBroadcastManager.sendBroadcast(broadcast);
                    		}
            			} else {
                    		// broadcast NOT_LOADED, STATUS, FILENAME - no playlist ID
            				Intent broadcast = new Intent();
    	            		broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
    	            		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    	            		// Here status holds the reason loadPlaylist set, for example STALE or
    	            		// NOT_FOUND.
    	            		broadcast.putExtra(EXTRA_STATUS, status.name());
    	            		broadcast.putExtra(EXTRA_FILENAME, filename);
    	            		localBroadcastManager.sendBroadcast(broadcast);
            			}
					}
            	}
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);

            	// EXPAND works only on whatever the last successful load, expand or
            	// setCurrentPlaylist left here. With none, it reports ERROR_EXPANDING with no
            	// filename or ID.
            	Playlist playlistToExpand = currentPlaylist;
            	if (playlistToExpand != null) {
	            	String playlistId = playlistToExpand.id;
	            	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            	String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
	            	// A missing filename (null) passes the empty-string test. If the flag is true,
	            	// savePlaylist then reports ERROR_SAVING for it.
	            	boolean saveAfterExpanding = (
	        					!"".equals(saveFilename) &&
	            				intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

	            	Playlist expandedPlaylist = null;
	            	// This cancel check happens before any resource work, and the early return
	            	// skips the result handling below.
	            	if (cancelled) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, playlistToExpand.id);
	                	return;
	                } else {
						if (playlistToExpand != null) {
							Resources resources = getResources();
		
							if (resources != null) {
								// The expander is stored in the field before expand() runs, so a
								// CANCEL on the main thread can reach it mid-expansion.
								expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
								if (expander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									// Copying these fields carries the source playlist's
									// description, artwork, author and link into the built
									// playlist.
									expander.description = playlistToExpand.description;
									expander.artwork = playlistToExpand.artwork;
									expander.author = playlistToExpand.author;
									expander.link = playlistToExpand.link;
		
									expandedPlaylist = expander.expand(files, titles, descriptions,
											trackTypes).build();
								}
							}
			
						}
					}
					// Cancellation takes precedence over a non-null result, so a partial playlist
					// is never stored, broadcast or saved.
					if (expander != null && expander.isCancelled()) {
			    		// don't save the expanded playlist - It was partial.
			        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			        	broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
			        	setStatus(PlaylistStatus.EXPANDED);
			        	// The order is: notify AudioService, replace currentPlaylist, broadcast
			        	// EXPANDED, and then optionally save the expanded playlist.
			        	AudioService.onPlaylistExpanded(expandedPlaylist);
			    		if (expandedPlaylist != null) {
		            		Intent broadcast = new Intent();
		            		broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
		            		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		            		currentPlaylist = expandedPlaylist;
		            		broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		            		localBroadcastManager.sendBroadcast(broadcast);
			    		}
		            	if (saveAfterExpanding) {
		            		savePlaylist(expandedPlaylist, saveFilename);
		            	}
					} else {
			        	setStatus(PlaylistStatus.ERROR_EXPANDING);
			        	broadcastError(null, playlistId);
					}
            	} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	// savePlaylist sets SAVING again, or ERROR_SAVING when there is no current
            	// playlist or filename.
            	setStatus(PlaylistStatus.SAVING);

            	Playlist playlistToSave = currentPlaylist;
            	String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
            	savePlaylist(playlistToSave, saveFilename);
            }
		}
	}

	/**
	 * Each change goes both to the volatile field, read by broadcastError, and to preferences,
	 * read by getStatus from any ContextWrapper.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		putStatus("STATUS", newStatus);
	}

    private void putStatus(String key, PlaylistStatus theStatus) {
    	SharedPreferences prefs = getSharedPreferences("com.mivorio.dev546104.app962101.Audio522684.PlaylistManager",
    			MODE_PRIVATE);
    	if (prefs != null) {
	    	SharedPreferences.Editor editor = prefs.edit();
	    	if (editor != null) {
	    		editor.putString(key, theStatus.name());
				// commit() writes synchronously, so a receiver of the broadcast that follows and
				// calls getStatus already sees the new value.
				editor.commit();
	    	}
    	}
    }

	// Returns UNKNOWN if no status has been stored.
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev546104.app962101.Audio522684.PlaylistManager",
				MODE_PRIVATE);
    	if (prefs != null) {
    		if (prefs.contains("STATUS")) {
	    		String statusName = prefs.getString("STATUS", result.name());
	    		result = PlaylistStatus.valueOf(statusName);
    		}
    	}
    	return result;
    }

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(broadcast);
	}    

	/**
	 * The current status is always included, while the filename and ID are added only when
	 * non-null. Callers pass null for whichever one they lack.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// include status in case the receiver needs more detailed information
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		localBroadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * This is true during EXPANDING as well as LOADING.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * This also counts EXPANDING, so callers treat an expansion as possibly saving before the
	 * SAVING status is actually reached.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * The next EXPAND or SAVE works on the playlist stored here.
	 */
	static void setCurrentPlaylist(Playlist playlistInProgress) {
		currentPlaylist = playlistInProgress;
	}
}
