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
 * Background worker for playlist load, expand and save requests. IntentService runs onHandleIntent
 * for one intent at a time on a worker thread, so these jobs never overlap. CANCEL is caught
 * earlier, in onStartCommand. Results go out as local broadcasts, and each status is persisted by
 * name so other components can query it through the static helpers.
 */
public class Audio523064_PlaylistManager extends IntentService {

	public static String getActionPrefix() {
		return "com.mivorio.dev546104.app962101.Audio523064.PlaylistManager.";
	}
	/**
	 * Intent action for loading a playlist from a file.
	 * Consumed by this service.
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

	/**
	 * Intent action for expanding the current playlist in the background
	 * using the string array resources given as extras.
	 * Consumed by this service.
	 */
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

	/**
	 * Cancels loading or expanding.
	 * Consumed by this service.
	 */
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	/**
	 * Saves the current playlist to the file named in {@link #EXTRA_FILENAME}.
	 * Consumed by this service.
	 */
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

	/**
	 * Broadcasted after a playlist is loaded.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";

	/**
	 * Broadcasted after a playlist was requested but not loaded.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Broadcasted after a playlist is expanded.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

	/**
	 * Broadcasted after a playlist is saved.
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

	/**
	 * Broadcasted if unable to load, expand or save a playlist, or if loading or expanding was cancelled.
	 */
	public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	/**
	 * Extra for intents containing a file name.  Also contained in broadcasts.
	 */
	public static final String EXTRA_FILENAME = "com.mivorio.dev546104.app962101.PlaylistManager.extra.FILENAME";
	/**
	 * Extra for intents containing the playlist id.  Also contained in broadcasts.
	 * The playlist itself can be retrieved from:
	 * <pre><code>
	 * static Playlist getCurrentPlaylist();
	 * </code></pre>
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev546104.app962101.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Extra for intents containing the {@link PlaylistStatus name of the playlist status enum}
	 * (.e.g, result of Enum.name()).
	 * {@link #BROADCAST_ERROR} and {@link #BROADCAST_PLAYLIST_NOT_LOADED} intents contain this extra.
	 * Values include but are not limited to
	 * <ul>
	 * <li>ERROR_LOADING</li>
	 * <li>ERROR_EXPANDING</li>
	 * <li>ERROR_SAVING</li>
	 * </ul>
	 */
	public static final String EXTRA_STATUS = "com.mivorio.dev546104.app962101.PlaylistManager.extra.STATUS";
	/**
	 * Intent extra {@link java.lang.Long} representing the maximum age (in milliseconds) legal before a
	 * playlist file is considered stale.
	 * After a playlist file is opened, its embedded <i>creation date</i> is compared with <i>now</i>.
	 * If the result is negative (i.e. the file says it was created in the future) or older than the
	 * value of this extra, the playlist is not loaded.
	 * Specify a zero or negative {@link java.lang.Long} value to bypass this age check.
	 * <dl><dt>Default value</dt><dd>24 hours</dd></dl>
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev546104.app962101.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Boolean intent extra.  If true the expanded playlist is saved to the file identified in
	 * the {@link #EXTRA_FILENAME} extra.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev546104.app962101.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Intent extra with the id of the string array resource holding the track files.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev546104.app962101.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * Intent extra with the id of the string array resource holding the track titles.
	 */
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev546104.app962101.PlaylistManager.extra.TITLES_RES_ID";
	/**
	 * Intent extra with the id of the string array resource holding the track descriptions.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev546104.app962101.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/**
	 * Intent extra with the id of the string array resource holding the track types.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev546104.app962101.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Helper function for constructing a Load Intent.
	 * @param context for creating the intent.
	 * @param filename of the playlist file to load.
	 * @return intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 turns the staleness check off, so a load started with this intent accepts
		// a file of any creation date.
		Intent load = new Intent(ACTION_LOAD, null, context, Audio523064_PlaylistManager.class);
		load.putExtra(EXTRA_FILENAME, filename);
		load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return load;
	}

	/**
	 * Only this class assigns it: through setCurrentPlaylist, or just before a loaded or expanded
	 * broadcast is sent.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Determines if an expansion is in progress.
	 * @param context from which to read the saved status.
	 * @return true if the saved status is EXPANDING.
	 */
	static boolean isExpanding(ContextWrapper context) {
		// Reads the persisted status rather than the instance field, so it works without a
		// reference to the running service.
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Determines if a load or expand operation is in progress.
	 * @param context from which to read the saved status.
	 * @return true if the saved status is LOADING or EXPANDING.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING ||
			   status == PlaylistStatus.EXPANDING; 
	}

