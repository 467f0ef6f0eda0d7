/*
 * Runs one screen that lists a playlist of audio tracks and drives an audio player service with
 * play, pause, stop, previous, next, seek, shuffle and repeat controls. In onStart it binds
 * AudioService and AudioCacheService and registers three local broadcast receivers, and onStop
 * undoes all of these. Player broadcasts update the title, seek bar and buttons through
 * AudioServiceReceiver. The playlist is either built at once from resource arrays or loaded and
 * expanded by the Audio523064_PlaylistManager service, whose replies arrive in
 * PlaylistManagerReceiver. A long press on a row opens a menu to set the track as a ringtone,
 * notification or alarm sound, share it, show its metadata in a dialog, or queue, cancel and
 * delete cached downloads. Shuffle and repeat modes are kept in shared preferences, and the info
 * dialog's text survives recreation through the saved instance bundle.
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
import android.support.v4.content.LocalBroadcastManager;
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
 * Activity that serves as the click listener for the player buttons and as the row click and row
 * context menu listener for PlaylistAdapter, so a tap, a long press and a button press all end in
 * methods of this class.
 */
public class Audio523064 extends MivorioActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener
{
    /**
     * One day in milliseconds: 1000 * 60 * 60 * 24 = 86,400,000. onCreate passes it to
     * loadPlaylist on a fresh start, and onRestart passes it when the manager reports a SAVED
     * playlist.
     */
    private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;
    /**
     * Key of the saved play order in the private state preferences file; the value is the enum
     * name, read back with PlayOrder.valueOf.
     */
    private static final String PREF_KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Key of the saved repeat mode in the same preferences file; the value is the RepeatMode name,
     * read back with RepeatMode.valueOf.
     */
    private static final String PREF_KEY_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Bundle keys from here down are each written in onSaveInstanceState and read back in
     * onCreate, so the info dialog, the status text and the refresh state outlive a configuration
     * change.
     */
    private static final String BUNDLE_KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String BUNDLE_KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * Bundle key under which lastFailedUrl is saved and restored, so a stream whose statistics
     * lookup failed is not fetched again after recreation.
     */
    private static final String BUNDLE_KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String BUNDLE_KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String BUNDLE_KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Dialog ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog switch
     * on them. DIALOG_TRACK_INFO shows the gathered text, DIALOG_METADATA is the progress dialog
     * shown while the lookup runs.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_METADATA = 3;
    private static final String EVENT_NAME = "Audio";
    /**
     * These three values do triple duty: they are the context menu group ids of the sound items,
     * the values kept in pendingMediaType, and the request codes passed to requestPermissions, so
     * onRequestPermissionsResult can tell from the code alone which sound type to set.
     */
    private static final int PERMISSION_RINGTONE = 1;
    private static final int PERMISSION_NOTIFICATION = 2;
    private static final int PERMISSION_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending ringtone, notification or alarm request.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    private static final String BUNDLE_KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String BUNDLE_KEY_STATUS_TEXT = "StatusText";
    private static final String BUNDLE_KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static boolean enabled = true;
    /**
     * Shared by every instance of this activity and consulted in isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * A value of -1 means not yet read; onCreate fills it from Branding.getAccentColor, and the
     * share fallbacks pass it to Branding.getSiteName.
     */
    int defaultColor = -1;
    /**
     * Inflated anew each time onCreateDialog builds DIALOG_TRACK_INFO; onPrepareDialog fills its
     * views and onSaveInstanceState reads its scroll position.
     */
    View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's description; 0 opens it at the top. It is saved
     * in the bundle and applied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the text of the info dialog. They are set before
     * showDialog(DIALOG_TRACK_INFO) because onPrepareDialog reads them, and each is saved in the
     * bundle. An empty or null value hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is set before showDialog(DIALOG_METADATA), read in
     * onPrepareDialog to start the lookup, and cleared when the lookup ends or is cancelled. A
     * non-null value in the saved bundle makes onCreate treat a dialog as being restored.
     */
    AudioItem pendingTrackInfoItem;
    private AudioService audioService;
    private AudioCacheService cacheService;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Lookup currently running for the info dialog; cancelled when the progress dialog is
     * cancelled and in onDestroy.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * Holds the uri of the stream whose statistics fetch last failed with no answer or no
     * statistics page. It is written from Audio523064$16 and compared in isNewUrl. volatile
     * makes a write from one thread visible to the next reader.
     */
    volatile String lastFailedUrl;
    /**
     * True from the moment showTrackInfo opens the info dialog until the user presses OK or
     * cancels it; it gates the filling in onPrepareDialog and the scroll capture in
     * onSaveInstanceState.
     */
    boolean showingTrackInfo;
    private boolean retainingConfig;
    /**
     * Request to play track 0 once both a playlist and the service exist; consumed by
     * onServiceConnected or refreshList, whichever sees both first.
     */
    private boolean autoPlayPending;
    /**
     * True when the playlist comes from the manager service rather than being built in place; it
     * decides whether onStop saves the list and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Set when the refresh spinner is asked for before the refresh menu item exists;
     * onCreateOptionsMenu expands the item once it is created and the flag is then cleared.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; onCreateOptionsMenu removes it when
     * false.
     */
    private boolean needRefreshAction;
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Feature switches consulted by both the context menu builder and onContextItemSelected; all
     * start true here.
     */
    private boolean notificationEnabled = true;
    private boolean ringtoneEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareAsAction = true;
    /**
     * Sound request held across a permission dialog or the write-settings screen; -1 in either
     * field means nothing pending. Each path that finishes or abandons the request puts both back
     * to -1.
     */
    private int pendingMediaType = -1;
    private int pendingTrackIndex = -1;
    private int toolbarColor;
    /**
     * Found in onCreateOptionsMenu when the refresh item is kept, null otherwise;
     * showRefreshAction and hideRefreshAction expand and collapse it.
     */
    private MenuItem refreshMenuItem;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Mirrors the text put in the title view by setTrackTitle, even when the view is absent, so it
     * can be saved in the bundle and compared with the no_track string.
     */
    private String statusText;
    /**
     * Both colors are replaced by applyToolbarColors, which onCreate calls; themeColor tints the
     * main controls and the active indicator state, secondaryColor the inactive indicator state.
     */
    private int themeColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound is true between onServiceConnected and a disconnect or onStop; bindRequested is
     * true from a bindService call until onStop. Together they stop onStart from binding twice and
     * let onStop unbind even when the connection has not arrived yet.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * One Toast kept and reused, so a new message replaces the text of the current one instead of
     * queueing another toast.
     */
    private Toast toast = null;
    /**
     * Flipped on every blink tick; decides whether the next tick shows or hides the current time.
     */
    private boolean blinkVisible = false;
    /**
     * Polls the service for the play position and reposts itself one second later while the
     * service is playing.
     */
    private Runnable progressUpdater;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Created in the instance initializer on the thread that builds the activity, so runnables
     * posted to it run on that thread's looper, which is where the dialog calls in showTrackInfo
     * and onPrepareDialog must run.
     */
    private final Handler handler;
    private int lastRotation;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none. It is cleared
     * once used so the track starts at most once.
     */
    private int autoPlayTrackIndex;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    private AudioCacheApi pendingCacheRef;
    private boolean cacheBound;
    /**
     * Started each time the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private BlinkTimer blinkTimer;
    {
        handler = new Handler();
        lastRotation = -1;
        autoPlayTrackIndex = -1;
        playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                // The binder carries a reference to its service through serviceRef; the value may
                // be null, which later checks on audioService handle.
                audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                serviceBound = true;
                // The UI is refreshed first so it shows the service's state before this screen's
                // playlist is compared with the one the service holds.
                refreshPlayerUi();

                // A paused track of this playlist makes the current time blink, as the Paused
                // broadcast does.
                if (audioService != null && isServiceOnThisPlaylist()
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }

                if (playlist != null && audioService != null) {
                    Playlist pl = audioService.getPlaylist();
                    // A service with no playlist, or an empty one, is handed this screen's
                    // playlist so the buttons have something to play; startPosition 0 and
                    // autoResume off start from the top on the next play.
                    if (pl == null || pl.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                    } else {
                        // When the service already plays the same playlist, its instance is
                        // adopted here and given to the adapter, so the current index and state
                        // seen by the list are those the service moves.
                        if (playlist.isSamePlaylist(pl)) {
                            playlist = pl;
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(pl);
                            }
                        }
                    }

                    // An explicit autoplay index wins over the plain autoplay request; both are
                    // cleared so only one play is started.
                    if (autoPlayTrackIndex >= 0) {
                        playTrackAt(autoPlayTrackIndex);
                        autoPlayTrackIndex = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrackAt(0);
                        autoPlayPending = false;
                    }
                }

                // Indicators are redrawn once the service is known, since the mode getters may
                // read from it.
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(final ComponentName className) {
                // Only the flag is cleared; audioService keeps its last value until onDestroy sets
                // it to null.
                serviceBound = false;
            }
        };
        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                cacheBound = true;
                // The cache service is told which file to use and to load its saved records in the
                // background before the sync task starts reading them.
                cacheService.setCurrentFilename("audio_cache.dat");
                cacheService.loadFileInBackground("Audio523064_cache.dat");
                // A new sync task runs on each connection, carrying a reference to this activity
                // so its background work can read the playlist and both services.
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio523064.this;
                cacheSyncTask.execute();
            }

            @Override
            public final void onServiceDisconnected(final ComponentName className) {
                cacheBound = false;
                pendingCacheRef = null;
            }
        };
        // Each tick toggles the current time between visible and invisible; stopBlinking stops the
        // timer and leaves the text visible.
        blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    if (blinkVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = !blinkVisible;
                }
            }
        });
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                // No service means nothing to poll, and the runnable stops without reposting.
                if (audioService == null) {
                    return;
                }

                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has no position to report, and the time
                    // label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Reposting only while playing ends the loop when playback pauses or stops;
                    // refreshPlayerUi starts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        };
    }

    /**
     * Lower-cases EVENT_NAME and appends a suffix: "Audio" becomes "audio_event".
     */
    private static String getEventName() {
        return EVENT_NAME.toLowerCase() + "_event";
    }

