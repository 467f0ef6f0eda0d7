/*
 * Ties a list screen to two background services. onCreate asks Audio523159_PlaylistManager to load
 * the saved playlist. PlaylistManagerReceiver then shows what the manager broadcasts back, or asks
 * for an expansion. showPlaylist swaps in AudioService's own copy when the service already plays
 * the same list. syncPlayerUi keeps the controls and rows in step: it reads the bound service and
 * reposts progressRunnable every second while a track plays. The info lookup passes pendingItem,
 * infoTask and the info fields through onContextItemSelected, onPrepareDialog and handleInfo in
 * that order, and receivers and the binding exist only between onStart and onStop.
 */
package com.mivorio.dev546104.app962101;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;

/**
 * This screen shows one playlist in a RecyclerView, with music controls underneath. Its playlist
 * manager loads the playlist that it saved, or else expands the resource arrays and the podcast
 * feed into one and saves it. The screen binds to AudioService between onStart and onStop and
 * follows it and the manager through local broadcasts. A row's context menu offers the track
 * info: dialog 3 waits while ErrorToastTask, ShowInfoTask, InfoDownloadListener or
 * InfoMetadataCallback get it, and dialog 2 shows it.
 */
public class Audio523159 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener {

    /**
     * The LOAD and EXPAND requests carry the same name, so a playlist saved after expanding is the
     * one that the next LOAD finds.
     */
    private static final String PLAYLIST_FILENAME = "Audio523159_playlist.json";
    /**
     * Extra keys and broadcast actions are built by appending a name to these prefixes, for
     * example AUDIO_BROADCAST + "ERROR"; the receivers compare against the same concatenations.
     */
    private static final String MANAGER_EXTRA = "com.mivorio.dev546104.app962101.PlaylistManager.extra.";
    private static final String AUDIO_BROADCAST = "com.mivorio.dev546104.app962101.broadcast.";
    private static final String AUDIO_EXTRA = "com.mivorio.dev546104.app962101.extra.";

