/*
 * Shows one playlist of audio tracks with playback controls and per-track actions, driving
 * playback through a bound AudioService and cache state through a bound AudioCacheService.
 * onCreate either builds the playlist at once from resource arrays or asks
 * Audio522501_PlaylistManager to load or expand it, and the result returns as a local broadcast
 * handled by PlaylistManagerReceiver. onStart binds both services and registers the broadcast
 * receivers, and onStop saves, unbinds and unregisters them in turn. Service broadcasts for state,
 * position and now-playing text update the seek bar, time labels, title and play/pause buttons,
 * but only while the service plays this screen's playlist. Shuffle and repeat modes persist in a
 * named preferences file, and the list position in the activity's own preferences.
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
import android.graphics.PorterDuff;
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
 * Serves as the click listener for the control buttons, and as the adapter's listener for row
 * clicks and row context menus, so every user action on this screen arrives through the methods
 * below.
 */
public class Audio522501 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener {

    private static boolean enabled = true;
    /**
     * Shared by all instances because it is static; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Built in onCreate with a fixed size and a LinearLayoutManager; its adapter is a
     * PlaylistAdapter created lazily by refreshAdapter.
     */
    protected RecyclerView recyclerView;
    /**
     * Used by saveListPosition and restoreListPosition to store and restore the first fully
     * visible row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Set only when the menu keeps its refresh item; while null, requests to show refresh progress
     * are deferred through startProgressPending.
     */
    private MenuItem refreshMenuItem;

    private boolean retainingInstance;

    /**
     * The playlist this screen shows; it is replaced by a loaded or expanded playlist, or by the
     * service's own instance when both describe the same playlist.
     */
    private Playlist playlist;
    /**
     * True when refresh progress was requested before the options menu existed;
     * onCreateOptionsMenu consumes it, and it is saved across recreation.
     */
    private boolean startProgressPending;
    /**
     * Whether the refresh item stays in the options menu; it is set only for expandable playlists,
     * which are loaded or expanded by the manager service.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog (id 2) is up; it is saved across recreation so onCreate can
     * tell that a dialog was open.
     */
    boolean showingTrackInfo;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private TextView titleView;
    private String statusText;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Set in onServiceConnected from the binder and cleared in onDestroy; every use is guarded by
     * a null check because the bind completes later than onStart.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, so a second onStart or playTrackAt doesn't bind again
     * before onServiceConnected sets serviceBound; onStop unbinds when either flag is set.
     */
    private boolean serviceBindRequested = false;

    private AudioCacheService audioCacheService;
    /**
     * Only the connection callbacks and onStop change this; onStart binds the cache service again
     * only when it is false.
     */
    private boolean cacheServiceBound;
    private AudioCacheApi cacheSession;

    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * All receivers here use local broadcasts, so only broadcasts sent inside this app reach them.
     */
    private LocalBroadcastManager broadcastManager;

    private PlaylistManagerReceiver playlistManagerReceiver;
    private boolean playlistExpandable;
    /**
     * These flags gate the context menu entries and their handlers; all start true here, and
     * ringtone also needs a phone radio.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Stays false after onCreate, so only the autoPlayTrackIndex path can start playback, once
     * refreshAdapter or onServiceConnected sees the service.
     */
    private boolean autoPlayPending;
    /**
     * Read from the "AutoPlayTrack" intent extra; -1 means no automatic start. It is consumed once
     * and reset to -1.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Toggled on each blink tick so the current-time label alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * -1 marks the color as not resolved yet; onCreate then fills it from Branding, and the share
     * fallback passes it to Branding.getSiteName.
     */
    int accentColor = -1;
    private int toolbarColor;

    private View trackInfoView;

    /**
     * pendingRequestCode holds the sound type and pendingTrackIndex the track index while a
     * permission answer is awaited. -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private CacheSyncTask cacheSyncTask;
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Both colors start at the same value and are replaced in applyThemeColors; the default tints
     * the main controls, and the active one the shuffle and repeat indicators in their off state.
     */
    private int defaultIconColor = -536870913;
    private int activeIconColor = -536870913;

