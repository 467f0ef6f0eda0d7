/*
 * Runs an audio playlist screen. It gets a Playlist in one of two ways: it builds one directly
 * from resource arrays, or it asks the Audio523054_PlaylistManager service to load or expand one.
 * It shows the playlist in a RecyclerView and controls playback through an AudioService that is
 * bound in onStart. Playback state comes back as local broadcasts and is shown through the seek
 * bar, time labels, play/pause buttons and the shuffle and repeat indicators; commands go out as
 * startService intents built from the service's action getters. A bound AudioCacheService holds
 * per-track download records, which CacheSyncTask reconciles in the background once that service
 * connects. A long-press menu can set a track as a ringtone, notification or alarm sound after
 * permission checks, share it, show its info through managed dialogs, and start or undo downloads;
 * onStop releases the service bindings and the receivers.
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
 * Implements three listener interfaces so the activity itself receives transport-button clicks,
 * row taps and row long-press menus; refreshList passes this object three times to the
 * PlaylistAdapter constructor.
 */
public class Audio523054 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult matches on it. It must differ from the values 1 to 3, which are used as
     * runtime-permission request codes.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Group ids for context-menu entries. Each entry's item id is the row position, so
     * onContextItemSelected reads the action from the group and the row from the id. RINGTONE,
     * NOTIFICATION and ALARM also serve as runtime-permission request codes, so
     * onRequestPermissionsResult can tell which sound type the grant was for.
     */
    private static class ContextMenuGroups {
        static final int RINGTONE = 1;
        static final int NOTIFICATION = 2;
        static final int ALARM = 3;
        static final int SHARE = 4;
        static final int TRACK_INFO = 6;
        static final int DOWNLOAD_AND_PLAY = 11;
        static final int DOWNLOAD = 12;
        static final int CANCEL_DOWNLOAD = 13;
        static final int PLAY = 14;
        static final int PLAY_STREAM = 15;
        static final int PAUSE = 16;
        static final int STOP = 17;
        static final int RESET_POSITION = 18;
        static final int DELETE = 19;

        private ContextMenuGroups() {
        }
    }

    /**
     * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog. Preparing
     * GETTING_TRACK_INFO starts the metadata lookup; TRACK_INFO shows the result from the
     * trackInfo fields.
     */
    static class Dialogs {
        static final int TRACK_INFO = 2;
        static final int GETTING_TRACK_INFO = 3;

        private Dialogs() {
        }
    }

    private static boolean initialLaunch = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable delegates
     * to it.
     */
    private static MivorioActivity.ParentChecker parentResolver = new MivorioActivity.ParentChecker();
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is saved under "StatusText" so a recreated activity
     * shows the same title. refreshPlaybackUi and the receivers compare it with R.string.no_track
     * to decide whether to overwrite it.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set and cleared by cacheConnection and checked in onStart and onStop, so the cache service
     * is bound once per start/stop cycle.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background reconciliation started when the cache service connects; onStop cancels it so it
     * does not keep working on a stopped screen.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of the TRACK_INFO dialog, inflated once in onCreateDialog. onPrepareDialog and
     * onSaveInstanceState look up its child views, so both do nothing useful before the dialog has
     * been created.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's ScrollView. onSaveInstanceState reads it from the view,
     * onCreate restores it, and onPrepareDialog scrolls back to it. showTrackInfo resets it to 0
     * so new info opens at the top.
     */
    int trackInfoScrollY;
    /**
     * These six text fields feed the info dialog's sections. A null or empty value hides that
     * section's heading, divider and text. setTrackInfo sets artist, album and year to "", so
     * those sections are hidden for info it produces.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is non-null from the menu choice until showTrackInfo
     * or a cancel, and it is saved as a Parcelable so a recreated activity restarts the lookup
     * when the progress dialog is prepared again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running lookup task. Cancelling the progress dialog or destroying the activity cancels it,
     * and showTrackInfo clears it once a result arrives.
     */
    TrackInfoLoader metadataTask;
    /**
     * Compared by isNewUrl: a live-stream lookup whose URI equals this value skips the network
     * fetch and shows empty stream info. It survives recreation under the key "LastBad7Html".
     */
    volatile String lastFailedUrl;
    /**
     * True when the resource arrays describe a playlist that the PlaylistManager service must
     * expand. In that case the playlist is loaded, expanded and saved through that service, and a
     * refresh action is offered.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is started as soon as both the service and the playlist are ready.
     * onCreate sets it to false, and onServiceConnected and refreshList clear it after use.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu finds the refresh item. showRefreshAction and
     * hideRefreshAction expand or collapse its action view to show expansion progress.
     */
    private MenuItem refreshMenuItem;
    /**
     * Holds a request to show refresh progress that was made before the options menu existed;
     * onCreateOptionsMenu honors it once refreshMenuItem is known.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true whenever the playlist
     * comes from the expanding manager.
     */
    private boolean needRefreshAction;
    /**
     * True while the TRACK_INFO dialog should show content. onPrepareDialog fills the views only
     * when it is set, and the dialog's OK and cancel handlers clear it.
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
     * -1 means not yet resolved; onCreate fills it from Branding, and share actions pass it when
     * building the site-name fallback text.
     */
    int accentColor = -1;
    /**
     * The sound request waiting on a permission: a ContextMenuGroups value (1 to 3) and a row
     * position. -1 in both means nothing is pending. Every grant, denial or cancel path resets
     * both.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting icon and text colors; applyThemeColors replaces both in onCreate and again when the
     * toolbar swatch arrives.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound is true only while the player connection is live. serviceBindRequested prevents
     * a second bindService before the first connects. onStop unbinds when either is set, because a
     * bind that has been requested but not yet connected still has to be released.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Visibility switches for the long-press and options-menu entries. onContextItemSelected
     * checks them again, so a disabled action is ignored even if its entry was added.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    /**
     * Which visibility the next blinker tick applies. It starts false, so the first tick hides the
     * time label.
     */
    private boolean blinkVisible = false;
    /**
     * The no-argument Handler is tied to the thread that creates the activity, which is the main
     * thread, so work posted from lookup callbacks runs where views may be touched.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. Whichever of
     * onServiceConnected or refreshList runs first with both service and playlist present uses it,
     * then sets it back to -1 so it plays once.
     */
    private int autoPlayTrack = -1;

    /**
     * Player-service connection. On connect it reconciles the local playlist with the service's
     * playlist, refreshes the controls and runs any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder; the service instance is taken from its
            // serviceRef.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            // If the service is paused on this playlist, the time label blinks again after a
            // rebind or recreation.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Reconcile the playlists. When the service holds a non-empty playlist that is the
            // same playlist, the service's instance is adopted so its current index and order
            // carry over, and the adapter is pointed at it. When the service holds a different
            // playlist, nothing is changed, so other playback is not replaced.
            if (playlist != null && audioService != null) {
                Playlist newList = audioService.getPlaylist();
                if (newList != null && newList.size() != 0) {
                    if (playlist.isSamePlaylist(newList)) {
                        playlist = newList;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(newList);
                        }
                    }
                } else {
                    // The service has no playlist or an empty one, so it is given the local one.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // An explicit track from the launching intent takes priority over the generic
                // pending flag; both are cleared so a later reconnect does not start playback
                // again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The icons are redrawn here because getShuffleMode and getRepeatMode can fall back to
            // the service's modes now that it is bound.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Cache-service connection. On connect it sets the cache file names and starts CacheSyncTask,
     * which reads playlist, audioService and audioCacheService through its activity field.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFilename("audio_cache.dat");
            audioCacheService.loadFileInBackground("Audio523054_cache.dat");
            // A new task is created for each connection, because an AsyncTask instance can be
            // executed only once.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio523054.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            // Dropping cacheHandle on disconnect leaves nothing pointing at the lost connection.
            cacheHandle = null;
        }
    };

    /**
     * Each tick flips currentTimeView between visible and invisible. startBlinking starts it when
     * playback is paused; resetBlink stops it and forces the label visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Ticks are ignored until the label has been looked up, because blinkVisible only
            // changes when there is a view.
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

    /**
     * Updates the seek bar and time label, then reschedules itself every 1000 ms only while the
     * service reports playing, so the loop ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // getCurrentPosition returns -1 when there is no position; the label then
                    // shows "0:00" instead of a formatted negative time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The delay is posted on the seek bar, so it runs on the main thread.
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for a track. A title with metadata gives, for example, title "Song",
     * album "Live" and artist "Band" → "Song (Live, Band)". A shareable URI is appended after a
     * space, and an empty title falls back to the URI alone. The result is wrapped in
     * R.string.listening_to; with nothing to show it returns "" unwrapped, so callers test for
     * length 0 and substitute their own fallback.
     */
    private String buildNowPlayingText(AudioItem item) {
        String playingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    // Album, artist and year are joined with ", " inside one pair of parentheses,
                    // in that order, and only the present parts are included. Example: artist
                    // "Band" and year "Y" with no album gives "Song (Band, Y)".
                    String metadata = title + " (";
                    if (hasAlbum) {
                        metadata += album;
                        if (hasArtist) {
                            metadata += ", " + artist;
                        }
                        if (hasYear) {
                            metadata += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            metadata += artist;
                            if (hasYear) {
                                metadata += ", " + year;
                            }
                        } else if (hasYear) {
                            metadata += year;
                        }
                    }
                    metadata += ")";
                    // Only URIs that AudioItem reports as shareable are appended; for other items
                    // the track info alone is shared.
                    if (item.isShareableUrl()) {
                        String url = item.uri;
                        playingText = metadata;
                        if (playingText.length() > 0) {
                            playingText += " ";
                        }
                        playingText += url;
                    } else {
                        playingText = metadata;
                    }
                } else {
                    if (item.isShareableUrl()) {
                        playingText = title;
                        String url = item.uri;
                        if (playingText.length() > 0) {
                            playingText += " ";
                        }
                        playingText += url;
                    } else {
                        playingText = title;
                    }
                }
            } else {
                // Title is empty
                String url = item.uri;
                // With no title, the URI is the whole text; a null or empty URI leaves "", which
                // stays unwrapped at the return.
                if (url != null && url.length() > 0) {
                    playingText = item.uri;
                }
            }
        }
        // Wrapping only non-empty text lets callers tell "nothing to share" apart from a formatted
        // line.
        return playingText.length() > 0 ? getString(R.string.listening_to, playingText) : playingText;
    }

    /**
     * Second permission step for setting a sound; callers have already confirmed or requested
     * WRITE_SETTINGS. It records the request first, because the storage grant can arrive
     * asynchronously in onRequestPermissionsResult. requestCode is a ContextMenuGroups value (1 to
     * 3), not a RingtoneManager type; the switch below maps it.
     */
    private void setAsSoundWithPermission(int requestCode, int position) {
        pendingRingtoneType = requestCode;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, the user sees an explanation
            // first, and the request is made only after OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio523054.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // User cancelled
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
                // Returning leaves the pending values set, because onRequestPermissionsResult
                // reads pendingTrackIndex to finish the job.
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }
        // Storage is already granted, so the group id is mapped to a RingtoneManager type and the
        // sound is set at once. Any other value does nothing.
        switch (requestCode) {
            case ContextMenuGroups.RINGTONE:
                setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case ContextMenuGroups.NOTIFICATION:
                setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ContextMenuGroups.ALARM:
                setAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Cleared so onActivityResult cannot repeat a request that has already been handled.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the PlaylistManager service to load the saved JSON playlist, with maxAgeMillis passed
     * as the maximum age. PlaylistManagerReceiver handles the result: PLAYLIST_LOADED installs it,
     * and PLAYLIST_NOT_LOADED falls back to expandPlaylist. Callers pass 86400000 ms (one day), or
     * 0 from onCreate while track info is being shown or fetched.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev546104.app962101.Audio523054.PlaylistManager.action.LOAD", null,
                this, Audio523054_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev546104.app962101.PlaylistManager.extra.FILENAME", "Audio523054_playlist.json");
        intent.putExtra("com.mivorio.dev546104.app962101.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the dialog fields from a track and optional stream info. The test is by identity, so
     * only the exact ShoutcastInfo.empty() instance counts as no info. Example: item title "A"
     * with stream title "B" gives "A", a blank line, then "B". An empty stream title leaves just
     * "A".
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcast;
        if (info != null && info != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getStreamTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getStreamTitle() : item.title;
            // The stream section is five lines joined with the platform line separator: online or
            // offline status (status 0 means offline), current and unique listeners, peak
            // listeners, maximum listeners, and bitrate.
            shoutcast = getString(info.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + lineSeparator
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                    + lineSeparator
                    + getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator
                    + getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator
                    + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            // Without stream info the stream section is "", so onPrepareDialog hides it.
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // Taken from the item as is, so a null description also hides that section.
        trackInfoDescription = item.description;
    }

    /**
     * Delivers a finished lookup. It may be called from a lookup callback, so the task fields are
     * cleared at once and the dialog work is posted to the main-thread handler.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        metadataTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed rather than dismissed, so the next
                    // GETTING_TRACK_INFO is built fresh and its preparation starts a new lookup.
                    removeDialog(Dialogs.GETTING_TRACK_INFO);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    // Must be set before showDialog, because onPrepareDialog fills TRACK_INFO only
                    // when this flag is true.
                    showingTrackInfo = true;
                    showDialog(Dialogs.TRACK_INFO);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * The steps of Audio523054$17 and $18 that showTrackInfo does in place: the finished lookup is
     * dropped, and the info dialog opens at its top. onPrepareDialog fills the dialog's views from
     * the fields when showDialog(Dialogs.TRACK_INFO) follows, and $17 and $18 have already removed
     * the progress dialog, so the last two have nothing else to do.
     */
    void removeTrackInfoCallbacks() {
        metadataTask = null;
        pendingTrackInfoItem = null;
    }

    void renderTrackInfo() {
        trackInfoScrollY = 0;
    }

    void dismissProgressDialog() {
    }

    /**
     * SEQUENTIAL resets the drawable and uses the inactive color. SHUFFLE keeps the current
     * drawable and uses the active color. Any other value gets the plain icon and the inactive
     * color, then returns early.
     */
    private void updateShuffleIcon(Playlist.PlayOrder mode) {
        int color;
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the order to the local playlist (shuffling it when shuffle is switched on) and to
     * the service's playlist, then redraws the icon, saves the choice and shows an optional toast.
     */
    private void setShuffleMode(Playlist.PlayOrder mode, String toastText) {
        if (playlist != null) {
            playlist.playOrder = mode;
            if (mode == Playlist.PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.playOrder = mode;
            if (mode == Playlist.PlayOrder.SHUFFLE) {
                boolean needsShuffle;
                if (playlist != null) {
                    // The service's list is shuffled only when its order differs from the local
                    // list just shuffled above. This covers the case where both references are the
                    // one instance adopted in onServiceConnected, which must not be shuffled a
                    // second time.
                    needsShuffle = !servicePlaylist.hasSameOrder(playlist);
                } else {
                    needsShuffle = true;
                }
                if (needsShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Saved as the enum constant's name; loadSavedShuffleMode reads it back with
                // valueOf, so renaming a PlayOrder constant makes a stored value throw
                // IllegalArgumentException on the next read.
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the stored mode is in place before later reads
                // in the same flow.
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF and ALL_TRACKS use the plain repeat icon; ONE_TRACK uses the repeat-one icon. The color
     * is chosen the same way as for shuffle: active for either repeating mode, inactive otherwise.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        int color;
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (mode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int primaryColor = ThemeUtils.getThemeColor(Audio523054.this, R.attr.colorPrimary);
                    repeatView.setColorFilter(primaryColor);
                    color = activeColor;
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The order mirrors setShuffleMode: service, local playlist, icon, then the preference
     * "REPEAT_MODE" stored as the enum name.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * One click listener handles both buttons and tells them apart by the which argument.
     * Dismissing with Back or by touching outside reaches only the cancel listener, so callers
     * pass a separate listener that clears pending state.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener buttonClickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, buttonClickListener)
                .setNegativeButton(android.R.string.cancel, buttonClickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Playback on a different playlist counts as not playing, so this screen shows play rather
     * than pause. The buttons are looked up lazily and cached, and exactly one of them ends up
     * visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying && isPlayingThisPlaylist()) {
            isPlaying = true;
        } else {
            isPlaying = false;
        }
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
     * False when the cache service is unbound or the name is null or empty. Otherwise the file at
     * the cache service's path for that name must exist. CacheSyncTask calls this from its
     * background thread.
     */
    private boolean isCachedFileAvailable(String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getCachedPath(filename)).exists();
    }

    /**
     * A null URI is never treated as new, so a live stream without a URI gets empty info instead
     * of a network fetch.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * First permission step when the app may not write system settings. It records the request and
     * opens the system screen for this package; onActivityResult resumes the flow. The package URI
     * literal must match the application id, or the settings screen opens for a different app.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRingtoneType = requestCode;
        pendingTrackIndex = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev546104.app962101"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // User cancelled
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // Hands the given playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both the service and the new list must exist. When the service already holds a list, the
        // new list is given the service's current track and playback state before being handed
        // over. When the service holds no list, it simply receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // Callers in this class set the playlist field to newPlaylist before calling. A
                // service list that differs from it and is not the same playlist belongs to other
                // playback, so the method returns and leaves the service unchanged.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if that row still holds the service's
                    // current item. Otherwise the item is searched for in the new list, first by
                    // equality and then by URI. Example: index 3 now holds a different track →
                    // search; if neither search finds it, -1 fails isValidIndex and the new list's
                    // index stays as it was.
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    if (currentTrack == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrack = newPlaylist.indexOf(currentItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // Copies the service's playback state so rows drawn from the new list show the
                // state the service is in.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * One Toast is reused, so repeated mode toggles replace the visible text instead of queuing a
     * toast for each tap.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * A swatchColor of -1 means no swatch, and the active color comes from the toolbar theme's
     * icon color. The inactive color is derived from the theme's secondary icon color and the
     * active color, and it equals the active color when the theme cannot be resolved. The shuffle
     * and repeat indicators get the inactive color here and keep it until updateModeIcons recolors
     * them by mode.
     */
    private void applyThemeColors(int swatchColor) {
        int styleId;
        if (swatchColor == -1) {
            styleId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
            if (styleId != 0) {
                activeColor = ThemeUtils.getIconColor(ThemeUtils.obtainTheme(this, styleId));
            }
        } else {
            activeColor = swatchColor;
        }
        inactiveColor = activeColor;
        styleId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
        if (styleId != 0) {
            inactiveColor = ThemeUtils.getSecondaryIconColor(ThemeUtils.obtainTheme(this, styleId), activeColor);
        }

        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(activeColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(activeColor);
        }
        image = (ImageView) findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(activeColor);
        }
    }

    /**
     * Checks run in order: storage mounted, playlist present, valid row, not a live stream, and
     * for ringtones a phone radio. Each failure shows a long toast naming the problem. On success
     * SetRingtoneService receives the item, the playlist folder and the type, and it reports back
     * by broadcast.
     */
    private void setAsSound(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String typeName = getSoundTypeName(type);
                        String message = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds are allowed on any device; a ringtone
                        // needs isCellularPhone to be true.
                        if (isCellularPhone() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev546104.app962101.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev546104.app962101.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.mivorio.dev546104.app962101.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getSoundTypeName(type);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Moves the local current index first, then resolves the row through the adapter. If the row
     * is missing or the service is unbound it returns without starting anything, and the local
     * index stays moved.
     */
    private void playTrack(int track) {
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(track);
        }
        if (item == null || audioService == null) {
            return;
        }

        // The service is given the local playlist before the play intent, so TRACK_INDEX refers to
        // this list's rows.
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoResume(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev546104.app962101.extra.TRACK_INDEX", track);
        startService(intent);
        // Clearing the cached title view makes the next setTrackTitle look it up again.
        trackTitleView = null;

        // Reached with audioService set but serviceBound false after onServiceDisconnected.
        // Rebinding with the play intent lets onServiceConnected refresh the controls once the
        // connection returns.
        if (!serviceBound) {
            serviceBindRequested = true;
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        } else {
            refreshPlaybackUi();
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Any other type throws
     * IllegalArgumentException; setAsSound receives only the three types below.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * The text is recorded even when the view is absent, so onSaveInstanceState still keeps it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Rebuilds the playlist from the four resource arrays. The manager is first given a playlist
     * built with the same storage key as onCreate's direct build, plus the current modes and owner
     * class. The service then expands it and saves to the JSON file. PLAYLIST_EXPANDED or an ERROR
     * with ERROR_EXPANDING hides the refresh progress shown at the end.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev546104.app962101.Audio523054.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio523054_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = "Audio523054/playlist_4";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.playOrder = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio523054_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev546104.app962101.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio523054_track_files);
        intent.putExtra("com.mivorio.dev546104.app962101.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio523054_track_titles);
        intent.putExtra("com.mivorio.dev546104.app962101.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio523054_track_descriptions);
        intent.putExtra("com.mivorio.dev546104.app962101.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio523054_track_types);
        intent.putExtra("com.mivorio.dev546104.app962101.PlaylistManager.extra.FILENAME", "Audio523054_playlist.json");
        intent.putExtra("com.mivorio.dev546104.app962101.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter with the row layout on first use and afterwards only swaps its playlist,
     * then restores the saved scroll index. Autoplay starts when the service is stopped, or when
     * it is paused on another playlist. && binds tighter than ||, so a service paused on this same
     * list is left alone. A service playing anything is not interrupted.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio523054));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                // The explicit track is used up even when it was not played, so returning to the
                // screen later does not start it.
                autoPlayTrack = -1;
            } else {
                // Without an explicit track or a pending flag there is nothing more to do.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Named preference file for the shuffle and repeat modes. It is separate from
     * getPreferences(MODE_PRIVATE), the per-activity file used for the scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev546104.app962101.AudioActivity", MODE_PRIVATE);
    }

    /**
     * A saved preference wins. Because the read defaults to "OFF", the playlist and service
     * fallbacks are reached only if getSharedPreferences returns null. Example: nothing stored →
     * OFF, even when the loaded playlist carries another mode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadSavedRepeatMode();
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
     * Same precedence as getRepeatMode, with SEQUENTIAL as the stored default.
     */
    private Playlist.PlayOrder getShuffleMode() {
        Playlist.PlayOrder mode = loadSavedShuffleMode();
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

    /**
     * valueOf throws IllegalArgumentException if the stored name matches no RepeatMode constant.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        return mode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored name matches no PlayOrder constant.
     */
    private Playlist.PlayOrder loadSavedShuffleMode() {
        Playlist.PlayOrder mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.PlayOrder.SEQUENTIAL.name());
            mode = Playlist.PlayOrder.valueOf(modeName);
        }
        return mode;
    }

    /**
     * Scrolls to the first row saved by saveScrollPosition, or to row 0 when nothing is saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int scrollIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row. RecyclerView.NO_POSITION (-1, for example with an empty
     * list) is saved as 0, so restoreScrollPosition gets a valid index. It runs on each pause and
     * before a refresh.
     */
    private void saveScrollPosition() {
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
                        // playerState.name() assumes the playlist's playerState is non-null.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The seek bar is looked up lazily because onStop drops the cached reference.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Gate used by the broadcast receiver, the buttons and the seek listener: the service counts
     * only when it holds the same playlist as this screen.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 (M) writing system settings needs no runtime grant, so the check passes.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Returns false only when telephony reports PHONE_TYPE_NONE; a missing TelephonyManager counts
     * as a phone.
     */
    private boolean isCellularPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }
        return true;
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Only MEDIA_MOUNTED passes; storage mounted read-only reports a different state and fails.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * If the menu does not exist yet, the flag stays set and onCreateOptionsMenu calls this again.
     * Once the item exists the flag is cleared and the action view is expanded as a progress
     * indicator.
     */
    private void showRefreshAction() {
        startProgressWhenReady = true;
        if (refreshMenuItem != null) {
            startProgressWhenReady = false;
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The seek bar is always looked up again because onStop clears it. When the service holds this
     * playlist, the bar, times and title reflect the current track and updates start if playing;
     * otherwise every control returns to idle and the rows are redrawn. It runs from onStart,
     * onServiceConnected, playTrack, the Playing broadcast and a loaded playlist.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title is applied only when nothing is shown yet or the
                    // placeholder is shown, so an error message from the ERROR broadcast is not
                    // overwritten here.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }
                    String currentTime;
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        currentTime = TimeFormat.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);
                    int total = audioService.getDuration();
                    String durationText = "0:00";
                    // A duration of -1 means unknown and is shown as "0:00".
                    if (total != -1) {
                        durationText = TimeFormat.format(total);
                    }
                    setTotalTime(durationText);
                    if (audioService.isPlaying()) {
                        // Starts the one-second progress loop; progressUpdater stops rescheduling
                        // itself once playback stops.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only while this playlist is the service's. The time
                // label still follows the drag otherwise.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            boolean isPlaying = isPlayingThisPlaylist();
                            if (isPlaying) {
                                audioService.seekTo(progress);
                            }
                            String currentTime = TimeFormat.format(progress);
                            setCurrentTime(currentTime);
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                // Stops any pause blink so the idle time label stays visible.
                resetBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Puts the current playlist into the manager's static slot, then asks the service to write it
     * to the JSON file. The PLAYLIST_SAVED reply is ignored.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev546104.app962101.Audio523054.PlaylistManager.action.SAVE", null,
                this, Audio523054_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev546104.app962101.PlaylistManager.extra.FILENAME", "Audio523054_playlist.json");
        Audio523054_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Both modes are read through the getters, so saved preferences win over the playlist's own
     * values.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Does nothing until the time view has been looked up; once it has, it leaves the label
     * visible after stopping the blink.
     */
    private void resetBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Every entry uses the row position as its item id. The info entry needs a real item, and the
     * ringtone entry needs a phone radio. The download entries depend on the track's cache record:
     * a cached file offers delete, a queued or running download offers cancel, and anything else
     * offers download-and-play and download.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(ContextMenuGroups.TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneMenu && isCellularPhone()) {
                menu.add(ContextMenuGroups.RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                menu.add(ContextMenuGroups.NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                menu.add(ContextMenuGroups.ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
                menu.add(ContextMenuGroups.SHARE, position, 0, R.string.audio_context_menu_share);
            }
            // The cache items that a remote, non-live track's cache state allows.
            if (item != null && audioCacheService != null && item.isRemote() && !item.type.isLiveStream()) {
                CacheItem cacheItem = audioCacheService.getCacheItem(item.uri);
                if (cacheItem.cached) {
                    menu.add(ContextMenuGroups.DELETE, position, 0, R.string.audio_context_menu_delete_download);
                } else if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(ContextMenuGroups.CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                } else {
                    menu.add(ContextMenuGroups.DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(ContextMenuGroups.DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio523054_activity_title);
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
        // Uses the shared static checker with the "material" argument.
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs on return from the system write-settings screen. If writing is now allowed and a
        // sound request is pending, the flow resumes at the storage check; otherwise the request
        // is dropped. Other request codes go straight to super.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            boolean canWrite = canWriteSettings();
            if (canWrite) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    setAsSoundWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the transport and mode controls by view id.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play hands over the local playlist and its current index, or 0 when there is
                    // no playlist, so the service starts from the highlighted row.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev546104.app962101.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev546104.app962101.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // Previous and next drive the service only when it holds this playlist. Otherwise
                // they move the local cursor and redraw, so the highlighted row changes without
                // starting playback. isPlayingThisPlaylist also guarantees audioService is
                // non-null in the first branch.
                boolean isCurrentPlaylist = isPlayingThisPlaylist();
                if (isCurrentPlaylist) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                boolean isCurrentPlaylist = isPlayingThisPlaylist();
                if (isCurrentPlaylist) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        Playlist.PlaylistAdvanceReason reason = Playlist.PlaylistAdvanceReason.MANUAL;
                        playlist.next(reason);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and shows a toast with the new state.
                Playlist.PlayOrder order = getShuffleMode();
                if (order == Playlist.PlayOrder.SEQUENTIAL) {
                    String text = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.PlayOrder.SHUFFLE, text);
                } else {
                    String text = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, text);
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, showing a toast for each step.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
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
        // The row position is carried in the item id, so -1 marks an item not built by
        // onCreateItemContextMenu and goes to super.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            // Only records the item and opens the progress dialog; onPrepareDialog starts the
            // actual lookup.
            case ContextMenuGroups.TRACK_INFO:
                if (playlist != null) {
                    AudioItem trackInfoItem = playlist.getItem(position);
                    if (trackInfoItem != null) {
                        pendingTrackInfoItem = trackInfoItem;
                        showDialog(Dialogs.GETTING_TRACK_INFO);
                    }
                }
                break;
            // Sound entries need two permissions in order. Write-settings is checked first, and
            // the storage check in setAsSoundWithPermission follows, directly or from
            // onActivityResult.
            case ContextMenuGroups.RINGTONE:
                if (showRingtoneMenu) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(ContextMenuGroups.RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(ContextMenuGroups.RINGTONE, position);
                    }
                }
                break;
            case ContextMenuGroups.NOTIFICATION:
                if (showNotificationMenu) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(ContextMenuGroups.NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(ContextMenuGroups.NOTIFICATION, position);
                    }
                }
                break;
            case ContextMenuGroups.ALARM:
                if (showAlarmMenu) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(ContextMenuGroups.ALARM, position);
                    } else {
                        requestWriteSettingsPermission(ContextMenuGroups.ALARM, position);
                    }
                }
                break;
            case ContextMenuGroups.SHARE:
                // An empty share text gets the site-name fallback, so the share sheet always
                // receives some text.
                if (showShareMenu) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem trackToShare = playlist.getItem(position);
                        if (trackToShare != null) {
                            String shareText = buildNowPlayingText(trackToShare);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        Branding.getSiteName(this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Download-and-play. The play intent carries the row, playlist id, manager prefix,
            // optional title and a PendingIntent that reloads the JSON playlist. It is wrapped in
            // a PendingIntent that the cache service fires after the download. A fresh
            // RequestCodes.next() value keeps each PendingIntent separate, because intents
            // differing only in extras would otherwise match and reuse the earlier extras.
            case ContextMenuGroups.DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String trackTitle = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev546104.app962101.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev546104.app962101.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev546104.app962101.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev546104.app962101.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev546104.app962101.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio523054_PlaylistManager.getPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev546104.app962101.extra.TITLE", trackTitle);
                        }
                        Intent playlistLoadIntent = Audio523054_PlaylistManager.createLoadIntent(this,
                                "Audio523054_playlist.json");
                        playIntent.putExtra("com.mivorio.dev546104.app962101.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoPlayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev546104.app962101.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev546104.app962101.extra.FROM_URI", audioItem.uri);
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
            case ContextMenuGroups.DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // A plain download uses the bound cache service when available and
                        // otherwise a DOWNLOAD intent with autoplay off.
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev546104.app962101.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev546104.app962101.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev546104.app962101.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;
            case ContextMenuGroups.CANCEL_DOWNLOAD:
                // Cancel needs the bound service; without it the entry does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;
            case ContextMenuGroups.PLAY:
            case ContextMenuGroups.PLAY_STREAM:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case ContextMenuGroups.PAUSE:
                // Pause and stop affect only the row that is the service's current track on this
                // playlist; on any other row they do nothing.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case ContextMenuGroups.STOP:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case ContextMenuGroups.RESET_POSITION:
                // Resetting the row that is playing also seeks the service to 0. For any row, a
                // bound cache service gets the item's stored size set to 0. The rows are redrawn
                // only if something changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(position), 0);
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
            case ContextMenuGroups.DELETE:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        // Deletes through the bound cache service, or through a DELETE intent when
                        // it is unbound.
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev546104.app962101.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev546104.app962101.extra.FROM_URI", track.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCachedFile(track.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group returns true, including cases where checks failed and nothing
        // happened.
        return true;
    }

    /**
     * Builds the screen, restores state and chooses where the playlist comes from. It must set
     * broadcastManager before onStart registers the receivers.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio523054_activity_title);

        // Inflates the transport controls into the stub; if inflation yields nothing, the stub is
        // hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID makes the inflated root keep the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        pauseButton = (ImageButton) findViewById(R.id.pause);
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The recycler view is assumed present; the methods that touch the adapter use this field
        // without a null check.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = Branding.getAccentColor(this);
        }

        boolean trackInfoPending;
        Bundle bundle = savedInstanceState;
        // Restores the keys written by onSaveInstanceState; each key here must match the one used
        // there.
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastFailedUrl = bundle.getString("LastBad7Html");
            pendingTrackInfoItem = bundle.getParcelable("GettingTrackInfo");
            // A lookup that was in progress also counts as info being shown, so loadPlaylist below
            // is asked for a max age of 0.
            if (pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);

            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent startIntent = getIntent();
        if (startIntent != null) {
            // Autoplay is taken from the launching intent each time the activity is created.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If the manager is already loading, this activity waits for its broadcast instead of
        // starting a second load.
        if (!Audio523054_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio523054_track_types, R.array.Audio523054_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is one day. Info that is being shown or fetched asks for 0 instead.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.storageKey = "Audio523054/playlist_4";
                Playlist.PlaylistExpander expander = playlistExpander.fromResources(this,
                        R.array.Audio523054_track_files, R.array.Audio523054_track_titles,
                        R.array.Audio523054_track_descriptions, R.array.Audio523054_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.playOrder = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                // Built directly from the resource arrays. audioService is not bound yet in
                // onCreate, so refreshList only shows the list, and any autoplay happens in
                // onServiceConnected.
                playlist = expander.build();
                refreshList();
            }
        } else {
            // On a fresh start the expandable flag is computed here. After recreation the saved
            // flags are kept, and refresh progress is shown only if the manager is still
            // expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio523054_track_types, R.array.Audio523054_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio523054_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Make hardware volume control use the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdOptions.Placement.CONTENT);

        // Remember the current display rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 selects theme colors until onToolbarSwatchReady supplies the toolbar's text color.
        applyThemeColors(-1);
    }

    /**
     * TRACK_INFO keeps its inflated view in trackInfoView, and OK or cancel clear showingTrackInfo
     * so the dialog is not restored after recreation. GETTING_TRACK_INFO is an indeterminate
     * progress dialog. Cancelling it stops the running lookup and removes the managed dialog, so
     * the next request builds and prepares a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case Dialogs.TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface di, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case Dialogs.GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        // With no running task, cancelling only closes the dialog and leaves
                        // pendingTrackInfoItem as it was.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(Dialogs.GETTING_TRACK_INFO);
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
     * Share becomes a permanent toolbar action unless disabled. The refresh item is kept only when
     * the playlist can be expanded, and a progress request made before the menu existed is applied
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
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
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdOptions.Placement.CONTENT);
    }

    /**
     * Cancels any lookup still running and drops the references the screen held.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Refresh saves the scroll position before rebuilding, so
     * refreshList can return to the same row.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.share:
                // Share prefers the service's now-playing text (ignoring the placeholder), plus
                // the current item's URI when shareable. Without a track it falls back to the
                // local current item, and without that to the site-name line.
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareableUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, Branding.getSiteName(this, accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, null);
                // Both shuffle items return false, so super.onOptionsItemSelected also runs for
                // them.
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlayOrder.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                // Stop is reported as handled even when the service is unbound and nothing is
                // sent.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on each pause gives refreshList a position to restore when the screen returns.
        saveScrollPosition();
        retainingInstance = false;
    }

    /**
     * Fills the managed dialogs each time they are shown. The title is always shown, with a
     * fallback string when it is empty. Artist, album, year, stream info and description each hide
     * their heading, divider and text when empty.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case Dialogs.TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String title;
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title = trackInfoTitle;
                        } else {
                            title = getString(R.string.track_has_no_title);
                        }
                        textView.setText(title);
                    }

                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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

                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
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

                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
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

                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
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

                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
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
                            // The saved offset is restored only when a description is shown. The
                            // scroll is posted so it runs after the new text has been set and the
                            // view has laid out; scrolling at once could be clamped by the old
                            // content height.
                            final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollview != null) {
                                scrollview.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollview.scrollTo(0, trackInfoScrollY);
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
                }
                break;
            case Dialogs.GETTING_TRACK_INFO:
                if (pendingTrackInfoItem != null) {
                    final AudioItem item = pendingTrackInfoItem;
                    // Live streams query stream info over HTTP through HttpTrackInfoLoader and
                    // Audio523054$16. A URI equal to lastFailedUrl skips the fetch and shows empty
                    // info.
                    if (item.type.isLiveStream()) {
                        if (isNewUrl(item.uri)) {
                            pendingTrackInfoItem = item;
                            HttpTrackInfoLoader.ShoutcastInfoListener receiver = new Audio523054$16(this, item);
                            HttpTrackInfoLoader loader = new HttpTrackInfoLoader(receiver);
                            metadataTask = loader;
                            loader.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        MetadataCallback receiver = new Audio523054$17(this, item);
                        // Assets are opened from the playlist folder when one is set. Example:
                        // folder "tracks" and URI "a.mp3" → "tracks/a.mp3". Other local tracks are
                        // read by FileMetadataTask from their URI.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(receiver);
                            metadataTask = assetTask;
                            try {
                                String path = item.uri;
                                String assetFolder = playlist != null ? playlist.folder : null;
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    path = assetFolder + "/" + path;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            showTrackInfo(item, ShoutcastInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            FileMetadataTask fileTask = new FileMetadataTask(receiver);
                            metadataTask = fileTask;
                            fileTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // No item is pending, for example after the dialog was restored without one.
                    // The removal is posted so it runs after the current showDialog finishes, not
                    // during the dialog's own preparation.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(Dialogs.GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Checks the radio items that match the current modes; a repeat mode other than ONE_TRACK or
     * ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                int orderId = (getShuffleMode() == Playlist.PlayOrder.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem selectedItem = shuffleMenu.findItem(orderId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem selectedItem = repeatMenu.findItem(itemId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case ContextMenuGroups.RINGTONE:
                // grantResults is empty when the request was interrupted, which is treated as a
                // denial. Only the first result is checked, because one permission was requested.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case ContextMenuGroups.NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ContextMenuGroups.ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after any result, so a later settings result cannot replay the request.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to an expandable playlist, EXPANDED status triggers a fresh expansion and
        // SAVED triggers a load with a one-day max age; other statuses do nothing.
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio523054_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Mirrors the keys read in onCreate. The dialog's scroll offset is read from the live
     * ScrollView only while it is showing; otherwise the key is left out and onCreate uses 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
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

    /**
     * Binds the player service once per start/stop cycle, binds the cache service, and registers
     * the three local receivers. The null checks prevent duplicate registration. refreshPlaybackUi
     * runs now with whatever audioService holds; onServiceConnected refreshes again when the
     * binding arrives.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev546104.app962101.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev546104.app962101.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // The cache connection starts CacheSyncTask on each connect, so the cache records are
            // reconciled each time the screen starts.
            bindService(new Intent("com.mivorio.dev546104.app962101.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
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
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev546104.app962101.Audio523054.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev546104.app962101.Audio523054.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev546104.app962101.Audio523054.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev546104.app962101.Audio523054.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev546104.app962101.Audio523054.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the sync task,
     * releases both bindings and all three receivers, and drops cached views so the next start
     * looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio523054_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A requested bind is unbound even if it never connected; the flags are reset so onStart
        // binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int headerColor, int textColor) {
        // A headerColor of -1 keeps the controls' background unchanged; the text color is still
        // applied, and -1 there also selects theme colors.
        if (headerColor != -1) {
            toolbarColor = headerColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev546104.app962101.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev546104.app962101.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the PlaylistManager service's results.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev546104.app962101.Audio523054.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Checked against the old playlist before it is replaced. A service with no
                // playlist, or with this same playlist, is treated as ready to take the new one.
                boolean isCurrentlyEnqueued = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        isCurrentlyEnqueued = true;
                    }
                }

                // Keep the current modes on the loaded playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayOrder shuffleOrder = getShuffleMode();

                Playlist loadedPlaylist = Audio523054_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = shuffleOrder;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    // The loaded list is saved back once the current modes have been applied to
                    // it.
                    savePlaylist();

                    if (isCurrentlyEnqueued) {
                        // isCurrentlyEnqueued is true only when audioService was non-null, so the
                        // service is present here.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    // Restarts the pause blink if the service is paused on the newly installed
                    // list.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev546104.app962101.Audio523054.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Nothing usable was saved, so the playlist is rebuilt from resources.
                expandPlaylist();
            } else if ("com.mivorio.dev546104.app962101.Audio523054.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Handled like a load, except there is no save (the expand request already asked
                // the manager to save after expanding) and no full UI refresh. Refresh progress is
                // hidden whether or not a playlist came back.
                boolean isCurrentlyEnqueued = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        isCurrentlyEnqueued = true;
                    }
                }

                // Keep the current modes on the expanded playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayOrder shuffleOrder = getShuffleMode();

                Playlist expandedPlaylist = Audio523054_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = shuffleOrder;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();

                    if (isCurrentlyEnqueued) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev546104.app962101.Audio523054.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                return;
            } else if ("com.mivorio.dev546104.app962101.Audio523054.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws IllegalArgumentException for a status name with no PlaylistStatus
                // constant. Only ERROR_EXPANDING changes the UI, by ending the refresh progress.
                String statusString = intent.getStringExtra("com.mivorio.dev546104.app962101.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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

    /**
     * Updates the controls from the player service's broadcasts, but ignores every broadcast while
     * the service holds another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev546104.app962101.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev546104.app962101.extra.STATE");
                intent.getIntExtra("com.mivorio.dev546104.app962101.extra.PLAYER_TYPE", 0);
                // Preparing shows the pause button and a reset time before audio starts. Stopped
                // returns the controls to idle and clears a real title to "". Playing refreshes
                // everything, which restarts the progress loop. Paused shows play and blinks the
                // time.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // The rows are redrawn after any state change so the row marking the current track
                // matches the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev546104.app962101.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev546104.app962101.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                }
            } else if ("com.mivorio.dev546104.app962101.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev546104.app962101.extra.NOW_PLAYING_TEXT");
                // Empty text shows the placeholder. While the service is stopped and a real title
                // is showing, new text clears the title to "" instead of replacing it.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev546104.app962101.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            } else if ("com.mivorio.dev546104.app962101.broadcast.ERROR".equals(action)) {
                // The error text takes the title slot and stays there, because refreshPlaybackUi
                // overwrites only an empty or placeholder title.
                String errorMessage = intent.getStringExtra("com.mivorio.dev546104.app962101.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles cache records with the files on disk and with playback. doInBackground walks
     * every playlist row, stopping early when cancelled, and returns whether any record changed;
     * onPostExecute redraws the list in that case. The activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio523054 activity;

        @Override
        protected final Object doInBackground(Object[] arguments) {
            Playlist currentPlaylist = activity.playlist;
            boolean anythingChanged = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean cachingEnabled = CachePreferences.isCachingEnabled();
                boolean downloadingEnabled = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist, isCurrentPlaylist is false, so the
                    // playback-marking step below skips every row and any PLAYING or STREAMING
                    // mark is demoted.
                    AudioItem activeItem = isCurrentPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String cacheId = audioItem.uri;
                            boolean isActive = audioItem.isSameAs(activeItem);
                            if (activity.audioCacheService.containsItem(cacheId)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(cacheId);
                                if (cacheItem.cached) {
                                    // A cached flag is kept only when caching is enabled and the
                                    // file still exists. Example: caching turned off → the flag is
                                    // cleared even though the file is present.
                                    if (!(cachingEnabled && activity.isCachedFileAvailable(cacheItem.cachedFilename))) {
                                        activity.audioCacheService.setItemFlag(cacheId, false);
                                        anythingChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.cachedFilename)) {
                                        activity.audioCacheService.setItemFlag(cacheId, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(cacheId, CacheItem.CacheState.NONE);
                                    }
                                    anythingChanged = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued remote non-live tracks are
                                // downloaded again.
                                if (downloadingEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isActive)) {
                                    activity.audioCacheService.setItemStatus(cacheId, CacheItem.CacheState.STOPPED);
                                    anythingChanged = true;
                                }
                            }
                            // The active row gets STREAMING or PLAYING while the service plays,
                            // depending on isStreaming, or PAUSED while paused. In any other state
                            // the row is skipped and its record left as it was.
                            if (isCurrentPlaylist && isActive) {
                                CacheItem.CacheState playbackState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playbackState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playbackState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playbackState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(cacheId, playbackState);
                                anythingChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a player service only the cached and DOWNLOADED reconciliation runs;
                    // no downloads restart and no playback marks change. Rows that need nothing
                    // continue past the change counter.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String cacheId = audioItem.uri;
                            if (activity.audioCacheService.containsItem(cacheId)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(cacheId);
                                if (cacheItem.cached) {
                                    if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.cachedFilename)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(cacheId, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.cachedFilename)) {
                                        activity.audioCacheService.setItemFlag(cacheId, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(cacheId, CacheItem.CacheState.NONE);
                                    }
                                }
                                anythingChanged = true;
                            }
                        }
                    }
                }
            }
            return anythingChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object changed) {
            // The background result is a Boolean; the list is redrawn only when something changed
            // and the task was not cancelled.
            Boolean update = (Boolean) changed;
            if (!isCancelled() && update && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
