/*
 * Shows one screen listing the tracks of a single playlist in a RecyclerView, with a control bar
 * and a context menu for each row. The screen binds to AudioService for playback and to
 * AudioCacheService for downloads. The playlist is either built straight from resource arrays, or
 * loaded and expanded by the Audio523067_PlaylistManager service: requests go out as intents, and
 * results come back as local broadcasts to PlaylistManagerReceiver, with the playlist passed
 * through the manager's static shared slot. Playback changes reach the UI through
 * onServiceConnected and the AudioServiceReceiver broadcasts, while button and menu actions go
 * back to the service as start intents. onStart binds both services and registers three receivers,
 * and onStop undoes each of these, so every call that needs a service or a broadcast must happen
 * between the two.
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
 * Displays a list with one row per audio track, together with playback controls
 * (play/pause, previous/next, shuffle, repeat and a seek bar).
 */
public class Audio523067 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, the max age that loadPlaylist sends to the playlist
     * manager on a normal start and in onRestart; onCreate sends 0 instead while a track info
     * dialog or lookup is being restored.
     */
    private static final long DAY_MILLISECS = 24 * 60 * 60 * 1000;

    /**
     * IntentFilter matches actions by exact string, so AudioServiceReceiver sees a service
     * broadcast only when its action equals one of these five values; onStart adds all five to one
     * filter.
     */
    private static final String
            ACTION_AUDIO_SERVICE_STATE_CHANGED = "com.mivorio.dev546104.app962101.broadcast.STATE_CHANGED",
            ACTION_AUDIO_SERVICE_POSITION_CHANGED = "com.mivorio.dev546104.app962101.broadcast.POSITION_CHANGED",
            ACTION_AUDIO_SERVICE_TRACK_CHANGED = "com.mivorio.dev546104.app962101.broadcast.TRACK_CHANGED",
            ACTION_AUDIO_SERVICE_ERROR = "com.mivorio.dev546104.app962101.broadcast.ERROR",
            ACTION_AUDIO_SERVICE_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev546104.app962101.broadcast.NOW_PLAYING_TEXT_CHANGED";

    /**
     * Managed dialog ids for showDialog, onCreateDialog, onPrepareDialog and removeDialog; the
     * progress dialog with id 3 starts the metadata lookup, and the lookup's result opens the info
     * dialog with id 2.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * These three codes act both as the requestType recorded in pendingRequestType and as the
     * request code given to requestPermissions, so onRequestPermissionsResult can tell which sound
     * type the grant was for.
     */
    private static final int REQUEST_CODE_SET_RINGTONE = 1;
    private static final int REQUEST_CODE_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_CODE_SET_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it and then
     * resumes the pending sound request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Context menu group ids: onCreateItemContextMenu adds each item with the row position as its
     * item id, so onContextItemSelected switches on the group and reads the position back from
     * getItemId.
     */
    private static final int GROUP_ID_RINGTONE = 1;
    private static final int GROUP_ID_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ID_ALARM_SOUND = 3;
    private static final int GROUP_ID_SHARE = 4;
    private static final int GROUP_ID_TRACK_INFO = 6;
    private static final int GROUP_ID_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_ID_CACHE_TRACK = 12;
    private static final int GROUP_ID_CANCEL_CACHE_TRACK = 13;
    private static final int GROUP_ID_PLAY = 14;
    private static final int GROUP_ID_START_OVER = 15;
    private static final int GROUP_ID_PAUSE = 16;
    private static final int GROUP_ID_STOP = 17;
    private static final int GROUP_ID_RESET_TRACK = 18;
    private static final int GROUP_ID_DELETE_FILE = 19;

    /**
     * Keys in the getPrefs file; the value is the enum constant's name(), read back with valueOf
     * in getSavedShuffleMode and getSavedRepeatMode.
     */
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    private static boolean featureEnabled = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing;
     * updatePlaybackUi and AudioServiceReceiver compare it with the no_track string to decide
     * whether to overwrite it, and it is saved in the instance state.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared in onDestroy; binding completes asynchronously, so
     * every use is null-checked.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Bound cache service, used directly for cache queries; when it is null, the context menu
     * actions fall back to start intents for AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Task that runs after each cache service connection; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated once in onCreateDialog for DIALOG_TRACK_INFO; onPrepareDialog fills it in, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * The track info strings below are filled by setTrackInfo, saved and restored with the
     * instance state, and shown by onPrepareDialog; a null or empty field hides its section of the
     * dialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose metadata is being fetched. It is non-null while the progress dialog is up, and it
     * is saved as a Parcelable so that a recreated screen starts the lookup again.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Running metadata loader; it is cancelled when the progress dialog is cancelled or the screen
     * is destroyed, and cleared once the info dialog opens.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * Compared with a stream uri in isNewUrl, where a match skips the network lookup; it is saved
     * and restored under the instance state key "LastBad7Html"; volatile makes a write on one
     * thread visible to reads on another.
     */
    volatile String lastFailedUrl;

    /**
     * True when the track resources must go through the playlist manager; it decides whether
     * onStop saves the playlist and whether onRestart reloads it, and it is kept in the instance
     * state.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or adapter setup starts track 0, unless a track was
     * requested through autoPlayTrack.
     */
    private boolean playlistRefreshPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainedInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item, whose expanded action view marks a running expansion; it is null
     * before the menu exists or when needRefreshAction removed the item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that showRefreshAction was asked for before the menu existed, so that
     * onCreateOptionsMenu expands the item once it is found; it is also kept in the instance
     * state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; it is set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is meant to be visible; the dialog's OK and cancel handlers clear
     * it, and onPrepareDialog fills the views only while it is set.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheApi cacheHandle;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means not resolved yet. onCreate fills it from Branding.
     */
    int themeColor = -1;
    /**
     * The permission request waiting for a user answer, with -1 meaning none; type and item are
     * always set and cleared together, and the item is the playlist position later passed to
     * setAsSound.
     */
    private int pendingRequestType = -1;
    private int pendingRequestItem = -1;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playMode = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so that successive messages update one toast instead of
     * stacking new ones.
     */
    private Toast toast = null;
    /**
     * Both colors are replaced in applyToolbarColors, which runs at the end of onCreate and again
     * in onToolbarSwatchReady.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound turns true in onServiceConnected, while serviceBindRequested is set before
     * bindService; together they stop onStart and playTrack from binding twice while a connection
     * is pending, and onStop unbinds when either one is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;
    /**
     * Visibility that the next blink tick gives to the current time view; it flips on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted here from
     * loader callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, read in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    // This intent extra may be sent by notification handlers.
    private int autoPlayTrack = -1;

    /**
     * Binds the screen to AudioService. On connection it refreshes the controls, adopts or hands
     * over the playlist, then runs any pending auto-play; callbacks arrive on the main thread.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds the service behind serviceRef; get() can yield null, which is why
            // the following steps test audioService again.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();
            // A paused track of this playlist makes the elapsed time blink, so that the paused
            // state shows after returning to the screen.
            if ((audioService != null) && isPlayingThisPlaylist()
                    && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
                startBlink();

            // If the service already plays a non-empty copy of the same playlist, this screen
            // adopts the service's instance, so both share one current index and order; if the
            // service has no playlist, it gets this one; a different non-empty playlist in the
            // service is left alone.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Start position is reset and auto-resume turned off every time a playlist
                        // is handed over or adopted, here and in playTrack.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // A track index from the launching intent is played once, then cleared to -1; it
                // also clears a pending refresh, so track 0 does not replace the requested track.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playlistRefreshPending = false;
                } else if (playlistRefreshPending) {
                    playTrack(0);
                    playlistRefreshPending = false;
                }
            }

            // Icons are refreshed last, because getShuffleMode and getRepeatMode can fall back to
            // the service's modes, which only become readable now.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * When the cache service connects, its data file is loaded in the background. A disconnect
     * drops the cache handle.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFilename("audio_cache.dat");
            audioCacheService.loadFileInBackground("Audio523067_cache.dat");
            // A new sync task starts on each connection; its activity field must be set before
            // execute, because doInBackground reaches all the state it needs through it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio523067.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheHandle = null;
        }
    };

    /**
     * Each tick shows or hides the current time view and flips blinkVisible, so the text
     * alternates; startBlink and stopBlink drive the timer, and stopBlink forces the view visible
     * again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and elapsed time to the service's position, then posts itself again 1000
     * ms later while the service is playing; once playback stops, the chain ends by itself. A
     * position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Schedule as many updates as needed.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(Audio523067.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds share text for an item. For title "Song", artist "Artist" and year "1999", the
     * result is "Song (Artist, 1999)", followed by a space and the uri when the item has a link.
     * With no title, the uri alone is used.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // Bracket contents, traced: artist "A", no album, year "1999" gives "Song (A,
                // 1999)"; no artist, album "LP", no year gives "Song (LP)"; with none of the three
                // the title stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    String extraInfo = title + " (";
                    if (hasArtist) {
                        extraInfo += artist;
                        if (hasAlbum)
                            extraInfo += ", " + album;
                        if (hasYear)
                            extraInfo += ", " + year;
                    } else if (hasAlbum) {
                        extraInfo += album;
                        if (hasYear)
                            extraInfo += ", " + year;
                    } else if (hasYear)
                        extraInfo += year;
                    title = extraInfo + ")";
                }
                // isShareableUrl decides whether the uri is appended; for a bundled or local track
                // the shared text is only the title with its bracket.
                if (item.isShareableUrl())
                    if (title.length() > 0)
                        text = title + " " + item.uri;
                    else
                        text = title + item.uri;
                else
                    text = title;
            } else {
                // With no title, the uri is used whether or not it counts as shareable; an item
                // with neither title nor uri yields "".
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0))
                    text = item.uri;
            }
        }
        // An empty text stays empty, so that callers share the app's name instead.
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    /**
     * Runs a set-as-sound request once storage permission is present. With permission already
     * granted, it calls setAsSound at once and clears the pending pair; otherwise it shows a
     * rationale dialog or asks the system directly, and onRequestPermissionsResult finishes the
     * job using the recorded item.
     */
    private void requestAudioPermission(int requestType, int itemId) {
        pendingRequestType = requestType;
        pendingRequestItem = itemId;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Only the positive button goes on to the system request; the negative button, any
                // other button and cancelling all drop the pending request, so a stale item is
                // never acted on later.
                showChoiceDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestType = -1;
                                        pendingRequestItem = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio523067.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    default:
                                        pendingRequestType = -1;
                                        pendingRequestItem = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingRequestItem = -1;
                            }
                        });
            } else
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            return;
        }

        // Permission has already been granted
        switch (requestType) {
            case REQUEST_CODE_SET_RINGTONE:
                setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_CODE_SET_NOTIFICATION_SOUND:
                setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_CODE_SET_ALARM_SOUND:
                setAsSound(itemId, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestType = -1;
        pendingRequestItem = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist; the answer comes as a
     * PLAYLIST_LOADED broadcast, or as PLAYLIST_NOT_LOADED, which makes PlaylistManagerReceiver
     * rebuild the list through expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev546104.app962101.Audio523067.PlaylistManager.action.LOAD", null,
                this, Audio523067_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev546104.app962101.PlaylistManager.extra.FILENAME", "Audio523067_playlist.json");
        intent.putExtra("com.mivorio.dev546104.app962101.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the info dialog fields for a track. Stream info, if present, adds its stream title
     * under the track title and builds a status block: for example status 0 shows the offline
     * string, and any other value shows the online string, followed by lines for current and
     * unique listeners, peak listeners, max listeners and bitrate.
     */
    private void setTrackInfo(AudioItem track, ShoutcastInfo info) {
        String shoutcastInfo;
        // The check against ShoutcastInfo.empty() uses reference identity, so only that exact
        // object counts as having no info; a null info is treated the same way.
        if ((info != null) && (info != ShoutcastInfo.empty())) {
            String lineSeparator = System.getProperty("line.separator");
            // With stream title "Live", the title becomes the track title, two line separators,
            // then "Live"; an empty stream title leaves the track title alone.
            trackInfoTitle = (info.getStreamTitle().length() > 0)
                    ? track.title + lineSeparator + lineSeparator + info.getStreamTitle()
                    : track.title;
            shoutcastInfo =
                    getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + lineSeparator +
                    getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))
                    + lineSeparator +
                    getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))
                    + lineSeparator +
                    getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))
                    + lineSeparator +
                    getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        } else {
            trackInfoTitle = track.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        // Artist, album and year are cleared rather than kept from an earlier track, so
        // onPrepareDialog hides those three sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = track.description;
    }

    /**
     * Finishes a lookup: the task and item are cleared at once, so onSaveInstanceState no longer
     * saves a finished lookup, while the dialog change itself is posted to the main-thread
     * handler, because loader callbacks may arrive from elsewhere.
     */
    void showTrackInfo(final AudioItem track, final ShoutcastInfo info) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog throws away the progress dialog instance, so the next
                    // showDialog(DIALOG_GETTING_TRACK_INFO) calls onCreateDialog again and gets a
                    // fresh listener.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(track, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewUrl(track.uri);
                }
            });
        }
    }

    /**
     * The steps of Audio523067$17 and $18 that showTrackInfo does in place: the finished lookup is
     * dropped, and the info dialog opens at its top.
     */
    void resetTrackInfo() {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * Nothing to do before showDialog(DIALOG_TRACK_INFO): onPrepareDialog fills the views from the
     * fields.
     */
    void refreshTrackInfoViews() {
    }

    /**
     * No timer limits the info lookup on this screen.
     */
    void stopTrackInfoTimer() {
    }

    /**
     * Tints the shuffle button: SEQUENTIAL gets the secondary color and SHUFFLE the primary color,
     * with the same shuffle drawable in each case; any other value gets the secondary tint and
     * returns early.
     */
    private void updateShuffleIcon(Playlist.PlayOrder playOrder) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int selectedColor;
            switch (playOrder) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    selectedColor = secondaryColor;
                    break;
                case SHUFFLE:
                    selectedColor = primaryColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageButton.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies an order to both this screen's playlist and the service's playlist, then updates the
     * icon, stores the order name with a synchronous commit and shows the toast if one is given.
     */
    private void setShuffleMode(Playlist.PlayOrder playOrder, String toastMessage) {
        if (playlist != null) {
            playlist.playOrder = playOrder;
            if (playOrder == Playlist.PlayOrder.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null) {
            servicePlaylist.playOrder = playOrder;
            if (playOrder == Playlist.PlayOrder.SHUFFLE) {
                // The service's list is reshuffled only when its order differs from this screen's
                // list, so a shared or already matching list is not shuffled twice.
                if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist))
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(playOrder);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PLAYLIST_MODE_KEY, playOrder.name());
                prefsEditor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0))
            showToast(toastMessage);
    }

    /**
     * Chooses drawable and tint from the repeat mode: OFF shows the plain repeat icon in the
     * secondary color, ONE_TRACK the repeat-one icon in the primary color, and ALL_TRACKS the
     * plain icon in the primary color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int selectedColor;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    selectedColor = secondaryColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    selectedColor = primaryColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    selectedColor = primaryColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sends the mode to the service and to this screen's playlist, then updates the icon and
     * stores the mode name, so getRepeatMode returns it from then on.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(REPEAT_MODE_KEY, repeatMode.name());
                prefsEditor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0))
            showToast(toastMessage);
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument (BUTTON_POSITIVE
     * or BUTTON_NEGATIVE); back or a tap outside goes to cancelListener instead.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener listener,
                                  DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // A playing service counts only when it plays this screen's playlist, so another screen's
        // playback shows the play button here.
        playing = playing && isPlayingThisPlaylist();

        // Buttons are looked up lazily and cached in their fields, so a later call can find them
        // even if the first lookup failed.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the path that
     * getCachedPath returns for that name exists on disk.
     */
    private boolean cachedFileExists(String filename) {
        return (audioCacheService != null)
                && (filename != null)
                && (filename.length() > 0)
                && new File(audioCacheService.getCachedPath(filename)).exists();
    }

    /**
     * True only for a non-null uri that differs from lastFailedUrl.
     */
    private boolean isNewUrl(String uri) {
        return (uri != null) && !uri.equals(lastFailedUrl);
    }

    /**
     * Used only when canWriteSettings is false, which can happen on API 23 and later. The user is
     * sent to the system screen for this package, and onActivityResult with REQUEST_WRITE_SETTINGS
     * checks again and resumes the pending request.
     */
    private void requestWriteSettingsPermission(int requestType, int itemId) {
        pendingRequestType = requestType;
        pendingRequestItem = itemId;
        showChoiceDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingRequestItem = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The "package:" scheme plus the package name makes
                                // ACTION_MANAGE_WRITE_SETTINGS open the page for this app.
                                intent.setData(Uri.parse("package:com.mivorio.dev546104.app962101"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingRequestItem = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestItem = -1;
                    }
                });
    }

    // Hands the given playlist to the audio service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // With no service playlist, the new one is simply handed over below, without any index
            // transfer.
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service's list no longer matches this screen's old list, it is kept
                // only if it is the same playlist as the new one; otherwise the service plays
                // something else, and the early return leaves it untouched.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // Keeps the service's index when the item there is still the current item;
                    // otherwise the current item is searched in the new list, first as an item and
                    // then by uri. Example: the service is at index 4, but its track now sits at
                    // index 2 of the new list, so the new list gets current index 2.
                    int playlistIndex = servicePlaylist.getCurrentIndex();
                    if ((playlistIndex == -1)
                            || !AudioItem.areSame(servicePlaylist.getItem(playlistIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            playlistIndex = newPlaylist.indexOf(currentItem);
                            if (playlistIndex == -1)
                                playlistIndex = newPlaylist.indexOfUri(currentItem.uri);
                        } else
                            playlistIndex = -1;
                    }
                    if (newPlaylist.isValidIndex(playlistIndex))
                        newPlaylist.setCurrentIndex(playlistIndex);
                }
                // The playback state moves to the new list too, so rows draw the same playing or
                // paused marker as before.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            // Reset after every hand-over, matching the other places that give the service a
            // playlist.
            audioService.startPosition = 0;
        }
    }

    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Colors the control bar. An rgb of -1 means the primary color comes from the toolbar theme's
     * icon color, and it stays unchanged if no theme resolves; the secondary color is derived from
     * the primary one, with play, pause, prev, next, title and times in primary and the shuffle
     * and repeat indicators in secondary.
     */
    private void applyToolbarColors(int rgb) {
        if (rgb == -1) {
            int themeId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0)
                primaryColor = ThemeUtils.getIconColor(ThemeUtils.obtainTheme(this, themeId));
        } else
            primaryColor = rgb;

        secondaryColor = primaryColor;
        int themeId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0)
            secondaryColor = ThemeUtils.getSecondaryIconColor(ThemeUtils.obtainTheme(this, themeId), primaryColor);

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(primaryColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(primaryColor);

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(primaryColor);
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid item, a non-live track, and,
     * for ringtones, a phone radio; each failure shows its own long toast. When all pass, it
     * starts SetRingtoneService with the item, the playlist folder and the RingtoneManager type,
     * and that service reports back through the RINGTONE_SET or ERROR broadcasts.
     */
    private void setAsSound(int itemId, int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem selectedItem = (playlist.isValidIndex(itemId)) ? playlist.getItem(itemId) : null;
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG)
                                .show();
                    } else if (!isCellularDevice() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();
                    } else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra(
                                "com.mivorio.dev546104.app962101.SetRingtoneService.AUDIO_ITEM",
                                selectedItem);
                        setRingtoneIntent.putExtra("com.mivorio.dev546104.app962101.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        setRingtoneIntent.putExtra(
                                "com.mivorio.dev546104.app962101.SetRingtoneService.RINGTONE_TYPE",
                                soundType);
                        startService(setRingtoneIntent);
                    }
                } else
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
            } else
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
        } else
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG)
                    .show();
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Starts a track through the service: the index is set on this screen's playlist, the list is
     * handed over, and a play intent carries TRACK_INDEX. The item comes from the adapter, so
     * nothing happens without an adapter, a valid row or a service reference.
     */
    private void playTrack(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null)
                ? adapter.getItem(position)
                : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev546104.app962101.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes updatePlaybackUi fetch the view again and load
            // the new now-playing text, even if statusText already holds a title.
            trackTitleView = null;
            // Reached when the service reference survives a disconnect; the same intent is used to
            // bind again, and the UI is updated later by onServiceConnected instead of here.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException, so callers pass only TYPE_ALARM, TYPE_RINGTONE or
     * TYPE_NOTIFICATION.
     */
    private String getSoundTypeName(int soundType) {
        int nameId;
        switch (soundType) {
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(nameId);
    }

    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Rebuilds the playlist from the track resource arrays through the manager service. The
     * template playlist, with storage key, current modes and owner class, goes into the manager's
     * static shared slot before the EXPAND intent is sent; the list is saved after expanding, and
     * the refresh action shows progress until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides
     * it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev546104.app962101.Audio523067.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio523067_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.storageKey = "Audio523067/playlist_6";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.playOrder = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio523067_PlaylistManager.setSharedPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev546104.app962101.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio523067_track_files);
        intent.putExtra("com.mivorio.dev546104.app962101.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio523067_track_titles);
        intent.putExtra("com.mivorio.dev546104.app962101.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio523067_track_descriptions);
        intent.putExtra("com.mivorio.dev546104.app962101.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio523067_track_types);
        intent.putExtra("com.mivorio.dev546104.app962101.PlaylistManager.extra.FILENAME", "Audio523067_playlist.json");
        intent.putExtra("com.mivorio.dev546104.app962101.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Puts the playlist into the list: the adapter is created once and then only given the new
     * playlist, and the saved scroll position is applied. A requested or pending track then starts
     * only if the service is stopped, or paused on a different playlist, so playback that is
     * already running is never interrupted.
     */
    private void setupRecyclerAdapter() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio523067));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListPosition();

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(autoPlayTrack);
                // The request is used up even when playback was left alone, so a later call does
                // not start it after all.
                autoPlayTrack = -1;
            } else {
                if (!playlistRefreshPending)
                    return;
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
                    playTrack(0);
            }
            playlistRefreshPending = false;
        }
    }

    /**
     * A named preference file for the shuffle and repeat modes, separate from the activity's own
     * getPreferences file used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev546104.app962101.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The saved value nearly always wins, because getSavedRepeatMode defaults to OFF; the playlist
     * and service fallbacks apply only when no preferences object is available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null)
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;

        return repeatMode;
    }

    private Playlist.PlayOrder getShuffleMode() {
        Playlist.PlayOrder playOrder = getSavedShuffleMode();
        if (playOrder == null)
            if (playlist != null)
                playOrder = playlist.playOrder;
            else if (audioService != null)
                playOrder = audioService.getPlayOrder();
            else
                playOrder = Playlist.PlayOrder.SEQUENTIAL;

        return playOrder;
    }

    /**
     * valueOf throws IllegalArgumentException when the stored string names no RepeatMode constant.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return (prefs != null)
                ? Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * Same scheme as getSavedRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.PlayOrder getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return (prefs != null)
                ? Playlist.PlayOrder.valueOf(prefs.getString(PLAYLIST_MODE_KEY, Playlist.PlayOrder.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to row 0 when nothing is saved.
     */
    private void restoreListPosition() {
        SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);
        if (sharedPref != null) {
            int listIndex = sharedPref.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION (-1) is returned when no row is fully visible, for example with an empty
            // list; it is stored as 0, so restoreListPosition never scrolls to -1.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION)
                position = 0;

            SharedPreferences sharedPref = getPreferences(MODE_PRIVATE);
            if (sharedPref != null) {
                SharedPreferences.Editor editor = sharedPref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        // The playlist's state name and current index are stored next to the
                        // scroll row, under "playerState" and "currentTrack".
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Gate for nearly every UI update from the service: it is true only when both sides exist and
     * the service holds the same playlist as this screen.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null)
                && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API 23 (M), apps need no runtime grant to write system settings, so the check
        // passes at once.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    private boolean isCellularDevice() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE, such as on a tablet
        // with Wi-Fi only, hides the ringtone option and blocks setting a ringtone.
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void startBlink() {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expanding the refresh item's action view marks a running expansion; if the menu is not built
     * yet, the flag makes onCreateOptionsMenu do it later.
     */
    private void showRefreshAction() {
        boolean startLater;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startLater = false;
        } else
            startLater = true;
        startProgressWhenReady = startLater;
    }

    /**
     * Collapses the action view and drops any deferred request, so a later menu build does not
     * show the progress again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /**
     * Redraws the control bar from the service. When the service plays this playlist, it enables
     * and scales the seek bar to the duration, sets times and the title, starts the progress chain
     * and attaches the seek listener; otherwise it disables everything, shows the no_track title
     * and redraws the rows.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when the view was just looked up,
                    // when no status is set, or when it shows no_track, so an error or stream text
                    // set by a broadcast is not overwritten.
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    int position = audioService.getCurrentPosition();
                    String positionText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int duration = audioService.getDuration();
                    // A duration of -1, meaning unknown, shows 0:00; otherwise TimeFormat formats
                    // the milliseconds.
                    setTotalTimeText((duration != -1) ? TimeFormat.format(duration) : "0:00");
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                } else
                    seekBar.setProgress(0);

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            // A drag moves playback only when the service plays this playlist, but
                            // the time label follows the thumb in every case.
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) { }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) { }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Hands the current playlist to the manager through its static shared slot, then sends SAVE
     * for the JSON file; the manager answers with a PLAYLIST_SAVED broadcast, which the receiver
     * ignores.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev546104.app962101.Audio523067.PlaylistManager.action.SAVE", null,
                this, Audio523067_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev546104.app962101.PlaylistManager.extra.FILENAME", "Audio523067_playlist.json");
        Audio523067_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private void stopBlink() {
        // Stops only when the time view is known, then forces the view visible, so a blink that
        // was hidden at that moment does not leave the time blank.
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row being removed, are
        // ignored.
        if (position < 0)
            return;

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Builds the menu for one row, with the row position as every item's id. The ringtone
        // option appears only on devices with a phone radio, and for remote, non-live tracks the
        // cache state picks the options: delete for a cached file, cancel for a queued or
        // downloading one, and otherwise download-and-play plus download.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem itemAt = playlist.getItem(position);
            if (itemAt != null) {
                menu.setHeaderTitle(itemAt.title);
                menu.add(GROUP_ID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (showRingtoneOption && isCellularDevice())
                menu.add(GROUP_ID_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            if (showNotificationOption)
                menu.add(GROUP_ID_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            if (showAlarmOption)
                menu.add(GROUP_ID_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            if (showShareOption)
                menu.add(GROUP_ID_SHARE, position, 0, R.string.audio_context_menu_share);
            // The cache items that a remote, non-live track's cache state allows.
            if ((itemAt != null) && (audioCacheService != null) && itemAt.isRemote() && !itemAt.type.isLiveStream()) {
                // Needs the bound cache service; while it is unbound, no cache options are
                // offered.
                CacheItem cacheItem = audioCacheService.getCacheItem(itemAt.uri);
                if (cacheItem.cached)
                    menu.add(GROUP_ID_DELETE_FILE, position, 0, R.string.audio_context_menu_delete_download);
                else if ((cacheItem.state == CacheItem.CacheState.QUEUED) || (cacheItem.state == CacheItem.CacheState.DOWNLOADING))
                    menu.add(GROUP_ID_CANCEL_CACHE_TRACK, position, 0, R.string.audio_context_menu_cancel_download);
                else {
                    menu.add(GROUP_ID_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(GROUP_ID_CACHE_TRACK, position, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio523067_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // "material" is passed to the shared parentChecker along with this activity.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the system write-settings screen: if writing is now allowed, the saved request
        // moves on to the storage permission step; otherwise it is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingRequestType != -1) && (pendingRequestItem != -1))
                    requestAudioPermission(pendingRequestType, pendingRequestItem);
            } else {
                pendingRequestType = -1;
                pendingRequestItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // Play sends the playlist and its current index, or 0 without a playlist, to the
            // service, and PLAYER_TYPE 0 goes with it.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    intent.putExtra("com.mivorio.dev546104.app962101.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev546104.app962101.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            } else if (viewId == R.id.stop) {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            } else if (viewId == R.id.prev) {
                // Prev and next go through the service when it plays this playlist; otherwise they
                // only move the local current index and redraw the rows, and nothing plays.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.PlaylistAdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (viewId == R.id.indicator_shuffle) {
                // The shuffle button toggles between the two orders and shows a toast for the new
                // one.
                if (getShuffleMode() == Playlist.PlayOrder.SEQUENTIAL)
                    setShuffleMode(
                            Playlist.PlayOrder.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(
                            Playlist.PlayOrder.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast each time.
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
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 carries no row position, so it is passed on to the superclass.
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case GROUP_ID_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem itemAt = playlist.getItem(itemId);
                        if (itemAt != null) {
                            // Showing the progress dialog starts the lookup, because
                            // onPrepareDialog reads gettingTrackInfoItem and launches the matching
                            // loader.
                            gettingTrackInfoItem = itemAt;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                case GROUP_ID_RINGTONE:
                    if (showRingtoneOption) {
                        // Two permission steps may be needed: the system write-settings grant
                        // first, which resumes through onActivityResult, and then the storage
                        // permission in requestAudioPermission.
                        if (canWriteSettings())
                            requestAudioPermission(REQUEST_CODE_SET_RINGTONE, itemId);
                        else
                            requestWriteSettingsPermission(REQUEST_CODE_SET_RINGTONE, itemId);
                    }
                    break;

                case GROUP_ID_NOTIFICATION_SOUND:
                    if (showNotificationOption) {
                        if (canWriteSettings())
                            requestAudioPermission(REQUEST_CODE_SET_NOTIFICATION_SOUND, itemId);
                        else
                            requestWriteSettingsPermission(REQUEST_CODE_SET_NOTIFICATION_SOUND, itemId);
                    }
                    break;

                case GROUP_ID_ALARM_SOUND:
                    if (showAlarmOption) {
                        if (canWriteSettings())
                            requestAudioPermission(REQUEST_CODE_SET_ALARM_SOUND, itemId);
                        else
                            requestWriteSettingsPermission(REQUEST_CODE_SET_ALARM_SOUND, itemId);
                    }
                    break;

                case GROUP_ID_SHARE:
                    if (showShareOption) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem itemAt = playlist.getItem(itemId);
                            if (itemAt != null) {
                                String nowPlayingText = buildNowPlayingText(itemAt);
                                // An item that yields no share text is shared as the listening_to
                                // message built around the site name from Branding.
                                if (nowPlayingText.length() == 0)
                                    nowPlayingText = getString(R.string.listening_to,
                                            Branding.getSiteName(this, themeColor));
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                        } else
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();

                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }
                    break;

                case GROUP_ID_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if ((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            // Two distinct request codes come from RequestCodes.next():
                            // PendingIntents whose intents differ only in extras are matched and
                            // reused by the system, so equal codes could make one download hand
                            // over another download's extras.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent serviceIntent = new Intent(
                                    "com.mivorio.dev546104.app962101.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);
                            serviceIntent.putExtra("com.mivorio.dev546104.app962101.extra.TRACK_INDEX", itemId);
                            serviceIntent.putExtra("com.mivorio.dev546104.app962101.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null)
                                serviceIntent.putExtra("com.mivorio.dev546104.app962101.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            serviceIntent.putExtra("com.mivorio.dev546104.app962101.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio523067_PlaylistManager.getActionPrefix());
                            if ((title != null) && !title.isEmpty())
                                serviceIntent.putExtra("com.mivorio.dev546104.app962101.extra.TITLE", title);
                            // The cache service gets a deferred load intent for the saved playlist
                            // inside the play intent, along with the playlist id and the manager's
                            // action prefix, so that AudioService can start the track after the
                            // download.
                            Intent loadIntent = Audio523067_PlaylistManager.createLoadIntent(this, "Audio523067_playlist.json");
                            serviceIntent.putExtra("com.mivorio.dev546104.app962101.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent startIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                            if (startIntent != null) {
                                // A bound cache service takes the start intent directly; otherwise
                                // a DOWNLOAD intent with AUTOPLAY true carries the start intent to
                                // AudioCacheService.
                                if (audioCacheService != null)
                                    audioCacheService.startDownload(audioItem.uri, false, true, startIntent);
                                else {
                                    Intent downloadIntent = new Intent(
                                            "com.mivorio.dev546104.app962101.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev546104.app962101.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev546104.app962101.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev546104.app962101.extra.AUTOPLAY_INTENT", startIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case GROUP_ID_CACHE_TRACK:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if ((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            // A plain download: it has the same remote and non-live checks as
                            // download-and-play, but no autoplay.
                            if (audioCacheService != null)
                                audioCacheService.downloadFile(audioItem.uri);
                            else {
                                Intent serviceIntent = new Intent(
                                        "com.mivorio.dev546104.app962101.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev546104.app962101.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.mivorio.dev546104.app962101.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;

                case GROUP_ID_CANCEL_CACHE_TRACK:
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                            audioCacheService.cancelDownload(audioItem.uri);
                    }
                    break;

                case GROUP_ID_PLAY:
                case GROUP_ID_START_OVER:
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case GROUP_ID_PAUSE:
                    // Pause and stop act only on the row that is current in the playlist the
                    // service is playing; for any other row nothing happens.
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                case GROUP_ID_STOP:
                    if ((audioService != null) && (playlist != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                case GROUP_ID_RESET_TRACK:
                    if ((audioService != null) && (playlist != null)) {
                        boolean didSomething = false;
                        // On the current row, playback seeks to 0 and the cached size is set to 0;
                        // on another row only the cached size is reset, which needs the bound
                        // cache service, and the rows redraw only if something changed.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setItemSize(playlist.getUri(itemId), 0);
                            didSomething = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(itemId), 0);
                            didSomething = true;
                        }
                        if (didSomething) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                case GROUP_ID_DELETE_FILE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioCacheService != null)
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            else {
                                Intent serviceIntent = new Intent(
                                        "com.mivorio.dev546104.app962101.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev546104.app962101.extra.FROM_URI", audioItem.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        // Sets up the screen in this order: toolbar, control bar and its listeners, list, theme
        // color, restored state, auto-play request, playlist source, then volume stream, ad,
        // display rotation and colors.
        super.onCreate(savedInstance);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio523067_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is ViewStub.NO_ID, so the inflated control layout keeps the id from its own
            // layout file instead of taking a new one.
            stub.setInflatedId(-1);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1)
            themeColor = Branding.getAccentColor(this);

        boolean restoringTrackInfo;
        // A shown info dialog or an unfinished lookup counts as restoring track info, and
        // loadPlaylist then passes 0 instead of DAY_MILLISECS.
        if (savedInstance != null) {
            restoringTrackInfo = savedInstance.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastFailedUrl = savedInstance.getString("LastBad7Html");
            gettingTrackInfoItem = savedInstance.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = savedInstance.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstance.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstance.getString("TrackInfoArtist");
            trackInfoYear = savedInstance.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstance.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstance.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstance.getInt("TrackInfoScrollY", 0);

            statusText = savedInstance.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstance.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstance.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstance.getBoolean("PlaylistIsExpandable");
        } else
            restoringTrackInfo = false;

        Intent intent = getIntent();
        if (intent != null) {
            // A track index from the launching intent, for example from a notification, with -1
            // meaning none; it is used once the adapter or the service connection is ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playlistRefreshPending = false;
        // When the manager is idle, an expandable playlist is loaded through the manager and
        // arrives by broadcast, while any other playlist is built straight from the resource
        // arrays with the saved modes and shown at once.
        if (!Audio523067_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio523067_track_types, R.array.Audio523067_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist((!showingTrackInfo && !restoringTrackInfo) ? DAY_MILLISECS : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.storageKey = "Audio523067/playlist_6";
                Playlist.PlaylistExpander loaded = builder.fromResources(this, R.array.Audio523067_track_files,
                        R.array.Audio523067_track_titles, R.array.Audio523067_track_descriptions,
                        R.array.Audio523067_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.playOrder = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                setupRecyclerAdapter();
            }
        } else {
            // While the manager is busy, the result will arrive by broadcast; only a fresh start
            // needs to work out whether the playlist is expandable, because the saved state
            // already holds both flags.
            if (savedInstance == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio523067_track_types, R.array.Audio523067_track_files);
            // A running expansion shows its progress again after the screen is recreated.
            if (Audio523067_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // Volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdOptions.Placement.CONTENT);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // Theme-derived colors are used until onToolbarSwatchReady supplies toolbar tints.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Both OK and cancel clear the flag, so a recreated screen does not reopen
                        // the dialog.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the loader and removes the dialog, so that the next
                        // request gets a fresh instance whose onPrepareDialog starts a new lookup.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is forced onto the app bar with its icon; with showShareAction false the item is
        // removed.
        if (showShareAction) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        // The refresh item is kept only for expandable playlists, and a progress display requested
        // before the menu existed is applied now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshAction();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdOptions.Placement.CONTENT);
    }

    @Override
    public void onDestroy() {
        // The running loader is cancelled and the references are dropped, so no callback reaches
        // the service or the lookup item after destruction.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This option shows the no_current_track toast only and does not scroll the list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt, so the new adapter can
                // return to the same row.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else
                    handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else
                    handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else
                    handled = false;
                break;

            case R.id.share: {
                String nowPlayingText = "";

                if ((audioService != null) && audioService.hasTrack()) {
                    String serviceTitle = audioService.getNowPlayingText();
                    if ((serviceTitle != null) && (serviceTitle.length() > 0)
                            && !serviceTitle.equals(getString(R.string.no_track)))
                        nowPlayingText = getString(R.string.listening_to, serviceTitle);

                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isShareableUrl()) {
                        if (nowPlayingText.length() > 0)
                            nowPlayingText += " ";
                        nowPlayingText += audioItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.listening_to, Branding.getSiteName(this, themeColor));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                // Both shuffle options change the mode but report the item as not handled, so the
                // superclass also sees the event.
                setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlayOrder.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        // Unhandled items, and those marked unhandled above, fall through to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause, so the next adapter setup scrolls back to it.
        saveListPosition();
        retainedInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before each show. For the info dialog, every section is shown only when its text is
        // non-empty, and the scroll position is applied; for the progress dialog, a loader is
        // chosen by track kind and started.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView nameView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (nameView != null) {
                        // An empty or missing title shows the track_has_no_title string.
                        String name = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title);
                        nameView.setText(name);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistTextView != null)
                            artistTextView.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumTextView != null)
                            albumTextView.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearTextView != null)
                            yearTextView.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastTextView != null)
                            shoutcastTextView.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted so that it runs after the dialog lays out its
                            // text, because scrolling before layout would have no content height
                            // to scroll within.
                            if (scrollView != null)
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionTextView != null)
                            descriptionTextView.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem item = gettingTrackInfoItem;
                if (item != null) {
                    // Live streams go to the HTTP loader, unless the uri is the one that last
                    // failed, in which case the dialog opens at once with empty stream info and no
                    // network request.
                    if (item.type.isLiveStream()) {
                        // Shoutcast stream
                        if (isNewUrl(item.uri)) {
                            gettingTrackInfoItem = item;
                            HttpTrackInfoLoader.ShoutcastInfoListener streamListener = new Audio523067$16(this, item);
                            HttpTrackInfoLoader httpLoader = new HttpTrackInfoLoader(streamListener);
                            trackInfoTask = httpLoader;
                            httpLoader.execute(new String[]{item.uri});
                            return;
                        }
                        showTrackInfo(item, ShoutcastInfo.empty());
                        return;
                    }

                    gettingTrackInfoItem = item;
                    MetadataCallback fileListener = new Audio523067$17(this, item);
                    // Bundled assets are read through a file descriptor that the asset manager
                    // opens; other items pass their uri to FileMetadataTask.
                    if (item.isAsset()) {
                        // Bundled track
                        AssetInfoTask assetTask = new AssetInfoTask(fileListener);
                        trackInfoTask = assetTask;
                        try {
                            String filename = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The playlist folder is prefixed when it is set: folder "tracks" and
                            // uri "a.mp3" open "tracks/a.mp3", while a null or empty folder opens
                            // "a.mp3".
                            String assetPath = ((folder != null) && !"".equals(folder))
                                    ? (folder + "/" + filename)
                                    : filename;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            return;
                        } catch (IOException e) {
                            // If the asset cannot be opened, the lookup is abandoned and the info
                            // dialog opens with the basic fields that setTrackInfo(item, null)
                            // sets.
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        setTrackInfo(item, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                            return;
                        }
                    }

                    FileMetadataTask fileLoader = new FileMetadataTask(fileListener);
                    trackInfoTask = fileLoader;
                    fileLoader.execute(new String[]{item.uri});
                    return;
                }
                // Reached when the progress dialog is shown with no item, for example after the
                // lookup state was cleared.
                if (handler != null) {
                    handler.post(new Audio523067$19(this));
                }
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the current shuffle and repeat modes before the
        // menu opens, with OFF as the starting choice for repeat.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                int shuffleModeId = (getShuffleMode() == Playlist.PlayOrder.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem checkedItem = submenu.findItem(shuffleModeId);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem checkedItem = submenu.findItem(repeatModeId);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_SET_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsSound(pendingRequestItem, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_CODE_SET_NOTIFICATION_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsSound(pendingRequestItem, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_CODE_SET_ALARM_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsSound(pendingRequestItem, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every outcome, including denial and foreign codes, so no old request can
        // be resumed later.
        pendingRequestType = -1;
        pendingRequestItem = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // An expandable playlist is refreshed on restart according to the manager's stored status:
        // EXPANDED starts a new expansion, and SAVED reloads the file with a one-day max age.
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio523067_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(DAY_MILLISECS);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The info dialog's scroll offset is read from the live view only while the dialog is
        // showing; otherwise the last stored trackInfoScrollY is not written.
        super.onSaveInstanceState(outState);
        if (gettingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Re-read on each start, so a preference change made on another screen applies.
        playMode = PodcastPreferences.getPlayerType(this);

        // Binding with BIND_AUTO_CREATE starts the service if it isn't running yet.
        if (!serviceBound && !serviceBindRequested) {
            // START with BIND_AUTO_CREATE creates the service if needed; the request flag is set
            // first, so onStart or playTrack does not bind again before the connection arrives.
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev546104.app962101.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev546104.app962101.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound)
            bindService(new Intent("com.mivorio.dev546104.app962101.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is registered only when its field is null, and onStop unregisters it and
        // nulls the field, so registrations never pile up.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(ACTION_AUDIO_SERVICE_STATE_CHANGED);
            filter.addAction(ACTION_AUDIO_SERVICE_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(ACTION_AUDIO_SERVICE_POSITION_CHANGED);
            filter.addAction(ACTION_AUDIO_SERVICE_TRACK_CHANGED);
            filter.addAction(ACTION_AUDIO_SERVICE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app962101.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev546104.app962101.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev546104.app962101.Audio523067.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev546104.app962101.Audio523067.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev546104.app962101.Audio523067.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev546104.app962101.Audio523067.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev546104.app962101.Audio523067.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Draws the controls from whatever service reference is already held; a fresh connection
        // redraws them in onServiceConnected.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // onServiceConnected starts the blink again for a paused track after the next start.
        stopBlink();
        // The playlist is saved only when the manager is not already saving or expanding it.
        if (playlistExpandable && !Audio523067_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds even when only a request is pending, because bindService was already called and
        // must be balanced.
        if (serviceBound || serviceBindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped, so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int windowTint, int toolbarTint) {
        // -1 means no window tint: the control bar keeps its background, while the toolbar tint,
        // or a theme-derived color when that tint is -1, is still applied.
        if (windowTint != -1) {
            toolbarColor = windowTint;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(toolbarTint);
    }

    @Override
    protected void onUserLeaveHint() { }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String broadcastAction = intent.getAction();
            // Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService;
            // onReceive only compares the action strings and changes no state.
            if (!"com.mivorio.dev546104.app962101.SetRingtoneService.RINGTONE_SET".equals(broadcastAction)) {
                "com.mivorio.dev546104.app962101.SetRingtoneService.ERROR".equals(broadcastAction);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String broadcastAction = intent.getAction();

            if ("com.mivorio.dev546104.app962101.Audio523067.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(broadcastAction)) {
                // Worked out before the playlist is replaced, because it compares the service's
                // list with the old playlist of this screen; a service with no list is updated
                // too.
                boolean updateService = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                // Modes are read before the swap, so the user's saved shuffle and repeat choices
                // replace whatever the loaded file holds.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayOrder order = getShuffleMode();
                Playlist responsePlaylist = Audio523067_PlaylistManager.getSharedPlaylist();
                if (responsePlaylist != null) {
                    playlist = responsePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = order;
                    syncServicePlaylist(playlist);
                    setupRecyclerAdapter();
                    updateModeIcons();
                    // A loaded list is saved back through the manager; the expanded branch below
                    // skips this step because expandPlaylist asks for saving after expanding.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();
                    if ((audioService != null) && isPlayingThisPlaylist()
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
                        startBlink();
                }
                return;
            }

            if ("com.mivorio.dev546104.app962101.Audio523067.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(broadcastAction)) {
                // No usable saved file: the list is rebuilt from resources, and PLAYLIST_EXPANDED
                // follows when that succeeds.
                expandPlaylist();
                return;
            }

            if ("com.mivorio.dev546104.app962101.Audio523067.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(broadcastAction)) {
                boolean updateService = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayOrder order = getShuffleMode();
                Playlist responsePlaylist = Audio523067_PlaylistManager.getSharedPlaylist();
                if (responsePlaylist != null) {
                    playlist = responsePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = order;
                    syncServicePlaylist(playlist);
                    setupRecyclerAdapter();
                    updateModeIcons();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Runs whether or not a playlist arrived, so the progress shown by expandPlaylist
                // always ends.
                hideRefreshAction();
                return;
            }

            // Of the remaining actions only ERROR passes this test; PLAYLIST_SAVED is ignored.
            if (!"com.mivorio.dev546104.app962101.Audio523067.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(broadcastAction)
                    && "com.mivorio.dev546104.app962101.Audio523067.PlaylistManager.broadcast.ERROR".equals(broadcastAction)) {
                String strStatus = intent.getStringExtra("com.mivorio.dev546104.app962101.PlaylistManager.extra.STATUS");
                if (strStatus != null) {
                    // valueOf throws IllegalArgumentException if the STATUS extra names no
                    // PlaylistStatus constant; only ERROR_EXPANDING has an effect, hiding the
                    // progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(strStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Applies playback broadcasts to the controls. State changes redraw the buttons,
            // title, seek bar, blink and rows; position changes move the seek bar; text changes
            // set the title; errors show their message.
            String broadcastAction = intent.getAction();

            // Only reflect these broadcasts if this activity is viewing the current playlist.
            if (!isPlayingThisPlaylist())
                return;

            if (ACTION_AUDIO_SERVICE_STATE_CHANGED.equals(broadcastAction)) {
                String strState = intent.getStringExtra("com.mivorio.dev546104.app962101.extra.STATE");
                intent.getIntExtra("com.mivorio.dev546104.app962101.extra.PLAYER_TYPE", 0);
                // valueOf throws on a missing or unknown STATE extra, so the service must send a
                // PlaybackState constant name.
                switch (AudioService.PlaybackState.valueOf(strState)) {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // Stopping clears the title only when it shows real text, so an existing
                        // no_track label stays.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;

                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }

            if (ACTION_AUDIO_SERVICE_POSITION_CHANGED.equals(broadcastAction)) {
                if (seekBar != null) {
                    // SEEK_POSITION is in the same units as the seek bar's max, which is set from
                    // getDuration, and defaults to 0 when absent.
                    int position = intent.getIntExtra("com.mivorio.dev546104.app962101.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
                return;
            }

            if (ACTION_AUDIO_SERVICE_NOW_PLAYING_TEXT_CHANGED.equals(broadcastAction)) {
                String text = intent.getStringExtra("com.mivorio.dev546104.app962101.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; text arriving while the service is stopped and a
                // title is already shown becomes a blank title instead of being displayed.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else if ((audioService != null)
                        && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                        && (statusText != null)
                        && !statusText.equals(getString(R.string.no_track)))
                    text = "";

                setTrackTitle(text);
                return;
            }

            // Only ERROR passes this test; TRACK_CHANGED causes no change here, and a null message
            // leaves the title as it was.
            if (!ACTION_AUDIO_SERVICE_TRACK_CHANGED.equals(broadcastAction)
                    && ACTION_AUDIO_SERVICE_ERROR.equals(broadcastAction)) {
                String text = intent.getStringExtra("com.mivorio.dev546104.app962101.extra.ERROR_MESSAGE");
                if (text != null)
                    setTrackTitle(text);
            }
        }
    }

    // Brings the cache state of each playlist item in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        /**
         * Must be set before execute; doInBackground reads playlist, services and helpers through
         * it on a background thread.
         */
        Audio523067 activity;

        @Override
        protected final Boolean doInBackground(Object... params) {
            // The local copy is only tested for null; the loops below read activity.playlist again
            // on every use.
            Playlist currentPlaylist = activity.playlist;
            boolean modificationMade = false;

            if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
                boolean keepCachedFiles = CachePreferences.isCachingEnabled();
                boolean downloadQueuedFiles = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // With the audio service bound, cached flags are checked, queued downloads can
                    // start, stale playing states are stopped and the current item's state is set;
                    // without it, only the cached flags are checked.
                    boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem playingItem = isPlayingThisPlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int playlistSize = activity.playlist.size();
                    // The loop tests isCancelled on every item, so onStop's cancel(true) ends the
                    // scan early.
                    for (int i = 0; (i < playlistSize) && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isPlayingItem = audioItem.isSameAs(playingItem);
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    // A file marked cached loses its flag when caching is off or
                                    // the file is no longer on disk.
                                    if (!(keepCachedFiles && activity.cachedFileExists(cacheItem.cachedFilename))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        modificationMade = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download without the flag gets the flag if its
                                    // file exists and caching is on; otherwise its state returns
                                    // to NONE.
                                    if (keepCachedFiles && activity.cachedFileExists(cacheItem.cachedFilename))
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    else
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    modificationMade = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only when auto-download is
                                // enabled, and only for remote tracks that are not live streams.
                                if (downloadQueuedFiles && (state == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream())
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                        && (!isPlayingThisPlaylist || !isPlayingItem)) {
                                    // PLAYING or STREAMING left on an item the service is not
                                    // playing becomes STOPPED.
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    modificationMade = true;
                                }
                            }

                            // The current item's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged otherwise, for
                            // example while stopped or preparing.
                            if (isPlayingThisPlaylist && isPlayingItem) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        newState = CacheItem.CacheState.STREAMING;
                                    else
                                        newState = CacheItem.CacheState.PLAYING;
                                } else {
                                    if (!activity.audioService.isPaused())
                                        continue;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(uri, newState);
                                modificationMade = true;
                            }
                        }
                    }
                } else {
                    // No audio service: only the cached flag and a finished download's state are
                    // compared with the files on disk.
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; (i < playlistSize) && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (keepCachedFiles && activity.cachedFileExists(cacheItem.cachedFilename))
                                        continue;
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (keepCachedFiles && activity.cachedFileExists(cacheItem.cachedFilename))
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    else
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                modificationMade = true;
                            }
                        }
                    }
                }
            }
            // Tells onPostExecute whether any state changed, so the rows redraw only when needed.
            return modificationMade;
        }

        @Override
        protected final void onCancelled() { }

        @Override
        protected final void onPostExecute(Boolean modificationMade) {
            // Runs on the UI thread, and skips the redraw after a cancel or when nothing changed.
            if (!isCancelled() && modificationMade && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