	/**
	 * Determines if a save or expand operation is in progress.
	 * @param context from which to read the saved status.
	 * @return true if the saved status is SAVING or EXPANDING.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING ||
		       status == PlaylistStatus.EXPANDING; 
	}
	
	/**
	 * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
	 * them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager localBroadcastManager; 

	public Audio523064_PlaylistManager() {
		super("Audio523064_PlaylistManager");
	}

	// Attempt to load the playlist from a file.
	// If maxAgeMillisecs is positive and the file's creation date
	// lies in the future or more than maxAgeMillisecs in the past,
	// the playlist will be considered stale and not returned.
	//
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs ) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed header read returns null. A failed one gives ERROR_LOADING;
				// a cancelled one leaves the status unchanged.
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (!(loader.isCancelled() || loader.hasFailed())) {
					// Example: now 10000 and created 4000 give 6000. A max of 5000 makes it STALE,
					// and a max of 0 loads it. A future creation date gives a negative staleness,
					// which is rejected unless the check is off.
					long staleness = now - loader.timestamp;
					if (maxAgeMillisecs <= 0 || (staleness>=0 && staleness <=maxAgeMillisecs)) {
						playlist = loader.getPlaylist(this);

						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Read the current saved playlist status from the shared preferences.
	 * Return PlaylistStatus.UNKNOWN if never initialized.
	 * This status changes during loading, expanding, and saving.
	 * @param context from which to retrieve the status.
	 * @return the status.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = 
			context.getSharedPreferences("com.mivorio.dev546104.app962101.Audio523064.PlaylistManager", 
					Context.MODE_PRIVATE);
		
		if (prefs != null && prefs.contains("STATUS")) {
			String sStatus = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// The stored text must be a PlaylistStatus constant name. valueOf throws
			// IllegalArgumentException on anything else.
			status = PlaylistStatus.valueOf(sStatus);
		}

		return status;
	}

	// After a status change, save it to the shared preferences.
	// 
	private void setStatus(PlaylistStatus status) {
		// The field feeds the broadcasts and the preferences copy serves the static queries.
		// commit() writes synchronously, so readStatus sees the new value once this returns.
		this.status = status;
		saveStatus("STATUS", status);
	}

	// Save the playlist to the given file and broadcast the result.
	// 
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty file name skips writing and ends in ERROR_SAVING plus
		// an error broadcast carrying the name.
		if (playlist!=null && filename!=null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Kept in loader so cancel and onDestroy can reach the writer. onDestroy leaves it
			// alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader==null)
				return;

			try {
				loader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);

				broadcastPlaylistSaved(filename);

				// Returning here skips the error path below.
				return ;

			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		
		broadcastError(filename, null);
	}


	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// Clean up
		if (status !=PlaylistStatus.SAVING && 
			loader != null &&
			(loader.isRunning() || loader.isPending())) {
			// A save in progress is not interrupted. Loader work under any other status is flagged
			// cancelled.
			loader.state = Playlist.PlaylistLoader.State.CANCELLED; // set loader cancelled flag
		}
		
		if (expander != null &&
			(expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String curAction = intent.getAction();
			// Handled here because onHandleIntent queues intents, so a CANCEL there would run only
			// after the job it should stop. The intent still reaches the queue through super,
			// where onHandleIntent ignores it.
			if (ACTION_CANCEL.equals(curAction)) {
				cancelled = true;
				
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}

				// stopSelf leads to onDestroy, which also cancels any loader or expander still
				// running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent workIntent) {
		if (workIntent != null) {
			final String curAction = workIntent.getAction();
			if (ACTION_LOAD.equals(curAction)) 
			{	setStatus(PlaylistStatus.LOADING);

				final String filename = workIntent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the age limit is one day.
				long maxAgeMillisecs = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				Playlist playlist = null;

				// Check the illegal cases first.
				if (filename==null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} 
				else  // It's ok to try to load
				{
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Any cancel flag wins over the result. A playlist read just before
					// cancellation is reported as CANCELLED_LOADING, and currentPlaylist is not
					// replaced.
					if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else // It's ok to broadcast
					{
						if (playlist != null) // success!	
						{
							broadcastPlaylistLoaded(playlist, filename);
						}
						else
						{ 	// broadcast that loading failed
							broadcastPlaylistNotLoaded(filename);
						}
					}
				}
			} else  
			if (ACTION_EXPAND.equals(curAction)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion starts from the playlist last published. With none, the status becomes
				// ERROR_EXPANDING and the error carries no id.
				Playlist expandMe = currentPlaylist;
				Playlist playlist = null;
				
				String playlistId = null;

				if (expandMe != null) {
					playlistId = expandMe.id;
					
					int filesid = 
						workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesid = 
						workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsid = 
						workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesid = 
						workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = workIntent.getStringExtra(EXTRA_FILENAME);
					// A missing file name passes this test. savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean save = !"".equals(filename) && 
									workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					String[] filenames = null;
					String[] displayNames = null;
					String[] descriptions = null;
					String[] types = null;

					// A cancel seen here skips reading the resources.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					else 
					if (expandMe != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = 
								new Playlist.PlaylistExpander(
										expandMe.id, 
										expandMe.title);

							if (expander != null) {
								// Each id extra must name a string array resource. Missing extras
								// default to 0.
								filenames = 
									resources.getStringArray(filesid);
								displayNames = 
									resources.getStringArray(titlesid);
								descriptions = 
									resources.getStringArray(descriptionsid);
								types = 
									resources.getStringArray(typesid);

								//
								// Copy the playlist's settings to the expander
								//
								expander.author = 
									expandMe.author;
								
								expander.description =
									expandMe.description;
								
								expander.artwork = 
									expandMe.artwork;

								expander.link = 
									expandMe.link;

								playlist = 
									expander.expand(filenames, displayNames, 
											   descriptions, types).build();
							}
						}
					}

					// Abort if cancelled
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} 
					else if (playlist != null) {
						// Order is status, then the AudioService notice with the expanded playlist,
						// then the broadcast that publishes it as current, then
						// the optional save. Listeners therefore get EXPANDED before SAVED.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						broadcastPlaylistExpanded(playlist);
						if (save)
							savePlaylist(playlist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else
			if (ACTION_SAVE.equals(curAction)) {
					// savePlaylist sets SAVING again for valid input, or ERROR_SAVING otherwise.
					setStatus(PlaylistStatus.SAVING);
		
					String filename = workIntent.getStringExtra(EXTRA_FILENAME);
					savePlaylist(currentPlaylist, filename);
			} else
			if (ACTION_CANCEL.equals(curAction)) {
				// cancelling is handled in onStartCommand()
			}
		}
	}

	// After loading, broadcast that LOADED has occurred including
	// the file name and the playlist ID but not the playlist itself.
	// It can be accessed using getCurrentPlaylist() when needed.
	//
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		Intent loaded = new Intent();
		loaded.setAction(BROADCAST_PLAYLIST_LOADED);
		loaded.addCategory(Intent.CATEGORY_DEFAULT);
		// Published before sending so receivers calling getCurrentPlaylist get this playlist.
		currentPlaylist = playlist;
		loaded.putExtra(EXTRA_FILENAME, filename);
		loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		localBroadcastManager.sendBroadcast(loaded);
	}

	// After expanding, broadcast that EXPANDED has occurred including
	// the playlist ID but not the playlist itself. 
	// It can be accessed using getCurrentPlaylist() when needed.
	//
	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent expanded = new Intent();
		expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
		expanded.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		expanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		localBroadcastManager.sendBroadcast(expanded);
	}

	// After saving, broadcast that SAVED has occurred with the file name.
	//
	private void broadcastPlaylistSaved(String filename) {
		Intent saved = new Intent();
		saved.setAction(BROADCAST_PLAYLIST_SAVED);
		saved.addCategory(Intent.CATEGORY_DEFAULT);
		saved.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(saved);
	}

	// After failing to load, broadcast the status and the file name.
	// Playlist ID is not included.
	//
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent notLoaded = new Intent();
		notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status loadPlaylist left behind, such as STALE or NOT_FOUND.
		notLoaded.putExtra(EXTRA_STATUS, status.name());
		notLoaded.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(notLoaded);
	}

	// After any error, broadcast ERROR with a status, file name, and playlist ID.
	//
	private void broadcastError(String filename, String playlistId) {
		Intent error = new Intent();
		error.setAction(BROADCAST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the field at call time, so callers set the status first. A null file name or
		// playlist id is left out of the intent.
		error.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			error.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(error);
	}

	private void saveStatus(String id, PlaylistStatus status) {
		SharedPreferences prefs = 
			getSharedPreferences("com.mivorio.dev546104.app962101.Audio523064.PlaylistManager", 
					Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor edit;
			edit = prefs.edit();
			if (edit != null) {
				edit.putString(id, status.name());
				edit.commit();
			}
		}
	}

}