    /**
     * Builds "title (artist, album, year)" with only the non-empty parts. For example, title
     * "Song", artist "A" and year "1999" give "Song (A, 1999)". A shareable uri is appended after
     * a space. Without a title only the uri is used, and the result is wrapped in the
     * listening_to string, or empty when neither is there.
     */
    private String buildNowPlayingText(final AudioItem item) {
        String nowPlayingText = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    String extra = title + " (";

                    // The branches put a comma only between parts that are present: album "B"
                    // alone gives "Song (B)", and artist "A" with album "B" gives "Song (A, B)".
                    if (hasArtist) {
                        extra += artist;
                        if (hasAlbum) {
                            extra += ", " + album;
                        }
                        if (hasYear) {
                            extra += ", " + year;
                        }
                    } else if (hasAlbum) {
                        extra += album;
                        if (hasYear) {
                            extra += ", " + year;
                        }
                    } else if (hasYear) {
                        extra += year;
                    }

                    title = extra + ")";
                }

                // A shareable track's uri follows the title after a space, so "Song" with uri u
                // becomes "Song u".
                if (item.isShareableUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }

                nowPlayingText = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }

        // The text is wrapped in the listening_to format only when there is some; an empty result
        // stays empty so callers can put their own fallback in its place.
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : nowPlayingText;
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts. Any value other than the
     * three types throws IllegalArgumentException; the callers in this class pass only those
     * three.
     */
    private String getRingtoneTypeName(final int which) {
        int typeNameId;
        switch (which) {
            case RingtoneManager.TYPE_RINGTONE:
                typeNameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeNameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + which);
        }

        return getString(typeNameId);
    }

    /**
     * True only when both the service and a playlist exist and the service holds the same playlist
     * by isSamePlaylist. Most UI updates check this, so playback started from another list does
     * not move this screen's seek bar or buttons.
     */
    private boolean isServiceOnThisPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * True only when the external storage state is MEDIA_MOUNTED; setRingtoneOrSound refuses to
     * run otherwise.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Below API 23 the write-settings permission is granted at install time, so the check is
     * skipped and true returned; from API 23 Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? true
                : Settings.System.canWrite(this);
    }

    /**
     * First step of setting a sound: it stores the request as pending, then checks
     * WRITE_EXTERNAL_STORAGE. With the permission, the sound is set at once; without it, a
     * rationale dialog or a direct permission request follows, and onRequestPermissionsResult
     * finishes the job using the stored track index.
     */
    private void applyMediaTypeWithPermission(final int mediaType, final int trackIndex) {

        pendingMediaType = mediaType;
        pendingTrackIndex = trackIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // The rationale is shown only when the system says the user refused before; the
            // request itself is made only after the user confirms.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the media type, so
                                        // onRequestPermissionsResult can pick the ringtone,
                                        // notification or alarm branch from it.
                                        ActivityCompat.requestPermissions(Audio523064.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingMediaType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Declining clears the pending request so a later
                                        // onActivityResult or permission result cannot replay it.
                                        pendingMediaType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        pendingMediaType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }

                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(final DialogInterface dialog) {
                                pendingMediaType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No rationale needed: the permission is requested straight away, again with the
                // media type as request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, mediaType);
            }
        } else {
            // A media type other than the three constants sets nothing, but the pending request is
            // still cleared below.
            switch (mediaType) {
                case PERMISSION_RINGTONE:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_NOTIFICATION:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_ALARM:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingMediaType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the manager service to load the saved JSON playlist, passing the file name and the
     * given maximum age. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, which PlaylistManagerReceiver handles.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        Intent launchIntent = new Intent("com.mivorio.dev546104.app962101.Audio523064.PlaylistManager.action.LOAD",
                null, this, Audio523064_PlaylistManager.class);

        launchIntent.putExtra("com.mivorio.dev546104.app962101.PlaylistManager.extra.FILENAME",
                "Audio523064_playlist.json");
        launchIntent.putExtra("com.mivorio.dev546104.app962101.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);

        startService(launchIntent);
    }

    /**
     * Called when a lookup finishes. It clears the task and pending item at once, then does all
     * dialog work in a runnable posted to the handler, so removeDialog and showDialog run on the
     * activity's thread whatever thread delivered the result.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo trackInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before the info dialog is shown, so only one
                    // of the two is on screen.
                    removeDialog(DIALOG_METADATA);
                    String newLine = System.getProperty("line.separator");
                    // ShoutcastInfo.empty() is compared by identity, as a sentinel. A status of 0 is
                    // shown as offline and any other value as online.
                    if (trackInfo != null && trackInfo != ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;

                        if (trackInfo.getStreamTitle().length() > 0) {
                            trackInfoTitle += newLine + newLine + trackInfo.getStreamTitle();
                        }

                        String onlineStatus =
                                getString(trackInfo.status != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline);

                        // Five lines joined by the line separator: online status, current and
                        // unique listeners, peak listeners, maximum listeners and bitrate, each
                        // formatted from a string resource.
                        trackInfoShoutcast = onlineStatus + newLine
                                + getString(R.string.metadata_current_listeners, trackInfo.currentListeners,
                                trackInfo.uniqueListeners) + newLine
                                + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newLine
                                + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newLine
                                + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are blanked so values left from an earlier file
                    // lookup do not show for this item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showDialog comes after every field is set, because onPrepareDialog reads
                    // them while the dialog is being shown.
                    showDialog(DIALOG_TRACK_INFO);

                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * The steps of Audio523064$17 and $18 around the info they set: the finished lookup is
     * dropped as showTrackInfo drops it, the info dialog opens at its top, and the dialog is
     * created anew, so that onPrepareDialog fills it from the fields when showDialog follows.
     */
    void stopTrackInfoLoading() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    void updateTrackInfoText() {
        trackInfoScrollY = 0;
    }

    /**
     * removeDialog drops the cached dialog, so the next showDialog(DIALOG_TRACK_INFO) goes through
     * onCreateDialog and inflates a fresh trackInfoView.
     */
    void removeTrackInfoDialog() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    // Points the service at the reloaded playlist, keeping the track it is on.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            // When the service has no playlist, the index repair is skipped and the new list is
            // handed over as it is.
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.checkState();
                // A service list that matches the old playlist keeps the new list's own index.
                // Otherwise, a service list that is not the same playlist as the new one belongs
                // to other playback and is left alone by returning.
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's index is trusted only if the item at that index is still the
                    // service's current item; otherwise the current item is searched for in the
                    // new list, first as an item and then by its uri.
                    int serviceIndex = serviceList.getCurrentIndex();

                    if (serviceIndex == -1
                            || !AudioItem.areSame(serviceList.getItem(serviceIndex),
                            audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();

                        if (audioItem != null) {
                            serviceIndex = newPlaylist.indexOf(audioItem);

                            if (serviceIndex == -1) {
                                serviceIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new list's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(serviceIndex)) {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }
                // The new list takes the service's playback state before the service adopts it.
                newPlaylist.playerState = audioService.getPlaybackState();
            }

            // The service is given the new list and startPosition 0, so the next play starts at
            // the beginning of the track.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Private preferences file holding the shuffle and repeat modes, separate from the activity's
     * own getPreferences file used for the list position.
     */
    private SharedPreferences getStatePreferences() {
        return getSharedPreferences("com.mivorio.dev546104.app962101.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved mode comes first, defaulting to OFF when nothing is stored; the playlist, then the
     * service, then OFF are consulted only when getSavedRepeatMode returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored text is not the name of a RepeatMode
     * constant.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getStatePreferences();
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString(PREF_KEY_REPEAT_MODE,
                Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * Same order as getRepeatMode: saved value, defaulting to SEQUENTIAL, then playlist, service,
     * SEQUENTIAL when the preferences are null.
     */
    private Playlist.PlayOrder getShuffleMode() {
        Playlist.PlayOrder mode = getSavedShuffleMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playOrder;
            } else if (audioService != null) {
                mode = audioService.getPlayOrder();
            } else {
                mode = Playlist.PlayOrder.SEQUENTIAL;
            }
        }

        return mode;
    }

    private Playlist.PlayOrder getSavedShuffleMode() {
        SharedPreferences prefs = getStatePreferences();
        return prefs != null ? Playlist.PlayOrder.valueOf(prefs.getString(PREF_KEY_PLAYLIST_MODE,
                Playlist.PlayOrder.SEQUENTIAL.name())) : null;
    }

    /**
     * Sets the play order on this screen's list and on the service's list, shuffling each when
     * turning shuffle on. The service's list is reshuffled only when its order differs from this
     * list's, or when there is no local list, so a shared or already matching list is not shuffled
     * twice.
     */
    private void setShuffleMode(final Playlist.PlayOrder newMode, final String toastMessage) {
        if (playlist != null) {
            playlist.playOrder = newMode;
            if (newMode == Playlist.PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }

        if (serviceList != null) {
            serviceList.playOrder = newMode;
            if (newMode == Playlist.PlayOrder.SHUFFLE
                    && (playlist != null ? !serviceList.hasSameOrder(playlist) : true)) {
                serviceList.shuffle();
            }
        }

        // The indicator is redrawn before saving so the screen changes even when no preferences
        // editor is returned.
        updateShuffleIndicator(newMode);

        SharedPreferences prefs = getStatePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_PLAYLIST_MODE, newMode.name());
                // commit writes synchronously on this thread; its boolean result is not checked.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the repeat mode on the service and on the local list, redraws the indicator, saves the
     * mode's name and shows the toast when one is given.
     */
    private void setRepeatMode(final Playlist.RepeatMode newMode, final String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        updateRepeatIndicator(newMode);

        SharedPreferences prefs = getStatePreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_REPEAT_MODE, newMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * True unless the device reports PHONE_TYPE_NONE; a null TelephonyManager also counts as a
     * phone. It hides the ringtone menu item and blocks setting a ringtone.
     */
    private boolean isCellularPhone() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * OK and Cancel share one click listener, which switches on the button id; the cancel listener
     * covers the back key and touches outside the dialog.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener callback,
                                   final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, callback)
                .setNegativeButton(android.R.string.cancel, callback)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The flag is set first and cleared only when the menu item exists and has been expanded;
     * otherwise onCreateOptionsMenu sees the flag and expands the item once the menu is built.
     */
    private void showRefreshAction() {
        startProgressWhenReady = true;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
    }

    /**
     * Collapses the refresh item if present and clears the deferred request, so a later menu
     * creation does not start the spinner again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * The text is stored in statusText before the view is looked for, so it is kept and saved even
     * when the layout has no title view.
     */
    private void setTrackTitle(final String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the track resource arrays. A new list with the
     * current modes is passed first through the static setCurrentPlaylist, then the service is
     * started with the array ids, file name and a save-after flag. The reply arrives as
     * PLAYLIST_EXPANDED, whose handling collapses the refresh spinner shown here.
     */
    private void expandPlaylist() {
        Intent launchIntent = new Intent("com.mivorio.dev546104.app962101.Audio523064.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio523064_PlaylistManager.class);

        Playlist.PlaylistExpander pb = new Playlist.PlaylistExpander(this);
        pb.storageKey = "Audio523064/playlist_5";
        pb.source = Playlist.PlaylistSource.AUTOMATIC;
        pb.playOrder = getShuffleMode();
        pb.repeatMode = getRepeatMode();
        pb.ownerClassName = getClass().getName();
        Playlist newList = pb.build();
        Audio523064_PlaylistManager.setCurrentPlaylist(newList);

        launchIntent.putExtra("com.mivorio.dev546104.app962101.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio523064_track_files);
        launchIntent.putExtra("com.mivorio.dev546104.app962101.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio523064_track_titles);
        launchIntent.putExtra("com.mivorio.dev546104.app962101.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio523064_track_descriptions);
        launchIntent.putExtra("com.mivorio.dev546104.app962101.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio523064_track_types);
        launchIntent.putExtra("com.mivorio.dev546104.app962101.PlaylistManager.extra.FILENAME",
                "Audio523064_playlist.json");
        launchIntent.putExtra("com.mivorio.dev546104.app962101.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(launchIntent);

        showRefreshAction();
    }

    /**
     * Creates the adapter on first use, otherwise points it at the current playlist, then restores
     * the saved scroll position. With both playlist and service present, it carries out a pending
     * autoplay.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio523064));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        if (playlist == null || audioService == null) {
            return;
        }

        // The track is played only if the service is stopped, or paused on another playlist, so a
        // track already playing or paused here is not restarted. The index is cleared whether or
        // not it was played.
        if (autoPlayTrackIndex >= 0) {
            boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                playTrackAt(autoPlayTrackIndex);
            }
            autoPlayTrackIndex = -1;
        } else if (autoPlayPending) {
            boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                playTrackAt(0);
            }
        } else {
            // With no autoplay request there is nothing to clear, so it returns before
            // autoPlayPending is touched.
            return;
        }
        autoPlayPending = false;
    }

    /**
     * Stores the first fully visible row, with NO_POSITION stored as 0, plus the player state and
     * current track when a playlist exists. Nothing is written before the layout manager exists in
     * onCreate.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
     * Scrolls to the saved row, or row 0 when none was saved.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * The view is looked up lazily and cached; onStop does not clear this one, unlike titleView
     * and seekBar.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Re-finds the seek bar on each call, since onStop nulls it. When the service is absent or
     * plays another list, the controls are reset to 0:00, no_track and the play button. Otherwise
     * the bar, times, title and buttons come from the service, and the progress loop starts if it
     * is playing.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService == null || !isServiceOnThisPlaylist()) {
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
        } else {
            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {
                int position;

                seekBar.setMax(audioService.getDuration());

                // The service's text replaces the title only when there is no title view yet, no
                // status text, or the no_track placeholder, so an error or text set by a broadcast
                // is kept.
                if (titleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // A position or duration of -1 is shown as 0:00.
                position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                position = audioService.getDuration();
                if (position != -1) {
                    setTotalTimeText(TimeFormat.format(position));
                } else {
                    setTotalTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // A user drag seeks the service only when it is on this playlist, but the time label
            // follows the thumb either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress,
                                                    boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isServiceOnThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormat.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * OFF shows the plain repeat icon in secondaryColor, ONE_TRACK the repeat-one icon in
     * themeColor, ALL_TRACKS the plain icon in themeColor; the color filter set after the switch
     * decides the final tint.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = themeColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(
                            ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    color = themeColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only tints it with themeColor; SEQUENTIAL sets the
     * shuffle icon in secondaryColor.
     */
    private void updateShuffleIndicator(final Playlist.PlayOrder mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = themeColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Exactly one of play and pause is visible. Playing counts only if the service is on this
     * playlist, so another list's playback shows the play button here.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        boolean playing = isPlaying && isServiceOnThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Makes the index current, then asks the service to play the item the adapter holds at that
     * index. A bind follows when the activity is not bound yet, since startService alone gives no
     * reference to the service. titleView is nulled so the next title update looks the view up
     * again.
     */
    private void playTrackAt(final int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex)
                : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev546104.app962101.extra.TRACK_INDEX", trackIndex);

            startService(playIntent);

            titleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * The list is handed over through the static setCurrentPlaylist before the SAVE action starts
     * the service, which writes it to the JSON file.
     */
    private void savePlaylist() {
        Intent launchIntent = new Intent("com.mivorio.dev546104.app962101.Audio523064.PlaylistManager.action.SAVE",
                null, this, Audio523064_PlaylistManager.class);

        launchIntent.putExtra("com.mivorio.dev546104.app962101.PlaylistManager.extra.FILENAME",
                "Audio523064_playlist.json");
        Audio523064_PlaylistManager.setCurrentPlaylist(playlist);

        startService(launchIntent);
    }

    /**
     * False for null; true for any other uri except the one recorded as failed.
     */
    private boolean isNewUrl(final String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * The time is set visible after stopping, since the timer may have been stopped while it was
     * hidden.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A color of -1 means take the icon color from the toolbar theme; if that theme attribute
     * resolves to 0, themeColor keeps its value. secondaryColor starts equal to themeColor and is
     * derived from the theme when one is found. Both are then applied to the controls, indicators
     * and time texts.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int toolbarThemeId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                themeColor = ThemeUtils.getIconColor(ThemeUtils.obtainTheme(this, toolbarThemeId));
            }
        } else {
            themeColor = color;
        }
        secondaryColor = themeColor;

        int toolbarThemeId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryIconColor(ThemeUtils.obtainTheme(this, toolbarThemeId),
                    themeColor);
        }

        ImageView imageView;
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(themeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(themeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(themeColor);
        }
    }

    /**
     * Stores the request as pending and asks the user to confirm; on OK the system write-settings
     * screen opens for this package, and onActivityResult carries on with request code 50.
     */
    private void requestWriteSettingsPermission(final int mediaType, final int trackIndex) {
        pendingMediaType = mediaType;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri
                                        .parse("package:com.mivorio.dev546104.app962101"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingMediaType = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingMediaType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }

                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        pendingMediaType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Checks in this order: storage mounted, a playlist exists, the index is valid, the track is
     * not a live stream, and a ringtone needs a phone. Each failure shows a long toast and stops.
     * On success SetRingtoneService receives the item, the playlist folder and the sound type.
     */
    private void setRingtoneOrSound(final int trackIndex, final int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG)
                    .show();
            return;
        }

        AudioItem audioItem = null;

        // An invalid index leaves audioItem null and ends in the could_not_get_selected_item
        // toast.
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                audioItem = playlist.getItem(trackIndex);
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem != null) {
            if (audioItem.type.isLiveStream()) {
                Toast.makeText(
                        this,
                        getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                        Toast.LENGTH_LONG)
                        .show();
                return;
            }

            if (!isCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                        .show();
                return;
            }

            Intent launchIntent = new Intent(this, SetRingtoneService.class);

            launchIntent.putExtra("com.mivorio.dev546104.app962101.SetRingtoneService.AUDIO_ITEM", audioItem);
            launchIntent.putExtra("com.mivorio.dev546104.app962101.SetRingtoneService.AUDIO_FOLDER",
                    playlist.folder);
            launchIntent.putExtra("com.mivorio.dev546104.app962101.SetRingtoneService.RINGTONE_TYPE", type);

            startService(launchIntent);
        } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Dispatches on the clicked view's id; a null view is ignored.
     */
    @Override
    public void onClick(View v) {
        int id;

        if (v == null) {
            return;
        }

        id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands the service this screen's playlist and starts it at the list's
                // current index, or 0 without a list.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int startIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra("com.mivorio.dev546104.app962101.extra.TRACK_INDEX", startIndex);
                playIntent.putExtra("com.mivorio.dev546104.app962101.extra.PLAYER_TYPE", 0);

                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // Previous and next go to the service when it is on this playlist; otherwise they only
            // move this list's current index and redraw the rows, without starting playback.
            if (isServiceOnThisPlaylist()) {
                Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                startService(previousIntent);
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
            if (isServiceOnThisPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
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
            Playlist.PlayOrder newMode;
            int messageId;

            // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows the matching toast.
            newMode = getShuffleMode();

            if (newMode == Playlist.PlayOrder.SEQUENTIAL) {
                newMode = Playlist.PlayOrder.SHUFFLE;
                messageId = R.string.audio_shuffle_is_on;
            } else {
                newMode = Playlist.PlayOrder.SEQUENTIAL;
                messageId = R.string.audio_shuffle_is_off;
            }

            setShuffleMode(newMode, getString(messageId));
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; any other mode returns
            // without change.
            Playlist.RepeatMode newMode = getRepeatMode();
            int messageId;

            switch (newMode) {
                case OFF:
                    newMode = Playlist.RepeatMode.ONE_TRACK;
                    messageId = R.string.repeating_current_song;
                    break;
                case ONE_TRACK:
                    newMode = Playlist.RepeatMode.ALL_TRACKS;
                    messageId = R.string.repeating_all_songs;
                    break;
                case ALL_TRACKS:
                    newMode = Playlist.RepeatMode.OFF;
                    messageId = R.string.repeat_is_off;
                    break;
                default:
                    return;
            }

            setRepeatMode(newMode, getString(messageId));
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio523064_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * A primaryDarkColor of -1 leaves the controls background alone; a controlColor of -1 lets
     * applyToolbarColors take the color from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int primaryDarkColor, final int controlColor) {
        if (primaryDarkColor != -1) {
            toolbarColor = primaryDarkColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(controlColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public final void onItemClick(final int index) {
        // A negative index means no row, and nothing is played.
        if (index < 0) {
            return;
        }

        playTrackAt(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each menu item's group id names the action and its item id carries the track index, which
     * onContextItemSelected decodes. Groups 1 to 3 are the sound types, 4 is share and 6 is track
     * info. An invalid index gives no menu.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }

        AudioItem audioItem = playlist.getItem(index);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone item is offered only on a device that isCellularPhone accepts, matching the
        // check in setRingtoneOrSound.
        if (ringtoneEnabled && isCellularPhone()) {
            menu.add(PERMISSION_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(PERMISSION_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(PERMISSION_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
        // The cache items that a remote, non-live track's cache state allows.
        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream() && cacheService != null) {
            CacheItem cacheItem = cacheService.getCacheItem(audioItem.uri);
            if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
            } else if (cacheItem.cached) {
                menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
            } else {
                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, index, 0, R.string.audio_context_menu_download);
            }
        }
    }

    /**
     * After the write-settings screen, the stored request is retried if writing is now allowed and
     * both pending values are set; the retry may still ask for the storage permission. If writing
     * is still refused, the request is dropped.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingMediaType != -1 && pendingTrackIndex != -1) {
                    applyMediaTypeWithPermission(pendingMediaType, pendingTrackIndex);
                }
            } else {
                pendingMediaType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the media type set by applyMediaTypeWithPermission. A grant sets the
     * sound for the stored track; a denial does nothing. The pending request is cleared in every
     * case, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions,
                                           final int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingMediaType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio523064_activity_title);

        // The controls stub is inflated from music_controls; setInflatedId(View.NO_ID) leaves the
        // inflated layout with its own id, and a null result hides the stub.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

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

        // findViewById is not null-checked here, so the layout must contain the recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1) {
            defaultColor = Branding.getAccentColor(this);
        }

        // A dialog is being restored when the info dialog was showing or a lookup was in flight at
        // save time.
        boolean restoringDialog;
        if (savedInstanceState != null) {
            restoringDialog = savedInstanceState.getBoolean(BUNDLE_KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = restoringDialog;
            // Restores the failed stream uri so isNewUrl still skips it after recreation.
            lastFailedUrl = savedInstanceState.getString(BUNDLE_KEY_LAST_BAD_HTML);
            pendingTrackInfoItem = savedInstanceState.getParcelable(BUNDLE_KEY_GETTING_TRACK_INFO);
            if (pendingTrackInfoItem != null) {
                restoringDialog = true;
            }
            trackInfoTitle = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(BUNDLE_KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(BUNDLE_KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(BUNDLE_KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(BUNDLE_KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_KEY_PLAYLIST_IS_EXPANDABLE);
        } else {
            restoringDialog = false;
        }

        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            autoPlayTrackIndex = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is idle, the playlist is either loaded from file, for an expandable
        // list, or built in place from the resource arrays and shown at once. When the manager is
        // busy, its reply broadcast will deliver the list, so only the flags are set here.
        if (!Audio523064_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio523064_track_types,
                    R.array.Audio523064_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A fresh start passes one day, 86,400,000 ms, as the maximum age; restoring a
                // dialog passes 0.
                loadPlaylist(!showingTrackInfo && !restoringDialog ? DEFAULT_PLAYLIST_MAX_AGE_MILLISECS : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.storageKey = "Audio523064/playlist_5";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
                        R.array.Audio523064_track_files,
                        R.array.Audio523064_track_titles,
                        R.array.Audio523064_track_descriptions,
                        R.array.Audio523064_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.playOrder = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // After recreation the flags come from the bundle, so they are recomputed only on a
            // fresh start.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio523064_track_types, R.array.Audio523064_track_files);
            }
            // An expansion already running gets its spinner back.
            if (Audio523064_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdOptions.Placement.CONTENT);

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }

        // -1 makes the control colors come from the toolbar theme until onToolbarSwatchReady
        // supplies others.
        applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdOptions.Placement.CONTENT);
    }

    @Override
    public void onDestroy() {
        // A running lookup is cancelled so its callback does not show a dialog for a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        // Drops the service reference; the unbind itself happens in onStop.
        audioService = null;

        super.onDestroy();
    }

    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            // Indeterminate progress dialog shown while a lookup runs; cancelling it cancels the
            // task, clears the pending item and removes the dialog so the next showDialog builds
            // it anew.
            case DIALOG_METADATA: {
                ProgressDialog dialog = new ProgressDialog(this);

                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);

                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_METADATA);
                        }
                    }
                });

                return dialog;
            }
            // Each creation inflates a new trackInfoView, which onPrepareDialog and
            // onSaveInstanceState read. OK and cancel both clear showingTrackInfo.
            case DIALOG_TRACK_INFO: {
                trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(final DialogInterface dialog, final int which) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public final void onCancel(final DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .create();
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Runs before each showing. For DIALOG_TRACK_INFO it fills the views from the trackInfo
     * fields. For DIALOG_METADATA it starts the lookup for pendingTrackInfoItem.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO && showingTrackInfo && trackInfoView != null) {

            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // An empty or null title shows the track_has_no_title string.
                titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                        ? trackInfoTitle
                        : getString(R.string.track_has_no_title));
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each section is shown with its heading and divider only when its text is non-empty,
            // and hidden as a whole otherwise; artist, album, year, statistics and description
            // follow the same pattern.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    // The scroll is posted so it runs after the dialog's layout pass, when the
                    // view has height to scroll into; trackInfoScrollY is read when the runnable
                    // runs.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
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
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_METADATA) {
            // Live streams use the HTTP lookup unless their uri is the one that last failed, in
            // which case the dialog opens at once with the empty info. Other tracks read the
            // file's metadata: assets through an opened file descriptor, everything else by uri.
            if (pendingTrackInfoItem != null) {
                final AudioItem trackItem = pendingTrackInfoItem;
                if (trackItem.type.isLiveStream()) {
                    if (isNewUrl(trackItem.uri)) {
                        pendingTrackInfoItem = trackItem;
                        // Audio523064$16 shows the info, and records the uri as bad when the
                        // server cannot be reached or sends no statistics page, so it is not
                        // fetched again. The dialog is still shown.
                        HttpTrackInfoLoader.ShoutcastInfoListener listener = new Audio523064$16(this, trackItem);
                        HttpTrackInfoLoader metadataTask = new HttpTrackInfoLoader(listener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(trackItem.uri);
                    } else {
                        showTrackInfo(trackItem, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackInfoItem = trackItem;
                    // Audio523064$17 shows the file's artist, album and year with the title and
                    // description.
                    MetadataCallback fetchListener = new Audio523064$17(this, trackItem);

                    if (trackItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(fetchListener);
                        trackInfoTask = assetTask;

                        try {
                            String filename = trackItem.uri;
                            String audioFolder = playlist != null ? playlist.folder : null;
                            // Folder "music" and file "a.mp3" give "music/a.mp3"; a null or empty
                            // folder leaves "a.mp3".
                            String filePath = (audioFolder != null && !"".equals(audioFolder))
                                    ? audioFolder + "/" + filename
                                    : filename;

                            AssetFileDescriptor afd = getAssets().openFd(filePath);
                            assetTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_METADATA);
                                        Toast.makeText(Audio523064.this,
                                                R.string.error_no_description,
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        FileMetadataTask fileTask = new FileMetadataTask(fetchListener);
                        trackInfoTask = fileTask;
                        fileTask.execute(trackItem.uri);
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_METADATA);
                        Toast
                                .makeText(Audio523064.this, R.string.error_no_description,
                                        Toast.LENGTH_LONG)
                                .show();
                    }
                });
            }
        }
    }

    /**
     * The item id is the track index and the group id the action, as set in
     * onCreateItemContextMenu; an index of -1 goes to super. Branches that build a service intent
     * set needsStart, and that intent is started after the switch.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int index;

        index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent = null;
        boolean needsStart = false;
        AudioItem audioItem;
        int messageId = 0;
        switch (item.getGroupId()) {
            case PERMISSION_RINGTONE:
                if (!ringtoneEnabled) {
                    break;
                }

                // Without write-settings access the user is sent to the settings screen first;
                // otherwise the storage permission step follows directly.
                if (canWriteSettings()) {
                    applyMediaTypeWithPermission(PERMISSION_RINGTONE, index);
                } else {
                    requestWriteSettingsPermission(PERMISSION_RINGTONE, index);
                }
                break;
            case PERMISSION_NOTIFICATION:
                if (!notificationEnabled) {
                    break;
                }

                if (canWriteSettings()) {
                    applyMediaTypeWithPermission(PERMISSION_NOTIFICATION, index);
                } else {
                    requestWriteSettingsPermission(PERMISSION_NOTIFICATION, index);
                }
                break;
            case PERMISSION_ALARM:
                if (!alarmEnabled) {
                    break;
                }

                if (canWriteSettings()) {
                    applyMediaTypeWithPermission(PERMISSION_ALARM, index);
                } else {
                    requestWriteSettingsPermission(PERMISSION_ALARM, index);
                }
                break;
            case 4:
                if (!shareEnabled) {
                    break;
                }

                // Share builds the text from the item, falling back to the site name when the item
                // gives none, and sends it as plain text; a missing list or item gives an error
                // toast instead.
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        String nowPlayingText = buildNowPlayingText(audioItem);

                        if (nowPlayingText.length() == 0) {
                            nowPlayingText = getString(R.string.listening_to,
                                    Branding.getSiteName(this, defaultColor));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                    } else {
                        messageId = R.string.error_could_not_get_selected_item;
                    }
                } else {
                    messageId = R.string.error_no_playlist;
                }

                if (intent != null) {
                    startActivity(intent);
                } else {
                    Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                }
                break;
            // Setting the pending item and then calling showDialog lets onPrepareDialog start the
            // lookup.
            case 6:
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_METADATA);
                    }
                }
                break;
            // Download and play: an AudioService play intent for this track, carrying the playlist
            // id, the manager's action prefix, the title and a pending intent to reload the
            // playlist, is wrapped in a PendingIntent and handed to the download so the track can
            // start when it finishes.
            case 11:
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // Two fresh request codes keep the load and play PendingIntents distinct
                        // from each other and from earlier ones, since equal intents with equal
                        // request codes would resolve to the same PendingIntent.
                        int requestId = RequestCodes.next();
                        Playlist workingList = playlist;
                        String audioTitle = audioItem.title;
                        Intent audioServiceIntent = new Intent("com.mivorio.dev546104.app962101.audio.action.PLAY",
                                null, this, AudioService.class);
                        audioServiceIntent.putExtra("com.mivorio.dev546104.app962101.extra.TRACK_INDEX", index);
                        audioServiceIntent.putExtra("com.mivorio.dev546104.app962101.extra.PLAYER_TYPE", 0);

                        if (workingList != null) {
                            audioServiceIntent.putExtra("com.mivorio.dev546104.app962101.extra.PLAYLIST_ID",
                                    workingList.id);
                        }

                        audioServiceIntent.putExtra("com.mivorio.dev546104.app962101.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio523064_PlaylistManager.getActionPrefix());

                        if (audioTitle != null && !audioTitle.isEmpty()) {
                            audioServiceIntent.putExtra("com.mivorio.dev546104.app962101.extra.TITLE", audioTitle);
                        }

                        Intent loadIntent = Audio523064_PlaylistManager.createLoadIntent(this,
                                "Audio523064_playlist.json");
                        audioServiceIntent.putExtra("com.mivorio.dev546104.app962101.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent taskIntent = PendingIntent.getService(this, requestId, audioServiceIntent, 0);

                        if (taskIntent != null) {
                            // With the cache service bound, the download is started directly;
                            // otherwise an explicit DOWNLOAD intent with the autoplay extras is
                            // sent to it.
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, taskIntent);
                            } else {
                                Intent audioIntent = new Intent("com.mivorio.dev546104.app962101.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                audioIntent.putExtra("com.mivorio.dev546104.app962101.extra.FROM_URI", audioItem.uri);
                                audioIntent.putExtra("com.mivorio.dev546104.app962101.extra.AUTOPLAY", true);
                                audioIntent.putExtra("com.mivorio.dev546104.app962101.extra.AUTOPLAY_INTENT",
                                        taskIntent);

                                startService(audioIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    audioItem = playlist.getItem(index);

                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // Plain download: direct call when bound, otherwise a DOWNLOAD intent with
                        // autoplay off, started after the switch.
                        if (cacheService != null) {
                            cacheService.downloadFile(audioItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev546104.app962101.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.mivorio.dev546104.app962101.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev546104.app962101.extra.AUTOPLAY", false);

                            needsStart = true;
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && cacheService != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Both groups play the track at the index.
            case 14:
            case 15:
                playTrackAt(index);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the index is the current track of the playlist the
            // service is playing.
            case 16:
                if (audioService != null
                        && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    needsStart = true;
                }
                break;
            case 17:
                if (audioService != null
                        && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    needsStart = true;
                }
                break;
            case 18:  // rewind the track to the start
                boolean dataChanged = false;

                // Rewind seeks the service to 0 when the index is its current track, and resets
                // the cached size of the item when the cache service is bound; the list is redrawn
                // if either happened.
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(index), 0);
                        }

                        dataChanged = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getUri(index), 0);

                        dataChanged = true;
                    }

                    if (dataChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deleting a cached file goes to the bound cache service, or through a DELETE intent
            // when it is not bound.
            case 19:
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev546104.app962101.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.mivorio.dev546104.app962101.extra.FROM_URI", audioItem.uri);

                            needsStart = true;
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        if (needsStart) {
            startService(intent);
        }

        return true;
    }

    /**
     * Share is shown as an always-visible action when shareAsAction is set, and removed otherwise.
     * The refresh item is kept only when needRefreshAction is set, and a spinner requested before
     * the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem menuItem;

        if (shareAsAction) {
            menuItem = menu.findItem(R.id.share);

            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Items that set handled true are consumed here; the rest, including both shuffle items, also
     * go to super.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        String toastMessage;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                handled = false;
                toastMessage = null;
                setShuffleMode(Playlist.PlayOrder.SHUFFLE, toastMessage);
                break;
            case R.id.shuffle_mode_off:
                handled = false;
                toastMessage = null;
                setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, toastMessage);
                break;
            case R.id.repeat_mode_all:
                // The repeat items act only when a playlist exists.
                if (playlist != null) {
                    handled = true;
                    toastMessage = null;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, toastMessage);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    toastMessage = null;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, toastMessage);
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    toastMessage = null;
                    setRepeatMode(Playlist.RepeatMode.OFF, toastMessage);
                }
                break;
            case R.id.share:
                String nowPlayingText = "";

                // Share text comes from the service's now-playing text plus a shareable uri, else
                // from this list's current item, else the site name.
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareableUrl()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }

                        nowPlayingText += audioItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to,
                            Branding.getSiteName(this, defaultColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

                startActivity(intent);

                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                handled = true;
                break;
            // The scroll position is saved before the list is rebuilt, so refreshList can return
            // to it when the expansion arrives.
            case R.id.refresh:
                saveListState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            default:
                break;
        }

        if (handled) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // List position and player state are written each time the screen leaves the foreground.
        saveListState();
        retainingConfig = false;
    }

    @Override
    @SuppressWarnings("deprecation")
    public boolean onPrepareOptionsMenu(final Menu menu) {
        int resId;

        // Checks the submenu item that matches the current play order and repeat mode, so the menu
        // shows the state the indicators show.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        SubMenu subMenu;
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                menuItem = subMenu.findItem(getShuffleMode() == Playlist.PlayOrder.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                resId = R.id.repeat_mode_off;
                switch (mode) {
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                menuItem = subMenu.findItem(resId);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only manager-backed playlists are reloaded on restart.
        if (!playlistExpandable) {
            return;
        }

        AdManager.onActivityRestart();

        PlaylistStatus status = Audio523064_PlaylistManager.readStatus(this);

        // EXPANDED starts a new expansion; SAVED reloads the file with a one-day maximum age;
        // other statuses do nothing.
        if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
        } else if (status == PlaylistStatus.SAVED) {
            loadPlaylist(DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is saved only when a lookup is in flight, so its absence on restore
        // means no lookup.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(BUNDLE_KEY_GETTING_TRACK_INFO, pendingTrackInfoItem);
        }

        outState.putString(BUNDLE_KEY_LAST_BAD_HTML, lastFailedUrl);

        outState.putBoolean(BUNDLE_KEY_SHOWING_TRACK_INFO, showingTrackInfo);

        // The live scroll offset is captured only while the dialog is showing; otherwise no offset
        // is written and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(BUNDLE_KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(BUNDLE_KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(BUNDLE_KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(BUNDLE_KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(BUNDLE_KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(BUNDLE_KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(BUNDLE_KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(BUNDLE_KEY_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(BUNDLE_KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(BUNDLE_KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(BUNDLE_KEY_STATUS_TEXT, statusText);
    }

    /**
     * Binds the player with a START intent unless a bind is already made or requested, binds the
     * cache service, registers the player, ringtone and playlist receivers, and refreshes the UI.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if ((!serviceBound) && (!bindRequested)) {
            bindRequested = true;

            Intent playIntent = new Intent("com.mivorio.dev546104.app962101.audio.action.START", null, this,
                    AudioService.class);

            playIntent.putExtra("com.mivorio.dev546104.app962101.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev546104.app962101.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when null, and onStop unregisters and nulls
        // it, so every registration has one matching unregister.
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

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app962101.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.mivorio.dev546104.app962101.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev546104.app962101.Audio523064.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.mivorio.dev546104.app962101.Audio523064.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev546104.app962101.Audio523064.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev546104.app962101.Audio523064.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev546104.app962101.Audio523064.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlayerUi();
    }

    /**
     * Saves a manager-backed playlist unless the manager is already saving or expanding, stops the
     * cache sync, unbinds both services, unregisters the receivers, drops cached views and
     * collapses the refresh spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio523064_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also when only bindRequested is set releases a connection that has not
        // reported yet.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);

            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev546104.app962101.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev546104.app962101.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Background task that reconciles the cache records of the playlist's items with the files on
     * disk and with the player's state, returning Boolean.TRUE when any record changed so
     * onPostExecute redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio523064 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean cacheChanged = (Boolean) result;

            // A cancelled task leaves the list alone; the Boolean result is unboxed here.
            if (!isCancelled() && cacheChanged) {
                if ((activity.recyclerView != null)) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            int count;

            boolean changed = false;
            // Without a playlist or a bound cache service there is nothing to reconcile, and false
            // is returned.
            if (activity.playlist == null || activity.cacheService == null) {
                return Boolean.valueOf(changed);
            }

            boolean cacheEnabled = CachePreferences.isCachingEnabled();
            boolean autoCache = CachePreferences.isAutoDownloadEnabled();

            if (activity.audioService != null) {
                boolean isCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                // When the service plays another list, AudioItem.empty() stands in for the current
                // item in the isSameAs test below.
                AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();

                count = activity.playlist.size();
                for (int i = 0; i < count; i++) {
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }

                    String fromUri = item.uri;
                    boolean isCurrentItem = item.isSameAs(currentItem);

                    if (activity.cacheService.containsItem(fromUri)) {
                        CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);

                        // A record marked cached loses the mark when caching is off, it has no
                        // file name, or the file is gone.
                        if (cacheItem.cached) {
                            if (!cacheEnabled
                                    || activity.cacheService == null
                                    || cacheItem.cachedFilename == null
                                    || cacheItem.cachedFilename.length() <= 0
                                    || !new File(activity.cacheService.getCachedPath(cacheItem.cachedFilename)).exists()) {
                                activity.cacheService.setItemFlag(fromUri, false);
                                changed = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                            if (!cacheEnabled
                                    || activity.cacheService == null
                                    || cacheItem.cachedFilename == null
                                    || cacheItem.cachedFilename.length() <= 0
                                    || !new File(activity.cacheService.getCachedPath(cacheItem.cachedFilename)).exists()) {
                                activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                            } else {
                                activity.cacheService.setItemFlag(fromUri, true);
                            }

                            changed = true;
                        }

                        CacheItem.CacheState state = cacheItem.state;

                        // Queued downloads are re-submitted only with auto-download on, and only for
                        // items that are cacheable and not live streams.
                        if (autoCache && state == CacheItem.CacheState.QUEUED) {
                            if (item.isRemote() && !item.type.isLiveStream()) {
                                activity.cacheService.downloadFile(item.uri);
                            }
                        } else if (state == CacheItem.CacheState.PLAYING
                                || state == CacheItem.CacheState.STREAMING) {
                            if (!isCurrent || !isCurrentItem) {
                                activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                    }

                    // The service's current item is marked STREAMING or PLAYING while playing, and
                    // PAUSED while paused.
                    if (isCurrent && isCurrentItem) {
                        if (activity.audioService.isPlaying()) {
                            activity.cacheService
                                    .setItemStatus(fromUri, (activity.audioService.isStreaming())
                                            ? CacheItem.CacheState.STREAMING
                                            : CacheItem.CacheState.PLAYING);
                            changed = true;
                        } else if (activity.audioService.isPaused()) {
                            activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            } else {
                count = activity.playlist.size();
                for (int i = 0; i < count; i++) {
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }

                    String fromUri = item.uri;

                    if (activity.cacheService.containsItem(fromUri)) {
                        CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);

                        if (cacheItem.cached) {
                            if (!cacheEnabled
                                    || activity.cacheService == null
                                    || cacheItem.cachedFilename == null
                                    || cacheItem.cachedFilename.length() <= 0
                                    || !new File(activity.cacheService.getCachedPath(cacheItem.cachedFilename)).exists()) {
                                activity.cacheService.setItemFlag(fromUri, false);
                                changed = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                            if (!cacheEnabled
                                    || activity.cacheService == null
                                    || cacheItem.cachedFilename == null
                                    || cacheItem.cachedFilename.length() <= 0
                                    || !new File(activity.cacheService.getCachedPath(cacheItem.cachedFilename)).exists()) {
                                activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                            } else {
                                activity.cacheService.setItemFlag(fromUri, true);
                            }

                            changed = true;
                        }
                    }
                }
            }

            return Boolean.valueOf(changed);
        }
    }

    /**
     * Receives player broadcasts and updates the controls; every broadcast is ignored while the
     * service is not on this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if (!isServiceOnThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev546104.app962101.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev546104.app962101.extra.STATE");
                intent.getIntExtra("com.mivorio.dev546104.app962101.extra.PLAYER_TYPE", 0);

                // The state extra is an enum name; valueOf throws on an unknown name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        // Preparing shows the service's title and the pause button, stops the
                        // blink and resets the position to 0:00.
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

                        // Stopped clears the title unless it already shows the no_track
                        // placeholder.
                        if ((statusText != null)
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing redraws the whole player area; Paused shows the play button and
                        // starts the blink.
                        refreshPlayerUi();

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev546104.app962101.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the bar and time only when the seek bar is cached.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev546104.app962101.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.mivorio.dev546104.app962101.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev546104.app962101.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text arriving while the service is
                // stopped is blanked when the title holds something other than the placeholder,
                // matching the Stopped branch.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else {
                    if ((audioService != null)
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null)
                                && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev546104.app962101.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev546104.app962101.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.mivorio.dev546104.app962101.extra.ERROR_MESSAGE");

                // An error message replaces the title; a broadcast without one changes nothing.
                if (errorText != null) {
                    setTrackTitle(errorText);
                }

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Handles the manager's replies: a loaded or expanded list replaces the local one and is
     * synced with the service, a failed load starts an expansion, and an expansion error stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev546104.app962101.Audio523064.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the list is replaced: true when the service has no playlist or
                // holds the same one as the old list.
                boolean isCurrent = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // The current modes are read before the swap and written onto the loaded list, so
                // they are not taken from the file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayOrder shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio523064_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The freshly loaded list is saved back at once.
                    savePlaylist();

                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlayerUi();

                    if ((audioService != null)
                            && isServiceOnThisPlaylist()
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev546104.app962101.Audio523064.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A playlist that could not be loaded is rebuilt from the resource arrays instead.
                expandPlaylist();
            } else if ("com.mivorio.dev546104.app962101.Audio523064.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean isCurrent = (audioService != null) && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayOrder shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio523064_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Collapses the spinner started by expandPlaylist, whether or not a list was
                // delivered.
                hideRefreshAction();
            } else if ("com.mivorio.dev546104.app962101.Audio523064.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev546104.app962101.Audio523064.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusMessage =
                        intent.getStringExtra("com.mivorio.dev546104.app962101.PlaylistManager.extra.STATUS");

                if (statusMessage != null) {
                    // The status extra is an enum name; only ERROR_EXPANDING acts here, by
                    // collapsing the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusMessage);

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
}
