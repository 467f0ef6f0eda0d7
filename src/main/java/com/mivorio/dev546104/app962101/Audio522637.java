/*
 * Shows a list of audio tracks and controls their playback through a bound AudioService, while a
 * bound AudioCacheService tracks each remote track's download state. The playlist is either built
 * straight from resource arrays or loaded, expanded and saved by the Audio522637_PlaylistManager
 * service, which reports back through local broadcasts that PlaylistManagerReceiver handles.
 * AudioServiceReceiver turns playback broadcasts into updates of the seek bar, time labels, title
 * and play/pause buttons, and a background CacheSyncTask brings the cache states in line with the
 * files and the player. Per-track context actions set a track as ringtone, notification or alarm
 * sound after a settings and storage permission chain, share a text line, show a track-info
 * dialog, or start, cancel and delete downloads. Services and receivers are bound and registered
 * in onStart and released in onStop, so every callback that uses them depends on that window.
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
 * The activity is its own click listener for the transport and mode buttons, and its own row-click
 * and row-context-menu listener for PlaylistAdapter, which receives it when refreshPlaylistView
 * creates the adapter.
 */
public class Audio522637 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener {

    private static boolean enabled = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the fixed key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Background colour of the music-control bar, kept from the last onToolbarSwatchReady call
     * that carried a swatch other than -1.
     */
    private int swatchColor;
    /**
     * Texts shown in the track-info dialog. showTrackInfo fills them, onPrepareDialog copies them
     * into the dialog views, and onSaveInstanceState and onCreate carry them across recreation, so
     * a dialog that was open reappears with the same contents.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
            trackInfoShoutcast, trackInfoDescription;
    /**
     * The track whose info lookup is in progress; it stays non-null only until a lookup finishes
     * or is cancelled. It is saved as "GettingTrackInfo", and onCreate treats a restored value as
     * a lookup that was still running.
     */
    AudioItem trackInfoItem;
    /**
     * Scroll offset of the track-info dialog. It is read from the scroll view in
     * onSaveInstanceState and applied again in onPrepareDialog after layout; showTrackInfo resets
     * it to 0 for each new track.
     */
    int trackInfoScrollY;
    /**
     * The running info loader, held so the waiting dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * A stream uri that isDifferentFromLastBad compares against; a live stream with this uri gets
     * an empty info result at once instead of a new HTTP lookup. Being volatile, a write from one
     * thread is seen by reads on another.
     */
    volatile String lastBadUrl;
    /**
     * True while the track-info dialog is meant to be visible. OK and cancel clear it, and
     * onPrepareDialog fills the views only while it is true.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Whether the playlist is built by the playlist manager service rather than taken straight
     * from resources. It decides whether onStop saves the list and whether onRestart reloads or
     * re-expands it, and it survives recreation through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * A request to start the first track once both the playlist and the service are ready.
     * onCreate clears it, and onServiceConnected or refreshPlaylistView consume it after acting on
     * it.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * The refresh action item from the inflated options menu, or null when the menu has not been
     * created or the refresh item was removed. showRefreshButton and hideRefreshButton expand and
     * collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that refresh progress should be shown once the menu exists, because
     * showRefreshButton can run before onCreateOptionsMenu has found the item. It is saved with
     * the instance state.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh item in the options menu; it is set for expandable playlists and removed
     * from the menu otherwise.
     */
    private boolean needRefreshAction;
    /**
     * Looked up lazily by id and then kept, so later calls skip findViewById.
     */
    private ImageButton playButton, pauseButton;
    /**
     * -1 means not yet resolved; onCreate fills it from Branding and the share actions pass it
     * when they fall back to the site name.
     */
    int accentColor = -1;
    /**
     * A sound request waiting on permission dialogs: the type is 1 for ringtone, 2 for
     * notification and 3 for alarm, and the index is the playlist position. -1 in either field
     * means nothing is pending; each accept, deny and cancel path resets both.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so a new message replaces the text of the previous one
     * rather than queueing another toast.
     */
    private Toast toast = null;
    /**
     * The text last written to the title view. Receivers and refreshPlaybackUi compare it with the
     * no_track string to decide whether to overwrite it, and it is saved so onCreate can restore
     * the title.
     */
    private String statusText;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * ARGB colours for enabled and disabled control icons; both start at the same value until
     * applyToolbarTheme derives them from the toolbar theme or a swatch colour.
     */
    private int onIconColor = 0xDFFFFFFF, offIconColor = 0xDFFFFFFF;
    /**
     * Cached view lookups; onStop clears the title view and seek bar so the next use looks them up
     * again.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * serviceBinding marks a bind that has been requested but has not yet connected. onStart
     * checks both flags so it does not bind twice, and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy; null means there is no
     * service to talk to yet.
     */
    private AudioService audioService;
    private Playlist playlist;
    /**
     * Feature switches that decide which context-menu entries appear and which of the matching
     * actions run. Each starts as true.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    /**
     * Registered in onStart and unregistered in onStop; a non-null value means the receiver is
     * currently registered.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * The running cache reconciliation, started when the cache service connects and cancelled in
     * onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * True between the cache service connecting and onStop unbinding it.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private AudioCacheApi pendingLoader;

    /**
     * Ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog switch on
     * them.
     */
    private static final int DIALOG_ID_TRACK_INFO = 2;
    private static final int DIALOG_ID_WAITING_FOR_INFO = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult. The storage
     * permission requests use the sound types 1 to 3 as their codes instead.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Builds the share line for one track: its title with the artist, album and year that are
     * present in parentheses, then its uri when isShareableUrl allows it, all wrapped in the
     * listening_to string. For title "Song", no artist, album "LP" and year "1999" the core text
     * is "Song (LP, 1999)". A null item, or one with neither title nor uri, returns an empty
     * string, which lets callers substitute the site name.
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                // The parentheses are only added when at least one of artist, album or year is
                // non-empty, so a bare title stays unchanged.
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    // Commas are placed only between parts that are present: artist first, then
                    // album, then year. With only a year the result is "Song (1999)".
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }

                // Only uris that the item reports as shareable are appended after a space; other
                // uris, such as local files, are left out of the shared text.
                if (item.isShareableUrl()) {
                    description = (title.length() > 0) ? (title + " ") : title;
                    description += item.uri;
                } else {
                    description = title;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                description = item.uri;
            }
        }
        // An empty description is returned unchanged rather than wrapped, so the caller can tell
        // that nothing was found.
        return description.length() > 0 ? getString(R.string.listening_to, description) : description;
    }

    /**
     * Second step of setting a sound, after the write-settings check. It stores the request in the
     * pending fields. Without storage write permission it asks for it, first through an
     * explanation dialog when the platform advises one, and passes the sound type as the request
     * code so onRequestPermissionsResult can map codes 1 to 3 back to ringtone, notification and
     * alarm. With permission already granted it sets the sound at once and clears the pending
     * request.
     */
    private void requestSoundPermission(int type, int index) {
        pendingRingtoneType = type;
        pendingTrackIndex = index;

        // Request write external storage permission if needed
        if (ContextCompat.checkSelfPermission(Audio522637.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio522637.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRingtoneType still holds the type given to this
                                        // method here, so the request code is the same one the
                                        // direct request below uses.
                                        ActivityCompat.requestPermissions(Audio522637.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining, or any other button, drops the pending
                                        // request so a later permission or settings result cannot
                                        // replay it.
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, request permission right away.
                ActivityCompat.requestPermissions(Audio522637.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }

        } else {
            // Permission has already been granted
            switch (type) {
                // Maps the menu's sound types to RingtoneManager constants; any other type sets
                // nothing but still clears the pending request below.
                case 1:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons get the same listener, which tells them apart by the which argument. Dismissing
     * the dialog without a button goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, accepting it only if it
     * is younger than ageLimit. onCreate passes 0 while restoring an info lookup or dialog, and
     * one day otherwise. The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long ageLimit) {
        Intent intent = new Intent("com.mivorio.dev546104.app962101.Audio522637.PlaylistManager.action.LOAD", null,
                Audio522637.this, Audio522637_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev546104.app962101.PlaylistManager.extra.FILENAME", "Audio522637_playlist.json");
        intent.putExtra("com.mivorio.dev546104.app962101.PlaylistManager.extra.MAX_AGE_MILLISECS", ageLimit);
        startService(intent);
    }

    /**
     * Called with the result of an info lookup. It clears the lookup fields at once, so a state
     * save from now on no longer records a running lookup, then posts the dialog work to the
     * handler, which belongs to the main thread, so that removing the waiting dialog and showing
     * the info dialog happen on the UI thread.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_ID_WAITING_FOR_INFO);

                    String eol = System.getProperty("line.separator");
                    String shoutcast;
                    // ShoutcastInfo.empty() is compared by identity, so only that marker object,
                    // or null, skips the stream statistics.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        // A non-empty stream title is placed below the track title after a blank
                        // line.
                        if (info.getStreamTitle().length() > 0) {
                            trackInfoTitle += eol + eol + info.getStreamTitle();
                        }
                        // A non-zero status counts as online; the following lines add current and
                        // unique listeners, peak and maximum listeners, and bitrate, each on its
                        // own line.
                        shoutcast = getString(info.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        shoutcast += eol + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners);
                        shoutcast += eol + getString(R.string.metadata_peak_listeners,
                                info.peakListeners);
                        shoutcast += eol + getString(R.string.metadata_max_listeners,
                                info.maxListeners);
                        shoutcast += eol + getString(R.string.metadata_bitrate,
                                info.bitrate);
                    } else {
                        shoutcast = "";
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // This path carries no tag data, so artist, album and year are cleared, which
                    // keeps their sections hidden in the dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result always opens at the top; onPrepareDialog applies this offset
                    // when it fills the dialog.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_ID_TRACK_INFO);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * The steps of Audio522637$17 and $18 once a file's info is in: the finished lookup is
     * dropped, and the info dialog opens at its top. onPrepareDialog fills the dialog's views from
     * the fields when showDialog(DIALOG_ID_TRACK_INFO) follows, so the update has nothing else to
     * do.
     */
    void resetTrackInfo() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    void updateTrackInfoDialog() {
    }

    /**
     * Stops the pause blink and makes the current-time label visible, because the blink may have
     * stopped while the label was in its hidden phase. Nothing is done while the label has not
     * been looked up.
     */
    private void resetTitleBlink() {
        if (titleBlinker != null) {
            if (currentTimeView != null) {
                titleBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * Negative indexes are ignored, so only a real row position starts playback.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Shows exactly one of the play and pause buttons. The pause button is shown only when active
     * is true and the service is playing this activity's playlist, so playback of another list
     * shows play here.
     */
    private void updatePlayPauseButtons(boolean active) {
        active = active && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (active) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (active) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * On connect it refreshes the playback views, starts the blink if this list is paused, and
     * reconciles the two playlists. A service with no list, or an empty one, is given the local
     * list. A service holding the same list makes the activity adopt the service's instance, so
     * both work on one object with the service's current track. Then any pending auto-play runs
     * and the shuffle and repeat indicators are redrawn.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Get the AudioService instance from the binder
            ServiceBinder binder = (ServiceBinder) service;
            // audioService can still be null after this line, which the checks below allow for.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            }
            // A service already playing a different list is left alone, and auto-play below still
            // starts this list through playTrack.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // The service's instance replaces the local one, and the adapter is pointed at
                    // it so the rows show the service's current track.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // autoPlayTrack comes from the "AutoPlayTrack" intent extra and is consumed once;
                // autoPlayPending is only honoured when no explicit track was asked for.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Both modes are resolved from the saved preferences first, so the indicators show the
            // stored choice.
            Playlist.PlayOrder shuffle = resolveShuffleMode();
            updateShuffleIndicator(shuffle);
            Playlist.RepeatMode repeat = resolveRepeatMode();
            updateRepeatIndicator(repeat);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * On connect it tells the cache service which file names to use, starts loading the cache file
     * in the background, and launches a CacheSyncTask that reconciles the cache entries with the
     * current playlist.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Get the AudioCacheService instance from the binder
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            cacheService.setCurrentFilename("audio_cache.dat");
            cacheService.loadFileInBackground("Audio522637_cache.dat");
            // The task gets an explicit reference to this activity and reads its playlist and
            // services from the background thread.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio522637.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            pendingLoader = null;
        }
    };
    /**
     * Phase of the blink: each tick shows or hides the label according to it and then flips it.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created with the activity, on the main thread, so posting to it runs the work on the UI
     * thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launch intent to play once the service and playlist are ready; -1 means
     * none.
     */
    private int autoPlayTrack = -1;
    /**
     * Each tick toggles the current-time label between visible and invisible, so the elapsed time
     * of a paused track blinks until resetTitleBlink stops it.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });
    /**
     * Polls the service for the playback position once a second and moves the seek bar and time
     * label. A position of -1 shows "0:00". The chain re-posts itself only while the service
     * reports playing, so it ends on pause or stop and refreshPlaybackUi starts a new one.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int time = audioService.getCurrentPosition();
                    if (time != -1) {
                        seekBar.setProgress(time);
                        setCurrentTime(TimeFormat.format(time));
                    } else {
                        seekBar.setProgress(time);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Brings cache entries in line with the files on disk and the player, off the main thread.
     * Without a bound audio service it only corrects the cached flags. With one it also starts
     * queued auto-downloads, marks stale PLAYING or STREAMING entries as STOPPED, and copies the
     * service's state onto the current track. It returns whether anything changed, and
     * onPostExecute then redraws the list.
     */
    class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio522637 activity;

        @Override
        protected void onCancelled() {

        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean updatedAny = false;
            // Without a playlist or a cache service there is nothing to reconcile and the result
            // is false.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cachingAllowed = CachePreferences.isCachingEnabled();
                boolean autodownload = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService == null) {
                    int trackCount = activity.playlist.size();
                    // The loop checks isCancelled on each track, so the cancel in onStop ends it
                    // early.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // An entry marked cached keeps that mark only if caching is
                                // enabled and its named file exists under the cache path;
                                // otherwise the mark is cleared.
                                if (cacheItem.cached) {
                                    boolean canUseCached = cachingAllowed && activity.cacheService != null && cacheItem.cachedFilename != null
                                            && cacheItem.cachedFilename.length() > 0
                                            && new File(activity.cacheService.getCachedPath(cacheItem.cachedFilename)).exists();
                                    if (!canUseCached) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        updatedAny = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean canUseCached = cachingAllowed && activity.cacheService != null && cacheItem.cachedFilename != null
                                            && cacheItem.cachedFilename.length() > 0
                                            && new File(activity.cacheService.getCachedPath(cacheItem.cachedFilename)).exists();
                                    if (canUseCached) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updatedAny = true;
                                }
                            }
                        }
                    }
                } else {
                    // The current track only matters when the service plays this same list;
                    // otherwise an empty item stands in for it.
                    boolean sameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = !sameList ? AudioItem.empty() :
                            activity.audioService.getCurrentItem();
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            // Fix inconsistencies in cache
                            if (activity.cacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    boolean canUseCached = cachingAllowed && activity.cacheService != null && cacheItem.cachedFilename != null
                                            && cacheItem.cachedFilename.length() > 0
                                            && new File(activity.cacheService.getCachedPath(cacheItem.cachedFilename)).exists();
                                    if (!canUseCached) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        updatedAny = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean canUseCached = cachingAllowed && activity.cacheService != null && cacheItem.cachedFilename != null
                                            && cacheItem.cachedFilename.length() > 0
                                            && new File(activity.cacheService.getCachedPath(cacheItem.cachedFilename)).exists();
                                    if (canUseCached) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updatedAny = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // With auto-download enabled, a QUEUED entry starts downloading if
                                // the track is remote and not a live stream.
                                if (autodownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING) &&
                                        (!sameList || !isCurrent)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    updatedAny = true;
                                }
                            }
                            // The current track's entry follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Other player states leave it as
                            // it is.
                            if (sameList && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    updatedAny = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    updatedAny = true;
                                }
                            }
                        }
                    }
                }
            }
            return updatedAny;
        }

        @Override
        protected void onPostExecute(Boolean updatedAny) {
            // The list is redrawn only when the task was not cancelled, something changed and the
            // list view still exists.
            if (!isCancelled() && updatedAny && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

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

    /**
     * Applies playback broadcasts to the controls. Broadcasts are ignored while the service plays
     * a list other than this one, so another screen's playback does not touch these views. Each
     * state change also redraws the rows so they show the new state.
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
                // valueOf throws if the state extra is missing or is not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // A track is being prepared: it shows the service's now-playing text, switches
                    // to the pause button and resets the position to the start.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        break;
                    // On pause the play button returns and the elapsed time starts blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    // On stop the position is reset and the title is cleared, unless it already
                    // shows the no_track text, which is left in place.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev546104.app962101.broadcast.POSITION_CHANGED".equals(action)) {
                // Moves the seek bar to the broadcast position and formats the same value for the
                // label.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev546104.app962101.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormat.format(pos));
                }
            } else if ("com.mivorio.dev546104.app962101.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev546104.app962101.extra.NOW_PLAYING_TEXT");
                // A non-empty text that arrives while the service is stopped is blanked, unless
                // the title already shows no_track. An empty or missing text is replaced by the
                // no_track string.
                if (text != null && text.length() != 0) {
                    if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev546104.app962101.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev546104.app962101.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title; a broadcast without a message changes
                // nothing.
                String msg = intent.getStringExtra("com.mivorio.dev546104.app962101.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED both adopt the manager's current
     * playlist with the resolved shuffle and repeat modes, redraw the list and indicators, and
     * push the list to the service when it had none or was playing the old local list. LOADED also
     * saves the list and refreshes the playback views. NOT_LOADED falls back to expanding from
     * resources, and EXPANDED or an expansion error ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev546104.app962101.Audio522637.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This check must run before playlist is replaced below, because it compares the
                // service's list with the list the activity showed until now.
                boolean updateServicePlaylist = false;
                if (audioService != null) {
                    Playlist svcPlaylist = audioService.getPlaylist();
                    updateServicePlaylist = svcPlaylist == null || svcPlaylist.isSamePlaylist(playlist);
                }
                // The modes are resolved before the loaded list replaces the current one and are
                // then written onto it, so the loaded list follows the stored settings rather than
                // whatever it was saved with.
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.PlayOrder preferredShuffle = resolveShuffleMode();
                Playlist loadedList = Audio522637_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = preferredShuffle;

                    updatePlaylist(playlist);
                    refreshPlaylistView();
                    Playlist.PlayOrder shuffle = resolveShuffleMode();
                    updateShuffleIndicator(shuffle);
                    Playlist.RepeatMode repeat = resolveRepeatMode();
                    updateRepeatIndicator(repeat);
                    // The loaded list is saved again at once, so the playlist file holds the modes
                    // just applied.
                    savePlaylist();
                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev546104.app962101.Audio522637.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved playlist, for example a file older than the age limit, the
                // list is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev546104.app962101.Audio522637.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateServicePlaylist = false;
                if (audioService != null) {
                    Playlist svcPlaylist = audioService.getPlaylist();
                    updateServicePlaylist = svcPlaylist == null || svcPlaylist.isSamePlaylist(playlist);
                }
                Playlist.RepeatMode repeatMode = resolveRepeatMode();
                Playlist.PlayOrder preferredShuffle = resolveShuffleMode();
                Playlist loadedList = Audio522637_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = preferredShuffle;

                    updatePlaylist(playlist);
                    refreshPlaylistView();
                    Playlist.PlayOrder shuffle = resolveShuffleMode();
                    updateShuffleIndicator(shuffle);
                    Playlist.RepeatMode repeat = resolveRepeatMode();
                    updateRepeatIndicator(repeat);
                    if (updateServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshButton();
            } else if ("com.mivorio.dev546104.app962101.Audio522637.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev546104.app962101.Audio522637.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev546104.app962101.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant; only
                    // ERROR_EXPANDING changes anything here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshButton();
                            break;
                    }
                }
            }
        }
    }

    // Keeps the service's playlist and its current track in step with a newly loaded playlist
    private void updatePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // For example, the service index is 3 but the service's current item is no
                    // longer at 3: the new list is searched and, if the track now sits at 5, index
                    // 5 becomes current.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state, so saveListPosition stores
                // the real state.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Null or empty messages are ignored; others reuse the single toast so repeated mode changes
     * replace one another.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio522637.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Picks the icon and tint for the repeat mode: OFF shows the plain repeat icon in the off
     * colour, ONE_TRACK shows the repeat-one icon, and ALL_TRACKS shows the plain icon. The tint
     * after the switch runs for all three listed modes, with the on colour for ONE_TRACK and
     * ALL_TRACKS. Any other mode returns early with the off tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int filterColor = onIconColor;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    filterColor = offIconColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getThemeColor(this,
                            R.attr.colorPrimary));
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(offIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the off colour; SHUFFLE keeps the current icon and uses
     * the on colour. Any other value sets the icon with the off tint and returns.
     */
    private void updateShuffleIndicator(Playlist.PlayOrder mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int filterColor = onIconColor;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    filterColor = offIconColor;
                    break;
                case SHUFFLE:
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(offIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the saved state and the later
     * comparisons still see the latest title.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Looks the label up lazily and silently skips the update when the layout has no such view.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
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
     * Each entry is added with the track index as its item id and a fixed group id per action: 1
     * ringtone, 2 notification, 3 alarm, 4 share, 6 track info, and the cache items 11 download
     * and play, 12 download, 13 cancel, 19 delete. onContextItemSelected depends on these numbers.
     * Changing one here means changing the matching case there. The ringtone entry appears only on
     * devices with telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The track-info entry is offered only when the row resolves to an item; a null
                // item gets the generic menu title instead.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, which hasPhoneService checks.
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
            // The cache items that a remote, non-live track's cache state allows.
            if (item != null && item.isRemote() && !item.type.isLiveStream() && cacheService != null) {
                CacheItem cacheItem = cacheService.getCacheItem(item.uri);
                // A download that is queued or running only offers cancel, a finished download
                // only offers delete, and any other state offers both download entries.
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
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context items encode the action in the group id and the track index in the item id (see
        // onCreateItemContextMenu). So getItemId() here is a playlist index, not a resource id.
        // An id of -1 is left to the superclass.
        final int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent = null;
        switch (item.getGroupId()) {
            // On API 23 and above, setting a sound first needs the system write-settings grant;
            // with it, the request moves on to the storage permission step, and without it, a
            // dialog leads to the settings screen and onActivityResult resumes the request.
            case 1: {    // Ringtone
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestSoundPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            }
            case 2: {    // Notification
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestSoundPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            }
            case 3: {    // Alarm
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestSoundPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            }
            // Shares describeTrack's text as plain text; when that is empty the line names the
            // site instead. A missing playlist and a missing item get different error toasts.
            case 4: {    // Share
                if (shareAllowed) {
                    AudioItem playlistItem;
                    if (playlist != null && (playlistItem = playlist.getItem(index)) != null) {
                        String description = describeTrack(playlistItem);
                        if (description.length() == 0) {
                            description = getString(R.string.listening_to,
                                    Branding.getSiteName(Audio522637.this, accentColor));
                        }

                        intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(android.content.Intent.EXTRA_TEXT, description);
                    } else {
                        Toast toast;
                        if (playlist != null) {
                            toast = Toast.makeText(Audio522637.this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                        } else {
                            toast = Toast.makeText(Audio522637.this,
                                    R.string.error_no_playlist, Toast.LENGTH_LONG);
                        }
                        toast.show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            // Only the item is stored here. Showing the waiting dialog makes onPrepareDialog start
            // the lookup that matches the track's type.
            case 6: // Track info
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(index);
                    if (playlistItem != null) {
                        trackInfoItem = playlistItem;
                        showDialog(DIALOG_ID_WAITING_FOR_INFO);
                    }
                }
                break;
            // Download, then play: a PLAY intent for AudioService carrying the track index,
            // playlist id, manager prefix and title is wrapped in a PendingIntent, together with a
            // second PendingIntent that reloads the playlist file. The cache service fires them
            // when the download is done. Each PendingIntent gets its own code from
            // RequestCodes.next(), because Android matches PendingIntents by code and intent
            // without comparing extras, and with flag 0 a match would keep the earlier request's
            // track index.
            case 11: {    // Download, then play
                if (playlist != null) {
                    AudioItem download = playlist.getItem(index);
                    if (download != null && download.isRemote() && !download.type.isLiveStream()) {
                        int currentRequestId = RequestCodes.next();
                        Playlist downloadPlaylist = playlist;
                        String title = download.title;

                        Intent autoPlayIntent = new Intent("com.mivorio.dev546104.app962101.audio.action.PLAY", null,
                                this, AudioService.class);
                        autoPlayIntent.putExtra("com.mivorio.dev546104.app962101.extra.TRACK_INDEX", index);
                        autoPlayIntent.putExtra("com.mivorio.dev546104.app962101.extra.PLAYER_TYPE", 0);
                        if (downloadPlaylist != null) {
                            autoPlayIntent.putExtra("com.mivorio.dev546104.app962101.extra.PLAYLIST_ID",
                                    downloadPlaylist.id);
                        }
                        autoPlayIntent.putExtra("com.mivorio.dev546104.app962101.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio522637_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            autoPlayIntent.putExtra("com.mivorio.dev546104.app962101.extra.TITLE", title);
                        }

                        // Reload playlist when done
                        Intent loadIntent = Audio522637_PlaylistManager.buildLoadIntent(Audio522637.this,
                                "Audio522637_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(Audio522637.this,
                                RequestCodes.next(), loadIntent, 0);
                        autoPlayIntent.putExtra("com.mivorio.dev546104.app962101.extra.PLAYLIST_LOAD_INTENT",
                                loadPendingIntent);

                        // Auto-play prepared track when done
                        PendingIntent pendingResult = PendingIntent.getService(Audio522637.this,
                                currentRequestId, autoPlayIntent, 0);

                        if (pendingResult != null) {
                            // With the cache service bound the download starts directly; otherwise
                            // the same request goes out as a DOWNLOAD intent that starts the
                            // service.
                            if (cacheService != null) {
                                cacheService.startDownload(download.uri, false, true, pendingResult);
                            } else {
                                Intent serviceIntent = new Intent("com.mivorio.dev546104.app962101.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev546104.app962101.extra.FROM_URI", download.uri);
                                serviceIntent.putExtra("com.mivorio.dev546104.app962101.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.mivorio.dev546104.app962101.extra.AUTOPLAY_INTENT", pendingResult);
                                startService(serviceIntent);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast toast = Toast.makeText(Audio522637.this,
                                    R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
                            toast.show();
                        }

                    }
                }
                break;
            }
            // Plain download with auto-play off; remote, non-live tracks only, as for
            // download-and-play.
            case 12: {    // Download
                if (playlist != null) {
                    AudioItem download = playlist.getItem(index);
                    if (download != null && download.isRemote() && !download.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent serviceIntent = new Intent("com.mivorio.dev546104.app962101.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev546104.app962101.extra.FROM_URI", download.uri);
                            serviceIntent.putExtra("com.mivorio.dev546104.app962101.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        } else {
                            cacheService.downloadFile(download.uri);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; nothing happens while it is not connected.
            case 13: {    // Cancel
                if (playlist != null && cacheService != null) {
                    AudioItem download = playlist.getItem(index);
                    if (download != null) {
                        String uri = download.uri;
                        cacheService.cancelDownload(uri);
                    }
                }
                break;
            }
            case 14:
            case 15: {    // Play
                playTrack(index);
                eventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 16: {    // Pause
                // Pause and stop are only sent for tracks of the playlist the service is playing,
                // and only where isCurrentIndex(index) allows.
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getPauseAction(), null, Audio522637.this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 17: {    // Stop
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getStopAction(), null, Audio522637.this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // For the current track of the list the service is playing, this seeks to the start
            // and also resets the cache entry's size; for any other track only the size is reset.
            // The rows are redrawn only when something was reset.
            case 18: {    // Reset
                if (audioService != null && playlist != null) {
                    boolean needViewRefresh = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(index), 0);
                        }
                        needViewRefresh = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getUri(index), 0);
                        needViewRefresh = true;
                    }
                    if (needViewRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached file either through the bound service or through a DELETE intent
            // that starts it.
            case 19: {    // Delete
                if (playlist != null) {
                    AudioItem download = playlist.getItem(index);
                    if (download != null) {
                        String uri = download.uri;
                        if (cacheService == null) {
                            Intent serviceIntent = new Intent("com.mivorio.dev546104.app962101.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev546104.app962101.extra.FROM_URI", uri);
                            startService(serviceIntent);
                        } else {
                            cacheService.deleteCachedFile(uri);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onUserLeaveHint() {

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
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the fixed key "material".
        return parentChecker.isReachable(Audio522637.this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio522637_activity_title);
    }

    /**
     * Returns the fixed string "audio_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Final step of setting a sound. It needs mounted external storage, a playlist and a valid
     * index. It refuses live streams and refuses ringtones on devices without telephony, each with
     * a toast naming the sound type. Otherwise it hands the item, the playlist folder and the
     * RingtoneManager type to SetRingtoneService, whose result comes back as a RINGTONE_SET or
     * ERROR broadcast.
     */
    private void setRingtoneFromItem(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem playlistItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (playlistItem != null) {
                    if (playlistItem.type.isLiveStream()) {
                        Toast.makeText(Audio522637.this,
                                getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio522637.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(Audio522637.this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev546104.app962101.SetRingtoneService.AUDIO_ITEM", playlistItem);
                        intent.putExtra("com.mivorio.dev546104.app962101.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev546104.app962101.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast toast;
                    toast = Toast.makeText(Audio522637.this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                Toast toast;
                toast = Toast.makeText(Audio522637.this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            Toast.makeText(Audio522637.this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its label string and throws IllegalArgumentException for any
     * other value; the callers in this class pass only the ringtone, notification and alarm
     * constants.
     */
    private String getTypeLabel(int type) {
        int labelResId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                labelResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(labelResId);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return (true);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Marks the track as current on the local list first, so the choice is kept even if playback
     * cannot start. It then needs both an item from the adapter and a connected service, hands the
     * service this playlist and sends a play intent with the index. The title view is dropped so
     * the next update looks it up again, and the service is bound if it is not yet.
     */
    private void playTrack(int index) {
        Intent intent;
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item == null || audioService == null) {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoResume(false);
        intent = new Intent(audioService.getPlayAction(), null,
            Audio522637.this, audioService.getClass());
        intent.putExtra("com.mivorio.dev546104.app962101.extra.TRACK_INDEX", index);
        startService(intent);
        trackTitleView = null;
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshPlaybackUi();
        }
    }

    /**
     * True only when a service is connected and its playlist is the same playlist as the one shown
     * here.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 the write-settings permission is granted at install time, so no runtime check
     * is needed.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
            Settings.System.canWrite(this) : true;
    }

    /**
     * Remembers the sound request and asks the user to open the system write-settings screen for
     * this package. The result returns to onActivityResult with
     * REQUEST_CODE_WRITE_SETTINGS_PERMISSION, and declining or cancelling drops the request.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {
        pendingRingtoneType = type;
        pendingTrackIndex = index;

        // Request write settings permission
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev546104.app962101"));
                            startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view to show progress. If the menu has not been created
     * yet, progressWhenReady is set so onCreateOptionsMenu shows it later.
     */
    private void showRefreshButton() {
        boolean startProgress = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgress = false;
        }
        progressWhenReady = startProgress;
    }

    /**
     * Also clears progressWhenReady, so a menu created later does not show stale progress.
     */
    private void hideRefreshButton() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Re-reads the seek bar and brings all playback views in line with the service. While the
     * service plays this list and has a track, the bar gets the duration as its maximum and the
     * current position, the labels get the formatted times, a progress chain starts if playing,
     * and a seek listener is installed. Otherwise the bar is disabled, the times read "0:00", the
     * title shows no_track, the blink stops and the rows are redrawn.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The now-playing text is written only when there is no title yet or the title
                    // is the no_track placeholder, so an error or stream text already shown is
                    // kept.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String current, total;
                    int time = audioService.getCurrentPosition();
                    if (time != -1) {
                        seekBar.setProgress(time);
                        current = TimeFormat.format(time);
                    } else {
                        seekBar.setProgress(0);
                        current = "0:00";
                    }
                    setCurrentTime(current);
                    time = audioService.getDuration();
                    // A duration of -1 shows "0:00" as the total.
                    if (time != -1) {
                        total = TimeFormat.format(time);
                    } else {
                        total = "0:00";
                    }
                    setTotalTime(total);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags act here; the service seeks only when it plays this
                        // list, but the label follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Scrolls to the row stored under "listIndex", or to the top when nothing is stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }

        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, together with the
     * playlist's player state and current index. commit writes synchronously, so the values are on
     * disk before onPause returns.
     */
    private void saveListPosition() {
        int index;
        if (layoutManager != null) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The named preferences file that holds the REPEAT_MODE and PLAYLIST_MODE settings.
     */
    private SharedPreferences getSettingsPrefs() {
        return getSharedPreferences("com.mivorio.dev546104.app962101.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * A missing key yields OFF; valueOf throws if the stored text is not a RepeatMode name.
     */
    private Playlist.RepeatMode savedRepeatMode() {
        SharedPreferences prefs = getSettingsPrefs();
        Playlist.RepeatMode mode = (prefs != null) ?
                Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                        Playlist.RepeatMode.OFF.name())) :
                null;
        return mode;
    }

    /**
     * A missing key yields SEQUENTIAL; valueOf throws if the stored text is not a PlayOrder name.
     */
    private Playlist.PlayOrder savedShuffleMode() {
        SharedPreferences prefs = getSettingsPrefs();
        Playlist.PlayOrder mode = prefs != null ?
                Playlist.PlayOrder.valueOf(prefs.getString("PLAYLIST_MODE",
                        Playlist.PlayOrder.SEQUENTIAL.name())) :
                null;
        return mode;
    }

    /**
     * The saved preference wins. Only when no preferences are available does it fall back to the
     * playlist's mode, then the service's, then OFF.
     */
    private Playlist.RepeatMode resolveRepeatMode() {
        Playlist.RepeatMode mode = savedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return (mode);
    }

    /**
     * Same order as resolveRepeatMode: saved preference, then playlist, then service, then
     * SEQUENTIAL.
     */
    private Playlist.PlayOrder resolveShuffleMode() {
        Playlist.PlayOrder mode = savedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playOrder;
            } else if (audioService != null) {
                mode = audioService.getPlayOrder();
            } else {
                mode = Playlist.PlayOrder.SEQUENTIAL;
            }
        }
        return (mode);
    }

    /**
     * A tintColor of -1 means the icon colour is taken from the toolbar theme attribute; any other
     * value becomes the on colour directly. The off colour is the theme's secondary icon colour
     * derived from the on colour, or equal to it when there is no toolbar theme. Buttons and time
     * labels get the on colour, while the shuffle and repeat indicators start in the off colour
     * until their update methods set their state.
     */
    private void applyToolbarTheme(int tintColor) {
        // When tintColor is -1 and no toolbar theme resolves, onIconColor keeps its previous value
        // and tintColor stays -1.
        if (tintColor == -1) {
            int theme = ThemeUtils.resolveThemeResId(Audio522637.this, R.attr.toolbar_theme);
            if (theme != 0) {
                onIconColor = ThemeUtils.getIconColor(
                        ThemeUtils.obtainTheme(Audio522637.this, theme));
                tintColor = onIconColor;
            }
        } else {
            onIconColor = tintColor;
        }
        offIconColor = onIconColor;
        int theme = ThemeUtils.resolveThemeResId(Audio522637.this, R.attr.toolbar_theme);
        if (theme != 0) {
            offIconColor = ThemeUtils.getSecondaryIconColor(
                    ThemeUtils.obtainTheme(Audio522637.this, theme), onIconColor);
        }
        int filterColor = onIconColor;
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(filterColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(filterColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(offIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(offIconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(filterColor);
        }
    }

    /**
     * Starts rebuilding the playlist from the resource arrays. A playlist shell with the storage
     * key, the resolved modes and this class as owner is placed as the manager's current playlist
     * before the service starts, and the service fills it from the file, title, description and
     * type arrays and then saves it. Progress shows in the refresh item until a PLAYLIST_EXPANDED
     * or ERROR broadcast arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev546104.app962101.Audio522637.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio522637_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio522637.this);
        expander.storageKey = "Audio522637/playlist_1";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.playOrder = resolveShuffleMode();
        expander.repeatMode = resolveRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio522637_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev546104.app962101.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio522637_track_files);
        intent.putExtra("com.mivorio.dev546104.app962101.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio522637_track_titles);
        intent.putExtra("com.mivorio.dev546104.app962101.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio522637_track_descriptions);
        intent.putExtra("com.mivorio.dev546104.app962101.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio522637_track_types);
        intent.putExtra("com.mivorio.dev546104.app962101.PlaylistManager.extra.FILENAME", "Audio522637_playlist.json");
        intent.putExtra("com.mivorio.dev546104.app962101.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshButton();
    }

    /**
     * The adapter is created on the first call and handed the new playlist afterwards. Auto-play
     * only starts when the service is stopped, or paused on a different list. autoPlayTrack is
     * always consumed here, and autoPlayPending is cleared only after one of the two auto-play
     * branches has run.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, Audio522637.this,
                    Audio522637.this, playlist, R.layout.audio_list_row_audio522637));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The saved scroll position is restored after the adapter has the new list, so the
        // position refers to its rows.
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on a different
                // list, so it does not replace playback already running for this list.
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    Audio522637.this.playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    Audio522637.this.playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * The manager reads the list to save from its static current playlist, so that is set before
     * the SAVE service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev546104.app962101.Audio522637.PlaylistManager.action.SAVE", null, this,
                Audio522637_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev546104.app962101.PlaylistManager.extra.FILENAME", "Audio522637_playlist.json");
        Audio522637_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Play sends the local current index to the service, or 0 without a playlist. Previous and
     * next go to the service while it plays this list; otherwise they only move the local list's
     * cursor and redraw the rows. The two indicators cycle the shuffle and repeat modes.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            Intent intent;
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        intent = new Intent(audioService.getPlayAction(), null, Audio522637.this,
                                audioService.getClass());
                        intent.putExtra("com.mivorio.dev546104.app962101.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev546104.app962101.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        eventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        intent = new Intent(audioService.getPauseAction(), null, Audio522637.this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        intent = new Intent(audioService.getStopAction(), null, Audio522637.this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        intent = new Intent(audioService.getPreviousAction(), null, Audio522637.this,
                                audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast toast = Toast.makeText(Audio522637.this,
                                    R.string.error_no_playlist, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        intent = new Intent(audioService.getNextAction(), null, Audio522637.this,
                                audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.next(Playlist.PlaylistAdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast toast = Toast.makeText(Audio522637.this,
                                    R.string.error_no_playlist, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle: {
                    Playlist.PlayOrder mode = resolveShuffleMode();
                    if (mode == Playlist.PlayOrder.SEQUENTIAL) {
                        setShuffleMode(Playlist.PlayOrder.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.PlayOrder.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                // Each tap moves on by one: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, ALL_TRACKS
                // back to OFF, with a toast for the new mode.
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode mode = resolveRepeatMode();
                    switch (mode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
                }
            }
        }
    }

    /**
     * The waiting dialog is an indeterminate progress dialog whose cancel stops and forgets the
     * lookup. The track-info dialog wraps an inflated layout that onPrepareDialog fills on each
     * showing; its OK button and cancel both clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_ID_WAITING_FOR_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The dialog is only removed here when a lookup task exists; the task is
                        // cancelled with interruption allowed.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_ID_WAITING_FOR_INFO);
                        }
                    }
                });
                break;
            case DIALOG_ID_TRACK_INFO:
                trackInfoView = LayoutInflater.from(Audio522637.this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return (dialog);
    }

    /**
     * For the info dialog, each of the artist, album, year, stream and description sections is
     * shown with its heading and divider only when its text is non-empty, and hidden otherwise.
     * For the waiting dialog, preparing the dialog is what starts the lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_ID_TRACK_INFO:
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }

                // Title
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    String titleText = trackInfoTitle;
                    // A missing or empty title shows the track_has_no_title text instead.
                    if (titleText == null || titleText.length() == 0) {
                        titleText = getString(R.string.track_has_no_title);
                    }
                    title.setText(titleText);
                }

                // Artist name
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView content = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (content != null) {
                        content.setText(trackInfoArtist);
                        content.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (content != null) {
                        content.setVisibility(View.GONE);
                    }
                }

                // Album
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                content = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (content != null) {
                        content.setText(trackInfoAlbum);
                        content.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (content != null) {
                        content.setVisibility(View.GONE);
                    }
                }

                // Year
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                content = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (content != null) {
                        content.setText(trackInfoYear);
                        content.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (content != null) {
                        content.setVisibility(View.GONE);
                    }
                }

                // Shoutcast
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                content = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (content != null) {
                        content.setText(trackInfoShoutcast);
                        content.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (content != null) {
                        content.setVisibility(View.GONE);
                    }
                }

                // Description
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                content = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (content != null) {
                        content.setText(trackInfoDescription);
                        content.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out; scrolling before layout would have no height to scroll within.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (content != null) {
                        content.setVisibility(View.GONE);
                    }
                }


                break;
            case DIALOG_ID_WAITING_FOR_INFO:
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    // A live stream whose uri equals lastBadUrl, or is null, gets an empty result
                    // at once with no HTTP request; any other stream is queried over HTTP with its
                    // uri.
                    if (item.type.isLiveStream()) {
                        if (!isDifferentFromLastBad(item.uri)) {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        } else {
                            trackInfoItem = item;
                            HttpTrackInfoLoader.ShoutcastInfoListener shoutcastListener = new Audio522637$16(this, item);
                            HttpTrackInfoLoader loader = new HttpTrackInfoLoader(shoutcastListener);
                            trackInfoTask = loader;
                            loader.execute(item.uri);
                        }
                    } else {
                        trackInfoItem = item;
                        MetadataCallback listener = new Audio522637$17(this, item);
                        // Asset tracks are opened from the app's assets, with the playlist folder
                        // in front of the uri: folder "audio" and uri "a.mp3" open "audio/a.mp3".
                        // Other tracks are read by FileMetadataTask from their uri.
                        if (item.isAsset()) {
                            AssetInfoTask loader = new AssetInfoTask(listener);
                            trackInfoTask = loader;
                            try {
                                String uri = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    uri = folder + '/' + uri;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(uri);
                                loader.execute(afd);
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_ID_WAITING_FOR_INFO);
                                            String error = getString(R.string.error_getting_track_info,
                                                    item.title);
                                            Toast.makeText(Audio522637.this, error, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            FileMetadataTask loader = new FileMetadataTask(listener);
                            trackInfoTask = loader;
                            loader.execute(item.uri);
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_ID_WAITING_FOR_INFO);
                            Toast.makeText(Audio522637.this,
                                    R.string.error_getting_track_info_no_track,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }

                break;
        }
    }

    /**
     * False for a null uri, so a null stream uri never starts an HTTP lookup.
     */
    private boolean isDifferentFromLastBad(String uri) {
        return (uri != null) && !uri.equals(lastBadUrl);
    }

    /**
     * The share item is kept as an always-visible action with its icon when sharing is enabled and
     * removed otherwise. The refresh item is kept only when needRefreshAction is set, and progress
     * requested before the menu existed is shown now. The superclass overload receives the
     * inflater.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshButton();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Repeat items act only with a playlist. Share builds its line from the service's now-playing
     * text plus a shareable uri of the current item, else from describeTrack of the playlist's
     * current item, else from the site name. Stop sends the service's stop action. Items not
     * handled here go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.PlayOrder mode;
        Playlist.RepeatMode repeatMode;
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(Audio522637.this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.share: {
                String msg = "";
                String description;
                // The now-playing text is used only when it is non-empty and is not the no_track
                // placeholder; the shareable uri is appended after a space either way.
                if (audioService != null && audioService.hasTrack()) {
                    description = audioService.getNowPlayingText();
                    if (description != null && description.length() > 0 &&
                            !description.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, description);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareableUrl()) {
                        if (msg.length() > 0) {
                            msg += ' ';
                        }
                        msg += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    msg = describeTrack(playlist.getCurrentItem());
                }
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, Branding.getSiteName(Audio522637.this,
                            accentColor));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                mode = Playlist.PlayOrder.SEQUENTIAL;
                setShuffleMode(mode, null);
                break;
            case R.id.shuffle_mode_on:
                mode = Playlist.PlayOrder.SHUFFLE;
                setShuffleMode(mode, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Applies the mode to the service and the local playlist, redraws the indicator and stores the
     * mode under REPEAT_MODE, so resolveRepeatMode returns it from now on. A non-empty message is
     * shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String newModeMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (newModeMsg != null && newModeMsg.length() > 0) {
            showToast(newModeMsg);
        }
    }

    /**
     * The service's list is reshuffled only when its play order differs from ours, or when there is
     * no local playlist. A list with the same order only gets the new mode.
     */
    private void setShuffleMode(Playlist.PlayOrder mode, String newModeMsg) {
        if (playlist != null) {
            playlist.playOrder = mode;
            // Switching to SHUFFLE reshuffles the local list; switching back to SEQUENTIAL only
            // changes the mode.
            if (mode == Playlist.PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.playOrder = mode;
            if (mode == Playlist.PlayOrder.SHUFFLE &&
                    (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored so resolveShuffleMode, the menu check marks and later playlist loads all
                // use this mode.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (newModeMsg != null && newModeMsg.length() > 0) {
            showToast(newModeMsg);
        }
    }

    /**
     * Checks the radio item in each submenu that matches the resolved shuffle and repeat modes; a
     * repeat mode other than ONE_TRACK and ALL_TRACKS checks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.PlayOrder shuffleMode = resolveShuffleMode();
                MenuItem shuffleModeMenu = subMenu.findItem(shuffleMode == Playlist.PlayOrder.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleModeMenu != null) {
                    shuffleModeMenu.setChecked(true);
                }
            }

        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = resolveRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatModeMenu = subMenu.findItem(itemId);
                if (repeatModeMenu != null) {
                    repeatModeMenu.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For expandable playlists the list is brought back after the activity returns: it is
     * re-expanded if the manager's last status is EXPANDED, or reloaded if it is SAVED, accepting
     * a file up to one day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio522637_PlaylistManager.readStatus(Audio522637.this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L); /* One day */
            }
        }
    }

    /**
     * Binds the audio service unless a bind is already done or under way, binds the cache service,
     * registers the three local receivers, and refreshes the playback views. broadcastManager is
     * set in onCreate, which runs before this.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(Audio522637.this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev546104.app962101.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev546104.app962101.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent("com.mivorio.dev546104.app962101.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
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
                broadcastManager.registerReceiver(audioReceiver, filter);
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

            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app962101.Audio522637.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev546104.app962101.Audio522637.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev546104.app962101.Audio522637.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev546104.app962101.Audio522637.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev546104.app962101.Audio522637.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding it, cancels the
     * cache sync, unbinds both services, unregisters the receivers and drops the cached views. The
     * audio unbind runs even while a bind is still pending, so the connection is released either
     * way.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio522637_PlaylistManager.isSavingOrExpanding(Audio522637.this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshButton();
    }

    /**
     * Cancels a running info lookup and drops the service reference before the activity is
     * destroyed.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int contentColor) {
        // A swatch of -1 means none was found; the bar keeps its colour, but the icon colours are
        // still applied from contentColor.
        if (swatchRgb != -1) {
            swatchColor = swatchRgb;
            LinearLayout musicControlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlLayout != null) {
                musicControlLayout.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarTheme(contentColor);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return (super.onRetainCustomNonConfigurationInstance());
    }

    /**
     * Saves the info-dialog texts and the lookup item, the last bad stream uri, the menu progress
     * flags, the expandable flag and the title text. The dialog's scroll offset is read only while
     * the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadUrl);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on each pause, so restoreListPosition can return to it.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(Audio522637.this, (LinearLayout) findViewById(R.id.contentAdLayout), AdOptions.Placement.CONTENT);
    }

    /**
     * Inflates the music controls and wires the buttons, sets up the list, restores saved state
     * and reads the auto-play extra. If the playlist manager is idle, an expandable list is
     * requested from it and any other list is built directly from the resource arrays and shown.
     * If the manager is busy, a fresh start only recomputes the expandable and refresh flags, and
     * a running expansion shows progress. Finally it sets the volume keys to music, loads the ad,
     * records the rotation and applies the theme colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(Audio522637.this);
        setToolbarTitle(R.string.Audio522637_activity_title);
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated controls keep the id from their own layout.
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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(Audio522637.this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = Branding.getAccentColor(Audio522637.this);
        }
        boolean startProgressWhenReady = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                startProgressWhenReady = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        if (!Audio522637_PlaylistManager.isLoadingOrExpanding(Audio522637.this)) {
            playlistExpandable = Playlist.isExpandable(Audio522637.this,
                    R.array.Audio522637_track_types, R.array.Audio522637_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A restored lookup or open info dialog forces a fresh load with an age limit of
                // 0; otherwise a file up to one day old, 86,400,000 ms, is accepted.
                final long limit = (startProgressWhenReady || showingTrackInfo) ?
                        0 : 24 * 60 * 60 * 1000L; /* One day */
                loadPlaylist(limit);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio522637.this);
                expander.storageKey = "Audio522637/playlist_1";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(Audio522637.this,
                        R.array.Audio522637_track_files, R.array.Audio522637_track_titles,
                        R.array.Audio522637_track_descriptions, R.array.Audio522637_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.playOrder = resolveShuffleMode();
                resourceExpander.repeatMode = resolveRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();

                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(Audio522637.this,
                        R.array.Audio522637_track_types, R.array.Audio522637_track_files);
            }
            if (Audio522637_PlaylistManager.isExpanding(Audio522637.this)) {
                showRefreshButton();
            }
        }
        Audio522637.this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(Audio522637.this, (LinearLayout) findViewById(R.id.contentAdLayout), AdOptions.Placement.CONTENT);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).
                getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        applyToolbarTheme(-1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: if the grant is now present, the remembered request
        // continues to the storage permission step; otherwise it is dropped.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION) {
            if (!canWriteSettings()) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            } else {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    requestSoundPermission(pendingRingtoneType, pendingTrackIndex);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the sound types from requestSoundPermission, and a grant sets the
     * remembered track as that sound. The pending request is cleared after every result, including
     * codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

}