    // Blinks the current time while playback is paused.
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The label may not exist yet when a tick fires, so a tick without it does nothing and
            // keeps blinkVisible unchanged.
            if (currentTimeView != null) {
                int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Vertical scroll offset of the track info dialog; captured in onSaveInstanceState and
     * reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* strings hold the text that dialog 2 shows; they are written in showTrackInfo
     * and saved in the bundle so a recreated dialog shows the same data.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched; set before showDialog(3), cleared when the fetch ends
     * or is cancelled, and saved as "GettingTrackInfo".
     */
    AudioItem pendingTrackItem;
    /**
     * The running info loader; onDestroy and the progress dialog's cancel stop it with
     * cancel(true).
     */
    TrackInfoLoader trackInfoTask;
    /**
     * Volatile so a write from another thread is seen by the main thread; isNotLastBadUrl compares
     * stream URIs against it, and it is saved under "LastBad7Html".
     */
    volatile String lastBadUrl;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio522501_activity_title);
    }

    /**
     * Inflates the controls, wires the buttons, restores dialog and title state, and then either
     * builds the playlist synchronously or starts or joins a manager-service load.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio522501_activity_title);

        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        // The stub is replaced by the controls layout; setting NO_ID keeps the inflated view's own
        // id, which onToolbarSwatchReady looks up as R.id.music_controls.
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(ViewStub.NO_ID);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // The buttons may already be cached by an earlier updatePlayPauseButtons, so each is
        // looked up only when still null.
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

        final ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }

        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain this id; unlike the buttons, the recycler view is used here
        // without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Turns true when the restored state had track info showing or a fetch pending; it then
        // sets the load's maximum age to zero below.
        boolean paused = false;

        if (accentColor == -1) {
            accentColor = Branding.getAccentColor(this);
        }

        // Restores only what onSaveInstanceState wrote; the scroll offset defaults to 0 when the
        // dialog wasn't showing and the key is absent.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            paused = showingTrackInfo;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                paused = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is shown at once, so the label isn't blank while the service is
            // still connecting.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }

            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // A load started earlier is still running, so no second load is sent; on a fresh start the
        // flags are derived from the resource arrays, and a restored start keeps the saved ones.
        if (Audio522501_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio522501_track_types, R.array.Audio522501_track_files);
                needRefreshAction = playlistExpandable;
            }

            // When the manager is expanding, the refresh progress is requested now, or deferred
            // until the menu exists.
            if (Audio522501_PlaylistManager.isExpanding(this)) {
                showRefreshMenu();
            }

        } else {
            // An expandable playlist is loaded from "Audio522501_playlist.json" by the manager
            // service, and the result arrives later through PlaylistManagerReceiver.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio522501_track_types, R.array.Audio522501_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24*60*60*1000 = 86,400,000 ms, one day, passed to the manager as the maximum age
                // of the stored playlist.
                long maxAgeMillis = 24*60*60*1000L;
                if (showingTrackInfo || paused) {
                    maxAgeMillis = 0L;
                }

                startPlaylistLoad(maxAgeMillis);

            } else {
                // A playlist that can't expand is built at once from four parallel resource
                // arrays, with the saved shuffle and repeat modes, and shown immediately.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.storageKey = "Audio522501/playlist_0";
                Playlist.PlaylistExpander importedExpander = playlistExpander.fromResources(this,
                        R.array.Audio522501_track_files, R.array.Audio522501_track_titles,
                        R.array.Audio522501_track_descriptions, R.array.Audio522501_track_types);
                importedExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                importedExpander.playOrder = getShuffleModeOrDefault();
                importedExpander.repeatMode = getRepeatModeOrDefault();
                importedExpander.ownerClassName = getClass().getName();
                playlist = importedExpander.build();
                refreshAdapter();
            }
        }

        // Lets the hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdOptions.Placement.CONTENT);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the icon color from the toolbar theme instead of a
        // swatch.
        applyThemeColors(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sends the LOAD action with the playlist file name and maximum age; the manager answers with
     * PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the receiver expand the playlist
     * instead.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
            Intent intent = new Intent("com.mivorio.dev546104.app962101.Audio522501.PlaylistManager.action.LOAD", null, this,
                    Audio522501_PlaylistManager.class);
            intent.putExtra("com.mivorio.dev546104.app962101.PlaylistManager.extra.FILENAME", "Audio522501_playlist.json");
            intent.putExtra("com.mivorio.dev546104.app962101.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
            startService(intent);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the list scroll position and playlist state each time the screen leaves the
     * foreground, so restoreListPosition has a fresh value.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Cancels the info loader and drops the pending item and service reference before the activity
     * is destroyed, so a late loader result has no task to report to.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * windowTint of -1 means no window tint, so only the icon colors update; otherwise the
     * controls bar is painted with that tint.
     */
    @Override
    protected void onToolbarSwatchReady(int windowTint, int toolbarTint) {
        if (windowTint != -1) {
            toolbarColor = windowTint;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(toolbarTint);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * On return to the screen, an expandable playlist follows the manager's stored status:
     * EXPANDED expands and saves again, SAVED reloads with a one-day maximum age, and other
     * statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio522501_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 24 * 60 * 60 * 1000L;
                startPlaylistLoad(maxAgeMillis);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdOptions.Placement.CONTENT);
    }

    /**
     * Picks the default icon color from the argument, or from the toolbar theme when the argument
     * is -1; if the theme attribute resolves to 0, the previous default stays. The active color is
     * the theme's secondary icon color derived from that default.
     */
    private void applyThemeColors(int toolbarTint) {

        if (toolbarTint == -1) {
            int iconsThemeResId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
            if (iconsThemeResId != 0) {
                toolbarTint = ThemeUtils.getIconColor(ThemeUtils.obtainTheme(this, iconsThemeResId));
                defaultIconColor = toolbarTint;
            }
        } else {
            defaultIconColor = toolbarTint;
        }

        activeIconColor = defaultIconColor;

        // The theme is resolved a second time so the secondary color is derived even when a swatch
        // supplied the default.
        int iconsThemeResId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
        if (iconsThemeResId != 0) {
            activeIconColor = ThemeUtils.getSecondaryIconColor(ThemeUtils.obtainTheme(this, iconsThemeResId),
                    defaultIconColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(defaultIconColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(defaultIconColor);
        }

        ImageView previousView = (ImageView) findViewById(R.id.prev);
        if (previousView != null) {
            previousView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start in the active color; updateShuffleIndicator and
        // updateRepeatIndicator later switch an enabled mode to the default color.
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(defaultIconColor);
        }
    }

    /**
     * Reads the player type, binds both services, and registers the four receivers. Each receiver
     * is created only when its field is null, so a repeated onStart never registers it twice;
     * onStop nulls the fields again.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev546104.app962101.audio.action.START", null, this, AudioService.class);
            // The bind intent always asks for player type 0, whatever PodcastPreferences returned
            // above.
            intent.putExtra("com.mivorio.dev546104.app962101.extra.PLAYER_TYPE", 0);
            bindService(intent, playlistServiceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent("com.mivorio.dev546104.app962101.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app962101.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev546104.app962101.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev546104.app962101.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev546104.app962101.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev546104.app962101.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app962101.AudioCache.broadcast.STATUS_CHANGE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app962101.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev546104.app962101.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }

        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app962101.Audio522501.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev546104.app962101.Audio522501.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev546104.app962101.Audio522501.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev546104.app962101.Audio522501.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev546104.app962101.Audio522501.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs before any service has connected on a first start, so the controls show the idle
        // "no track" state until onServiceConnected calls it again.
        syncPlayerUi();
    }

    /**
     * Saves an expandable playlist unless a save is already running, then cancels cache syncing,
     * unbinds both services and unregisters every receiver, so no broadcast reaches a stopped
     * screen.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio522501_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBindRequested) {
            unbindService(playlistServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping the cached views makes setTitleText and syncPlayerUi look them up again after
        // the screen restarts.
        titleView = null;
        seekBar = null;

        hideRefreshMenu();
    }

    /**
     * Holds REPEAT_MODE and PLAYLIST_MODE; the list position goes to getPreferences instead, which
     * is a separate file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev546104.app962101.AudioActivity", MODE_PRIVATE);
    }

    /**
     * True only when the bound service's playlist is the same playlist as this screen's; most UI
     * updates from the service are gated on this.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so the check passes there.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M
                || Settings.System.canWrite(this));
    }

    /**
     * A missing TelephonyManager is treated as a phone, so only a device reporting PHONE_TYPE_NONE
     * loses the ringtone entry.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise it records the
     * request in startProgressPending so onCreateOptionsMenu applies it.
     */
    private void showRefreshMenu() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    /**
     * Clears the pending flag even when no menu item exists, so a later menu creation doesn't show
     * progress for a finished refresh.
     */
    private void hideRefreshMenu() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced into the toolbar with its icon; when sharing is off it is
        // removed from the menu.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists; a progress request made before
        // the menu existed is applied here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                showRefreshMenu();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
     * is shown, so they follow taps on the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null) {
            SubMenu modeMenu = modeItem.getSubMenu();
            if (modeMenu != null) {
                // SEQUENTIAL checks "off"; any other order checks "on".
                int id = getShuffleModeOrDefault() == Playlist.PlayOrder.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = modeMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null) {
            SubMenu modeMenu = modeItem.getSubMenu();
            if (modeMenu != null) {
                // Starts at "off", so OFF and any mode outside the two cases below check the "off"
                // entry.
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = modeMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Saves dialog, title and refresh state; onCreate reads the same keys back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the dialog is showing;
        // otherwise the key is left out and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Creates the adapter on first use and otherwise gives it the new playlist, restores the saved
     * scroll row, and then applies a pending automatic start.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio522501));
        } else {
            PlaylistAdapter listAdapter = (PlaylistAdapter)adapter;
            if (listAdapter != null) {
                listAdapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Without a playlist or service nothing is consumed, so onServiceConnected can still apply
        // autoPlayTrackIndex later.
        if (playlist != null && audioService != null) {
            // Playback starts only if the service is stopped, or paused on another playlist, so a
            // track already playing or paused here isn't restarted. Example: index 3 while the
            // service is paused on this playlist starts nothing, yet the index still resets to -1.
            if (autoPlayTrackIndex >= 0) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (autoPlayPending) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrackAt(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Publishes an empty expander for key "Audio522501/playlist_0" as the manager's current
     * playlist, then sends EXPAND with the resource ids. The manager saves after expanding and
     * broadcasts PLAYLIST_EXPANDED or ERROR_EXPANDING, and either one hides the refresh progress.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev546104.app962101.Audio522501.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Audio522501_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.storageKey = "Audio522501/playlist_0";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.playOrder = getShuffleModeOrDefault();
        playlistExpander.repeatMode = getRepeatModeOrDefault();
        playlistExpander.ownerClassName = getClass().getName();
        // The manager reads the playlist from this static slot rather than from the intent, so it
        // must be set before startService.
        Audio522501_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        intent.putExtra("com.mivorio.dev546104.app962101.PlaylistManager.extra.FILES_RES_ID", R.array.Audio522501_track_files);
        intent.putExtra("com.mivorio.dev546104.app962101.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio522501_track_titles);
        intent.putExtra("com.mivorio.dev546104.app962101.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio522501_track_descriptions);
        intent.putExtra("com.mivorio.dev546104.app962101.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio522501_track_types);
        intent.putExtra("com.mivorio.dev546104.app962101.PlaylistManager.extra.FILENAME", "Audio522501_playlist.json");
        intent.putExtra("com.mivorio.dev546104.app962101.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshMenu();
    }

    /**
     * The SAVE intent carries only the file name; the playlist itself goes through the manager's
     * static current playlist, set just before.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev546104.app962101.Audio522501.PlaylistManager.action.SAVE",
                null, this, Audio522501_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev546104.app962101.PlaylistManager.extra.FILENAME", "Audio522501_playlist.json");
        Audio522501_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Handles the options menu. The shuffle entries leave handled false, so after changing the
     * mode they are also passed to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share:
                // Builds the share text in order of preference: the service's now-playing text
                // (unless it is the "no track" string) plus a shareable URI, then the local
                // playlist's current item, and last the site name.
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                            !nowPlayingText.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isShareableUrl()) {
                            if (message.length() > 0) {
                                message += " ";
                            }
                            message += currentItem.uri;
                        }
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        message = getListeningToText(playlist.getCurrentItem());
                    }
                }
                if (message.length() == 0) {
                    String siteName = Branding.getSiteName(this, accentColor);
                    message = getString(R.string.listening_to, siteName);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);

                startActivity(shareIntent);
                handled = true;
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
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlayOrder.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, null);
                break;
            default:
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * loadSavedRepeatMode always returns the stored name or OFF when preferences exist, so the
     * playlist and service fallbacks below apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatModeOrDefault() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * As with the repeat mode, the saved value or SEQUENTIAL wins whenever preferences exist; the
     * playlist and service values are fallbacks for a null preferences object.
     */
    private Playlist.PlayOrder getShuffleModeOrDefault() {
        Playlist.PlayOrder playOrder = loadSavedShuffleMode();
        if (playOrder == null) {
            if (playlist != null) {
                playOrder = playlist.playOrder;
            } else if (audioService != null) {
                playOrder = audioService.getPlayOrder();
            } else {
                playOrder = Playlist.PlayOrder.SEQUENTIAL;
            }
        }
        return playOrder;
    }

    /**
     * Applies the mode to the service and the local playlist, updates the indicator and commits it
     * synchronously; a toast appears only for a non-empty message, so menu choices (null) stay
     * silent.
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
     * Applies the order to both the local and the service playlist. When both are shuffled, the
     * service list is shuffled only if its order now differs from the local one, so a shared or
     * same-order list isn't scrambled twice and both keep one order.
     */
    private void setShuffleMode(Playlist.PlayOrder playOrder, String message) {
        if (playlist != null) {
            playlist.playOrder = playOrder;
            if (playOrder == Playlist.PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.playOrder = playOrder;
            if (playOrder == Playlist.PlayOrder.SHUFFLE) {
                boolean scrambleNeeded = true;
                if (playlist != null) {
                    scrambleNeeded = !audioServicePlaylist.hasSameOrder(playlist);
                }
                if (scrambleNeeded) {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(playOrder);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playOrder.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Swaps the icon and tint for each mode: OFF uses the repeat icon in the active color,
     * ONE_TRACK the repeat-one icon and ALL_TRACKS the repeat icon, both in the default color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The tint set on this line is replaced by the one on the next line.
                    repeatView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only switches to the default color; SEQUENTIAL and
     * other values reset the icon to the active color.
     */
    private void updateShuffleIndicator(Playlist.PlayOrder playOrder) {
        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            switch (playOrder) {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast is reused, so quick taps replace its text instead of queueing a new toast for each
     * tap.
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

    /**
     * Defaults to OFF when nothing was stored; the result is null only when getPrefs returns null.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private Playlist.PlayOrder loadSavedShuffleMode() {
        Playlist.PlayOrder playOrder = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            playOrder = Playlist.PlayOrder.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.PlayOrder.SEQUENTIAL.name()));
        }
        return playOrder;
    }

    /**
     * Stores the first fully visible row (0 when none is), plus the playlist's player state and
     * current index when a playlist exists, in this activity's private preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * Scrolls to the stored row, or to row 0 on first use.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Managed dialogs: 2 shows the track info from the trackInfo* fields, and 3 is the progress
     * dialog shown while that info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {

            case 2:
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).
                        inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).
                        setTitle(R.string.audio_context_menu_track_info).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                break;
            case 3:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                // Cancelling the progress dialog stops the loader and discards the dialog; it acts
                // only when a loader is running.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;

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
     * Id 2 fills each info section and hides its heading, line and text when the value is empty;
     * id 3 starts the info fetch for pendingTrackItem each time the progress dialog is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // A null or empty title falls back to the "no title" string, so the title
                        // line is never blank.
                        String title = getString(R.string.track_has_no_title);
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title = trackInfoTitle;
                        }
                        titleView.setText(title);
                    }

                    // Artist, album, year, shoutcast and description follow the same pattern: all
                    // three views show for a non-empty value, and all are GONE otherwise.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            // Scrolling is posted so it runs after the dialog's layout, when the
                            // restored trackInfoScrollY can be applied.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            if (pendingTrackItem != null) {
                AudioItem trackItem = pendingTrackItem;
                // Live streams are queried over HTTP unless the URI equals lastBadUrl. In that
                // case empty info is shown without a request.
                if (trackItem.type.isLiveStream()) {
                    if (isNotLastBadUrl(trackItem.uri)) {
                        pendingTrackItem = trackItem;
                        AudioDownloadListener listener = new AudioDownloadListener(this, trackItem);
                        HttpTrackInfoLoader loader = new HttpTrackInfoLoader(listener);
                        trackInfoTask = loader;
                        loader.execute(trackItem.uri);
                    } else {
                        showTrackInfo(trackItem, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackItem = trackItem;
                    AudioPrepareCallback listener = new AudioPrepareCallback(this, trackItem);
                    // Assets are read through a file descriptor; a non-empty playlist folder is
                    // prefixed, so folder "audio" and URI "a.mp3" open "audio/a.mp3".
                    if (trackItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String assetFilename = trackItem.uri;
                            if (playlist != null && playlist.folder != null &&
                                    !"".equals(playlist.folder)) {
                                assetFilename = playlist.folder + "/" + assetFilename;
                            }
                            assetTask.execute(getAssets().openFd(assetFilename));
                        } catch (IOException e) {
                            // openFd throws IOException when the asset can't be opened; the fetch
                            // state is cleared and a fallback runnable is posted instead of a
                            // result.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new AudioFallbackRunnable(this, trackItem));
                            }
                        }
                    } else {
                        // Local files and remote non-live tracks are read by a metadata task given
                        // the track URI.
                        FileMetadataTask metadataTask = new FileMetadataTask(listener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(trackItem.uri);
                    }
                }
            } else {
                // Showing dialog 3 without a pending item posts an error runnable instead of
                // starting a fetch.
                if (handler != null) {
                    handler.post(new TrackInfoErrorRunnable(this));
                }
            }

        }
    }

    /**
     * Ends a fetch: clears its task and item, then on the main thread closes dialog 3, fills the
     * trackInfo* fields and shows dialog 2. Example: item title "Radio" and stream title "Song"
     * give "Radio", two line separators, then "Song".
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcast = "";
                    // Only a real stream answer adds listener and bitrate lines; the comparison is
                    // by identity with ShoutcastInfo.empty(), so that shared empty value gets the
                    // plain title.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String separator = System.getProperty("line.separator");
                        if (info.getStreamTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + info.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status selects the "online" text, and zero the "offline"
                        // text.
                        shoutcast = getString(info.status != 0 ? R.string.metadata_status_online :
                                        R.string.metadata_status_offline) + separator +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + separator +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNotLastBadUrl(item.uri);
                }
            });
        }
    }

    /**
     * The info fetch has ended, as in showTrackInfo: its task and item are dropped, and the
     * dialog opens at its top.
     */
    void resetTrackInfo() {
        trackInfoTask = null;
        pendingTrackItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * Nothing to do before showDialog(2): onPrepareDialog fills the views from the fields.
     */
    void refreshTrackInfoViews() {
    }

    /**
     * No timer limits the info fetch on this screen.
     */
    void stopTrackInfoTimer() {
    }

    /**
     * A null URL counts as matching; while lastBadUrl is null, any non-null URL passes.
     */
    private boolean isNotLastBadUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Needs the cache service to map the name to a path, so without it, or for a null or empty
     * name, the file counts as missing.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachedPath(path)).exists();
    }

    /**
     * Type 1, 2 or 3 doubles as the permission request code and maps to ringtone, notification or
     * alarm. With storage access granted the sound is set at once; otherwise a rationale dialog or
     * the system prompt follows, and onRequestPermissionsResult finishes with the stored pending
     * index.
     */
    private void requestStoragePermissionThenSet(final int type, final int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio522501.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        listener, cancelListener);
            } else {
                // The type is the request code, so onRequestPermissionsResult can tell which sound
                // kind was asked for.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }

        } else {
            switch (type) {
                case 1:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Stores the pending request and explains the need first; OK opens the system screen for
     * writing settings with request code 50, and onActivityResult continues with the storage step.
     */
    private void requestSettingsPermissionThenSet(final int type, final int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev546104.app962101"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                listener, cancelListener);
    }

    /**
     * The same click listener serves both buttons; it tells them apart by the which argument, and
     * only the positive button continues.
     */
    private void showConfirmDialog(String promptMessage,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).
                setMessage(promptMessage).
                setPositiveButton(android.R.string.ok, clickListener).
                setNegativeButton(android.R.string.cancel, clickListener).
                setOnCancelListener(cancelListener).
                create().
                show();
    }

    /**
     * Request 50 returns from the settings screen: with the grant, the stored request goes on to
     * the storage check; without it, the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionThenSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1 to 3 set the matching sound for the pending track only when the first result is
     * granted; the pending fields are cleared in every case, including a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Dispatches control buttons by view id. Previous and next go to the service only while it
     * plays this playlist; otherwise they move the local playlist's current index and redraw the
     * list.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            // Play hands this screen's playlist to the service and starts at its current index, or
            // 0 when there is no playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev546104.app962101.extra.TRACK_INDEX", index);
                intent.putExtra("com.mivorio.dev546104.app962101.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.PlaylistAdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.PlayOrder playOrder = getShuffleModeOrDefault();
            if (playOrder == Playlist.PlayOrder.SEQUENTIAL) {
                setShuffleMode(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Negative positions are ignored; any other row starts playing at that index.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id selects the action and its item id carries the row position, so
     * onContextItemSelected can read both; the track info entry appears only when the item exists.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs a phone radio as well as the flag.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            // The cache items that a remote, non-live track's cache state allows.
            if (item != null && item.isRemote() && !item.type.isLiveStream() && audioCacheService != null) {
                CacheItem cacheItem = audioCacheService.getCacheItem(item.uri);
                if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                } else if (cacheItem.cached) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                } else {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    /**
     * The item id is the track index for this screen's entries; -1 marks an item that isn't one of
     * them, which goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int trackIndex = menuItem.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }
        boolean handled = true;
        switch (menuItem.getGroupId()) {
            // Sound entries first make sure settings may be written; without that right the
            // settings request runs first and then hands over to the storage step.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(1, trackIndex);
                    } else {
                        requestSettingsPermissionThenSet(1, trackIndex);
                    }
                }
                break;
            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(2, trackIndex);
                    } else {
                        requestSettingsPermissionThenSet(2, trackIndex);
                    }
                }
                break;
            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(3, trackIndex);
                    } else {
                        requestSettingsPermissionThenSet(3, trackIndex);
                    }
                }
                break;
            // Shares the chosen row's text, falling back to the site name when the row has neither
            // title nor URI.
            case 4:
                if (shareEnabled) {
                    Intent chooserIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item != null) {
                            String message = getListeningToText(item);
                            if (message.length() == 0) {
                                String siteName = Branding.getSiteName(this, accentColor);
                                message = getString(R.string.listening_to, siteName);
                            }
                            chooserIntent = new Intent(Intent.ACTION_SEND);
                            chooserIntent.setType("text/plain");
                            chooserIntent.putExtra(Intent.EXTRA_TEXT, message);

                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (chooserIntent != null) {
                        startActivity(chooserIntent);
                    }
                }
                break;

            // Stores the row's item and shows the progress dialog, whose preparation starts the
            // info fetch.
            case 6:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        pendingTrackItem = trackItem;
                        showDialog(3);
                    }
                }
                break;
            // Downloads a remote non-live track and plays it afterwards: a PLAY intent for
            // AudioService is wrapped in a PendingIntent that the cache service fires once the
            // download is done, with its own PendingIntent for reloading the playlist.
            case 11:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null && trackItem.isRemote() && !trackItem.type.isLiveStream()) {
                        // Each PendingIntent takes its own request code from RequestCodes.next(),
                        // so the play and reload intents aren't merged into one.
                        int requestCode = RequestCodes.next();
                        Playlist playlist = this.playlist;
                        String title = trackItem.title;
                        Intent intent = new Intent("com.mivorio.dev546104.app962101.audio.action.PLAY",
                                null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev546104.app962101.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev546104.app962101.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            intent.putExtra("com.mivorio.dev546104.app962101.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent.putExtra("com.mivorio.dev546104.app962101.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio522501_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev546104.app962101.extra.TITLE", title);
                        }
                        Intent reloadIntent = Audio522501_PlaylistManager.createLoadIntent(this,
                                "Audio522501_playlist.json");
                        intent.putExtra("com.mivorio.dev546104.app962101.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), reloadIntent, 0));

                        final PendingIntent autoPlayIntent = PendingIntent.getService(this,
                                requestCode, intent, 0);
                        if (autoPlayIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // goes out as a DOWNLOAD intent with the autoplay extras.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(trackItem.uri,
                                        false, true, autoPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev546104.app962101.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev546104.app962101.extra.FROM_URI", trackItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev546104.app962101.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev546104.app962101.extra.AUTOPLAY_INTENT",
                                        autoPlayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Plain download without playback, by direct call when the cache service is bound, or
            // by a DOWNLOAD intent with AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null && trackItem.isRemote() && !trackItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev546104.app962101.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev546104.app962101.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.mivorio.dev546104.app962101.extra.AUTOPLAY", false);

                            startService(intent);
                        } else {
                            audioCacheService.downloadFile(trackItem.uri);
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;
            // Both groups start playback of the chosen row.
            case 14:
            case 15:
                playTrackAt(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause, stop and rewind act on the service only when the chosen row is the current
            // track of the playlist the service plays; each resets the start position and turns
            // auto-resume off.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean playing;
                    playing = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex));
                    if (playing) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean playing;
                    playing = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex));
                    if (playing) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Rewind also sets the cached item size to 0; when the row isn't playing, only that
            // size is reset, and the list redraws whenever something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    boolean playing;
                    playing = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex));
                    if (playing) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy, by direct call when the cache service is bound and by a
            // DELETE intent otherwise.
            case 19:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev546104.app962101.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev546104.app962101.extra.FROM_URI", trackItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCachedFile(trackItem.uri);
                        }
                    }
                }
                break;
            default:
                handled = super.onContextItemSelected(menuItem);
                break;
        }
        return handled;
    }

    /**
     * Example: title "Song", artist "A", no album and year "2000" give "Song (A, 2000)", with a
     * shareable URL appended after a space. An empty title falls back to the URI. The result is
     * wrapped in R.string.listening_to, and empty when the inner text is, so callers can fall back.
     */
    private String getListeningToText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Brackets hold only the parts present, separated by ", "; with no artist, album
                // or year, nothing is added after the title.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isShareableUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                nowPlayingText = title;
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        nowPlayingText = nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : nowPlayingText;
        return nowPlayingText;
    }

    /**
     * Fetches the seek bar again and fills the controls from the service when it plays this
     * playlist; otherwise it resets everything to the idle state with the "no track" title.
     */
    private void syncPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no title view is cached, no status is
                    // stored, or the status is the "no track" string, so a text set by a broadcast
                    // isn't overwritten.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String currentTime = "0:00";
                    // A position of -1 leaves the label at "0:00" and the bar at 0.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(currentTime);
                    String totalTime = "0:00";
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        totalTime = TimeFormat.format(duration);
                    }
                    setTotalTimeText(totalTime);
                    // Starts the once-per-second progress updates only while audio is playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service plays this playlist; the
                        // time label follows the drag in either case.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                stopTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Shows exactly one of play and pause; playback counts as playing only when it belongs to this
     * screen's playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        isPlaying = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The text is also stored in statusText, which is saved across recreation and compared with
     * the "no track" string by the receivers.
     */
    private void setTitleText(String status) {
        statusText = status;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(status);
        }
    }

    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Stops the blinking and leaves the time label visible, whichever state the last tick left it
     * in.
     */
    private void stopTitleBlink() {
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the local current index, then sends PLAY for that index when the adapter has the item
     * and the service exists; with no adapter or item, nothing is sent.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem trackItem = null;
        if (adapter != null) {
            trackItem = ((PlaylistAdapter)adapter).getItem(trackIndex);
        }
        if (trackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev546104.app962101.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view makes the next title update look the view up again.
            titleView = null;
            // Without a finished bind, the play intent is also used to bind, and
            // onServiceConnected then syncs the controls; with a bind, the controls sync now.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playlistServiceConnection, BIND_AUTO_CREATE);
            } else {
                syncPlayerUi();
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // Keeps the service's playlist position in step with a freshly loaded playlist.
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service's playlist differs from this screen's, it must be the same
                // playlist as the loaded one, or the service is left untouched.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when it points at the service's current
                    // item; otherwise the item is looked up in the loaded playlist, first as an
                    // item and then by URI.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = loadedPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(trackIndex)) {
                        loadedPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The loaded playlist takes over the service's playback state before it replaces
                // the service's playlist.
                loadedPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to their label strings; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int id;
        switch (ringtoneType) {
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
        }
        return getString(id);
    }

    /**
     * Checks, in order, that external storage is mounted, that the index is valid, that the track
     * isn't a live stream, and that a ringtone target has a phone radio; only then does
     * SetRingtoneService receive the item, folder and type.
     */
    private void startSetRingtone(int trackIndex, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    getRingtoneTypeLabel(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                } else {
                    if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev546104.app962101.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev546104.app962101.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev546104.app962101.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Runs every 1000 ms through seekBar.postDelayed while the service plays; once playback stops
     * it doesn't reschedule itself, and syncPlayerUi starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    String currentTime = "0:00";
                    int position = audioService.getCurrentPosition();
                    seekBar.setProgress(position);
                    if (position != -1) {
                        currentTime = TimeFormat.format(position);
                    }
                    setCurrentTimeText(currentTime);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Links the screen to AudioService and reconciles their playlists: an empty service playlist
     * receives this one, and the same playlist makes this screen adopt the service's instance, so
     * both share one current index and order.
     */
    private ServiceConnection playlistServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder hands over the service through its serviceRef; the null checks below let
            // get() return null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            syncPlayerUi();

            // A paused track of this playlist starts the current-time blink as soon as the service
            // connects.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }

                // The index from the intent is consumed here when refreshAdapter couldn't use it
                // because the service wasn't connected yet.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIndicator(getShuffleModeOrDefault());
            updateRepeatIndicator(getRepeatModeOrDefault());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Once the cache service connects, its cache file is loaded in the background and a
     * CacheSyncTask matches the playlist's cache entries against disk and player state.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFilename("audio_cache.dat");
            audioCacheService.loadFileInBackground("Audio522501_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.host = Audio522501.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheSession = null;
        }
    };

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every service broadcast while the service plays another playlist; otherwise it
     * updates the controls for state, position, now-playing text and error messages.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev546104.app962101.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev546104.app962101.extra.STATE");
                intent.getIntExtra("com.mivorio.dev546104.app962101.extra.PLAYER_TYPE", 0);
                // The state extra is the name of a PlaybackState constant and is parsed with
                // valueOf.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    case Playing:
                        syncPlayerUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;
                    // On stop the bar and time reset, and the title is blanked unless it already
                    // shows the "no track" string.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows, so the adapter can show the new state of
                // the current track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev546104.app962101.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev546104.app962101.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.mivorio.dev546104.app962101.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev546104.app962101.extra.NOW_PLAYING_TEXT");
                // An empty text shows the "no track" string; when the service is stopped and the
                // title isn't that string, the title is blanked instead.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTitleText(text);
            } else if ("com.mivorio.dev546104.app962101.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev546104.app962101.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev546104.app962101.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    // Reconciles cache entries of the playlist with the files on disk and the player state.
    final class CacheSyncTask
            extends AsyncTask {
        /**
         * Set by the cache connection before execute(); doInBackground reads the host's playlist
         * and services through it on a background thread.
         */
        Audio522501 host;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist hostPlaylist = host.playlist;
            boolean result = false;

            // Returns true when any cache entry changed, which onPostExecute turns into a list
            // redraw; the loops stop early once the task is cancelled.
            if (hostPlaylist != null && host.audioCacheService != null) {
                boolean cacheEnabled = CachePreferences.isCachingEnabled();
                boolean downloadQueued = CachePreferences.isAutoDownloadEnabled();
                if (host.audioService != null) {
                    boolean playingThisPlaylist = host.playlist.isSamePlaylist(host.audioService.getPlaylist());
                    AudioItem currentItem = playingThisPlaylist ? host.audioService.getCurrentItem() : AudioItem.empty();
                    int count = host.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = host.playlist.getItem(i);
                        if (item != null) {
                            String filename = item.uri;
                            boolean currentTrack = item.isSameAs(currentItem);
                            if (host.audioCacheService.containsItem(filename)) {
                                CacheItem cacheItem = host.audioCacheService.getCacheItem(filename);
                                if (cacheItem.cached) {
                                    // A cached entry loses its flag when caching is off or its
                                    // file is missing.
                                    if (!(cacheEnabled && host.cachedFileExists(cacheItem.cachedFilename))) {
                                        host.audioCacheService.setItemFlag(filename, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && host.cachedFileExists(cacheItem.cachedFilename)) {
                                        host.audioCacheService.setItemFlag(filename, true);
                                    } else {
                                        host.audioCacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With automatic download on, queued remote non-live tracks are
                                // sent to the downloader; an entry left PLAYING or STREAMING that
                                // isn't the current track is marked STOPPED.
                                if (downloadQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        host.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !currentTrack)) {
                                    host.audioCacheService.setItemStatus(filename, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while audio plays, PAUSED while paused, and unchanged in any other
                            // state.
                            if (playingThisPlaylist && currentTrack) {
                                CacheItem.CacheState newState;
                                if (host.audioService.isPlaying()) {
                                    if (host.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!host.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                host.audioCacheService.setItemStatus(filename, newState);
                                result = true;
                            }
                        }
                    }
                } else {
                    // Without a connected audio service, only the cached flags and DOWNLOADED
                    // entries are reconciled against the files on disk.
                    int count = host.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = host.playlist.getItem(i);
                        if (item != null) {
                            String filename = item.uri;
                            if (host.audioCacheService.containsItem(filename)) {
                                CacheItem cacheItem = host.audioCacheService.getCacheItem(filename);
                                if (cacheItem.cached) {
                                    if (cacheEnabled && host.cachedFileExists(cacheItem.cachedFilename)) {
                                        continue;
                                    }
                                    host.audioCacheService.setItemFlag(filename, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && host.cachedFileExists(cacheItem.cachedFilename)) {
                                        host.audioCacheService.setItemFlag(filename, true);
                                    } else {
                                        host.audioCacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            }

            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so the cast holds; a cancelled task never
            // redraws.
            Boolean updateUi = (Boolean)result;
            if (!isCancelled() && updateUi && host.recyclerView != null) {
                RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Applies the manager's results: a loaded or expanded playlist replaces this screen's playlist
     * with the saved modes, and a playlist that wasn't loaded triggers an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev546104.app962101.Audio522501.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service takes the new playlist only
                // if it had none or held the same playlist as this screen.
                boolean updateServicePlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    updateServicePlaylist = (servicePlaylist == null ||
                            servicePlaylist.isSamePlaylist(playlist));
                }
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                Playlist.PlayOrder playOrder = getShuffleModeOrDefault();
                Playlist loadedPlaylist = Audio522501_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleModeOrDefault());
                    updateRepeatIndicator(getRepeatModeOrDefault());

                    // The loaded playlist is saved again through the manager, with the modes
                    // applied above.
                    savePlaylist();

                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    syncPlayerUi();

                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev546104.app962101.Audio522501.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev546104.app962101.Audio522501.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateServicePlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    updateServicePlaylist = (servicePlaylist == null ||
                            servicePlaylist.isSamePlaylist(playlist));
                }
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                Playlist.PlayOrder playOrder = getShuffleModeOrDefault();
                Playlist loadedPlaylist = Audio522501_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleModeOrDefault());
                    updateRepeatIndicator(getRepeatModeOrDefault());

                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshMenu();
            } else if ("com.mivorio.dev546104.app962101.Audio522501.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev546104.app962101.Audio522501.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is a PlaylistStatus name; only an expansion error needs the
                // refresh progress hidden.
                String statusName = intent.getStringExtra("com.mivorio.dev546104.app962101.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev546104.app962101.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev546104.app962101.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
}
