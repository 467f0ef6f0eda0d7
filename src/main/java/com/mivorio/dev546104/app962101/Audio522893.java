/*
 * Shows a list of audio tracks with play, pause, previous, next, shuffle and repeat controls, and
 * keeps that view in step with a bound AudioService and AudioCacheService. onStart binds both
 * services and registers local broadcast receivers, and onStop undoes all of it; playback events,
 * playlist results and cache state arrive through those receivers and connections rather than
 * through direct calls. The playlist comes from Audio522893_PlaylistManager, which loads, expands
 * or saves it in the background and hands the result back through its static last-playlist slot
 * plus a broadcast. CacheSyncTask checks the cache entries against files on disk and the player's
 * state on a worker thread. A per-row context menu offers track info dialogs, sharing, downloads
 * and setting a track as ringtone, notification or alarm sound, each gated by permission checks.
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
 * The activity is the click listener for the transport buttons, and also the row click and row
 * context menu listener that refreshList hands to each new PlaylistAdapter by passing this three
 * times.
 */
public class Audio522893 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{
    private static boolean firstLaunch = true;
    /**
     * Static, so one checker serves every instance of this screen; isParentReachable is its only
     * use here.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * -1 marks "not yet resolved": onCreate replaces it with the branding accent colour only while
     * it is still -1. The value is then passed to Branding.getSiteName when a share message needs
     * a fallback.
     */
    int defaultColor = -1;
    /**
     * Mirror of the text last given to setTrackTitle, kept even when the title view is missing.
     * Several paths compare it with R.string.no_track to decide whether a new title may overwrite
     * it, and it is saved under "StatusText" so the title survives recreation.
     */
    private String statusText;

    /**
     * -1 means no ringtone action is pending. pendingPosition holds the chosen track position.
     */
    private int pendingRequestCode = -1;
    /**
     * Both fields are set together and reset together to -1 after a permission result, after a
     * refusal or cancel, and once a sound has been set, so a stale position is not reused.
     */
    private int pendingPosition = -1;

    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created lazily by showToast and then reused, so a second message replaces the text of the
     * same Toast rather than building a new one.
     */
    private Toast toast = null;

    /**
     * Starts with the same value as accentIconColor; applyToolbarColor recomputes both. Normal is
     * used for play, pause, prev, next and the time and title texts, and accent for the shuffle
     * and repeat indicators in their "off" look.
     */
    private int normalIconColor = 0xdfffffff;
    private int accentIconColor = 0xdfffffff;

    /**
     * Created in onCreate; saveScrollPosition and restoreScrollPosition use it to store and
     * restore the first visible row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * serviceBound becomes true only in onServiceConnected, while serviceStarting is set as soon
     * as bindService is asked for. onStart checks both so it does not bind twice while a
     * connection is pending, and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Set only when the cache connection arrives, and cleared by onStop or a disconnect.
     */
    private boolean cacheBound;

    /**
     * Feature switches checked both when the context menu is built and again when an item is
     * chosen.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is kept and pinned to the toolbar or
     * removed.
     */
    private boolean shareMenuVisible = true;

    /**
     * Toggled on every tick of blinker, so the current time text alternates between shown and
     * hidden while playback is paused.
     */
    private boolean blinkVisible = false;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it from
     * loader callbacks run on the UI thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Started from the cache connection and cancelled in onStop; only one reference is kept at a
     * time.
     */
    private CacheSyncTask cacheSyncTask;

    // Members for handling the track info dialog; saved across rotation.
    AudioItem pendingItem;

    /**
     * The loader currently fetching track info; it is cancelled when the progress dialog is
     * cancelled and in onDestroy, and cleared when results or an error arrive.
     */
    TrackInfoLoader currentTask;

    /**
     * Written from the track info callback and read in isNewUrl.
     */
    volatile String lastFailedUrl;

    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track position from the "AutoPlayTrack" intent extra, -1 when none. refreshList or the
     * player connection consumes it once and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingState;

