/*
 * An IntentService that loads, expands and saves a playlist on its single worker thread, reporting
 * outcomes through local broadcasts and recording progress as a PlaylistStatus name in private
 * SharedPreferences, which other components read through the static isLoading, isExpanding and
 * isSaving helpers. A load reads a file with Playlist.PlaylistLoader and rejects it as STALE when
 * it is older than a maximum age. A successful load or expand stores its result in the static
 * currentPlaylist, which is the input for later expand and save requests. Cancel requests are
 * handled in onStartCommand on the main thread: it sets a volatile flag and cancels the active
 * loader or expander, and the worker checks these after its work returns.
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

public class Audio523054_PlaylistManager extends IntentService
{
	/**
	 * Set in onCreate; every broadcast helper below sends through it.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Written on the main thread in onStartCommand and read on the worker thread, hence volatile;
	 * nothing in this class sets it back to false.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives a single service instance; getCurrentPlaylist and setCurrentPlaylist
	 * give other classes access to it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Replaced on each load or save; volatile because onStartCommand and onDestroy cancel it from
	 * the main thread while the worker may be using it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * In-memory copy of the last status written by setStatus; error and not-loaded broadcasts read
	 * its name from here.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Intent broadcast actions
	private static final String broadcastPrefix = getPrefix() + "broadcast.";
	private final static String broadcastActionPlaylistLoaded = broadcastPrefix + "PLAYLIST_LOADED";
	private final static String broadcastActionPlaylistNotLoaded = broadcastPrefix + "PLAYLIST_NOT_LOADED";
	private final static String broadcastActionPlaylistExpanded = broadcastPrefix + "PLAYLIST_EXPANDED";
	public final static String broadcastActionPlaylistSaved = broadcastPrefix + "PLAYLIST_SAVED";
	public final static String broadcastActionError = broadcastPrefix + "ERROR";

	// Intent actions
	private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

	// Intent extras
	private static final String extraPrefix = "com.mivorio.dev546104.app962101.PlaylistManager.extra.";
	public static final String extraStatus = extraPrefix + "STATUS";
	public static final String extraFilesResId = extraPrefix + "FILES_RES_ID";
	public static final String extraTitlesResId = extraPrefix + "TITLES_RES_ID";
	public static final String extraDescriptionsResId = extraPrefix + "DESCRIPTIONS_RES_ID";
	public static final String extraTrackTypesResId = extraPrefix + "TRACK_TYPES_RES_ID";
	public static final String extraFilename = extraPrefix + "FILENAME";
	public static final String extraPlaylistId = extraPrefix + "PLAYLIST_ID";
	public static final String extraSaveAfterExpanding = extraPrefix + "SAVE_AFTER_EXPANDING";
	public static final String extraMaxAgeMilliseconds = extraPrefix + "MAX_AGE_MILLISECS";

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day; used only when a LOAD intent has no max-age
	 * extra.
	 */
	private static final long defaultMaxAgeMilliseconds = 24L * 60L * 60L * 1000L;

	private static final String audioPreferencesName = "com.mivorio.dev546104.app962101.Audio523054.PlaylistManager";

	public Audio523054_PlaylistManager()
	{
		super("Audio523054_PlaylistManager");
	}

	/**
	 * Puts a max age of 0, so loadPlaylist skips the staleness test and accepts a saved playlist
	 * of any age.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio523054_PlaylistManager.class);
		intent.putExtra(extraFilename, filename);
		intent.putExtra(extraMaxAgeMilliseconds, 0L);

		return intent;
	}

	/**
	 * Returns null whenever no usable playlist results (cancelled, failed, stale, not found, I/O
	 * error); the status it sets tells which case occurred, and the caller broadcasts it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
	{
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader == null)
			return playlist;

		try
		{
			final long startTime = System.currentTimeMillis();
			loader.load(this, filename);

			// A cancelled or failed load yields no playlist; a failed one gives ERROR_LOADING
			if (loader.hasFailed())
				setStatus(PlaylistStatus.ERROR_LOADING);
			if (loader.isCancelled() || loader.hasFailed())
				return playlist;

			// Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before startTime, the
			// age exceeds the limit and gives STALE. A negative age, meaning a timestamp later
			// than startTime, is also stale. A maxAge of zero or less turns the test off.
			final long ageMilliseconds = (startTime - loader.timestamp);
			if (maxAgeMilliseconds > 0 &&
					(ageMilliseconds < 0 || ageMilliseconds > maxAgeMilliseconds))
			{
				setStatus(PlaylistStatus.STALE);
			}
			else
			{
				// Only a fresh playlist reaches AudioService; currentPlaylist is assigned later by
				// onHandleIntent, after the cancellation check.
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
		}
		catch (FileNotFoundException e)
		{
			// This clause must come before the IOException clause because FileNotFoundException is
			// its subclass; in the reverse order the code does not compile.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus name;
	 * putStatus only writes enum names.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus statusVal = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				audioPreferencesName, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			statusVal = PlaylistStatus.valueOf(
					prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return statusVal;
	}
	/**
	 * Namespace shared by the action and broadcast strings built in the static initializers above.
	 */
	public static String getPrefix()
	{
		return "com.mivorio.dev546104.app962101.Audio523054.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		Audio523054_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Each outcome is reported: bad input or an IOException sets ERROR_SAVING and broadcasts an
	 * error, and success sets SAVED and broadcasts PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// SAVING is set before the loader is replaced, so onDestroy leaves this loader running
		// instead of marking it cancelled.
		setStatus(PlaylistStatus.SAVING);
		this.loader = new Playlist.PlaylistLoader(playlist);
		if (this.loader == null)
			return;

		try
		{
			loader.save(this, filename);

			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Keeps the field and the persisted "STATUS" entry in step, so getStatus in other components
	 * matches what this service reports.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		putStatus("STATUS", status);
	}

	private void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(broadcastActionPlaylistSaved);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(extraFilename, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void putStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(audioPreferencesName, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null)
			{
				edit.putString(key, status.name());
				// commit writes synchronously, so the new status is persisted before the worker
				// moves on to its next step or broadcast.
				edit.commit();
			}
		}
	}

	/**
	 * Receivers tell failures apart by the status extra; the filename and playlist id extras are
	 * added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(broadcastActionError);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(extraStatus, status.name());
		if (filename != null)
			intent.putExtra(extraFilename, filename);
		if (playlistId != null)
			intent.putExtra(extraPlaylistId, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		final PlaylistStatus statusVal = getStatus(context);
		return (statusVal == PlaylistStatus.EXPANDING);
	}

	/**
	 * Also true during EXPANDING.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		final PlaylistStatus statusVal = getStatus(context);
		return (statusVal == PlaylistStatus.LOADING ||
				statusVal == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context)
	{
		final PlaylistStatus statusVal = getStatus(context);
		return (statusVal == PlaylistStatus.SAVING ||
				statusVal == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A loader is left alone while the status is SAVING, so a save in progress can finish writing
	 * its file.
	 */
	@Override
	public void onDestroy()
	{
		// Cancel active loader, if any, unless it is saving
		if (status != PlaylistStatus.SAVING && loader != null &&
				(loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}

		// Cancel active expander, if any:
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	/**
	 * IntentService calls this on its worker thread, one queued intent at a time, so the load,
	 * expand and save branches never overlap.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(extraFilename);
			// An intent without this extra uses the one-day default; createLoadIntent always puts
			// 0.
			final long maxAgeMilliseconds = intent.getLongExtra(
					extraMaxAgeMilliseconds, defaultMaxAgeMilliseconds);
			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			final Playlist playlist = loadPlaylist(filename,
					maxAgeMilliseconds);

			// A cancelled load is reported as an error, whatever it returned
			if (cancelled || (loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (playlist != null)
			{
				if (playlist != null)
				{
					Intent result = new Intent();
					result.setAction(broadcastActionPlaylistLoaded);
					result.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is updated before the broadcast, so a receiver that calls
					// getCurrentPlaylist sees the new playlist.
					currentPlaylist = playlist;
					result.putExtra(extraFilename, filename);
					result.putExtra(extraPlaylistId, playlist.id);
					broadcastManager.sendBroadcast(result);
				}
				return;
			}

			// Reached when the load was not cancelled but gave no playlist; the status extra
			// carries the reason, such as STALE, NOT_FOUND or ERROR_LOADING.
			Intent result = new Intent();
			result.setAction(broadcastActionPlaylistNotLoaded);
			result.addCategory(Intent.CATEGORY_DEFAULT);
			result.putExtra(extraStatus, status.name());
			result.putExtra(extraFilename, filename);
			broadcastManager.sendBroadcast(result);
		}
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);

			final Playlist srcPlaylist = currentPlaylist;
			if (srcPlaylist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			Playlist playlist = null;
			final String srcPlaylistId = srcPlaylist.id;
			boolean success = false;
			// A missing extra gives 0. getStringArray throws Resources.NotFoundException for an id
			// that does not exist, and nothing here catches it, so callers must supply all four
			// ids.
			final int filesResId = intent.getIntExtra(extraFilesResId, 0);
			final int titlesResId = intent.getIntExtra(extraTitlesResId, 0);
			final int descriptionsResId = intent.getIntExtra(
					extraDescriptionsResId, 0);
			final int trackTypesResId = intent.getIntExtra(
					extraTrackTypesResId, 0);
			final String filename = intent.getStringExtra(extraFilename);
			// Only an empty filename turns saving off here; a null filename with the flag set
			// still calls savePlaylist, which rejects it with ERROR_SAVING.
			final boolean saveAfter = !"".equals(filename) &&
					intent.getBooleanExtra(extraSaveAfterExpanding, false);
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, srcPlaylist.id);
				return;
			}
			else if (srcPlaylist != null)
			{
				Resources res = getResources();
				if (res != null)
				{
					// Set up the expander
					expander = new Playlist.PlaylistExpander(srcPlaylist.id,
									srcPlaylist.title);
					if (expander != null)
					{
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(
										descriptionsResId);
						String[] trackTypes = res.getStringArray(
										trackTypesResId);

						// Copy the source playlist's settings, then add the tracks
						expander.storageKey = srcPlaylist.title;
						expander.author = srcPlaylist.author;
						expander.description = srcPlaylist.description;
						expander.artwork = srcPlaylist.artwork;
						playlist = expander.expand(files, titles,
										descriptions, trackTypes).build();
					}
				}
			}

			// Checked after expand returns because onStartCommand may cancel the expander while it
			// runs; a cancelled expansion is reported even if a playlist was built.
			if (expander != null && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, srcPlaylistId);
				return;
			}

			if (playlist != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
			}
			success = playlist != null;

			if (success)
			{
				if (playlist != null)
				{
					Intent result = new Intent();
					result.setAction(broadcastActionPlaylistExpanded);
					result.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the source, so later SAVE intents write it.
					currentPlaylist = playlist;
					result.putExtra(extraPlaylistId, playlist.id);
					broadcastManager.sendBroadcast(result);
				}

				// Saving sends its own PLAYLIST_SAVED or error broadcast after the
				// PLAYLIST_EXPANDED one.
				if (saveAfter)
					savePlaylist(playlist, filename);
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, srcPlaylistId);
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(extraFilename);
			// Saves whatever currentPlaylist holds at this moment; null gives ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// Nothing further to do here: cancelling is handled in
			// onStartCommand
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, which lets a cancel
	 * reach work already in progress on the worker.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				// The flag is set before the loader and expander are cancelled, so the worker's
				// check after loadPlaylist sees the cancel even if the loader had already
				// finished.
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				if (expander != null)
					expander.cancel();

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
