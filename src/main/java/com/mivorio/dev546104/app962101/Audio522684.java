/*
 * Shows an audio playlist, drives a bound playback service from its control bar, list rows and
 * menus, and keeps the shuffle and repeat modes in shared preferences. The playlist is either
 * built straight from resource arrays or, when it can be expanded, loaded or expanded by
 * Audio522684_PlaylistManager. That manager replies with local broadcasts, and
 * PlaylistManagerReceiver swaps in the result and merges it into AudioService. onStart binds the
 * playback and cache services and registers three local receivers; onStop undoes all of it, so
 * every service and broadcast callback runs between those two calls. Once the playback connection
 * arrives, the UI is refreshed and any pending auto-play starts. The same connection step starts
 * PlaylistCacheTask, which brings the cache markers into line with the playlist.
 */
package com.mivorio.dev546104.app962101;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control-bar buttons and as the row-click and context-menu
 * listener for PlaylistAdapter, so one instance routes all user input to the playback service.
 */
public class Audio522684 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
	private static boolean enabled = true;
	int accentColor = -1;
	private String statusText;
	/**
	 * Request code of a ringtone action waiting for a permission: 1 ringtone, 2 notification
	 * sound, 3 alarm sound, -1 none. It survives the permission dialog and the system settings
	 * screen, and every exit path resets it to -1.
	 */
	private int pendingPermissionRequest = -1;
	/**
	 * Track index paired with pendingPermissionRequest. onActivityResult resumes the request only
	 * when both fields are not -1.
	 */
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private AudioService audioService;
	private LocalBroadcastManager localBroadcastManager;
	private boolean serviceBound = false;
	/**
	 * True from bindService until onServiceConnected or onStop. It keeps onStart from binding a
	 * second time while a bind is still in flight, and it lets onStop unbind a connection that
	 * never arrived.
	 */
	private boolean serviceBinding = false;
	private AudioServiceReceiver audioReceiver;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Placeholder tint for the active controls until applyToolbarTheme resolves the theme colour;
	 * inactiveColor is then derived from it.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	private SeekBar seekBar;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Toggled by progressBlinker on each tick to decide whether the current time is shown or
	 * hidden.
	 */
	private boolean progressVisible = false;
	private final Handler handler = new Handler();
	private ImageButton playButton;
	private ImageButton pauseButton;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private boolean playlistExpandable;
	/**
	 * Asks refreshList or onServiceConnected to start track 0 when nothing else is playing.
	 * onCreate resets it to false, and each consumer clears it after acting.
	 */
	private boolean autoPlayPending;
	/**
	 * Track index from the launch intent's AutoPlayTrack extra, or -1. It is played once, by
	 * whichever of refreshList or onServiceConnected sees it first with both playlist and service
	 * present, and is then set back to -1.
	 */
	private int autoPlayTrack = -1;
	private boolean retainingInstance;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is true only for expandable
	 * playlists and is saved across recreation.
	 */
	private boolean refreshNeeded;
	private MenuItem refreshMenuItem;
	/**
	 * Records that refresh progress was asked for before refreshMenuItem existed.
	 * onCreateOptionsMenu then expands the item.
	 */
	private boolean refreshPending;
	private Playlist playlist;

	private int toolbarColor;

	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private AudioCacheApi pendingCacheItem;
	private PlaylistCacheTask cacheTask;
	private SetRingtoneReceiver ringtoneReceiver;

	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Builds the literal event name "audio_event" from two fixed parts.
	 */
	private static String getAudioEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio522684_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Track-info state for dialog 2. showTrackInfo fills these fields, onPrepareDialog copies them
	 * into the dialog's views, and onSaveInstanceState and onCreate carry them across recreation.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Item whose info lookup is in progress. Its presence in saved state counts as pending track
	 * info in onCreate, and it is cleared whenever a lookup ends or is cancelled.
	 */
	AudioItem gettingTrackItem;
	TrackInfoLoader trackInfoTask;
	/**
	 * Live-stream address that differsFromLastBad compares against; a stream with this uri skips
	 * the network lookup. volatile makes a write from one thread visible to the others.
	 */
	volatile String lastBadUrl;

	/**
	 * Static, so one checker serves every instance of this activity.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdOptions.Placement.CONTENT);
	}

	/**
	 * Builds the control bar and list, restores saved state, then picks how the playlist is
	 * obtained. The local broadcast manager is fetched first because later steps and onStart
	 * depend on it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio522684_activity_title);

		// The control bar is a ViewStub in audio_main and is inflated here with music_controls, so
		// later findViewById calls for play, pause, seekbar and the time views only succeed after
		// this step.
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with the id given in its own layout instead of
			// replacing it.
			musicControls.setInflatedId(View.NO_ID);
			View musicView = musicControls.inflate();
			if (musicView == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

		// The null checks let updatePlayPauseButtons look the same buttons up lazily if they were
		// not found here.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// recyclerView is used without null checks in later methods, so the layout must contain
		// R.id.recycler.
		recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks the accent colour as not yet read; once set, it is not fetched again.
		if (accentColor == -1) {
			accentColor = Branding.getAccentColor(this);
		}

		// True when track info was showing or being fetched before the restart
		boolean trackInfoPending;
		// trackInfoPending is true if the info dialog was open or a lookup was running. It later
		// forces the playlist load to use a maximum age of 0 rather than one day.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");

			gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackItem != null) {
				trackInfoPending = true;
			}

			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// A title restored from saved state is pushed into the view at once and also kept in
			// statusText.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");

			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			trackInfoPending = false;
		}

		Intent launchIntent = getIntent();
		if (launchIntent != null) {
			autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
			launchIntent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// Three start paths. If the manager is already loading, only the flags are set (on a fresh
		// start) and progress is shown while it expands. Otherwise an expandable playlist is
		// requested from the manager, and its arrival is handled by PlaylistManagerReceiver. A
		// non-expandable one is built here from the four resource arrays and shown directly.
		if (Audio522684_PlaylistManager.isLoading(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = refreshNeeded = Playlist.isExpandable(this, R.array.Audio522684_track_types,
						R.array.Audio522684_track_files);
			}

			if (Audio522684_PlaylistManager.isExpanding(this)) {
				showRefreshMenu();
			}
		}
		else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio522684_track_types,
					R.array.Audio522684_track_files);

			if (playlistExpandable) {
				refreshNeeded = true;
				// On a plain launch the maximum age is DateUtils.DAY_IN_MILLIS, 86,400,000 ms.
				// When track info was showing or pending, 0 is passed instead.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0);
			}
			else {
				// The storage key, source, modes and owner class set here match those in
				// expandPlaylist, so both paths build playlists with the same settings. The modes
				// come from getShuffleMode and getRepeatMode.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.storageKey = "Audio522684/playlist_2";
				Playlist.PlaylistExpander trackBuilder = builder.fromResources(this, R.array.Audio522684_track_files,
						R.array.Audio522684_track_titles, R.array.Audio522684_track_descriptions,
						R.array.Audio522684_track_types);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				trackBuilder.playOrder = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.ownerClassName = getClass().getName();
				playlist = trackBuilder.build();

				refreshList();
			}
		}

		// Hardware volume keys then adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdOptions.Placement.CONTENT);

		// Records the rotation at creation. displayRotation stays -1 if no display is returned.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 tells applyToolbarTheme to take the colours from the toolbar theme attribute, not
		// from a swatch.
		applyToolbarTheme(-1);
	}

	/**
	 * The share item is promoted to the action bar or removed. The refresh item is kept only when
	 * refreshNeeded is true; keeping it stores it in refreshMenuItem, which showRefreshMenu and
	 * hideRefreshMenu then expand and collapse. Progress requested before the menu existed is
	 * applied here through refreshPending.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (refreshPending) {
				showRefreshMenu();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Runs on the seek bar's message queue. Each run copies the service position into the bar and
	 * time text. It reposts itself 1000 ms later only while the service reports playing, so the
	 * loop ends on its own once playback pauses or stops. A position of -1 shows as "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Returns true for handled items, otherwise defers to the superclass. The two shuffle cases
	 * change the mode but leave handled false, so the superclass also receives those items.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int itemId = item.getItemId();

		switch (itemId) {
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;

			// The share text is built in this order. First comes the service's now-playing label
			// in listening_to, excluding the no_track placeholder, followed by a space and the
			// item's uri if that uri is shareable. Next, when nothing plays, comes the playlist's
			// current item through formatTrackText. Last, if the text is still empty, it falls
			// back to the site name in listening_to.
			case R.id.share:
				AudioItem currentItem;
				String message = "";
				if (audioService != null && audioService.hasTrack()) {
					String audioLabel = audioService.getNowPlayingText();
					if (audioLabel != null && audioLabel.length() > 0
							&& !audioLabel.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, audioLabel);
					}
					currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isShareableUrl()) {
						if (message.length() > 0) {
							message += " ";
						}
						message += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					message = formatTrackText(playlist.getCurrentItem());
				}

				if (message.length() == 0) {
					message = getString(R.string.listening_to, Branding.getSiteName(this, accentColor));
				}
				Intent submitIntent = new Intent(Intent.ACTION_SEND);
				submitIntent.setType("text/plain");
				submitIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(submitIntent);
				handled = true;
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			// The scroll position is saved first, so the restoreListPosition call inside
			// refreshList can put the list back once the expanded playlist arrives.
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getAudioEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.PlayOrder.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Puts the check mark on the submenu entries that match the current modes. Any repeat mode
	 * other than ONE_TRACK or ALL_TRACKS marks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.PlayOrder.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * A named preferences file shared by the shuffle and repeat settings. It is separate from
	 * getPreferences, which holds the list position and player state.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev546104.app962101.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The stored preference wins. Because loadShuffleModePref substitutes SEQUENTIAL for a missing
	 * key, the playlist and service fallbacks are reached only when getPrefs returns null.
	 */
	private Playlist.PlayOrder getShuffleMode() {
		Playlist.PlayOrder result = loadShuffleModePref();
		if (result == null) {
			if (playlist != null) {
				result = playlist.playOrder;
			}
			else if (audioService != null) {
				result = audioService.getPlayOrder();
			}
			else {
				result = Playlist.PlayOrder.SEQUENTIAL;
			}
		}
		return result;
	}

	/**
	 * Same order as getShuffleMode: the stored preference first, then the playlist, then the
	 * service, then OFF. The later fallbacks apply only when getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode result = loadRepeatModePref();
		if (result == null) {
			if (playlist != null) {
				result = playlist.repeatMode;
			}
			else if (audioService != null) {
				result = audioService.getRepeatMode();
			}
			else {
				result = Playlist.RepeatMode.OFF;
			}
		}
		return result;
	}

	/**
	 * Enum.valueOf throws IllegalArgumentException for a string that names no constant, so the
	 * REPEAT_MODE value must stay a RepeatMode name, as setRepeatMode writes it.
	 */
	private Playlist.RepeatMode loadRepeatModePref() {
		Playlist.RepeatMode result = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String key = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			result = Playlist.RepeatMode.valueOf(key);
		}
		return result;
	}

	private Playlist.PlayOrder loadShuffleModePref() {
		Playlist.PlayOrder result = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String key = prefs.getString("PLAYLIST_MODE", Playlist.PlayOrder.SEQUENTIAL.name());
			result = Playlist.PlayOrder.valueOf(key);
		}
		return result;
	}

	/**
	 * Scrolls to the index saved by saveListPosition, or to row 0 when none was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row, using 0 when no row is fully visible, together with the
	 * playlist's player state and current track. commit writes synchronously, so the values are on
	 * disk before onPause returns.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
			if (pref != null) {
				SharedPreferences.Editor editor = pref.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);

					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Runs the storage-permission step for request codes 1 to 3. Without the permission, it either
	 * shows a rationale dialog that leads to the system request, or asks at once; in both cases
	 * the result arrives in onRequestPermissionsResult using the pending fields. With the
	 * permission already granted, it applies the sound immediately and clears the pending fields.
	 */
	private void requestStoragePermission(final int requestCode, final int trackIndex) {
		pendingPermissionRequest = requestCode;
		pendingTrackIndex = trackIndex;

		boolean permissionNeeded = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;

		if (permissionNeeded) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Reads the field, not the parameter, so it sends whatever request
								// is pending when the button is pressed.
								ActivityCompat.requestPermissions(Audio522684.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingPermissionRequest);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								Audio522684.this.pendingPermissionRequest = -1;
								Audio522684.this.pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				});
			}
			else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		}
		else {
			switch (requestCode) {
				case 1:
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingPermissionRequest = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument; dismissing with
	 * back goes to the cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener buttonListener,
			DialogInterface.OnCancelListener cancelListener) {
		Dialog dialog = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, buttonListener)
				.setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(cancelListener).create();
		dialog.show();
	}

	/**
	 * An empty grantResults array means the request was interrupted, so nothing is applied. The
	 * pending fields are cleared after every code, including codes handed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
			final int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Sends the user to the system screen that grants write-settings access, using request code
	 * 50. onActivityResult picks up the pending request when the user returns.
	 */
	private void requestSettingsPermission(final int requestCode, final int trackIndex) {
		pendingPermissionRequest = requestCode;
		pendingTrackIndex = trackIndex;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev546104.app962101"));
								startActivityForResult(intent, 50);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								Audio522684.this.pendingPermissionRequest = -1;
								Audio522684.this.pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Before API 23 writing system settings needs no runtime grant, so this reports true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * When the user returns from the write-settings screen with access granted, the request goes
	 * on to the storage step. Setting a sound can therefore need both grants, taken one after the
	 * other.
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
						requestStoragePermission(pendingPermissionRequest, pendingTrackIndex);
					}
				}
				else {
					pendingPermissionRequest = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Reuses one Toast, so rapid shuffle or repeat toggles replace its text instead of queueing
	 * several toasts. Null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Only an explicit PHONE_TYPE_NONE counts as no phone; a missing TelephonyManager is treated
	 * as available.
	 */
	private boolean isPhoneAvailable() {
		TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			return false;
		}

		return true;
	}

	/**
	 * A tint of -1 derives activeColor from the toolbar theme's icon colour. If the theme
	 * attribute is missing, activeColor keeps its previous value. inactiveColor equals activeColor
	 * unless the theme supplies a secondary colour. Main controls and times get activeColor; the
	 * shuffle and repeat indicators start with inactiveColor until their update methods run.
	 */
	private void applyToolbarTheme(int toolbarTint) {
		if (toolbarTint == -1) {
			int theme = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				toolbarTint = ThemeUtils.getIconColor(ThemeUtils.obtainTheme(this, theme));
				activeColor = toolbarTint;
			}
		}
		else {
			activeColor = toolbarTint;
		}

		inactiveColor = activeColor;

		int theme = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			inactiveColor = ThemeUtils.getSecondaryIconColor(ThemeUtils.obtainTheme(this, theme), activeColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int windowTint, int toolbarTint) {
		// A windowTint of -1 leaves the control bar background unchanged. The toolbar tint still
		// goes to the controls.
		if (windowTint != -1) {
			toolbarColor = windowTint;

			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(toolbarTint);
	}

	/**
	 * statusText is updated even when the view cannot be found, so onSaveInstanceState still saves
	 * the latest title.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}

		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void setCurrentTimeText(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTimeText(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Acts only once currentTimeView has been looked up. It forces the time visible, because the
	 * blinker may have stopped while the time was hidden.
	 */
	private void stopBlinking() {
		if (progressBlinker != null && currentTimeView != null) {
			progressBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// Blinks the current time while playback is paused
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(progressVisible ? View.VISIBLE : View.INVISIBLE);
				progressVisible = !progressVisible;
			}
		}
	});

	/**
	 * The gate for most UI updates. It is true only when the service holds the same playlist as
	 * this screen, as judged by isSamePlaylist.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Re-reads the seek bar on each call, because onStop drops the cached reference. When the
	 * service plays this playlist, it sets max, progress and times from the service, re-installs
	 * the seek listener and starts progressUpdater. Otherwise it resets the bar to the idle state
	 * and refreshes the rows.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// Takes the service's now-playing text only when no title is shown yet or the
					// placeholder is shown, so an error message or stream title already on screen
					// is kept.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int playPosition = audioService.getCurrentPosition();
					String currentTime;
					if (playPosition != -1) {
						seekBar.setProgress(playPosition);
						currentTime = TimeFormat.format(playPosition);
					}
					else {
						seekBar.setProgress(0);
						currentTime = "0:00";
					}
					setCurrentTimeText(currentTime);

					int maxPosition = audioService.getDuration();
					String totalTime = maxPosition != -1 ? TimeFormat.format(maxPosition) : "0:00";
					setTotalTimeText(totalTime);

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags are acted on. The service seeks only when it plays this
						// playlist, but the time text follows the thumb in every case.
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Callers pass only the three RingtoneManager types; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		int textId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				textId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				textId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				textId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(textId);
	}

	/**
	 * Checks run in this order: mounted external storage, a playlist, a valid item, not a live
	 * stream, and a phone when setting a ringtone. Only then is the job handed to
	 * SetRingtoneService, which gets the item, the playlist folder and the type; each failed check
	 * shows its own toast.
	 */
	private void setRingtone(int position, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				}

				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						String message = getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(ringtoneType));
						Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
						toast.show();
					}
					else if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
						toast.show();
					}
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev546104.app962101.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.mivorio.dev546104.app962101.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra("com.mivorio.dev546104.app962101.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType);
						startService(intent);
					}
				}
				else {
					Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
					toast.show();
				}
			}
			else {
				Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
				toast.show();
			}
		}
		else {
			Toast toast = Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG);
			toast.show();
		}
	}

	/**
	 * Builds the title followed by whichever of artist, album and year are present, in
	 * parentheses, then the shareable uri, all wrapped in listening_to. For example, title "Song",
	 * artist "Band", no album and year "1999" give "Song (Band, 1999)". With no title the uri is
	 * used alone, and an empty result is returned unwrapped so callers can substitute the site
	 * name.
	 */
	private String formatTrackText(AudioItem audioItem) {
		String message = "";
		if (audioItem != null) {
			String audioTitle = audioItem.title;
			if (audioTitle != null && audioTitle.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				message += audioTitle;

				if (hasArtist || hasAlbum || hasYear) {
					message += " (";
					if (hasArtist) {
						message += artist;
						if (hasAlbum) {
							message += ", " + album;
						}
						if (hasYear) {
							message += ", " + year;
						}
					}
					else if (hasAlbum) {
						message += album;
						if (hasYear) {
							message += ", " + year;
						}
					}
					else if (hasYear) {
						message += year;
					}

					message += ")";
				}

				if (audioItem.isShareableUrl()) {
					if (message.length() > 0) {
						message += " ";
					}
					message += audioItem.uri;
				}
			}
			else {
				audioTitle = audioItem.uri;
				if (audioTitle != null && audioTitle.length() > 0) {
					message += audioItem.uri;
				}
			}
		}
		return message.length() > 0 ? getString(R.string.listening_to, message) : message;
	}

	/**
	 * Marks the index on the local playlist, hands the whole playlist to the service and sends a
	 * play intent carrying the index. If the service is not bound yet, it binds with the same
	 * intent and onServiceConnected refreshes the UI. Without an adapter item or a service nothing
	 * plays, but the index is still moved.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);

			Intent playbackIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playbackIntent.putExtra("com.mivorio.dev546104.app962101.extra.TRACK_INDEX", index);
			startService(playbackIntent);

			// Clearing the cached title view forces setTrackTitle to look it up again on its next
			// call.
			titleView = null;
			if (serviceBound == false) {
				serviceBinding = true;
				bindService(playbackIntent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Asks the manager to load the saved JSON playlist; maxAge travels as MAX_AGE_MILLISECS. The
	 * reply comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers
	 * expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev546104.app962101.Audio522684.PlaylistManager.action.LOAD", null,
				this, Audio522684_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev546104.app962101.PlaylistManager.extra.FILENAME", "Audio522684_playlist.json");
		intent.putExtra("com.mivorio.dev546104.app962101.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Hands the manager a freshly built playlist through its static setter, then sends the four
	 * resource array ids and the file name with SAVE_AFTER_EXPANDING set. Progress stays visible
	 * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status calls hideRefreshMenu.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev546104.app962101.Audio522684.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio522684_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.storageKey = "Audio522684/playlist_2";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.playOrder = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();

		Audio522684_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.mivorio.dev546104.app962101.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio522684_track_files);
		intent.putExtra("com.mivorio.dev546104.app962101.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio522684_track_titles);
		intent.putExtra("com.mivorio.dev546104.app962101.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio522684_track_descriptions);
		intent.putExtra("com.mivorio.dev546104.app962101.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio522684_track_types);
		intent.putExtra("com.mivorio.dev546104.app962101.PlaylistManager.extra.FILENAME", "Audio522684_playlist.json");
		intent.putExtra("com.mivorio.dev546104.app962101.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshMenu();
	}

	/**
	 * Expands the refresh item as a progress indicator. If the menu does not exist yet,
	 * refreshPending records the wish for onCreateOptionsMenu.
	 */
	private void showRefreshMenu() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshPending = false;
		}
		else {
			// The menu is not ready yet; show progress once it is created
			refreshPending = true;
		}
	}

	/**
	 * refreshPending is cleared in both cases, so a menu created later does not show progress
	 * again.
	 */
	private void hideRefreshMenu() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshPending = false;
	}

	/**
	 * The playlist goes to the manager through setCurrentPlaylist before the SAVE intent is sent;
	 * the intent itself carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev546104.app962101.Audio522684.PlaylistManager.action.SAVE", null,
				this, Audio522684_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev546104.app962101.PlaylistManager.extra.FILENAME", "Audio522684_playlist.json");

		Audio522684_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * serviceRef.get() can return null, so each step after the cast checks audioService.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			updatePlaybackUi();

			if (audioService != null) {
				// A paused service playing this list resumes the blinking time that shows playback
				// is paused.
				if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					if (progressBlinker != null) {
						progressBlinker.start();
					}
				}
			}

			// A service holding the same non-empty playlist takes priority: its object replaces
			// ours, so the rows show its current index. A service with no playlist or an empty one
			// receives ours. A service holding a different non-empty list is left as it is.
			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist != null && currentPlaylist.size() != 0) {
					if (playlist.isSamePlaylist(currentPlaylist)) {
						playlist = currentPlaylist;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(currentPlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}

				// A track from the launch intent beats the generic auto-play of track 0, and both
				// flags are cleared once either is used.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else {
					if (autoPlayPending) {
						playTrackAt(0);
						autoPlayPending = false;
					}
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Once bound, the cache service is given its file names and told to load its data in the
	 * background. PlaylistCacheTask then starts; onStop cancels it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.setCurrentFilename("audio_cache.dat");
			audioCacheService.loadFileInBackground("Audio522684_cache.dat");
			cacheTask = new PlaylistCacheTask();
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			pendingCacheItem = null;
		}
	};

	/**
	 * Every broadcast is ignored unless the service is playing this playlist, so another screen's
	 * playback never changes this control bar.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.mivorio.dev546104.app962101.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.dev546104.app962101.extra.STATE");
				intent.getIntExtra("com.mivorio.dev546104.app962101.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold a PlaybackState name. A null or unknown string makes
				// Enum.valueOf throw.
				switch (AudioService.PlaybackState.valueOf(stateString)) {
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// On stop the title is blanked, but the no_track placeholder is left in
						// place.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						if (progressBlinker != null) {
							progressBlinker.start();
						}
						break;

					default:
						break;
				}

				// The rows are redrawn after every state change, so the playing marker follows the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev546104.app962101.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev546104.app962101.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
			}
			else if ("com.mivorio.dev546104.app962101.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String trackName = intent.getStringExtra("com.mivorio.dev546104.app962101.extra.NOW_PLAYING_TEXT");
				// An empty text shows the placeholder. When the service is stopped, a real title
				// is replaced by an empty string, in line with the Stopped case above.
				if (trackName == null || trackName.length() == 0) {
					trackName = getString(R.string.no_track);
				}
				else {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							trackName = "";
						}
					}
				}
				setTrackTitle(trackName);
			}
			else if ("com.mivorio.dev546104.app962101.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do
			}
			else if ("com.mivorio.dev546104.app962101.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev546104.app962101.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev546104.app962101.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev546104.app962101.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev546104.app962101.Audio522684.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// updateServicePlaylist is worked out before the playlist field is replaced, so it
				// compares the service against the list shown until now. It can only be true when
				// audioService is non-null, which the setPlaylist call below depends on.
				boolean updateServicePlaylist = false;
				if (audioService != null) {
					Playlist oldPlaylist = audioService.getPlaylist();
					updateServicePlaylist = oldPlaylist == null || oldPlaylist.isSamePlaylist(playlist);
				}

				// The modes are read before playlist is replaced, so if the preferences are
				// missing the fallback takes them from the list shown until now.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlayOrder shuffleMode = getShuffleMode();

				// The manager exposes the loaded list through a static getter. If it returns null,
				// nothing on screen changes.
				Playlist currentPlaylist = Audio522684_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playOrder = shuffleMode;

					mergeIntoService(playlist);

					refreshList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Writes the merged list back through the manager; the following
					// PLAYLIST_SAVED broadcast needs no action.
					savePlaylist();

					if (updateServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updatePlaybackUi();

					if (audioService != null) {
						if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (progressBlinker != null) {
								progressBlinker.start();
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev546104.app962101.Audio522684.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				expandPlaylist();
			}
			else if ("com.mivorio.dev546104.app962101.Audio522684.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Handled like PLAYLIST_LOADED, except the result is not saved here
				// (expandPlaylist asked the manager to save it) and the blink is not resumed.
				// Progress is hidden even if no playlist came back.
				boolean updateServicePlaylist = false;
				if (audioService != null) {
					Playlist oldPlaylist = audioService.getPlaylist();
					updateServicePlaylist = oldPlaylist == null || oldPlaylist.isSamePlaylist(playlist);
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlayOrder shuffleMode = getShuffleMode();

				Playlist currentPlaylist = Audio522684_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playOrder = shuffleMode;

					mergeIntoService(playlist);

					refreshList();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (updateServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				hideRefreshMenu();
			}
			else if ("com.mivorio.dev546104.app962101.Audio522684.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
				// Nothing to do
			}
			else if ("com.mivorio.dev546104.app962101.Audio522684.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
				// changes the screen, by ending the refresh progress.
				String statusString = intent
						.getStringExtra("com.mivorio.dev546104.app962101.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshMenu();
							break;
						default:
							break;
					}
				}
			}
		}

		/**
		 * Both callers pass the playlist field after replacing it, so playlist and currentPlaylist
		 * are the same object here. If the service's old list neither matches it nor is the same
		 * playlist, the method returns without handing anything over. Otherwise the service's
		 * current track is kept: if the old index is -1 or points at another item, the service's
		 * item is looked up in the new list, first by item and then by uri. For example, an item
		 * at old index 4 found at 6 makes 6 current.
		 */
		private void mergeIntoService(Playlist currentPlaylist) {
			if (audioService != null && currentPlaylist != null) {
				Playlist oldPlaylist = audioService.getPlaylist();
				if (oldPlaylist != null) {
					Playlist.checkState();
					if (oldPlaylist.matches(playlist) == false) {
						if (!oldPlaylist.isSamePlaylist(currentPlaylist)) {
							return;
						}
						// Keep the track that the service is currently on
						int index = oldPlaylist.getCurrentIndex();
						if (index == -1
								|| AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem()) == false) {
							index = -1;
							AudioItem audioItem = audioService.getCurrentItem();
							if (audioItem != null) {
								index = currentPlaylist.indexOf(audioItem);
								if (index == -1) {
									index = currentPlaylist.indexOfUri(audioItem.uri);
								}
							}
						}
						if (currentPlaylist.isValidIndex(index)) {
							currentPlaylist.setCurrentIndex(index);
						}
					}
					// Copies the service's playback state into the list, so the rows show the
					// right marker after the swap.
					currentPlaylist.playerState = audioService.getPlaybackState();
				}

				audioService.setPlaylist(currentPlaylist);
				audioService.startPosition = 0;
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The keys written here are the ones onCreate reads back. The dialog's scroll offset is
	 * captured only while the info dialog is showing; otherwise the last stored value is written.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (gettingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackItem);
		}

		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshPending);

		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * The list position is saved on every pause, so the scroll survives both a return from another
	 * screen and a playlist refresh.
	 */
	@Override
	public void onPause() {
		super.onPause();

		saveListPosition();

		retainingInstance = false;
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	/**
	 * A running info lookup is cancelled and its item dropped, so no callback works on a destroyed
	 * activity, and the service reference is released.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint() {}

	/**
	 * Stays -1 if onCreate found no default display.
	 */
	private int displayRotation = -1;

	/**
	 * Set when the activity is being kept across a configuration change; onPause resets it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Binds the playback service (unless it is bound or binding) and the cache service, and
	 * registers the three local receivers, each only once. Binding is asynchronous, so
	 * updatePlaybackUi first shows the idle state, and onServiceConnected fills in the real state
	 * later.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && serviceBinding == false) {
			serviceBinding = true;

			Intent intent = new Intent("com.mivorio.dev546104.app962101.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev546104.app962101.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			bindService(new Intent("com.mivorio.dev546104.app962101.AudioCache.action.START", null, this,
					AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app962101.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev546104.app962101.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev546104.app962101.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev546104.app962101.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev546104.app962101.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app962101.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev546104.app962101.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev546104.app962101.Audio522684.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev546104.app962101.Audio522684.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev546104.app962101.Audio522684.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev546104.app962101.Audio522684.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev546104.app962101.Audio522684.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		updatePlaybackUi();
	}

	/**
	 * Brings an expandable list up to date when the user comes back. An EXPANDED status triggers a
	 * new expansion, and a SAVED one reloads the file if it is no older than one day.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.onActivityRestart();

			PlaylistStatus status = Audio522684_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * Undoes onStart in reverse. It saves an expandable list unless the manager is already saving,
	 * cancels the cache task, unbinds both services, and unregisters the receivers. The cached
	 * title and seek bar views are dropped, and refresh progress is hidden.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio522684_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// A bind still in flight is unbound as well; the connection was registered by bindService
		// even though onServiceConnected never ran.
		if (serviceBound || serviceBinding) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		titleView = null;
		seekBar = null;

		hideRefreshMenu();
	}

	/**
	 * Runs off the main thread and brings each playlist entry's cache record into line with the
	 * preferences, the files on disk and, when a service exists, its current playback. Its Boolean
	 * result tells onPostExecute whether the rows need redrawing.
	 */
	final class PlaylistCacheTask extends AsyncTask {
		@Override
		protected final Object doInBackground(Object[] params) {
			// Keep marker states in sync
			boolean needsUpdate = false;
			if (playlist != null && audioCacheService != null) {
				boolean cachingEnabled = CachePreferences.isCachingEnabled();
				boolean downloadAllowed = CachePreferences.canDownload();

				if (audioService != null) {
					boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem currentItem = playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();

					// isCancelled is checked on each pass, so the cancel issued in onStop stops
					// the walk between items.
					for (int i = 0; i < count && isCancelled() == false; ++i) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isThisItem = item.isSameAs(currentItem);

							if (audioCacheService.containsItem(uri)) {
								CacheItem cacheItem = audioCacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									// A cached flag survives only if CachePreferences.isCachingEnabled()
									// allows it and the file still exists.
									if (!cachingEnabled || !isCachedFile(cacheItem.cachedFilename)) {
										audioCacheService.setItemFlag(uri, false);
										needsUpdate = true;
									}
								}
								else {
									// A DOWNLOADED record without the cached flag gets the flag
									// when caching is on and the file exists; otherwise it falls
									// back to NONE. Both outcomes change the row.
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										if (cachingEnabled && isCachedFile(cacheItem.cachedFilename)) {
											audioCacheService.setItemFlag(uri, true);
										}
										else {
											audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
										}
										needsUpdate = true;
									}
								}

								CacheItem.CacheState state = cacheItem.state;
								// Queued items are sent to the downloader again only when
								// CachePreferences.canDownload() is true, and never for live streams
								// or items that cannot be downloaded.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (item.isRemote() && !item.type.isLiveStream()) {
										audioCacheService.downloadFile(item.uri);
									}
								}
								else {
									// A PLAYING or STREAMING mark left on any item other than the
									// service's current one in this list becomes STOPPED.
									if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
										if (playingThisPlaylist == false || isThisItem == false) {
											audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
											needsUpdate = true;
										}
									}
								}
							}

							// The service's current item gets a live state: STREAMING or PLAYING
							// while playing, PAUSED while paused. In any other state the item is
							// skipped with continue, without marking an update.
							if (playingThisPlaylist && isThisItem) {
								CacheItem.CacheState state;
								if (audioService.isPlaying()) {
									state = audioService.isStreaming() ? CacheItem.CacheState.STREAMING
											: CacheItem.CacheState.PLAYING;
								}
								else {
									if (audioService.isPaused()) {
										state = CacheItem.CacheState.PAUSED;
									}
									else {
										continue;
									}
								}
								audioCacheService.setItemStatus(uri, state);
								needsUpdate = true;
							}
						}
					}
				}
				else {
					// Without a playback service only the cached-flag checks run; the playback
					// marks are left untouched.
					int count = playlist.size();

					for (int i = 0; i < count && isCancelled() == false; ++i) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (audioCacheService.containsItem(uri)) {
								CacheItem cacheItem = audioCacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									if (!cachingEnabled || !isCachedFile(cacheItem.cachedFilename)) {
										audioCacheService.setItemFlag(uri, false);
										needsUpdate = true;
									}
								}
								else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										if (cachingEnabled && isCachedFile(cacheItem.cachedFilename)) {
											audioCacheService.setItemFlag(uri, true);
										}
										else {
											audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
										}
										needsUpdate = true;
									}
								}
							}
						}
					}
				}
			}

			return needsUpdate;
		}

		/**
		 * A record counts as cached only if it names a non-empty file that exists under the cache
		 * service's path.
		 */
		private boolean isCachedFile(String cachedFile) {
			return audioCacheService != null && cachedFile != null && cachedFile.length() > 0
					&& new File(audioCacheService.getCachedPath(cachedFile)).exists();
		}

		@Override
		protected final void onPostExecute(Object result) {
			// A cancelled task redraws nothing, even if it changed records before it was stopped.
			boolean needsUpdate = (Boolean) result;
			if (isCancelled() == false) {
				if (needsUpdate && recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {}
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
	 * the scroll. Auto-play happens only when the service is stopped, or paused on a different
	 * playlist. For example, AutoPlayTrack 3 plays track 3 while the service is paused on another
	 * list, but not while paused on this one; autoPlayTrack is reset either way.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter.ItemClickListener clickListener = this;
			PlaylistAdapter.ItemContextMenuListener menuListener = this;
			PlaylistAdapter trackAdapter = new PlaylistAdapter(this, clickListener, menuListener, playlist,
					R.layout.audio_list_row_audio522684);

			recyclerView.setAdapter(trackAdapter);
		}
		else {
			PlaylistAdapter trackAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (trackAdapter != null) {
				trackAdapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean serviceMatch = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !serviceMatch)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				if (!autoPlayPending) {
					return;
				}
				boolean serviceMatch = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !serviceMatch)) {
					playTrackAt(0);
				}
			}
			autoPlayPending = false;
		}
	}

	@Override
	public void onItemClick(int index) {
		// Negative indexes from the adapter are ignored.
		if (index >= 0) {
			playTrackAt(index);

			getAudioEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * The group id encodes the action and the item id encodes the track index;
	 * onContextItemSelected decodes both. Groups: 1 ringtone, 2 notification, 3 alarm, 4 share, 6
	 * track info, 11 download and play, 12 download, 13 cancel download, 19 delete download. The
	 * ringtone entry is added only on devices with a phone.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, final int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem audioItem = playlist.getItem(index);

			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled && isPhoneAvailable()) {
				menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled) {
				menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled) {
				menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled) {
				menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
			}

			// The cache items that a remote, non-live track's cache state allows.
			if (audioItem != null && audioCacheService != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
				CacheItem cacheItem = audioCacheService.getCacheItem(audioItem.uri);
				if (cacheItem.cached) {
					menu.add(19, index, Menu.NONE, R.string.audio_context_menu_delete_download);
				}
				else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
					menu.add(13, index, Menu.NONE, R.string.audio_context_menu_cancel_download);
				}
				else {
					menu.add(11, index, Menu.NONE, R.string.audio_context_menu_download_and_play);
					menu.add(12, index, Menu.NONE, R.string.audio_context_menu_download);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The item id is the track index placed there by onCreateItemContextMenu; -1 marks an item
		// from elsewhere, which goes to the superclass.
		int index = menuItem.getItemId();
		int groupId = menuItem.getGroupId();
		Intent intent = null;

		if (index == -1) {
			return super.onContextItemSelected(menuItem);
		}

		switch (groupId) {
			case 1:
				// On API 23 and later, write-settings access is obtained first; the storage
				// permission is requested after it, from onActivityResult.
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(1, index);
					}
					else {
						requestSettingsPermission(1, index);
					}
				}
				break;

			case 2:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(2, index);
					}
					else {
						requestSettingsPermission(2, index);
					}
				}
				break;

			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(3, index);
					}
					else {
						requestSettingsPermission(3, index);
					}
				}
				break;

			case 4:
				if (shareMenuEnabled) {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String message = formatTrackText(audioItem);
							if (message.length() == 0) {
								message = getString(R.string.listening_to, Branding.getSiteName(this, accentColor));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
									.show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;

			// Only records the item and shows progress dialog 3; onPrepareDialog starts the actual
			// lookup.
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						gettingTrackItem = audioItem;
						showDialog(3);
					}
				}
				break;

			// Builds the play intent that the cache service fires once the download ends. It
			// carries the index, playlist id, manager prefix, title and a PendingIntent that
			// reloads the saved playlist. Each PendingIntent takes its own RequestCodes.next
			// value, so the two do not collapse into one. Without a bound cache service, the same
			// request goes out as a DOWNLOAD intent.
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						int autoPlayRequestCode = RequestCodes.next();
						String name = audioItem.title;

						Intent playbackIntent = new Intent("com.mivorio.dev546104.app962101.audio.action.PLAY", null,
								this, AudioService.class);
						playbackIntent.putExtra("com.mivorio.dev546104.app962101.extra.TRACK_INDEX", index);
						playbackIntent.putExtra("com.mivorio.dev546104.app962101.extra.PLAYER_TYPE", 0);
						if (playlist != null) {
							playbackIntent.putExtra("com.mivorio.dev546104.app962101.extra.PLAYLIST_ID", playlist.id);
						}
						playbackIntent.putExtra("com.mivorio.dev546104.app962101.extra.PLAYLIST_MANAGER_PREFIX",
								Audio522684_PlaylistManager.getActionPrefix());
						if (name != null && name.isEmpty() == false) {
							playbackIntent.putExtra("com.mivorio.dev546104.app962101.extra.TITLE", name);
						}
						Intent playlistIntent = Audio522684_PlaylistManager.createLoadIntent(this,
								"Audio522684_playlist.json");
						playbackIntent.putExtra("com.mivorio.dev546104.app962101.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0));
						PendingIntent autoPlayIntent = PendingIntent.getService(this, autoPlayRequestCode,
								playbackIntent, 0);
						if (autoPlayIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
							}
							else {
								intent = new Intent("com.mivorio.dev546104.app962101.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev546104.app962101.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev546104.app962101.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev546104.app962101.extra.AUTOPLAY_INTENT", autoPlayIntent);
								startService(intent);
							}
							getAudioEventName();
							getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
									.show();
						}
					}
				}
				break;

			// Download without playback, for remote non-live items; it goes directly to the bound
			// cache service, or through a DOWNLOAD intent when none is bound.
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.downloadFile(audioItem.uri);
						}
						else {
							intent = new Intent("com.mivorio.dev546104.app962101.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev546104.app962101.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev546104.app962101.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;

			case 13:
				if (playlist != null) {
					if (audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
				}
				break;

			case 14:
			case 15:
				playTrackAt(index);
				getAudioEventName();
				getActivityTitleForAnalytics();
				break;

			case 16:
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);

						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			case 17:
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);

						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			// Resets the stored size to 0. If the item is the one playing from this list, playback
			// also returns to position 0.
			case 18:
				if (audioService != null && playlist != null) {
					boolean needUpdate = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);

						if (audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getUri(index), 0);
						}
						needUpdate = true;
					}
					else {
						if (audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getUri(index), 0);
							needUpdate = true;
						}
					}

					if (needUpdate) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.uri);
						}
						else {
							intent = new Intent("com.mivorio.dev546104.app962101.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev546104.app962101.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(menuItem);
		}

		// Every handled group reports true, even when a guard inside its case skipped the action.
		return true;
	}

	/**
	 * Managed dialogs: 2 shows the collected track info and 3 is the progress shown during a
	 * lookup. trackInfoView is kept so onPrepareDialog can fill it and onSaveInstanceState can
	 * read its scroll.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
				break;

			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog stops the lookup and removes the dialog,
						// so the next showDialog(3) builds a new one and starts a new lookup.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * For dialog 2 it fills each section and hides the empty ones. For dialog 3 it starts the
	 * lookup that fits the item, so every showDialog(3) begins a new task.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2:
				if (showingTrackInfo && trackInfoView != null) {
					String titleText;

					titleText = trackTitle;
					TextView trackText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (trackText != null) {
						// A missing title shows the track_has_no_title text instead of leaving the
						// line blank.
						if (titleText == null || titleText.length() == 0) {
							titleText = getString(R.string.track_has_no_title);
						}
						trackText.setText(titleText);
					}

					// Each section shows or hides its heading, divider and text together,
					// depending on whether its value is non-empty; the album, year, shoutcast and
					// description sections repeat this pattern.
					titleText = trackArtist;
					View viewHeading = trackInfoView.findViewById(R.id.artist_heading);
					View viewLine = trackInfoView.findViewById(R.id.artist_line);
					TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (titleText != null && titleText.length() > 0) {
						if (viewHeading != null) {
							viewHeading.setVisibility(View.VISIBLE);
						}
						if (viewLine != null) {
							viewLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(titleText);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (viewHeading != null) {
							viewHeading.setVisibility(View.GONE);
						}
						if (viewLine != null) {
							viewLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					titleText = trackAlbum;
					viewHeading = trackInfoView.findViewById(R.id.album_heading);
					viewLine = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (titleText != null && titleText.length() > 0) {
						if (viewHeading != null) {
							viewHeading.setVisibility(View.VISIBLE);
						}
						if (viewLine != null) {
							viewLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(titleText);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (viewHeading != null) {
							viewHeading.setVisibility(View.GONE);
						}
						if (viewLine != null) {
							viewLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					titleText = trackYear;
					viewHeading = trackInfoView.findViewById(R.id.year_heading);
					viewLine = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (titleText != null && titleText.length() > 0) {
						if (viewHeading != null) {
							viewHeading.setVisibility(View.VISIBLE);
						}
						if (viewLine != null) {
							viewLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(titleText);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (viewHeading != null) {
							viewHeading.setVisibility(View.GONE);
						}
						if (viewLine != null) {
							viewLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					titleText = trackShoutcast;
					viewHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					viewLine = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (titleText != null && titleText.length() > 0) {
						if (viewHeading != null) {
							viewHeading.setVisibility(View.VISIBLE);
						}
						if (viewLine != null) {
							viewLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(titleText);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (viewHeading != null) {
							viewHeading.setVisibility(View.GONE);
						}
						if (viewLine != null) {
							viewLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					titleText = trackDescription;
					viewHeading = trackInfoView.findViewById(R.id.description_heading);
					viewLine = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (titleText != null && titleText.length() > 0) {
						if (viewHeading != null) {
							viewHeading.setVisibility(View.VISIBLE);
						}
						if (viewLine != null) {
							viewLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(titleText);
							textView.setVisibility(View.VISIBLE);

							// The saved offset is applied in a posted runnable, so it runs after
							// the dialog has been laid out and the scroll range exists.
							final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scroll != null) {
								scroll.post(new Runnable() {
									@Override
									public void run() {
										scroll.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (viewHeading != null) {
							viewHeading.setVisibility(View.GONE);
						}
						if (viewLine != null) {
							viewLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;

			case 3:
				final AudioItem audioItem = gettingTrackItem;
				if (audioItem != null) {
					// A live stream is queried over HTTP unless its uri is null or equals
					// lastBadUrl. In those cases an empty ShoutcastInfo is shown at once.
					if (audioItem.type.isLiveStream()) {
						// Live streams are queried for stream metadata unless the address failed before
						if (differsFromLastBad(audioItem.uri)) {
							gettingTrackItem = audioItem;

							HttpTrackInfoLoader.ShoutcastInfoListener streamCallback = new Audio522684$16(this, audioItem);

							HttpTrackInfoLoader task = new HttpTrackInfoLoader(streamCallback);
							trackInfoTask = task;

							task.execute(audioItem.uri);
						}
						else {
							showTrackInfo(audioItem, ShoutcastInfo.empty());
						}
					}
					else {
						gettingTrackItem = audioItem;

						MetadataCallback callback = new Audio522684$17(this, audioItem);

						// Asset paths are resolved against the playlist folder, for example folder
						// "audio" and uri "a.mp3" become "audio/a.mp3". openFd throws IOException
						// when the asset cannot be opened as a descriptor.
						if (audioItem.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(callback);
							trackInfoTask = task;

							try {
								String path = audioItem.uri;
								String folder = playlist != null ? playlist.folder : null;
								if (folder != null && "".equals(folder) == false) {
									path = folder + "/" + path;
								}
								AssetFileDescriptor afd = getAssets().openFd(path);
								task.execute(afd);
							}
							catch (IOException e) {
								e.printStackTrace();

								trackInfoTask = null;
								gettingTrackItem = null;

								// The fallback is posted so it runs after the current
								// showDialog(3) has finished. It then removes the progress dialog
								// and shows whatever info the item itself holds.
								if (handler != null) {
									// Post a failure callback
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
											showTrackInfo(audioItem, ShoutcastInfo.empty());
										}
									});
								}
							}
						}
						else {
							// Items that are neither live streams nor assets have their metadata
							// read from their uri.
							FileMetadataTask task = new FileMetadataTask(callback);
							trackInfoTask = task;

							task.execute(audioItem.uri);
						}
					}
				}
				else {
					if (handler != null) {
						handler.post(new Audio522684$19(this));
					}
				}
				break;
		}
	}

	/**
	 * A null url counts as matching, so streams without an address never start a lookup.
	 */
	private boolean differsFromLastBad(String url) {
		return url != null && url.equals(lastBadUrl) == false;
	}

	/**
	 * Ends the lookup at once, then builds the dialog fields on the handler's thread, so listeners
	 * running on other threads can call it. The handler was created with the activity, on its
	 * thread.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		trackInfoTask = null;
		gettingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					String separator = System.getProperty("line.separator");
					String shoutcast;

					// Only a real result fills the stream sections. For example, item "Radio" with
					// stream title "News" becomes "Radio", two line separators, then "News". A
					// non-zero status selects the online text.
					if (info != null && info != ShoutcastInfo.empty()) {
						trackTitle = info.getStreamTitle().length() > 0
								? item.title + separator + separator + info.getStreamTitle() : item.title;

						shoutcast = getString(info.status != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline) + separator;
						shoutcast += getString(R.string.metadata_current_listeners, info.currentListeners,
								info.uniqueListeners) + separator;
						shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + separator;
						shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + separator;
						shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
					}
					else {
						trackTitle = item.title;
						shoutcast = "";
					}
					trackShoutcast = shoutcast;

					// Artist, album and year are blanked here; only the item's description is
					// kept.
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";

					trackDescription = item.description;

					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					differsFromLastBad(item.uri);
				}
			});
		}
	}

	/**
	 * Audio522684$17 and $18 call this once the track's info is in: the lookup has ended, so its
	 * task and item are dropped, as showTrackInfo does.
	 */
	void resetTrackInfo() {
		// Clearing both fields stops onSaveInstanceState from saving the item and onCreate from
		// treating a finished lookup as pending.
		trackInfoTask = null;
		gettingTrackItem = null;
	}

	/**
	 * Nothing to do before showDialog: onPrepareDialog fills the dialog's views from the fields.
	 */
	void prepareTrackInfoDialog() {
	}

	/**
	 * The dialog that Audio522684$17 and $18 show next opens at its top, as showTrackInfo's does.
	 */
	void updateTrackInfoDialog() {
		trackInfoScrollY = 0;
	}

	/**
	 * Applies the mode to the service, then the playlist, then the indicator, and stores the name
	 * under REPEAT_MODE so getRepeatMode returns it on the next start. A toast appears only for a
	 * non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * ONE_TRACK and ALL_TRACKS get distinct icons in activeColor; every other mode shows the plain
	 * repeat icon in inactiveColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			Drawable drawable;
			switch (repeatMode) {
				case ONE_TRACK:
					drawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
					repeatView.setImageDrawable(drawable);
					repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					repeatView.setImageDrawable(drawable);
					repeatView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
					repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					repeatView.setImageDrawable(drawable);
					repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Shuffle on only tints the current icon active; any other order resets the icon and tints it
	 * inactive.
	 */
	private void updateShuffleIndicator(Playlist.PlayOrder shuffleMode) {
		ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			switch (shuffleMode) {
				case SHUFFLE:
					shuffleView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The local list is shuffled first. The service's list is shuffled only when hasSameOrder
	 * reports that its order differs from the local one. The mode name is stored under
	 * PLAYLIST_MODE for getShuffleMode.
	 */
	private void setShuffleMode(Playlist.PlayOrder shuffleMode, String message) {
		if (playlist != null) {
			playlist.playOrder = shuffleMode;
			if (shuffleMode == Playlist.PlayOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (audioPlaylist != null) {
			audioPlaylist.playOrder = shuffleMode;
			if (shuffleMode == Playlist.PlayOrder.SHUFFLE) {
				boolean shuffle = true;
				if (playlist != null) {
					shuffle = audioPlaylist.hasSameOrder(playlist) == false;
				}
				if (shuffle) {
					audioPlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Play sends the playlist's current index, or 0 with no playlist. Previous and next go through
	 * the service when it plays this list; otherwise they only move the local index and redraw the
	 * rows.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent playbackIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playbackIntent.putExtra("com.mivorio.dev546104.app962101.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					playbackIntent.putExtra("com.mivorio.dev546104.app962101.extra.PLAYER_TYPE", 0);
					startService(playbackIntent);

					getAudioEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.next(Playlist.PlaylistAdvanceReason.MANUAL);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle) {
				Playlist.PlayOrder shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.PlayOrder.SEQUENTIAL) {
					setShuffleMode(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
				// naming the new mode.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						repeatMode = Playlist.RepeatMode.OFF;
						setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
			}
		}
	}

	/**
	 * Exactly one of the two buttons is visible. Pause shows only while playing and the service
	 * holds this playlist; in every other case play shows.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPause = isPlaying && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
}