    /**
     * Static, so every instance of the screen shares one checker.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    protected RecyclerView recyclerView;
    /**
     * Null until the manager answers. While the service plays this list, it holds the service's
     * own object, so index changes made by the service show here.
     */
    private Playlist playlist;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Null before the connection arrives and after the service's process goes away. onStop does
     * not clear it, so a reference from an earlier binding can remain until the next connection.
     */
    private AudioService audioService;
    /**
     * Set from bindService's result, so a failed bind stays false and the next onStart tries
     * again.
     */
    private boolean serviceBound;
    private LocalBroadcastManager broadcastManager;
    /**
     * A non-null receiver also marks it as registered; onStart and onStop test these fields to
     * register and unregister exactly once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Created on the main thread, so posted runnables run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * These fill dialog 2 through buildInfoMessage. While it shows they are saved in
     * onSaveInstanceState, so that the dialog that Android restores shows them again.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    boolean showingInfo;
    /**
     * The track whose info dialog 3 waits for. It is not saved: dialog 3 restored after the
     * screen was recreated finds no item and gives the error toast.
     */
    private AudioItem pendingItem;
    /**
     * Set by onPrepareDialog, cancelled by onDestroy and by cancelling dialog 3.
     * clearPendingLookup drops the reference without cancelling the task.
     */
    private TrackInfoLoader infoTask;
    /**
     * The live stream whose server gave no statistics page last time; its info is not asked for
     * again, and the dialog shows the title only.
     */
    volatile String lastFailedUrl;
    /**
     * Inflated once and reused, so every dialog 2 shows the same view that buildInfoMessage
     * refills.
     */
    private View infoView;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio523159_activity_title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio523159_activity_title);

        // The controls live in the inflated layout, so the stub must be inflated before the
        // findViewById calls below, which would otherwise return null.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        controlsStub.setLayoutResource(R.layout.music_controls);
        controlsStub.inflate();
        playButton = (ImageButton) findViewById(R.id.play);
        playButton.setOnClickListener(this);
        pauseButton = (ImageButton) findViewById(R.id.pause);
        pauseButton.setOnClickListener(this);
        findViewById(R.id.prev).setOnClickListener(this);
        findViewById(R.id.next).setOnClickListener(this);
        titleView = (TextView) findViewById(R.id.track_title);
        currentTimeView = (TextView) findViewById(R.id.time_current);
        totalTimeView = (TextView) findViewById(R.id.time_total);
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // The controls lie on the toolbar's colour, so their texts take the icon colour of the
        // toolbar's theme.
        int toolbarThemeResId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
        // A result of 0 means the theme has no toolbar theme, and the texts keep their layout
        // colours.
        if (toolbarThemeResId != 0) {
            int iconColor = ThemeUtils.getIconColor(ThemeUtils.obtainTheme(this, toolbarThemeResId));
            titleView.setTextColor(iconColor);
            currentTimeView.setTextColor(iconColor);
            totalTimeView.setTextColor(iconColor);
        }
        // This screen plays its tracks in order, without shuffle or repeat.
        findViewById(R.id.indicator_shuffle).setVisibility(View.GONE);
        findViewById(R.id.indicator_repeat).setVisibility(View.GONE);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress set from code comes here too, with fromUser false.
                if (fromUser && isPlayingCurrentPlaylist()) {
                    // A drag while the service plays another list or no list moves the bar only;
                    // the next syncPlayerUi puts it back.
                    audioService.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter starts without a playlist; showPlaylist hands it one once the manager has
        // answered.
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, null, R.layout.audio_list_row_audio523159));

        // The info fields are saved only while dialog 2 shows, so otherwise they come back as
        // null.
        if (savedInstanceState != null) {
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        }

        // The manager answers with a broadcast to the receiver that onStart registers. Without a
        // maximum age, a saved playlist older than a day counts as stale, so the feed is read
        // again.
        Intent intent = new Intent("com.mivorio.dev546104.app962101.Audio523159.PlaylistManager.action.LOAD", null, this,
                Audio523159_PlaylistManager.class);
        // With only a file name given, the manager answers with PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED, which PlaylistManagerReceiver handles.
        intent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILENAME);
        startService(intent);

        // The volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Guarded so that a second onStart without an onStop in between does not bind twice.
        if (!serviceBound) {
            // Bound from here on, so that onStop unbinds even before the service has connected.
            serviceBound = bindService(new Intent(this, AudioService.class), serviceConnection, BIND_AUTO_CREATE);
        }
        // All four service actions share one receiver, which ignores them unless the service plays
        // this screen's list.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(AUDIO_BROADCAST + "STATE_CHANGED");
            filter.addAction(AUDIO_BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
            filter.addAction(AUDIO_BROADCAST + "POSITION_CHANGED");
            filter.addAction(AUDIO_BROADCAST + "ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            String prefix = Audio523159_PlaylistManager.getActionPrefix();
            IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
            filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        // Draws the controls at once from whatever service is held; onServiceConnected draws them
        // again when the binding completes.
        syncPlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Stops the one-second refresh while the screen is hidden; onStart's syncPlayerUi posts it
        // again if a track plays.
        handler.removeCallbacks(progressRunnable);
    }

    @Override
    public void onDestroy() {
        // A running lookup is cancelled and its track dropped before the screen goes, so none of
        // it is left pointing at this instance.
        if (infoTask != null) {
            infoTask.cancel(true);
        }
        clearPendingLookup();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The failed stream is kept across recreation, so its statistics page is not asked for
        // again.
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingInfo);
        if (showingInfo) {
            outState.putString("TrackInfoTitle", infoTitle);
            outState.putString("TrackInfoArtist", infoArtist);
            outState.putString("TrackInfoAlbum", infoAlbum);
            outState.putString("TrackInfoYear", infoYear);
            outState.putString("TrackInfoShoutcast", infoShoutcast);
            outState.putString("TrackInfoDescription", infoDescription);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * The service must be bound and hold this screen's playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        // Every control that talks to the service checks this first, so the screen never commands
        // the service while it plays another list.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Shows a playlist from the manager. While the service holds this screen's playlist, its copy
     * is kept, with its current track.
     */
    private void showPlaylist(Playlist loadedPlaylist) {
        playlist = loadedPlaylist;
        // For example, when the manager reloads the list while the service plays track 3 of the
        // same list, the service's object is shown, with track 3 marked.
        if (isPlayingCurrentPlaylist()) {
            playlist = audioService.getPlaylist();
        }
        ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
        syncPlayerUi();
    }

    /**
     * Asks the manager to expand the resource arrays and the feed into the playlist and to save
     * it. The playlist to expand goes through the manager's static slot, so it is set first.
     */
    private void expandPlaylist() {
        // The expander names this screen's class and a playlist path. The manager fills the
        // resulting playlist from the four resource arrays below.
        Audio523159_PlaylistManager.setSharedPlaylist(
                new Playlist.PlaylistExpander(getClass().getName(), "Audio523159/playlist_0").build());
        Intent intent = new Intent("com.mivorio.dev546104.app962101.Audio523159.PlaylistManager.action.EXPAND",
                null, this, Audio523159_PlaylistManager.class);
        intent.putExtra(MANAGER_EXTRA + "FILES_RES_ID", R.array.Audio523159_track_files);
        intent.putExtra(MANAGER_EXTRA + "TITLES_RES_ID", R.array.Audio523159_track_titles);
        intent.putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio523159_track_descriptions);
        intent.putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio523159_track_types);
        intent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILENAME);
        intent.putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    /**
     * Play hands this playlist to the service and resumes its paused track or starts its current
     * one. Previous and next go through the service while it plays this playlist; otherwise they
     * move the current track of the list.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.play) {
            // Nothing happens until both the service is bound and the playlist has loaded.
            if (audioService != null && playlist != null) {
                // The service gets the list before the play request, so TRACK_INDEX refers to this
                // list's tracks.
                audioService.setPlaylist(playlist);
                startService(new Intent(audioService.getPlayAction(), null, this, AudioService.class)
                        .putExtra(AUDIO_EXTRA + "TRACK_INDEX", playlist.getCurrentIndex()));
            }
        } else if (id == R.id.pause) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPauseAction(), null, this, AudioService.class));
            }
        } else if (id == R.id.prev || id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                String action = id == R.id.prev ? audioService.getPreviousAction() : audioService.getNextAction();
                startService(new Intent(action, null, this, AudioService.class));
            } else if (playlist != null) {
                if (id == R.id.prev) {
                    playlist.previous();
                } else {
                    playlist.next(Playlist.PlaylistAdvanceReason.MANUAL);
                }
                refreshLists();
            }
        }
    }

    /**
     * A tapped track starts over, even when it is the paused one.
     */
    @Override
    public final void onItemClick(int position) {
        // isValidIndex drops taps on a position that a reloaded list no longer has.
        if (audioService != null && playlist != null && playlist.isValidIndex(position)) {
            audioService.setPlaylist(playlist);
            audioService.setAutoResume(false);
            startService(new Intent(audioService.getPlayAction(), null, this, AudioService.class)
                    .putExtra(AUDIO_EXTRA + "TRACK_INDEX", position));
        }
    }

    /**
     * Group 6 is the track info; the item id is the track's position.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Before the playlist loads, or for a position it lacks, the menu stays empty.
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Items of other groups go on to the superclass.
        if (menuItem.getGroupId() != 6) {
            return super.onContextItemSelected(menuItem);
        }
        // Set before showDialog, because preparing dialog 3 starts the lookup. A track that has
        // gone from the list leaves it null, which gives the error toast.
        pendingItem = playlist != null ? playlist.getItem(menuItem.getItemId()) : null;
        // onCreateDialog and onPrepareDialog run inside this call, so pendingItem is read there.
        showDialog(3);
        return true;
    }

    /**
     * Dialog 2 shows the track info that buildInfoMessage filled in; dialog 3 waits for it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // The Activity keeps a created dialog and reuses it, so this branch builds dialog 2 only
        // once. handleInfo refills the shared infoView before each showDialog(2), and that is how
        // later tracks appear.
        if (id == 2) {
            buildInfoMessage();
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(infoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Clearing the flag on both OK and cancel stops onSaveInstanceState
                            // from keeping info for a dialog that is gone.
                            showingInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingInfo = false;
                        }
                    })
                    .create();
        } else if (id == 3) {
            // Indeterminate, because no lookup reports progress.
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // The lookup is dropped, so no late answer opens dialog 2.
                    if (infoTask != null) {
                        // Cancelling the task and clearing pendingItem together keep a late answer
                        // from reaching handleInfo with this lookup's track.
                        infoTask.cancel(true);
                    }
                    clearPendingLookup();
                    // Removing the dialog makes the next showDialog(3) build it afresh.
                    removeDialog(3);
                }
            });
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Preparing dialog 3 starts the lookup of the pending track's info: a live stream's
     * statistics page, or the tags of a bundled or remote file.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Only dialog 3 starts a lookup; dialog 2 was filled before it was shown.
        if (id != 3) {
            return;
        }
        AudioItem item = pendingItem;
        // Missing after recreation, since pendingItem is not saved, or when the chosen position
        // has left the list.
        if (item == null) {
            // Posted, so that dialog 3 is removed after it has been prepared.
            handler.post(new ErrorToastTask(this));
        } else if (item.type.isLiveStream()) {
            // A stream that failed last time goes straight to its title and description, with no
            // network request.
            if (item.uri.equals(lastFailedUrl)) {
                handler.post(new ShowInfoTask(this, item));
            } else {
                // Kept in infoTask so that cancelling dialog 3 or destroying the screen can stop
                // it.
                HttpTrackInfoLoader task = new HttpTrackInfoLoader(new InfoDownloadListener(this, item));
                infoTask = task;
                task.execute(item.uri);
            }
        } else if (item.isAsset()) {
            AssetInfoTask task = new AssetInfoTask(new InfoMetadataCallback(this, item));
            infoTask = task;
            try {
                // Bundled files sit under the playlist's folder; a folder "f" and a uri "a.mp3"
                // open the asset "f/a.mp3". AssetInfoTask closes the descriptor.
                task.execute(getAssets().openFd(playlist.folder + "/" + item.uri));
            } catch (IOException e) {
                // An asset that cannot be opened has no tags to read: its title and description
                // show.
                e.printStackTrace();
                handler.post(new ShowInfoTask(this, item));
            }
        } else {
            // Any other track, neither a live stream nor bundled, has its uri handed to
            // FileMetadataTask.
            FileMetadataTask task = new FileMetadataTask(new InfoMetadataCallback(this, item));
            infoTask = task;
            task.execute(item.uri);
        }
    }

    /**
     * InfoDownloadListener hands over a live stream's figures, or ShoutcastInfo.empty() when its
     * server gave none; then the dialog shows the title and description only.
     */
    void handleInfo(AudioItem item, ShoutcastInfo info) {
        // Dialog 3 is removed rather than dismissed, so the next lookup creates a new one.
        removeDialog(3);
        clearPendingLookup();
        infoTitle = item.title;
        infoShoutcast = "";
        // The comparison is by reference, so only the very object that ShoutcastInfo.empty()
        // returns counts as no figures.
        if (info != ShoutcastInfo.empty()) {
            // A title "Radio" and song "Song" give "Radio", two line separators, then "Song".
            String separator = System.getProperty("line.separator");
            if (info.getStreamTitle().length() > 0) {
                infoTitle = item.title + separator + separator + info.getStreamTitle();
            }
            // A status of 0 reads as offline, and any other value as online. The counts fill the
            // format arguments of the listener and bitrate strings, one line each.
            infoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online :
                            R.string.metadata_status_offline) + separator +
                    getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners) + separator +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) + separator +
                    getString(R.string.metadata_max_listeners, info.maxListeners) + separator +
                    getString(R.string.metadata_bitrate, info.bitrate);
        }
        // A stream has no tags, so these are emptied, and values from an earlier file lookup do
        // not show in this dialog.
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = item.description;
        // The view is refilled before showDialog(2), because a dialog 2 that already exists is not
        // created again, and its view would otherwise keep the previous track.
        buildInfoMessage();
        // Set before the dialog shows, so that a recreation while it is open saves these fields.
        showingInfo = true;
        showDialog(2);
    }

    /**
     * The lookup has ended: its task and track are dropped.
     */
    void clearPendingLookup() {
        // The task itself is not cancelled here; callers that need it stopped cancel it first.
        infoTask = null;
        pendingItem = null;
    }

    /**
     * Redraws the rows, so that the current track's mark follows the playlist.
     */
    void refreshLists() {
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Fills dialog 2's view from the info fields. A section shows only with a non-empty value;
     * a track without a title shows the no-title text. The view scrolls back to its top.
     */
    void buildInfoMessage() {
        // A null or empty title shows the no-title text instead, so the title line is never blank.
        if (infoView == null) {
            infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        }
        ((TextView) infoView.findViewById(R.id.title_text)).setText(infoTitle != null && infoTitle.length() > 0 ?
                infoTitle : getString(R.string.track_has_no_title));
        showInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, infoArtist);
        showInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, infoAlbum);
        showInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, infoYear);
        showInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, infoShoutcast);
        showInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text, infoDescription);
        // Scrolls back to the top so that a long description from the last track does not leave
        // the view scrolled part way.
        infoView.findViewById(R.id.scrollview).scrollTo(0, 0);
    }

    private void showInfoSection(int headingId, int lineId, int textId, String value) {
        // A null or empty value hides the heading, the divider line and the text together.
        int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
        infoView.findViewById(headingId).setVisibility(visibility);
        infoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) infoView.findViewById(textId);
        textView.setText(value);
        textView.setVisibility(visibility);
    }

    /**
     * Shows the service's track, time and state while it plays this playlist, and a stopped look
     * otherwise. While a track plays, progressRunnable moves the time on every second.
     */
    private void syncPlayerUi() {
        // Without a track in the service, the screen shows the stopped look even while the service
        // holds this list.
        boolean current = isPlayingCurrentPlaylist() && audioService.hasTrack();
        boolean playing = current && audioService.isPlaying();
        // Exactly one of Play and Pause is visible at a time.
        playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        titleView.setText(current ? audioService.getNowPlayingText() : getString(R.string.no_track));
        // Both are -1 while a track prepares.
        int duration = current ? Math.max(audioService.getDuration(), 0) : 0;
        // With getDuration at -1, duration becomes 0, so the bar spans nothing and both times read
        // as zero until the track is prepared.
        seekBar.setEnabled(current);
        seekBar.setMax(duration);
        totalTimeView.setText(TimeFormat.format(duration));
        showPosition(current ? Math.max(audioService.getCurrentPosition(), 0) : 0);
        // The pending refresh is removed before any new post, so at most one is queued. Each run
        // calls this method again, giving a one-second loop that stops once playback stops or
        // onStop removes it.
        handler.removeCallbacks(progressRunnable);
        if (playing) {
            handler.postDelayed(progressRunnable, 1000L);
        }
    }

    private void showPosition(int position) {
        seekBar.setProgress(position);
        currentTimeView.setText(TimeFormat.format(position));
    }

    /**
     * Declared after the methods that use it; as a field initializer it is set when the instance
     * is built, before any lifecycle call.
     */
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            syncPlayerUi();
        }
    };

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service object, which the screen calls
            // directly from here on.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // With a playlist already loaded, showPlaylist can now adopt the service's copy of it;
            // otherwise only the controls are redrawn.
            if (playlist != null) {
                showPlaylist(playlist);
            } else {
                syncPlayerUi();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The service's process has gone; the binding stays until onStop.
            audioService = null;
        }
    };

    /**
     * Follows the service while it plays this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts about another playlist are ignored, so another screen's playback does not
            // change these controls.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            String action = intent.getAction();
            if ((AUDIO_BROADCAST + "STATE_CHANGED").equals(action)) {
                syncPlayerUi();
                refreshLists();
            } else if ((AUDIO_BROADCAST + "NOW_PLAYING_TEXT_CHANGED").equals(action)) {
                // Only the title changes here; the buttons and times wait for the next state
                // change or refresh.
                titleView.setText(intent.getStringExtra(AUDIO_EXTRA + "NOW_PLAYING_TEXT"));
            } else if ((AUDIO_BROADCAST + "POSITION_CHANGED").equals(action)) {
                // The time jumps to the new position at once instead of waiting for the next
                // one-second refresh.
                showPosition(intent.getIntExtra(AUDIO_EXTRA + "SEEK_POSITION", 0));
            } else if ((AUDIO_BROADCAST + "ERROR").equals(action)) {
                titleView.setText(intent.getStringExtra(AUDIO_EXTRA + "ERROR_MESSAGE"));
            }
        }
    }

    /**
     * A playlist that the manager loaded or expanded is shown; one that it could not load is
     * expanded.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String prefix = Audio523159_PlaylistManager.getActionPrefix();
            // The playlist is not carried by the broadcast but read from the manager's static
            // slot. A null slot leaves the screen as it is.
            if ((prefix + "broadcast.PLAYLIST_LOADED").equals(action)
                    || (prefix + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                Playlist managedPlaylist = Audio523159_PlaylistManager.getSharedPlaylist();
                if (managedPlaylist != null) {
                    showPlaylist(managedPlaylist);
                }
            } else if ((prefix + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // The expansion answers with PLAYLIST_EXPANDED, which the branch above then shows.
                expandPlaylist();
            }
        }
    }
}