    /**
     * Reconciles the cache service's entries with the files on disk and with the player's current
     * track on a worker thread. doInBackground returns whether anything changed, and onPostExecute
     * then redraws the list on the UI thread. The activity field must be set before execute, as
     * the cache connection does.
     */
    final class CacheSyncTask extends
            AsyncTask
    {
        /**
         * Strong reference to the owning activity, kept until the task finishes or is cancelled in
         * onStop.
         */
        Audio522893 activity;

        protected final void onPostExecute(Object result)
        {
            Boolean changedResult = (Boolean) result;
            // doInBackground returns Boolean.valueOf(changed), which is never null, so the
            // unboxing here cannot fail; a cancelled task skips the redraw.
            if (!isCancelled() && changedResult)
            {
                if (activity.recyclerView != null)
                {
                    final RecyclerView.Adapter adapter = activity.recyclerView
                            .getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        protected final void onCancelled()
        {
        }

        /**
         * Two loops over the playlist: with a player service bound, entries also get their
         * PLAYING, STREAMING, PAUSED or STOPPED state adjusted; without one, only the cached flags
         * and DOWNLOADED entries are reconciled.
         */
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;
            final Playlist playlist = activity.playlist;
            if (playlist != null && activity.audioCacheService != null)
            {
                // Both preferences are read once per run, so a change during the loop takes effect
                // on the next sync.
                final boolean cacheEnabled = CachePreferences.isCachingEnabled();
                final boolean autoCache = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    // current says whether the player is working on this same playlist; only then
                    // can any entry be the one playing.
                    boolean current = activity.playlist.isSamePlaylist(activity.audioService
                            .getPlaylist());
                    // When the service holds another playlist, an empty item stands in for the
                    // playing track, so isSameAs matches nothing and no entry counts as
                    // playing.
                    AudioItem playingItem = current ? activity.audioService
                            .getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    // isCancelled is checked on every iteration, so cancel(true) from onStop stops
                    // the loop between items.
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean playing = item.isSameAs(playingItem);
                            // Entries the cache service does not know are left alone here, but
                            // they can still get a status from the playing-item block below.
                            if (activity.audioCacheService.containsItem(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService
                                        .getCacheItem(uri);
                                // An entry flagged as cached keeps its flag only when caching is
                                // enabled, it has a non-empty filename and that file exists. For
                                // example, with caching disabled, exists stays false and the flag
                                // is cleared even if the file is still on disk.
                                if (cacheItem.cached)
                                {
                                    boolean exists = false;
                                    if (cacheEnabled && activity.audioCacheService != null
                                            && cacheItem.cachedFilename != null
                                            && cacheItem.cachedFilename.length() > 0)
                                    {
                                        File cachedFile = new File(
                                                activity.audioCacheService
                                                        .getCachedPath(cacheItem.cachedFilename));
                                        if (cachedFile.exists())
                                        {
                                            exists = true;
                                        }
                                    }
                                    if (!exists)
                                    {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean exists = false;
                                    if (cacheEnabled && activity.audioCacheService != null
                                            && cacheItem.cachedFilename != null
                                            && cacheItem.cachedFilename.length() > 0)
                                    {
                                        File cachedFile = new File(
                                                activity.audioCacheService
                                                        .getCachedPath(cacheItem.cachedFilename));
                                        if (cachedFile.exists())
                                        {
                                            exists = true;
                                        }
                                    }
                                    if (exists)
                                    {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state is read from the CacheItem fetched before the updates
                                // above.
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued entries start downloading, but
                                // only remote tracks that are not live streams.
                                if (autoCache && state == CacheItem.CacheState.QUEUED)
                                {
                                    // If auto-cache is enabled and the item is
                                    // queued, start its download.
                                    if (item.isRemote()
                                            && !item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING)
                                        && (!current || !playing))
                                {
                                    activity.audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // For the service's current track the status follows the player:
                            // playing and streaming gives STREAMING, playing otherwise gives
                            // PLAYING, paused gives PAUSED. When stopped, cacheService stays null
                            // and nothing is written.
                            if (current && playing)
                            {
                                AudioCacheService cacheService = null;
                                CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        cacheService = activity.audioCacheService;
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        cacheService = activity.audioCacheService;
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    cacheService = activity.audioCacheService;
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }
                                if (cacheService != null)
                                {
                                    cacheService.setItemStatus(uri, cacheState);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // No player service is bound, so play state is not touched; only the cached
                    // flag and DOWNLOADED entries are checked, with the same rules as above.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if (activity.audioCacheService.containsItem(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService
                                        .getCacheItem(uri);
                                if (cacheItem.cached)
                                {
                                    boolean exists = false;
                                    if (cacheEnabled && activity.audioCacheService != null
                                            && cacheItem.cachedFilename != null
                                            && cacheItem.cachedFilename.length() > 0)
                                    {
                                        File cachedFile = new File(
                                                activity.audioCacheService
                                                        .getCachedPath(cacheItem.cachedFilename));
                                        if (cachedFile.exists())
                                        {
                                            exists = true;
                                        }
                                    }
                                    if (!exists)
                                    {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean exists = false;
                                    if (cacheEnabled && activity.audioCacheService != null
                                            && cacheItem.cachedFilename != null
                                            && cacheItem.cachedFilename.length() > 0)
                                    {
                                        File cachedFile = new File(
                                                activity.audioCacheService
                                                        .getCachedPath(cacheItem.cachedFilename));
                                        if (cachedFile.exists())
                                        {
                                            exists = true;
                                        }
                                    }
                                    if (exists)
                                    {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        CacheSyncTask()
        {
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev546104.app962101.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev546104.app962101.SetRingtoneService.ERROR".equals(action))
            {
            }

        }
    }

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Receives the outcome of the LOAD, EXPAND and SAVE requests sent to
     * Audio522893_PlaylistManager. The playlist itself does not travel in the intent; it is
     * fetched from Audio522893_PlaylistManager.getLastPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev546104.app962101.Audio522893.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Autoplay is decided before the playlist field is replaced, because isSamePlaylist()
                // must compare the service's playlist against the old playlist. It is true when
                // the service has no playlist or is playing the one shown here.
                boolean autoplay = false;
                if (audioService != null)
                {
                    Playlist currentlyPlaying = audioService.getPlaylist();
                    if (currentlyPlaying == null || currentlyPlaying.isSamePlaylist(playlist))
                    {
                        autoplay = true;
                    }
                }
                // Repeat and shuffle modes are read before the playlist is replaced, so they come
                // from the saved preferences or the old playlist, and are then copied onto the new
                // one.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayOrder playOrder = getShuffleMode();
                Playlist newPlaylist = Audio522893_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;

                    // The service's current track is copied onto the new playlist before
                    // refreshList, so the adapter draws with the right current row.
                    setPlaylistFromService(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The freshly loaded playlist is written back to the manager's file right
                    // away.
                    savePlaylist();
                    // autoplay can only be true inside the audioService != null check above, so
                    // audioService is non-null here.
                    if (autoplay)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // After the service has the new playlist, the controls are refreshed; a paused
                    // player on this playlist starts the blinking time text.
                    refreshPlaybackUi();
                    if (audioService != null)
                    {
                        if (isPlayingCurrentPlaylist())
                        {
                            AudioService.PlaybackState state = audioService.getPlaybackState();
                            if (state == AudioService.PlaybackState.Paused)
                            {
                                if (blinker != null)
                                {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev546104.app962101.Audio522893.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Nothing could be loaded from the saved file, so the playlist is rebuilt from the
                // track resources instead.
                expandPlaylist();
            }
            else if ("com.mivorio.dev546104.app962101.Audio522893.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as PLAYLIST_LOADED, except there is no save here (the EXPAND request
                // already asks the manager to save) and no refreshPlaybackUi call.
                boolean autoplay = false;
                if (audioService != null)
                {
                    Playlist currentlyPlaying = audioService.getPlaylist();
                    if (currentlyPlaying == null || currentlyPlaying.isSamePlaylist(playlist))
                    {
                        autoplay = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlayOrder playOrder = getShuffleMode();
                Playlist newPlaylist = Audio522893_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;

                    setPlaylistFromService(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (autoplay)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The refresh spinner is hidden even when no playlist came back.
                hideRefreshItem();
            }
            else if ("com.mivorio.dev546104.app962101.Audio522893.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev546104.app962101.Audio522893.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra must name a PlaylistStatus constant, or valueOf throws
                // IllegalArgumentException; only ERROR_EXPANDING changes the UI, by stopping the
                // refresh spinner.
                String statusString = intent.getStringExtra("com.mivorio.dev546104.app962101.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Turns AudioService broadcasts into UI updates: state changes, seek position, now-playing
     * text and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Only events for the playlist shown here are reflected in the UI.
            if (!isPlayingCurrentPlaylist())
            {
                return;
            }
            if ("com.mivorio.dev546104.app962101.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent
                        .getStringExtra("com.mivorio.dev546104.app962101.extra.STATE");
                int currentPlayerType = intent.getIntExtra(
                        "com.mivorio.dev546104.app962101.extra.PLAYER_TYPE", 0);

                // The STATE extra must name an AudioService.PlaybackState constant; valueOf throws
                // for null or unknown names.
                AudioService.PlaybackState newState = AudioService.PlaybackState
                        .valueOf(stateString);
                switch (newState)
                {
                    // Paused shows the play button and makes the current time blink.
                    case Paused:
                        updatePlayPauseVisibility(false);
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;
                    // refreshPlaybackUi re-reads duration and position and restarts the one-second
                    // progress updates.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseVisibility(true);
                        stopBlinking();
                        break;
                    // A new track is being prepared, so the title is taken from the service and
                    // the position resets to 0:00 before playback starts.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseVisibility(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop nulls seekBar, so it is looked up again here before it is reset.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseVisibility(false);
                        stopBlinking();
                        // On stop the title is cleared unless it currently shows the no-track
                        // text.
                        if (statusText != null && statusText.equals(getString(R.string.no_track)) == false)
                        {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change so the rows show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev546104.app962101.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The seek bar's maximum is the service duration set in refreshPlaybackUi, so
                    // the broadcast position is in the same unit.
                    int position = intent.getIntExtra(
                            "com.mivorio.dev546104.app962101.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            }
            else if ("com.mivorio.dev546104.app962101.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent
                        .getStringExtra("com.mivorio.dev546104.app962101.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no-track string. While the player is stopped, any
                // other text is blanked unless the title already shows no-track.
                if ((text == null) || (text.length() == 0))
                {
                    text = getString(R.string.no_track);
                }
                else if ((audioService != null)
                        && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                        && (statusText != null && statusText.equals(getString(R.string.no_track)) == false))
                {
                    text = "";
                }
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev546104.app962101.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev546104.app962101.broadcast.ERROR".equals(action))
            {
                String message = intent
                        .getStringExtra("com.mivorio.dev546104.app962101.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    private AudioServiceReceiver audioServiceReceiver;

    private AudioService audioService;
    /**
     * On connection the UI is refreshed first, and then the two playlists are reconciled. If the
     * service has no playlist or an empty one, it takes ours. If it holds the same playlist, we
     * adopt its copy so index and state match. Any pending autoplay then starts.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder boundService)
        {
            audioService = (AudioService) ((ServiceBinder) boundService).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null)
            {
                if (isPlayingCurrentPlaylist())
                {
                    AudioService.PlaybackState state = audioService.getPlaybackState();
                    if (state == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
            }
            if (playlist != null && audioService != null)
            {
                Playlist activePlaylist = audioService.getPlaylist();
                // An empty service playlist is treated like none and replaced by the one shown
                // here.
                if (activePlaylist == null || activePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSamePlaylist(activePlaylist))
                {
                    // Use the service's copy of the same playlist.
                    playlist = activePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(activePlaylist);
                    }
                }
                // autoPlayTrack wins over reloadPending, and both are cleared so the start happens
                // once. Unlike refreshList, this path plays without first checking whether the
                // service is stopped or paused.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    reloadPending = false;
                }
                else if (reloadPending)
                {
                    playTrack(0);
                    reloadPending = false;
                }
            }
            // The icons are redrawn here because getShuffleMode and getRepeatMode can fall back to
            // the service once it is known.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheHandle = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {

            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // The cache service is told its file name and asked to load in the background before
            // the first sync task starts.
            audioCacheService.setCurrentFilename("audio_cache.dat");
            audioCacheService.loadFileInBackground("Audio522893_cache.dat");
            // A fresh task is created on each connection, since an AsyncTask can run only once.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio522893.this;
            cacheSyncTask.execute();
        }
    };
    private LocalBroadcastManager localBroadcastManager;

    private TextView trackTitleView;

    private SeekBar seekBar;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private MenuItem refreshMenuItem;
    private TextView totalTimeView;
    private TextView currentTimeView;
    /**
     * Each tick flips the current time text between visible and invisible; stopBlinking stops the
     * timer and leaves the text visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * refreshPending remembers a request to show the refresh spinner that arrived before the menu
     * item existed; onCreateOptionsMenu replays it.
     */
    private boolean refreshPending;
    /**
     * Whether the playlist is built by the playlist manager (loaded or expanded) rather than
     * straight from resources; it decides saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Whether the options menu keeps the refresh item; it is saved and restored with the instance
     * state.
     */
    private boolean refreshNeeded;

    protected RecyclerView recyclerView;

    private Playlist playlist;
    /**
     * When true and no autoPlayTrack is pending, the next refreshList or player connection starts
     * track 0 and clears it.
     */
    private boolean reloadPending;

    private AudioCacheApi cacheHandle;

    /**
     * Contents of the track info dialog. onSaveInstanceState saves them, onCreate restores them,
     * and onPrepareDialog copies them into the views.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * True while the track info dialog is meant to be open; its OK button and cancel set it back
     * to false.
     */
    boolean trackInfoShowing;

    /**
     * Content view of the track info dialog, inflated in onCreateDialog and read by
     * onPrepareDialog and onSaveInstanceState.
     */
    View trackInfoView;

    private int toolbarColor;

    /**
     * Returns "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Starts a rebuild of the playlist from the track resource arrays in the playlist manager
     * service. A playlist that carries only the storage key, modes and owner is placed in the
     * manager's static slot first, and the intent carries the resource ids. The result comes back
     * as a PLAYLIST_EXPANDED or ERROR broadcast, and the refresh spinner shows until then.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev546104.app962101.Audio522893.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio522893_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.storageKey = "Audio522893/playlist_8";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.playOrder = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio522893_PlaylistManager.setLastPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev546104.app962101.PlaylistManager.extra.FILES_RES_ID", R.array.Audio522893_track_files);
        intent.putExtra("com.mivorio.dev546104.app962101.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio522893_track_titles);
        intent.putExtra("com.mivorio.dev546104.app962101.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio522893_track_descriptions);
        intent.putExtra("com.mivorio.dev546104.app962101.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio522893_track_types);
        intent.putExtra("com.mivorio.dev546104.app962101.PlaylistManager.extra.FILENAME", "Audio522893_playlist.json");
        intent.putExtra("com.mivorio.dev546104.app962101.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    /**
     * Asks the manager to read the saved playlist file, passing maxAgeMillis along; callers pass 0
     * or 86,400,000 (24 × 60 × 60 × 1000, one day). The answer comes back as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.mivorio.dev546104.app962101.Audio522893.PlaylistManager.action.LOAD", null,
                this, Audio522893_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev546104.app962101.PlaylistManager.extra.FILENAME", "Audio522893_playlist.json");
        intent.putExtra("com.mivorio.dev546104.app962101.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The intent carries only the file name, so the playlist to save is handed over through the
     * manager's static slot before the service starts.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev546104.app962101.Audio522893.PlaylistManager.action.SAVE", null,
                this, Audio522893_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev546104.app962101.PlaylistManager.extra.FILENAME", "Audio522893_playlist.json");
        Audio522893_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on first use or gives the existing one the current playlist, then
     * restores the scroll position. A pending autoplay or reload is then tried once against the
     * service.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio522893));
        }
        else
        {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist == null || audioService == null)
        {
            return;
        }
        // A pending autoplay only starts when the service is stopped, or is paused on a
        // different playlist. Either way the request is cleared, so it is tried at most once.
        if (autoPlayTrack >= 0)
        {
            // Example: the service is paused on playlist A while this screen shows B with
            // autoPlayTrack 2, so different is true and track 2 starts. Had the service been
            // playing anything, the request would simply be dropped.
            boolean different = !playlist.isSamePlaylist(audioService
                    .getPlaylist());
            if (audioService.isStopped() ||
                    (audioService.isPaused() && different))
            {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
            reloadPending = false;
        }
        else if (reloadPending)
        {
            boolean different = !playlist.isSamePlaylist(audioService
                    .getPlaylist());
            if (audioService.isStopped() ||
                    (audioService.isPaused() && different))
            {
                playTrack(0);
            }
            reloadPending = false;
        }
    }

    /**
     * A named preference file for repeat and shuffle modes, separate from getPreferences, which
     * holds the scroll position of this activity.
     */
    private SharedPreferences getModePreferences()
    {
        return getSharedPreferences("com.mivorio.dev546104.app962101.AudioActivity", Context.MODE_PRIVATE);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * loadSavedRepeatMode returns null only when the preferences object is null. With nothing
     * stored it returns OFF, so the playlist and service fallbacks are reached only in that null
     * case.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = loadSavedRepeatMode();
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatMode, with SEQUENTIAL as the stored default and the last fallback.
     */
    private Playlist.PlayOrder getShuffleMode()
    {
        Playlist.PlayOrder mode = loadSavedShuffleMode();
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.playOrder;
            }
            else if (audioService != null)
            {
                mode = audioService.getPlayOrder();
            }
            else
            {
                mode = Playlist.PlayOrder.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a RepeatMode constant
     * name.
     */
    private Playlist.RepeatMode loadSavedRepeatMode()
    {
        final SharedPreferences sharedPreferences = getModePreferences();
        return sharedPreferences != null ? Playlist.RepeatMode.valueOf(sharedPreferences
                .getString("REPEAT_MODE", Playlist.RepeatMode.OFF
                        .name())) : null;
    }

    private Playlist.PlayOrder loadSavedShuffleMode()
    {
        final SharedPreferences sharedPreferences = getModePreferences();
        return sharedPreferences != null ? Playlist.PlayOrder.valueOf(sharedPreferences
                .getString("PLAYLIST_MODE",
                        Playlist.PlayOrder.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls to the row stored under "listIndex", or to row 0 when nothing is stored.
     */
    private void restoreScrollPosition()
    {
        final SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            int index = sharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, falling back to 0 when no row is fully visible
     * (NO_POSITION), together with the player state and current track index. commit writes
     * synchronously before onPause returns.
     */
    private void saveScrollPosition()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }
            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null)
            {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio522893_activity_title);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Central gate used by the receivers, the buttons and the UI refresh: the service must be
     * bound, a playlist loaded, and the service working on that same playlist.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Binds the player and cache services unless a binding is already in place or pending, and
     * registers the three local receivers that onStop unregisters. It then refreshes the controls
     * for any change made while stopped.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (serviceBound)
        {
            // Already bound, nothing needed here.
        }
        else if (serviceStarting)
        {
            // Already starting, nothing needed here.
        }
        else
        {
            serviceStarting = true;
            final Intent intent = new Intent("com.mivorio.dev546104.app962101.audio.action.START", null, this,
                    AudioService.class);
            // The player type extra is sent as 0 here, as in every play intent this screen builds.
            intent.putExtra("com.mivorio.dev546104.app962101.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            bindService(new Intent("com.mivorio.dev546104.app962101.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created only when its field is null; onStop nulls them, so every
        // onStart registers a fresh set.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter;
            filter = new IntentFilter("com.mivorio.dev546104.app962101.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev546104.app962101.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev546104.app962101.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev546104.app962101.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev546104.app962101.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app962101.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev546104.app962101.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev546104.app962101.Audio522893.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev546104.app962101.Audio522893.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev546104.app962101.Audio522893.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev546104.app962101.Audio522893.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev546104.app962101.Audio522893.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // If state has changed since our last onPause, display it now.
        refreshPlaybackUi();
    }

    /**
     * Syncs the seek bar, time texts, track title and play/pause
     * buttons with the state of the audio service.
     */
    private void refreshPlaybackUi()
    {
        // Looked up on every call because onStop nulls seekBar; without the bar nothing else here
        // is updated.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
        {
            return;
        }
        if (audioService != null && isPlayingCurrentPlaylist())
        {
            seekBar.setEnabled(true);
            if (audioService.hasTrack())
            {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced from the service only when there is no title view yet, no
                // status text, or the title shows no-track, so an error or other message already
                // shown stays.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)) == true)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getCurrentPosition();
                // A position of -1 means the service has none, and the time shows 0:00.
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = audioService.getDuration();
                String formatted = duration != -1 ?
                        TimeFormat.format(duration) : "0:00";
                setTotalTimeText(formatted);
                // Starts the one-second progress loop only while playing; the runnable posts
                // itself again while playback continues.
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                seekBar.setProgress(0);
            }
            // The listener is replaced on each call. A user drag seeks only while the service
            // plays this playlist, but the time text follows the thumb in either case.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    if (fromUser && (audioService != null))
                    {
                        if (isPlayingCurrentPlaylist())
                        {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormat.format(progress));
                    }
                }
            });
            updatePlayPauseVisibility(audioService.isPlaying());
        }
        else
        {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseVisibility(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Polls the service once per second through seekBar.postDelayed and posts itself again only
     * while isPlaying is true. It stops after a pause or stop, and refreshPlaybackUi starts it
     * again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null)
            {
                return;
            }
            if (seekBar != null)
            {
                int position = audioService.getCurrentPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Exactly one of play and pause is shown; pause appears only when the caller says playing and
     * the service plays this playlist.
     */
    private void updatePlayPauseVisibility(boolean isPlaying)
    {
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    private void stopBlinking()
    {
        // Nothing happens if the time view was never looked up, since the blinker only acts on
        // that view.
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setCurrentTimeText(String formatted)
    {
        if (currentTimeView == null)
        {
            currentTimeView = ((TextView) findViewById(R.id.time_current));
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(formatted);
        }
    }

    private void setTotalTimeText(String formatted)
    {
        if (totalTimeView == null)
        {
            totalTimeView = ((TextView) findViewById(R.id.time_total));
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(formatted);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void setTrackTitle(String title)
    {
        // Stored before the view lookup, so the text is kept for comparison and saving even when
        // the layout has no title view.
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    private void showToast(String message)
    {
        // Null or empty messages are ignored, which lets callers pass null for "no toast".
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * With no menu item yet, the request is kept in refreshPending and replayed by
     * onCreateOptionsMenu.
     */
    private void showRefreshItem()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        }
        else
        {
            refreshPending = true;
        }
    }

    /**
     * refreshPending is cleared even without a menu item, so a hidden spinner is not replayed
     * later.
     */
    private void hideRefreshItem()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }

    @Override
    protected void onUserLeaveHint()
    {
        // Skips the base class behaviour.
    }

    /**
     * Inflates the music controls, wires the buttons and list, restores the saved dialog and menu
     * state, reads the autoplay request, and then chooses how the playlist is obtained.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio522893_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            // NO_ID leaves the inflated root with the id from its own layout instead of assigning
            // a new one.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout must contain R.id.recycler; later code uses recyclerView without a null
        // check.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1)
        {
            defaultColor = Branding.getAccentColor(this);
        }
        boolean gettingTrackInfo = false;
        // Restores the fields written in onSaveInstanceState under the same keys; a saved
        // pendingItem means a track info lookup was under way.
        if (savedInstanceState != null)
        {
            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 when the extra is missing, which means no autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        reloadPending = false;

        // If the manager is idle, an expandable playlist is loaded from its file, while a fixed
        // one is built from resources at once and shown. If the manager is already busy, its
        // broadcast will deliver the playlist, and only the menu flags and spinner are restored.
        if (!Audio522893_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio522893_track_types, R.array.Audio522893_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;
                // A track info dialog being open or loaded passes 0 as the maximum age instead of
                // 86,400,000 (one day in milliseconds).
                loadPlaylist(trackInfoShowing || gettingTrackInfo ? 0 : 24 * 60 * 60 * 1000);
            }
            else
            {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.storageKey = "Audio522893/playlist_8";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
                        R.array.Audio522893_track_files, R.array.Audio522893_track_titles,
                        R.array.Audio522893_track_descriptions, R.array.Audio522893_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.playOrder = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        }
        else
        {
            // With a saved state these flags were already restored from the bundle; otherwise they
            // are worked out again from the resources.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio522893_track_types, R.array.Audio522893_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio522893_PlaylistManager.isExpanding(this))
            {
                showRefreshItem();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdOptions.Placement.CONTENT);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }
        // -1 asks for theme-based icon colours until onToolbarSwatchReady supplies a swatch.
        applyToolbarColor(-1);
    }

    /**
     * -1 means no background colour was found; the accent colour is passed on either way, and -1
     * there also means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int accentColor)
    {
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(accentColor);
    }

    /**
     * Works out normal and accent icon colours, either from the toolbar theme when the swatch is
     * -1 or from the swatch, and then tints every control. If the theme cannot be resolved, the
     * previous colours are kept.
     */
    private void applyToolbarColor(int swatchAccentColor)
    {
        if (swatchAccentColor == -1)
        {
            int themeId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                normalIconColor = ThemeUtils.getIconColor(ThemeUtils.obtainTheme(this,
                        themeId));
            }
        }
        else
        {
            normalIconColor = swatchAccentColor;
        }
        accentIconColor = normalIconColor;
        int themeId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            accentIconColor = ThemeUtils.getSecondaryIconColor(ThemeUtils.obtainTheme(this,
                    themeId), normalIconColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null)
        {
            playIcon.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null)
        {
            pauseIcon.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(normalIconColor);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null)
        {
            currentTimeText.setTextColor(normalIconColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null)
        {
            prevIcon.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null)
        {
            nextIcon.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
        {
            shuffleIcon.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
        {
            repeatIcon.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null)
        {
            totalTimeText.setTextColor(normalIconColor);
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the accent ("off") colour, SHUFFLE keeps the drawable
     * and uses the normal colour, and any other value falls back to the off look.
     */
    private void updateShuffleIcon(Playlist.PlayOrder playOrder)
    {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            int color;
            switch (playOrder)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentIconColor;
                    break;
                case SHUFFLE:
                    color = normalIconColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the repeat icon in accent, ONE_TRACK the repeat-one icon in normal, and ALL_TRACKS
     * the repeat icon finally tinted normal.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            int color;
            switch (repeatMode)
            {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentIconColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = normalIconColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    color = normalIconColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the order to the local playlist and to the service's playlist, stores it as
     * PLAYLIST_MODE, and shows the optional message.
     */
    private void setShuffleMode(Playlist.PlayOrder playOrder, String message)
    {
        if (playlist != null)
        {
            playlist.playOrder = playOrder;
            if (playOrder == Playlist.PlayOrder.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.playOrder = playOrder;
            // The service copy is reshuffled only when its order differs from the local one, so
            // when both hold the same sequence they keep it; with no local playlist it is always
            // reshuffled.
            if (playOrder == Playlist.PlayOrder.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
            {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(playOrder);
        SharedPreferences sharedPreferences = getModePreferences();
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", playOrder.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * The service, the local playlist and the REPEAT_MODE preference all get the new mode, so
     * getRepeatMode reads it back next time.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences sharedPreferences = getModePreferences();
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // The same listener handles OK and Cancel; callers tell them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The scroll position is saved on every pause, so restoreScrollPosition finds it after
        // recreation.
        saveScrollPosition();
        retainingState = false;
    }

    /**
     * Saves an expandable playlist when the manager is idle, cancels the cache sync, unbinds both
     * services, unregisters the receivers and forgets cached views, so onStart can set all of it
     * up again.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            if (!Audio522893_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a bind still pending, since serviceStarting is set as soon as
        // bindService is called.
        if (serviceBound || serviceStarting)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Nulled so the next lookups find the views again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshItem();
    }

    /**
     * When the manager last finished an expansion the playlist is expanded again; when it last
     * saved, the file is reloaded with a one-day maximum age (86,400,000 ms).
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio522893_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        // The running track info loader is cancelled so its callback does not run against a
        // destroyed activity.
        if (currentTask != null)
        {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdOptions.Placement.CONTENT);
    }

    /**
     * Back from the system write-settings screen: the stored ringtone action is retried if writing
     * is now allowed, or dropped otherwise. super is still called for every request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_MANAGE_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingPosition != -1)
                {
                    setRingtoneWithPermission(pendingRequestCode, pendingPosition);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            // RINGTONE, NOTIFICATION and ALARM double as permission request codes.
            // pendingPosition holds the track position chosen in the context menu.
            case RINGTONE:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Cleared after any result, including codes handled by super.
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    private boolean canWriteSettings()
    {
        // Before Android M this permission does not need a runtime grant, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

    /**
     * Play hands this playlist to the service and starts it at the playlist's current index, or at
     * 0 without a playlist. Prev and next go to the service only when it plays this playlist;
     * otherwise they just move the local cursor and redraw the list.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }
        Intent serviceIntent;
        switch (view.getId())
        {
            case R.id.play:
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    serviceIntent.putExtra("com.mivorio.dev546104.app962101.extra.TRACK_INDEX",
                            (playlist != null ? playlist.getCurrentIndex() : 0));
                    serviceIntent.putExtra("com.mivorio.dev546104.app962101.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null)
                {
                    serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case R.id.prev:
                if (isPlayingCurrentPlaylist())
                {
                    serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingCurrentPlaylist())
                {
                    serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.PlaylistAdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.indicator_shuffle:
            {
                // Any mode other than SEQUENTIAL turns shuffle off.
                Playlist.PlayOrder oldMode = getShuffleMode();
                // Flip mode.
                if (oldMode == Playlist.PlayOrder.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }

            case R.id.indicator_repeat:
            {
                // Cycle through 3 different repeat modes.
                Playlist.RepeatMode oldMode = getRepeatMode();
                // Order: OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, each with its own
                // toast.
                switch (oldMode)
                {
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
                    default:
                        break;
                }
                break;
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * The share item is pinned to the toolbar or removed. The refresh item is kept only when
     * refreshNeeded, and a spinner request that came before the menu existed is replayed here. The
     * base overload receives false as its last argument.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }

            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending)
            {
                showRefreshItem();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entry that matches the current shuffle and repeat modes each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        SubMenu subMenu;
        MenuItem item;
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.PlayOrder playOrder = getShuffleMode();
                int selectedId = playOrder == Playlist.PlayOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem selectedItem = subMenu.findItem(selectedId);
                if (selectedItem != null)
                {
                    selectedItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int selectedId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;
                    case OFF:
                        selectedId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem selectedItem = subMenu.findItem(selectedId);
                if (selectedItem != null)
                {
                    selectedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Keys must match those read in onCreate. The dialog scroll offset is saved only while the
     * info dialog is showing and its view exists.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        if (trackInfoShowing)
        {
            if (trackInfoView != null)
            {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * For the info dialog, copies the saved fields into its views and hides each section whose
     * value is empty. For the progress dialog, starts the loader that fits pendingItem: HTTP for
     * live streams, asset or file metadata otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO)
        {
            if (trackInfoShowing)
            {
                if (trackInfoView != null)
                {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null)
                    {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        {
                            title.setText(trackInfoTitle);
                        }
                        else
                        {
                            title.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artist != null)
                        {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artist != null) artist.setVisibility(View.GONE);
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (album != null)
                        {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (album != null) album.setVisibility(View.GONE);
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (year != null)
                        {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (year != null) year.setVisibility(View.GONE);
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcast != null)
                        {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcast != null) shoutcast.setVisibility(View.GONE);
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (description != null)
                        {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Posted so the scroll runs after the dialog has been laid out;
                                // scrolling earlier would find no content height.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (description != null) description.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            if (pendingItem != null)
            {
                AudioItem item = pendingItem;
                if (item.type.isLiveStream())
                {
                    // A live stream whose URL equals lastFailedUrl is not fetched again; the
                    // dialog opens with empty stream info instead.
                    if (isNewUrl(item.uri))
                    {
                        pendingItem = item;
                        Audio522893$16 callback = new Audio522893$16(this, item);
                        HttpTrackInfoLoader task = new HttpTrackInfoLoader(
                                callback);
                        currentTask = task;
                        task.execute(new String[]
                                {item.uri});
                    }
                    else
                    {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                else
                {
                    pendingItem = item;
                    Audio522893$17 callback = new Audio522893$17(this, item);
                    if (item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(
                                callback);
                        currentTask = task;
                        try
                        {
                            // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null
                            // or empty folder leaves the uri as it is.
                            String fullPath = item.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            if (assetFolder != null && !"".equals(assetFolder))
                            {
                                fullPath = assetFolder + "/" + fullPath;
                            }
                            task
                                    .execute(new AssetFileDescriptor[]{getAssets()
                                            .openFd(fullPath)});
                        }
                        catch (IOException e)
                        {
                            // The asset could not be opened, so the lookup state is cleared and
                            // the UI thread closes the progress dialog and shows a toast.
                            e.printStackTrace();
                            currentTask = null;
                            pendingItem = null;
                            if (uiHandler != null)
                            {
                                uiHandler
                                        .post(new LoadErrorRunnable(item));
                            }
                        }
                    }
                    else
                    {
                        FileMetadataTask task = new FileMetadataTask(callback);
                        currentTask = task;
                        task.execute(new String[]
                                {item.uri});
                    }
                }
            }
            else
            {
                // No item is pending, for example after recreation with nothing saved, so a
                // handler runnable is posted instead of starting a loader.
                if (uiHandler != null)
                {
                    uiHandler.post(new Audio522893$19(this));
                }
            }
        }
    }

    /**
     * The progress dialog can be cancelled, which stops the loader. The info dialog inflates
     * trackInfoView, which onPrepareDialog fills and onSaveInstanceState reads, and both OK and
     * cancel clear trackInfoShowing.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DIALOG_GETTING_TRACK_INFO:

                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface di)
                    {
                        if (currentTask != null)
                        {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;

            case DIALOG_TRACK_INFO:

                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(
                        trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        trackInfoShowing = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        trackInfoShowing = false;
                    }
                }).create();
        }
        return super.onCreateDialog(id);
    }

    /**
     * Repeat items need a playlist, shuffle items do not. Returns true for the handled items that
     * set changed, otherwise the base class decides.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Playlist.RepeatMode repeatMode;
        boolean changed = false;
        Playlist.PlayOrder playOrder;
        Intent shareIntent;
        switch (item.getItemId())
        {
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    changed = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    changed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    changed = true;
                }
                break;

            case R.id.shuffle_mode_off:
                playOrder = Playlist.PlayOrder.SEQUENTIAL;
                setShuffleMode(playOrder, null);
                break;

            case R.id.shuffle_mode_on:
                playOrder = Playlist.PlayOrder.SHUFFLE;
                setShuffleMode(playOrder, null);
                break;

            case R.id.share:
                String message = "";

                // The share text prefers the service's now-playing text plus a shareable URL.
                // Without a track it falls back to the local current item, and with nothing at all
                // to a "listening to" line with the site name.
                if (audioService != null && audioService.hasTrack())
                {
                    String newMessage = audioService.getNowPlayingText();
                    if (newMessage != null && newMessage.length() > 0 &&
                            !newMessage.equals(getString(R.string.no_track)))
                    {
                        message = getString(R.string.listening_to,
                                newMessage);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareableUrl())
                    {
                        if (message.length() > 0)
                        {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                }
                else
                {
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        message = buildNowPlayingText(playlist.getCurrentItem());
                    }
                    else
                    {
                        message = "";
                    }
                }
                if (message.length() == 0)
                {
                    message = getString(
                            R.string.listening_to,
                            Branding.getSiteName(
                                    this, defaultColor));
                }
                shareIntent = new Intent(
                        android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                changed = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                changed = true;
                break;

            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                changed = true;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                changed = true;
                break;
        }
        return changed || super.onOptionsItemSelected(item);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {

        retainingState = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions from the adapter are ignored.
        if (position < 0)
        {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the local cursor, then hands the playlist to the service and sends a play intent for
     * that index. The item is looked up through the adapter, so nothing plays before refreshList
     * has set one up. Binds if not yet bound, otherwise refreshes the controls.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev546104.app962101.extra.TRACK_INDEX", position);
            startService(intent);
            // Cleared so the next title update looks the view up again.
            trackTitleView = null;
            if (!serviceBound)
            {
                serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Each menu item's id is the row position, and its group picks the action. An invalid position
     * adds nothing. Cache items appear only for remote, non-live tracks: cancel while queued or
     * downloading, delete when cached, otherwise both download options.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist == null || !playlist.isValidIndex(position))
        {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(AUDIO_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneAllowed && hasTelephony())
        {
            menu.add(AUDIO_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed)
        {
            menu.add(AUDIO_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed)
        {
            menu.add(AUDIO_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed)
        {
            menu.add(AUDIO_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
        // The cache items that a remote, non-live track's cache state allows.
        if (item != null && item.isRemote() && !item.type.isLiveStream() && audioCacheService != null)
        {
            CacheItem cacheItem = audioCacheService.getCacheItem(item.uri);
            if (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING)
            {
                menu.add(AUDIO_GROUP_CANCEL_ARCHIVE, position, 0, R.string.audio_context_menu_cancel_download);
            }
            else if (cacheItem.cached)
            {
                menu.add(AUDIO_GROUP_DELETE_ARCHIVE, position, 0, R.string.audio_context_menu_delete_download);
            }
            else
            {
                menu.add(AUDIO_GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(AUDIO_GROUP_ARCHIVE, position, 0, R.string.audio_context_menu_download);
            }
        }
    }

    /**
     * The item id carries the row position, so -1 means the item is not one of these rows and goes
     * to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // id is position for all items.
        int id = item.getItemId();
        if (id == -1)
        {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        Intent shareIntent;
        Intent archiveIntent;
        Intent serviceIntent;
        String message;
        switch (groupId)
        {
            case AUDIO_GROUP_TRACK_INFO:
                if (playlist != null)
                {
                    AudioItem currentItem = playlist.getItem(id);
                    if (currentItem != null)
                    {
                        // Only the item is recorded here; showDialog leads to onPrepareDialog,
                        // which starts the loader.
                        pendingItem = currentItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            // Setting a sound first needs write-settings access and then the storage permission;
            // without the first, the user is asked to grant it in system settings.
            case AUDIO_GROUP_RINGTONE:
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(RINGTONE, id);
                    }
                    else
                    {
                        requestWriteSettingsPermission(RINGTONE, id);
                    }
                }
                break;

            case AUDIO_GROUP_NOTIFICATION:
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(NOTIFICATION, id);
                    }
                    else
                    {
                        requestWriteSettingsPermission(NOTIFICATION, id);
                    }
                }
                break;

            case AUDIO_GROUP_ALARM:
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(ALARM, id);
                    }
                    else
                    {
                        requestWriteSettingsPermission(ALARM, id);
                    }
                }
                break;

            case AUDIO_GROUP_SHARE:
                if (shareAllowed)
                {
                    shareIntent = null;
                    if (playlist != null)
                    {
                        AudioItem currentItem = playlist.getItem(id);
                        if (currentItem != null)
                        {
                            message = buildNowPlayingText(currentItem);
                            if (message.length() == 0)
                            {
                                message = getString(
                                        R.string.listening_to,
                                        Branding.getSiteName(
                                                this, defaultColor));
                            }
                            shareIntent = new Intent(
                                    android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
                break;

            case AUDIO_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null)
                {
                    AudioItem currentItem = playlist.getItem(id);
                    if (currentItem != null && currentItem.isRemote() && !currentItem.type.isLiveStream())
                    {
                        // The play intent and the load intent each get their own request code from
                        // RequestCodes.next(). PendingIntents with the same code and matching intents
                        // would otherwise be merged.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = currentItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev546104.app962101.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev546104.app962101.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.mivorio.dev546104.app962101.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra("com.mivorio.dev546104.app962101.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev546104.app962101.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio522893_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.mivorio.dev546104.app962101.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio522893_PlaylistManager.createLoadIntent(this,
                                "Audio522893_playlist.json");
                        // The load intent gets its own request code from RequestCodes.next(),
                        // separate from the play intent's.
                        playIntent.putExtra("com.mivorio.dev546104.app962101.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null)
                        {
                            // Uses the bound cache service when there is one; otherwise a DOWNLOAD
                            // intent starts the service with autoplay on and the same play intent.
                            if (audioCacheService != null)
                            {
                                audioCacheService.startDownload(currentItem.uri, false, true, playPendingIntent);
                            }
                            else
                            {
                                archiveIntent = new Intent("com.mivorio.dev546104.app962101.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                archiveIntent.putExtra("com.mivorio.dev546104.app962101.extra.FROM_URI", currentItem.uri);
                                archiveIntent.putExtra("com.mivorio.dev546104.app962101.extra.AUTOPLAY", true);
                                archiveIntent.putExtra("com.mivorio.dev546104.app962101.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(archiveIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case AUDIO_GROUP_ARCHIVE:
                if (playlist != null)
                {
                    AudioItem currentItem = playlist.getItem(id);
                    if (currentItem != null)
                    {
                        if (currentItem.isRemote() && !currentItem.type.isLiveStream())
                        {
                            // Same two routes as download and play, but without autoplay.
                            AudioCacheService cacheService = audioCacheService;
                            if (cacheService == null)
                            {
                                archiveIntent = new Intent("com.mivorio.dev546104.app962101.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                archiveIntent.putExtra("com.mivorio.dev546104.app962101.extra.FROM_URI", currentItem.uri);
                                archiveIntent.putExtra("com.mivorio.dev546104.app962101.extra.AUTOPLAY", false);

                                startService(archiveIntent);
                            }
                            else
                            {
                                cacheService.downloadFile(currentItem.uri);
                            }
                        }
                    }
                }
                break;

            case AUDIO_GROUP_CANCEL_ARCHIVE:
                if (playlist != null)
                {
                    AudioCacheService cacheService = audioCacheService;
                    if (cacheService != null)
                    {
                        AudioItem currentItem = playlist.getItem(id);
                        if (currentItem != null)
                        {
                            cacheService.cancelDownload(currentItem.uri);
                        }
                    }
                }
                break;

            case AUDIO_GROUP_DELETE_ARCHIVE:
                if (playlist != null)
                {
                    AudioItem currentItem = playlist.getItem(id);
                    if (currentItem != null)
                    {
                        AudioCacheService cacheService = audioCacheService;
                        if (cacheService == null)
                        {
                            archiveIntent = new Intent("com.mivorio.dev546104.app962101.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            archiveIntent.putExtra("com.mivorio.dev546104.app962101.extra.FROM_URI", currentItem.uri);

                            startService(archiveIntent);
                        }
                        else
                        {
                            cacheService.deleteCachedFile(currentItem.uri);
                        }
                    }
                }
                break;

            case AUDIO_GROUP_PLAY_ARCHIVED:
            // Both play groups fall through to the same start-playing path.
            case AUDIO_GROUP_PLAY:
                playTrack(id);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case AUDIO_GROUP_PAUSE:
                if (audioService != null && playlist != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // Pause, stop and reset act on the player only when it holds this playlist and
                    // the position is its current track.
                    if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(id))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;

            case AUDIO_GROUP_STOP:
                if (audioService != null && playlist != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(id))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;

            // For the current track of the player's playlist this seeks to 0 and sets the cache
            // entry's size to 0; for any other row only the size is set to 0, and only with a
            // cache service. The list is redrawn when either happened.
            case AUDIO_GROUP_RESET:
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(id))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemSize(playlist.getUri(id), 0);
                        }
                        changed = true;
                    }
                    else
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemSize(playlist.getUri(id), 0);
                            changed = true;
                        }
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);

        }
        return true;
    }

    /**
     * Records the pending action first so onActivityResult can retry it. OK opens the system
     * write-settings screen for this package, and Cancel, back or any other answer drops the
     * pending action.
     */
    private void requestWriteSettingsPermission(final int type, int position)
    {
        pendingRequestCode = type;
        pendingPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        i.setData(Uri.parse("package:com.mivorio.dev546104.app962101"));
                        startActivityForResult(i, REQUEST_MANAGE_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        });
    }

    /**
     * Builds "title (album, artist, year)" with missing parts left out, plus the URI when it is
     * shareable, wrapped in the listening-to string. Example: title "Song", no album, artist
     * "Band", year "1999" gives "Song (Band, 1999)". With no title the URI alone is used, and an
     * empty result stays empty.
     */
    private String buildNowPlayingText(AudioItem audioItem)
    {
        String message = "";
        if (audioItem != null)
        {
            String title = audioItem.title;
            if (title != null && title.length() > 0)
            {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear)
                {
                    title += " (";
                    if (hasAlbum)
                    {
                        title += album;
                        if (hasArtist)
                        {
                            title += ", " + artist;
                        }
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        title += artist;
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }
                    title += ")";
                }
                if (!audioItem.isShareableUrl())
                {
                    message = title;
                }
                else
                {
                    message = title.length() > 0 ? title + " " : title;
                    message += audioItem.uri;
                }
            }
            else
            {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0)
                {
                    message = audioItem.uri;
                }
            }
        }
        return message.length() > 0 ? getString(R.string.listening_to,
                message) : message;
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
    {
        int resId;
        switch (type)
        {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Refuses with a toast when external storage is not mounted, the position is invalid, the
     * track is a live stream, or a ringtone is asked for on a device without telephony. Otherwise
     * SetRingtoneService receives the item, the playlist folder and the sound type.
     */
    private void setAsSound(int position, int type)
    {
        if (!isExternalStorageMounted())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null)
        {
            AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                }
                else
                {
                    if (!hasTelephony())
                    {
                        if (type == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev546104.app962101.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev546104.app962101.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev546104.app962101.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Records the action and position, and then checks the storage permission. When it is missing,
     * a rationale dialog or a direct request follows, using the action code as the permission
     * request code so onRequestPermissionsResult can map it back. When granted, the sound is set
     * at once and the pending state cleared.
     */
    private void setRingtoneWithPermission(int requestCode, int selectedItem)
    {
        pendingRequestCode = requestCode;
        pendingPosition = selectedItem;
        int checkResult = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (checkResult != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:

                                // Reads pendingRequestCode when the button is pressed, so the code
                                // set at the start of this method is sent.
                                ActivityCompat.requestPermissions(Audio522893.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:

                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;

                            default:

                                pendingRequestCode = -1;
                                pendingPosition = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {

                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        switch (requestCode)
        {
            case RINGTONE:
                setAsSound(selectedItem, RingtoneManager.TYPE_RINGTONE);
                break;
            case NOTIFICATION:
                setAsSound(selectedItem, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ALARM:
                setAsSound(selectedItem, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean hasTelephony()
    {
        TelephonyManager manager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as
        // none.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Keeps the current track of the service when it is playing the same playlist.
    private void setPlaylistFromService(Playlist localPlaylist)
    {
        // When the service holds the same playlist, the local copy takes over the service's
        // current track and playback state before it is handed to the service. A different
        // playlist leaves the service untouched.
        if (audioService != null && localPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.checkState();
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(localPlaylist))
                    {
                        return;
                    }
                    // If the service's index does not point at its current item, the item is
                    // searched for in the local list, first as an item and then by URI. Example:
                    // service index 4 holds another item while the current item is local row 7, so
                    // index becomes 7. An invalid index leaves the local cursor unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = localPlaylist.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = localPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (localPlaylist.isValidIndex(index))
                    {
                        localPlaylist.setCurrentIndex(index);
                    }
                }
                localPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(localPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Audio522893$17 and $18 call this once the file's info is in: the lookup has ended, so its
     * task and item are dropped, as showTrackInfo does.
     */
    void hideProgress()
    {
        currentTask = null;
        pendingItem = null;
    }

    /**
     * The dialog that Audio522893$17 and $18 show next opens at its top, as showTrackInfo's does.
     */
    void clearTrackInfoViews()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Nothing to do before showDialog: onPrepareDialog fills the views from the fields.
     */
    void refreshTrackInfoViews()
    {
    }

    /**
     * False for a null URL or one equal to lastFailedUrl.
     */
    private boolean isNewUrl(String url)
    {
        return (url != null && !url.equals(lastFailedUrl));
    }

    /**
     * Posted to the UI handler when an asset cannot be opened: it closes the progress dialog and
     * names the failing URI in a toast.
     */
    final class LoadErrorRunnable implements Runnable
    {
        private final AudioItem item;

        LoadErrorRunnable(AudioItem audioItem)
        {
            item = audioItem;
        }

        @Override
        public void run()
        {
            removeDialog(DIALOG_GETTING_TRACK_INFO);
            Toast.makeText(Audio522893.this,
                    getString(R.string.error_loading_asset_file, item.uri), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Clears the lookup state straight away, then on the UI thread swaps the progress dialog for
     * the info dialog, filled from the item and stream info and scrolled to the top.
     */
    void showTrackInfo(final AudioItem item,
                               final ShoutcastInfo info)
    {
        currentTask = null;
        pendingItem = null;
        if (uiHandler != null)
        {
            uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * Stream info counts only when it is not the empty instance. It then appends the stream title
     * to the track title after a blank line and lists status, listeners and bitrate; a non-zero
     * status reads as online. Artist, album and year are blanked, so onPrepareDialog hides those
     * sections.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info)
    {
        String shoutcastText;
        if (info != null && info != ShoutcastInfo.empty())
        {
            String nl = System.getProperty("line.separator");
            trackInfoTitle = info.getStreamTitle().length() > 0
                    ? item.title + nl + nl + info.getStreamTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(nl)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(nl)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(nl)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(nl)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * These three codes serve both as pendingRequestCode values and as runtime permission request
     * codes.
     */
    private static final int RINGTONE = 1;
    private static final int NOTIFICATION = 2;
    private static final int ALARM = 3;

    /**
     * Ids for showDialog, onCreateDialog and onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;

    // Context menu groups; the item id is the track position.
    private static final int AUDIO_GROUP_RINGTONE = 1;
    private static final int AUDIO_GROUP_NOTIFICATION = 2;
    private static final int AUDIO_GROUP_ALARM = 3;
    private static final int AUDIO_GROUP_SHARE = 4;
    private static final int AUDIO_GROUP_TRACK_INFO = 6;
    private static final int AUDIO_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int AUDIO_GROUP_ARCHIVE = 12;
    private static final int AUDIO_GROUP_CANCEL_ARCHIVE = 13;
    private static final int AUDIO_GROUP_PLAY_ARCHIVED = 14;
    private static final int AUDIO_GROUP_PLAY = 15;
    private static final int AUDIO_GROUP_PAUSE = 16;
    private static final int AUDIO_GROUP_STOP = 17;
    private static final int AUDIO_GROUP_RESET = 18;
    private static final int AUDIO_GROUP_DELETE_ARCHIVE = 19;

}
