/*
 * Drives a single MediaPlayer through a cycle that starts at onStartCommand or at the static
 * onPlaylistLoaded hook. play picks an index in the current Playlist, and prepare builds a fresh
 * player from an asset, a cached file or a URL. onPrepared starts the player, and onCompletion or
 * onError then lead to the next track, to stop or to fail. Every state change passes through
 * setState, which mirrors the state into the playlist, broadcasts it and sets the notification's
 * foreground status. The static instance lets playlist managers reach the live service, and the
 * pending fields hold a PLAY that arrives before its playlist.
 */
package com.mivorio.dev546104.app962101;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The playback service. It plays the tracks of one Playlist with a MediaPlayer, one at a time,
 * in the playlist's play order and repeat mode. The screens bind to it (onBind gives a
 * ServiceBinder), hand it their playlist, send it the actions of getPlayAction() and the others
 * with startService, and follow it through the local broadcasts STATE_CHANGED,
 * NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR. While a track plays the
 * service is in the foreground with a media notification, which stays while it is paused.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * The constant names travel as strings in the STATE extra of STATE_CHANGED, so receivers
     * compare against these names.
     */
    public enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    private static final String PACKAGE = "com.mivorio.dev546104.app962101";
    private static final String ACTION_PLAY = PACKAGE + ".audio.action.PLAY";
    private static final String ACTION_PAUSE = PACKAGE + ".audio.action.PAUSE";
    private static final String ACTION_STOP = PACKAGE + ".audio.action.STOP";
    private static final String ACTION_NEXT = PACKAGE + ".audio.action.NEXT";
    private static final String ACTION_PREVIOUS = PACKAGE + ".audio.action.PREVIOUS";
    private static final String EXTRA_TRACK_INDEX = PACKAGE + ".extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = PACKAGE + ".extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PACKAGE + ".extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_TITLE = PACKAGE + ".extra.TITLE";
    /**
     * The channel is registered in onCreate on Android O and later, and every playback
     * notification is built on it.
     */
    private static final String CHANNEL_ID = "audio_playback";

    /** The running service, which the playlist managers' hooks reach. */
    private static volatile AudioService instance;

    /** Where, in milliseconds, the next track that PLAY starts begins; PLAY uses it up. */
    public int startPosition;
    /** Whether the next PLAY of the paused track resumes it rather than starting it over. */
    private boolean autoResume = true;

    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";
    /** A PLAY for another screen's playlist waits here until its manager has loaded it. */
    private String pendingPlaylistId;
    /**
     * The index to play once the pending playlist arrives; -1 or any other invalid index makes
     * play start at the first track in play order.
     */
    private int pendingTrackIndex;
    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;

    /** A playlist manager loaded a saved playlist: a PLAY that waits for it plays now. */
    static void onPlaylistLoaded(final Playlist playlist) {
        // The field is read once into a local, so the posted task uses this same service even if
        // instance changes before the task runs.
        final AudioService service = instance;
        if (service != null && playlist != null) {
            // Posting to the main thread puts the check and play on the thread where
            // onStartCommand sets pendingPlaylistId, whichever thread the manager calls from.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Only the playlist awaited by the latest deferred PLAY is played; a load that
                    // finishes for another id, or after a cancelled send, is ignored.
                    if (playlist.id != null && playlist.id.equals(service.pendingPlaylistId)) {
                        service.pendingPlaylistId = null;
                        service.setPlaylist(playlist);
                        service.play(service.pendingTrackIndex);
                    }
                }
            });
        }
    }

    /** A playlist manager expanded the given playlist from its resource arrays and feeds. */
    static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; on older versions NotificationCompat
        // ignores the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // Without a TRACK_INDEX extra the index is -1, which play turns into the first track
            // in play order.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // The load is deferred only when both a playlist id and a load intent arrive and the
            // id differs from the current playlist; otherwise the index applies to the playlist
            // already set.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                // The title extra is shown as the now-playing text while the playlist loads,
                // before any track is prepared.
                setNowPlayingText(intent.getStringExtra(EXTRA_TITLE));
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // Clearing the pending id means a late onPlaylistLoaded for this playlist will
                    // not start playback.
                    pendingPlaylistId = null;
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // PAUSE does nothing while a track is preparing or playback is stopped, because the
            // player is only started in onPrepared.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action) || ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                int index = playlist.getCurrentIndex();
                if (ACTION_NEXT.equals(action)) {
                    playlist.next(Playlist.PlaylistAdvanceReason.MANUAL);
                } else {
                    playlist.previous();
                }
                // If next or previous leaves the index unchanged, the loaded track is not
                // restarted.
                if (playlist.getCurrentIndex() != index) {
                    prepare(playlist.getCurrentItem());
                }
            }
        }
        // START_NOT_STICKY means the system does not restart the service after killing it, so each
        // action must be sent again.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** The track that is loaded, or was last. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Whether a track is preparing, playing or paused. */
    public boolean hasTrack() {
        return player != null;
    }

    /** Whether the loaded track comes over the network. */
    public boolean isStreaming() {
        return player != null && currentItem.isRemote();
    }

    /** The loaded track's length in milliseconds, or -1 before it is prepared. */
    public int getDuration() {
        // MediaPlayer gives a duration only after preparation, so both Preparing and Stopped give
        // -1.
        return isPlaying() || isPaused() ? player.getDuration() : -1;
    }

    /** The playing or paused position in milliseconds, or -1. */
    public int getCurrentPosition() {
        return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
    }

    /** Moves a playing or paused track to the position and broadcasts POSITION_CHANGED. */
    public void seekTo(int position) {
        if (isPlaying() || isPaused()) {
            player.seekTo(position);
            Intent intent = new Intent(PACKAGE + ".broadcast.POSITION_CHANGED");
            intent.putExtra(PACKAGE + ".extra.SEEK_POSITION", position);
            broadcast(intent);
        }
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist the defaults OFF and SEQUENTIAL are reported, and setRepeatMode has
        // nothing to change.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.PlayOrder getPlayOrder() {
        return playlist != null ? playlist.playOrder : Playlist.PlayOrder.SEQUENTIAL;
    }

    /**
     * Plays the track at index, or without a valid index the first in play order. The paused
     * current track resumes unless setAutoResume(false) came before.
     */
    private void play(int index) {
        // An empty or missing playlist makes PLAY do nothing, and autoResume stays as it was.
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // The current index is reset to -1 before next, and that is how the first track in
            // play order is reached.
            playlist.setCurrentIndex(-1);
            playlist.next(Playlist.PlaylistAdvanceReason.MANUAL);
            index = playlist.getCurrentIndex();
        }
        // Resuming needs the same index and the same uri and title at that index, so a playlist
        // changed under the paused player starts the new track instead of resuming the old one.
        if (autoResume && isPaused() && playlist.isCurrentIndex(index)
                && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            // The index is set before prepare, so the notification's actions carry the new track's
            // index.
            playlist.setCurrentIndex(index);
            prepare(playlist.getItem(index));
        }
        // Resetting autoResume here limits setAutoResume(false) to the one PLAY that follows it.
        autoResume = true;
    }

    /** Loads the track into a new player, which starts once prepared. */
    private void prepare(AudioItem item) {
        // Releasing first means at most one player exists; a track that is still preparing is
        // dropped along with it.
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // TRACK_CHANGED is sent before the data source is set, so it fires even for a track that
        // then fails.
        broadcast(new Intent(PACKAGE + ".broadcast.TRACK_CHANGED"));
        setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        // A track whose file is in the screens' offline cache (audio_cache.dat) plays from that file.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        // The cache is consulted for every item, but its path is used only for non-asset items
        // whose cached file still exists on disk; otherwise the track streams from its uri.
        String cachedPath = cache != null && cache.isCached(item.uri) ? cache.getPath(item.uri) : null;
        try {
            if (item.isAsset()) {
                // Assets are looked up under the playlist's folder, e.g. folder tracks and uri
                // intro.mp3 open tracks/intro.mp3.
                AssetFileDescriptor asset = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                asset.close();
            } else if (cachedPath != null && new File(cachedPath).exists()) {
                player.setDataSource(cachedPath);
            } else {
                player.setDataSource(item.uri);
            }
            // prepareAsync returns at once, and onPrepared or onError continues later through the
            // listeners registered above.
            player.prepareAsync();
            setState(PlaybackState.Preparing);
        } catch (IOException e) {
            // A data source that cannot be opened is reported the same way as a player error.
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // startPosition is applied to one prepared track only and then cleared, so the tracks that
        // follow start at zero.
        if (startPosition > 0) {
            mediaPlayer.seekTo(startPosition);
        }
        startPosition = 0;
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    /**
     * A finished track: under ONE_TRACK it plays again; otherwise the next in play order plays,
     * which after the last is the first under ALL_TRACKS, and under OFF playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (playlist.repeatMode != Playlist.RepeatMode.ONE_TRACK) {
            // Comparing the index before and after next detects the end of the list: if next did
            // not move under OFF, playback stops instead of replaying the last track.
            int index = playlist.getCurrentIndex();
            playlist.next(Playlist.PlaylistAdvanceReason.MANUAL);
            if (playlist.getCurrentIndex() == index && playlist.repeatMode == Playlist.RepeatMode.OFF) {
                stop();
                return;
            }
        }
        // Under ONE_TRACK the index is left alone, so the current item is prepared again from the
        // start.
        prepare(playlist.getCurrentItem());
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        // Returning true tells MediaPlayer the error is handled, so onCompletion is not called
        // afterwards.
        return true;
    }

    /** The track cannot be played: playback stops, then ERROR carries the message. */
    private void fail() {
        String message = getString(R.string.error_playing_track, nowPlayingText);
        releasePlayer();
        setState(PlaybackState.Stopped);
        Intent intent = new Intent(PACKAGE + ".broadcast.ERROR");
        intent.putExtra(PACKAGE + ".extra.ERROR_MESSAGE", message);
        broadcast(intent);
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // stopSelf ends the started service; onDestroy then runs only once no client is still
        // bound.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text != null ? text : "";
        Intent intent = new Intent(PACKAGE + ".broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(PACKAGE + ".extra.NOW_PLAYING_TEXT", nowPlayingText);
        broadcast(intent);
    }

    /** Records the state in the playlist, broadcasts it and shows or removes the notification. */
    private void setState(PlaybackState state) {
        this.state = state;
        if (playlist != null) {
            playlist.playerState = state;
        }
        Intent intent = new Intent(PACKAGE + ".broadcast.STATE_CHANGED");
        intent.putExtra(PACKAGE + ".extra.STATE", state.name());
        intent.putExtra(PACKAGE + ".extra.PLAYER_TYPE", 0);
        broadcast(intent);
        if (state == PlaybackState.Stopped) {
            // Stopped removes the notification together with the foreground status.
            stopForeground(true);
        } else if (state == PlaybackState.Paused) {
            // Paused leaves the foreground but keeps the notification, then reposts it so its
            // middle button becomes Play and, no longer ongoing, it can be swiped away.
            stopForeground(false);
            notificationManager.notify(R.id.audio_playback_notification, buildNotification());
        } else {
            // Preparing and Playing keep the service in the foreground; calling startForeground
            // again replaces the notification.
            startForeground(R.id.audio_playback_notification, buildNotification());
        }
    }

    /** Shows the now-playing text; a tap opens the playlist's screen, and its buttons control playback. */
    private Notification buildNotification() {
        // The playlist id is used as the class name of the activity to open, and fromNotification
        // marks that launch.
        Intent screen = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setContentIntent(PendingIntent.getActivity(this, 0, screen,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(!isPaused())
                .setShowWhen(false)
                .addAction(android.R.drawable.ic_media_previous, getString(R.string.previous), actionIntent(ACTION_PREVIOUS));
        if (isPaused()) {
            builder.addAction(android.R.drawable.ic_media_play, getString(R.string.play), actionIntent(ACTION_PLAY));
        } else {
            builder.addAction(android.R.drawable.ic_media_pause, getString(R.string.pause), actionIntent(ACTION_PAUSE));
        }
        return builder.addAction(android.R.drawable.ic_media_next, getString(R.string.next), actionIntent(ACTION_NEXT))
                .build();
    }

    private PendingIntent actionIntent(String action) {
        Intent intent = new Intent(action, null, this, AudioService.class);
        // Each action carries the current index, so PLAY from the paused notification names the
        // same track and play resumes it.
        intent.putExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        // Request code 0 is shared, but the actions differ, so each button gets its own
        // PendingIntent; FLAG_UPDATE_CURRENT refreshes its index extra.
        return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void broadcast(Intent intent) {
        // CATEGORY_DEFAULT is added to every broadcast, so a receiver's filter must list that
        // category for the intent to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }
}
