/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, choosing the job
 * from the incoming intent's action, and reports each outcome as a local broadcast whose action
 * begins with getActionPrefix(). Each job records its progress as a PlaylistStatus, both in a
 * volatile field and in private SharedPreferences, so other components can poll it through
 * readStatus and the is... helpers. A loaded or expanded playlist is kept in a static field, so a
 * later EXPAND or SAVE intent, which carries no playlist, works on it; EXPAND therefore needs a
 * playlist set earlier by a LOAD or by setSharedPlaylist. Cancel intents are caught in
 * onStartCommand on the main thread, before queueing, and flag the running loader or expander.
 */
package com.mivorio.dev546104.app962101;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio523159_PlaylistManager extends IntentService {
	/**
	 * LOAD, EXPAND and SAVE are dispatched in onHandleIntent; CANCEL is acted on in
	 * onStartCommand.
	 */
	private static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev546104.app962101.Audio523159.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev546104.app962101.Audio523159.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev546104.app962101.Audio523159.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL_PLAYLIST = "com.mivorio.dev546104.app962101.Audio523159.PlaylistManager.action.CANCEL";

	/**
	 * Read with getLongExtra; when absent the load path defaults to one day, and zero or a
	 * negative value turns the age check off.
	 */
	private static final String EXTRA_MAX_AGE = "com.mivorio.dev546104.app962101.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev546104.app962101.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev546104.app962101.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev546104.app962101.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev546104.app962101.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = "com.mivorio.dev546104.app962101.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.mivorio.dev546104.app962101.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev546104.app962101.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev546104.app962101.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Stored under PREFS_NAME as the enum constant's name, so readStatus can turn it back with
	 * valueOf.
	 */
	private static final String KEY_STATUS = "STATUS";
	private static final String PREFS_NAME = "com.mivorio.dev546104.app962101.Audio523159.PlaylistManager";


	/**
	 * Puts a max age of 0, so the one-day default in onHandleIntent never applies and the stored
	 * playlist's age is not checked.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio523159_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}

	/**
	 * Loads the playlist from the given source
	 * @param filename
	 * @param maxAgeMilliSecs
	 * @return The loaded playlist, or null if it is stale, cancelled or could not be loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist loadedPlaylist = null;
		// A new loader replaces playlistStore on every load, so onDestroy and a cancel request act
		// on the latest one.
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			PlaylistStatus loadingStatus;
			try {
				// Taken before load, so a timestamp written after this moment gives a negative
				// age, which counts as stale.
				long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					// Not cancelled or error

					long age = (now - playlistStore.timestamp);
					// Example: maxAge 86,400,000 ms and a playlist stored 90,000,000 ms ago gives
					// age > maxAge, so STALE is set and null returned.
					if (maxAgeMilliSecs > 0) {
						// A max age is specified in the arguments

						if (age < 0 || age > maxAgeMilliSecs) {
							// Playlist is stale
							setStatus(PlaylistStatus.STALE);
							return loadedPlaylist;
						}
					}

					// Load from the store.
					loadedPlaylist = playlistStore.getPlaylist(this);

					setStatus(PlaylistStatus.FRESH);

					// AudioService hears of the playlist before onHandleIntent sends
					// PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(loadedPlaylist);
				} else if (playlistStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				// A cancelled read returns null without setting a status, so the status stays as
				// the caller set it; a failed one gives ERROR_LOADING.
				return loadedPlaylist;
			}
			catch (FileNotFoundException fnf) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get its own NOT_FOUND status.
				loadingStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException io) {
				io.printStackTrace();
				loadingStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(loadingStatus);
		}
		return loadedPlaylist;
	}

	/**
	 * Reads the current status from persistent storage
	 * @param context
	 * @return Current status of PlayList Loading Action
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Gives UNKNOWN when the key has never been written; valueOf throws
		// IllegalArgumentException if the stored string is not a constant name.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(KEY_STATUS)) {
				String statusString = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusString);
			}
		}
		return status;
	}

	/**
	 * Returns the Action prefix that should be prepended to all receiver action filter Strings
	 */
	public static String getActionPrefix() {
		// Action constants and every broadcast action ("broadcast.ERROR",
		// "broadcast.PLAYLIST_LOADED", ...) start with this string, so receivers build their
		// filters from it.
		return "com.mivorio.dev546104.app962101.Audio523159.PlaylistManager.";
	}

	/**
	 * Expander of the current expand request
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;

	public Audio523159_PlaylistManager() {
		super("Audio523159_PlaylistManager");
	}

	/**
	 * These volatile fields are written on the worker thread and read from onStartCommand and
	 * onDestroy on the main thread; cancelled is never reset, so it affects every later request to
	 * this instance.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader playlistStore;
	/**
	 * Set in onCreate, which runs before any intent is handled, so every broadcast below has a
	 * manager.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster;

	@Override
	public void onCreate() {
		super.onCreate();

		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While a save is in progress the loader is left alone, so a save is not marked cancelled;
		// the expander is cancelled in any case.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null) {
				if (playlistStore.isPending() || playlistStore.isRunning()) {
					// The task is loading
					playlistStore.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				// Persisted first, so isLoadingOrExpanding is true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE,
						DateUtils.DAY_IN_MILLIS);
				// An empty or missing filename skips loading; with null, the error broadcast has
				// no filename extra.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
					// Checked after loading, so a cancel that arrived mid-load overrides even a
					// loaded playlist and the shared playlist is left unchanged.
					if (cancelled || playlistStore != null && playlistStore.isCancelled()
							  || playlistExpander != null && playlistExpander.isCancelled()) {
						// Cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist == null) {
						// The status extra is whatever loadPlaylist left, such as STALE, NOT_FOUND
						// or ERROR_LOADING.
						Intent broadcast = new Intent();
						broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcast);
					} else if (loadedPlaylist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before sending, so a receiver can fetch the playlist with
						// getSharedPlaylist using the id in the broadcast.
						Audio523159_PlaylistManager.setSharedPlaylist(loadedPlaylist);
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID,
								loadedPlaylist.id);
						broadcaster.sendBroadcast(broadcast);
					}
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);
				Playlist initialPlaylist = Audio523159_PlaylistManager.getSharedPlaylist();
				if (initialPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String playlistId = initialPlaylist.id;
					// Missing ids default to 0, and getStringArray with an id that names no array
					// throws Resources.NotFoundException.
					int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);

					// A null filename passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					boolean saveAfterExpanding =
							!"".equals(filename)
									  && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;
					// A cancel received earlier in this instance stops expansion before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, initialPlaylist.id);
						return;
					} else if (initialPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// Stored in the field so onStartCommand and onDestroy can cancel it
							// while expand runs.
							playlistExpander =
									new Playlist.PlaylistExpander(
											initialPlaylist.id,
											initialPlaylist.title);
							if (playlistExpander != null) {

								String[] files =
										res.getStringArray(filesResourceId);

								String[] titles =
										res.getStringArray(titlesResourceId);

								String[] descriptions =
										res.getStringArray(descriptionsResourceId);

								String[] trackTypes =
										res.getStringArray(trackTypesResourceId);

								// The constructor takes only id and title, so the remaining
								// metadata is copied by hand.
								playlistExpander.author =
										initialPlaylist.author;

								playlistExpander.artwork =
										initialPlaylist.artwork;

								playlistExpander.description =
										initialPlaylist.description;

								playlistExpander.link =
										initialPlaylist.link;

								expandedPlaylist = playlistExpander.expand(files, titles, descriptions,
										trackTypes).build();
							}
						}
					}
					// Cancellation takes priority over a built result, which is then dropped.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						// Cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told first; then the shared playlist is replaced and
						// PLAYLIST_EXPANDED sent.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							setSharedPlaylist(expandedPlaylist);
							broadcast.putExtra(EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);
							broadcaster.sendBroadcast(broadcast);
						}
						// Saving follows the EXPANDED broadcast, moving the status on to SAVING
						// and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						// Expanded Playlist is null
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever is currently shared; if nothing is, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(getSharedPlaylist(), filename);
			} else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent arrives, so a cancel reaches a job the
		// worker is still running instead of waiting behind it.
		boolean cancelRequest = intent != null && ACTION_CANCEL_PLAYLIST.equals(intent.getAction());
		if (cancelRequest) {
			cancelled = true;
			if (playlistStore != null) {
				playlistStore.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// stopSelf leads to onDestroy, which cancels again; super still queues the cancel
			// intent, which onHandleIntent ignores.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}


	/**
	 * Static, so it is shared by every instance of this service in the process and is not
	 * persisted.
	 */
	private static Playlist sharedPlaylist;

	/**
	 * Returns the Playlist that is currently under management
	 * @return Current Playlist
	 */
	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	/**
	 * Sets playlist under management
	 * @param playlist
	 */
	static void setSharedPlaylist(Playlist playlist) {
		Audio523159_PlaylistManager.sharedPlaylist = playlist;
	}

	/**
	 * Saves the Playlist
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		// Null playlist, null or empty filename, and an IOException from save all end in
		// ERROR_SAVING below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Replacing playlistStore with the saving loader is why onDestroy checks for SAVING
			// before cancelling it.
			playlistStore =
				new Playlist.PlaylistLoader(playlist);
			if (playlistStore != null) {
				try {
					playlistStore.save(this, filename);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException ie) {
					ie.printStackTrace();
				}
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * True if the stored status is expanding
	 * @param context
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * True if the stored status is loading or expanding
	 * @param context
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus ps = readStatus(context);
		return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
	}

	/**
	 * True if the stored status is saving or expanding
	 * @param context
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus ps = readStatus(context);
		return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
	}

	/**
	 * Sets the current status and persists it
	 * @param status
	 */
	private void setStatus(PlaylistStatus status) {
		// The field feeds the status extra of broadcasts; the persisted copy serves readStatus
		// from other components.
		this.status = status;
		persistStatus(KEY_STATUS, status);
	}

	/**
	 * Saves a key-value pair to persistent storage
	 * @param key
	 * @param value
	 */
	private void persistStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the stored status is in place before any
				// following broadcast is sent.
				editor.commit();
			}
		}
	}

	/**
	 * Fires a Broadcast indicating that the Playlist has been saved
	 * @param filename
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Broadcasts errors
	 * @param filename
	 * @param plistId
	 */
	private void broadcastError(String filename, String plistId) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the most recent setStatus value, such as CANCELLED_LOADING or ERROR_SAVING, so
		// receivers can tell failures apart.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (plistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, plistId);
		}
		broadcaster.sendBroadcast(intent);
	}
}
