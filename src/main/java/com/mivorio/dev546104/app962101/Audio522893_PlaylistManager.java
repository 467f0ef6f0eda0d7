/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent's action, and reports each outcome as a local broadcast. Every step writes
 * its PlaylistStatus both to the volatile status field and to a private SharedPreferences entry
 * under "STATUS", so the static helpers can read progress from any context. A successful load
 * stores its result in the static lastPlaylist, and expand and save both work on that stored
 * playlist, so a load or setLastPlaylist must come first. Cancel intents are acted on in
 * onStartCommand on the main thread, which marks the running loader or expander cancelled, and
 * onHandleIntent checks those flags once the work returns.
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
 * Manages playlists.
 * <p>
 * Loads, expands and saves playlists in the background, depending on the action received in onHandleIntent,
 * and reports the results with local broadcasts.
 */
public class Audio522893_PlaylistManager extends IntentService {

    /**
     * Set in onCreate and used for every outcome broadcast, so receivers must register with this
     * same local manager.
     */
    private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy read these on the main thread to cancel work
	 * that onHandleIntent started on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader fileStore;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent; once true, every later load and expand handled by this service
	 * instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives the service instance and is shared with callers through
	 * getLastPlaylist and setLastPlaylist.
	 */
	private static Playlist lastPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private static final String PREFERENCES_NAME = "com.mivorio.dev546104.app962101.Audio522893.PlaylistManager";
	private static final String ACTION_PREFIX = "com.mivorio.dev546104.app962101.Audio522893.PlaylistManager.";
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String EXTRA_PREFIX = "com.mivorio.dev546104.app962101.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Creates the service; its worker thread is named after the class.
     */
    public Audio522893_PlaylistManager() {
        super("Audio522893_PlaylistManager");
    }

	/**
	 * Create an intent to load a playlist. The caller should start this intent asynchronously using the startService method with
	 * the result from this method.
     *
     * @param context The context in which to create the intent
     * @param filename The name of the file that contains the playlist
	 *
     * @return The intent to load a playlist.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio522893_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check in loadPlaylist, which compares only positive
		// values; an intent without this extra gets the one-day default in onHandleIntent.
		intent.putExtra(EXTRA_MAX_AGE, (long) 0);
		
		return intent;
	}

    /**
     * Loads the given playlist from its file. If maxAgeMillis is positive and the stored playlist is older than that,
     * nothing is returned and the status is set to STALE.
     *
     * @param filename     The name of the file with the playlist contents
     * @param maxAgeMillis The maximum age in milliseconds that the stored playlist may have
     *
     * @return The loaded playlist or null if it was not loaded.
     */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Stays null when the loader is cancelled or fails, the file is stale or missing, or
		// reading throws.
		Playlist playlist = null;
		
		// Kept in the field rather than a local so that a cancel arriving on the main thread can
		// reach the loader.
		fileStore = new Playlist.PlaylistLoader();
		
		if (fileStore != null) {
			try {
				// Taken before the load, so the time spent reading is not added to the playlist's
				// age.
				long now = System.currentTimeMillis();
				
				fileStore.load(this, filename);

				// A loader that ends cancelled or failed yields null. A failed one gives
				// ERROR_LOADING; a cancelled one leaves the status as it was, which is LOADING
				// when called from onHandleIntent.
				if (fileStore.isCancelled() || fileStore.hasFailed()) {
					if (fileStore.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					long age = now - fileStore.timestamp;

					// With a max age of 86,400,000 ms, a timestamp 1,000 ms old is fresh and one
					// 90,000,000 ms old is stale; a negative age, from a timestamp later than now,
					// also counts as stale.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = fileStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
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
	 * Reads the value setStatus persists, so it reflects the last step even after the service is
	 * gone; with nothing stored it gives UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Lets callers supply the playlist that a later expand or save acts on, without loading it
	 * first.
	 */
	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}
	
	/**
	 * A null list, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
	 * error broadcast; a successful save returns early after its SAVED broadcast.
	 */
	private void savePlaylist(Playlist list, String filename) {
		if (list != null && filename != null && !"".equals(filename)) {
			// While the status is SAVING, onDestroy leaves this loader alone instead of marking it
			// cancelled.
			setStatus(PlaylistStatus.SAVING);
			fileStore = new Playlist.PlaylistLoader(list);
			if (fileStore == null) {
				return;
			}
			try {
				fileStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				sendSavedBroadcast(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}


	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A load still pending or running is marked cancelled directly; a save in progress is
		// allowed to finish.
		if (status != PlaylistStatus.SAVING && fileStore != null && (fileStore.isRunning() || fileStore.isPending())) {
			fileStore.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	private void sendSavedBroadcast(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * The field and the stored copy are always updated together, so the instance and readStatus
	 * agree.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus("STATUS", status);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so a readStatus made right after this returns
				// already sees the new value.
				editor.commit();
			}
		}
	}

	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status tells receivers which step failed, for example CANCELLED_LOADING or
		// ERROR_EXPANDING.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the max age is one day: 24*60*60*1000 = 86,400,000 ms.
				long maxage = intent.getLongExtra(EXTRA_MAX_AGE, 24*60*60*1000);
				if (filename != null && !"".equals(filename)) {
					Playlist list = loadPlaylist(filename, maxage);
					// A cancel request, a cancelled loader, or a cancelled expander all
					// end the load as CANCELLED_LOADING, even if a playlist was read.
					if (cancelled || (fileStore != null && fileStore.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					} else if (list != null) {
						if (list != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            lastPlaylist = list;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, list.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// Reached for stale, missing or failed files; the status extra carries
						// STALE, NOT_FOUND or ERROR_LOADING to tell them apart.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Takes a snapshot of the shared playlist; the expanded result replaces it only on
				// success.
				Playlist originalPlaylist = lastPlaylist;
				Playlist list = null;
				if (originalPlaylist != null) {
					String playlistId = originalPlaylist.id;
					int fileListId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titleListId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionListId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypeListId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test when the extra is true; savePlaylist then
					// rejects it with ERROR_SAVING.
					boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// Expand the playlist.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, originalPlaylist.id);
						return;
					} else if (originalPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// Kept in the field so a cancel can reach it; the original's metadata
							// is copied onto it before expanding.
							expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
							if (expander != null) {
								// The four resource arrays are passed side by side to expand, one
								// entry each per track.
								String[] fileList = resources.getStringArray(fileListId);
								String[] titleList = resources.getStringArray(titleListId);
								String[] descriptionList = resources.getStringArray(descriptionListId);
								String[] trackTypeList = resources.getStringArray(trackTypeListId);
								expander.author = originalPlaylist.author;
								expander.description = originalPlaylist.description;
								expander.artwork = originalPlaylist.artwork;
								expander.link = originalPlaylist.link;
								list = expander.expand(fileList, titleList, descriptionList, trackTypeList).build();
							}
						}
					}

					// A cancelled expander wins over any list it already built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					} else if (list != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(list);
						if (list != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing lastPlaylist before the save means the expanded playlist,
                            // not the original, is the one written to the file.
                            lastPlaylist = list;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, list.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (save) {
							// savePlaylist sends its own SAVED or error broadcast after the
							// EXPANDED one.
							savePlaylist(list, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					}
				} else {
					// No playlist has been loaded or set, so there is nothing to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself and then either SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (fileStore != null) {
					fileStore.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service runs onDestroy, which repeats the cancel for any loader or
				// expander still pending or running.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * These checks read the stored status, so callers can use them without any reference to a
	 * running service.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return PlaylistStatus.EXPANDING == readStatus(contextWrapper);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
	}
	
}
