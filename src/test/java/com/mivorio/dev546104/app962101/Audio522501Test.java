package com.mivorio.dev546104.app962101;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Audio522501's jobs with the real AudioService and playlist manager, run by the start command's
 * host (StartApp.serveAudio and runServices), whose tracks are: Placeholder tone (asset), Remote
 * tone (30 s), Live stream, Episode 3 (gone), Episode 2 (10 s), Episode 1 (5 s).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class Audio522501Test {

    private HttpServer server;
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        server = StartApp.serveAudio();
        service = StartApp.audioService;
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static Audio522501 open() throws Exception {
        ActivityController<Audio522501> controller = Robolectric.buildActivity(Audio522501.class).setup().visible();
        StartApp.runServices();
        return controller.get();
    }

    private static View row(Audio522501 activity, int position) {
        return activity.recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Taps the view and lets the services run. */
    private static void tap(View view) throws Exception {
        view.performClick();
        StartApp.runServices();
    }

    private static void menu(Audio522501 activity, int id) throws Exception {
        shadowOf(activity).clickMenuItem(id);
        StartApp.runServices();
    }

    private static String shared(Audio522501 activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void opensWithThePlaylistThatItsManagerExpanded() throws Exception {
        Audio522501 activity = open();
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        String titles = "";
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles += text(row(activity, i), R.id.title) + ";";
        }
        assertEquals("Placeholder tone;Remote tone;Live stream;Episode 3;Episode 2;Episode 1;", titles);
        assertEquals(PlaylistStatus.SAVED, Audio522501_PlaylistManager.readStatus(activity));
        assertEquals("No track", text(activity.getWindow().getDecorView(), R.id.track_title));
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsDriveTheService() throws Exception {
        Audio522501 activity = open();
        View screen = activity.getWindow().getDecorView();
        tap(row(activity, 1));
        assertEquals(AudioService.PlaybackState.Preparing, service.getPlaybackState());
        assertEquals("Remote tone", text(screen, R.id.track_title));
        idle(2200);
        assertTrue(service.isPlaying());
        assertEquals("0:02 0:30", text(screen, R.id.time_current) + " " + text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, row(activity, 1).findViewById(R.id.now_playing).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("Remote tone", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));

        tap(screen.findViewById(R.id.pause));
        assertTrue(service.isPaused());
        int pausedAt = service.getCurrentPosition();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        idle(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        idle(500);
        assertEquals(View.VISIBLE, time.getVisibility());

        tap(screen.findViewById(R.id.play));
        assertTrue(service.isPlaying());
        assertTrue(service.getCurrentPosition() - pausedAt < 500);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 20000, true);
        idle(0);
        assertEquals(20000, service.getCurrentPosition());
        assertEquals("0:20", text(screen, R.id.time_current));

        tap(screen.findViewById(R.id.next));
        assertEquals("Live stream", service.getCurrentItem().title);
        tap(screen.findViewById(R.id.prev));
        idle(200);
        assertEquals("Remote tone", text(screen, R.id.track_title));
        assertTrue(service.getCurrentPosition() < 1000);

        menu(activity, R.id.stop);
        assertTrue(service.isStopped());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void repeatAndShuffleFromIndicatorsAndMenuDecideWhatFollowsAndPersist() throws Exception {
        Audio522501 activity = open();
        View screen = activity.getWindow().getDecorView();
        tap(screen.findViewById(R.id.indicator_repeat));
        tap(screen.findViewById(R.id.indicator_repeat));
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        tap(row(activity, 5));
        idle(5200);
        assertEquals("Placeholder tone", service.getCurrentItem().title);

        menu(activity, R.id.repeat_mode_off);
        tap(row(activity, 5));
        idle(5200);
        assertTrue(service.isStopped());
        assertEquals("Episode 1", service.getCurrentItem().title);

        menu(activity, R.id.shuffle_mode_on);
        assertEquals(Playlist.PlayOrder.SHUFFLE, service.getPlayOrder());
        tap(screen.findViewById(R.id.indicator_shuffle));
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        menu(activity, R.id.repeat_mode_single);

        Audio522501 reopened = open();
        assertTrue(shadowOf(reopened).getOptionsMenu().findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(shadowOf(reopened).getOptionsMenu().findItem(R.id.shuffle_mode_off).isChecked());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
    }

    @Test
    public void shareTellsWhatIsPlayingAndGotoCurrentTrackSaysThereIsNone() throws Exception {
        Audio522501 activity = open();
        tap(row(activity, 1));
        menu(activity, R.id.share);
        assertEquals("Listening to Remote tone http://127.0.0.1:8765/remote.wav", shared(activity));

        row(activity, 4).performLongClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        items.performItemClick(null, items.getCount() - 1, 0);
        assertEquals("Listening to Episode 2 (Host, Loopback podcast, 2024) http://127.0.0.1:8765/ep2.wav",
                shared(activity));

        menu(activity, R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshShowsProgressUntilExpandedOrFailed() throws Exception {
        Audio522501 activity = open();
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        StartApp.runServices();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(PlaylistStatus.SAVED, Audio522501_PlaylistManager.readStatus(activity));

        server.stop(0);
        server = null;
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        StartApp.runServices();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio522501_PlaylistManager.readStatus(activity));
        assertEquals(6, activity.recyclerView.getAdapter().getItemCount());
    }

    @Test
    public void aTrackThatCannotBePlayedShowsTheServicesError() throws Exception {
        Audio522501 activity = open();
        tap(row(activity, 3));
        assertTrue(service.isStopped());
        assertEquals("Unable to play Episode 3", text(activity.getWindow().getDecorView(), R.id.track_title));
    }

    /** Plays the track at index and lets it finish; the next one, if any, has started preparing. */
    private void playToTheEnd(int index) {
        Intent play = new Intent(service.getPlayAction()).putExtra("com.mivorio.dev546104.app962101.extra.TRACK_INDEX", index);
        service.onStartCommand(play, 0, 1);
        idle(200);
        idle(service.getDuration() - service.getCurrentPosition());
    }

    @Test
    public void oneTrackRepeatsAndShuffleGoesRoundItsOwnOrder() throws Exception {
        String base = "http://127.0.0.1:8765/";
        Playlist playlist = new Playlist(Audio522501.class.getName(), "rules", Arrays.asList(
                new AudioItem(base + "ep1.wav", "1", "", null, null, null, AudioItem.TrackType.REMOTE),
                new AudioItem(base + "ep2.wav", "2", "", null, null, null, AudioItem.TrackType.REMOTE),
                new AudioItem(base + "remote.wav", "3", "", null, null, null, AudioItem.TrackType.REMOTE)));
        service.setPlaylist(playlist);
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playToTheEnd(0);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Preparing, service.getPlaybackState());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.playOrder = Playlist.PlayOrder.SHUFFLE;
        playlist.setCurrentIndex(1);
        playlist.shuffle();
        Set<Integer> visited = new HashSet<Integer>();
        for (int i = 0; i < 2; i++) {
            visited.add(playlist.getCurrentIndex());
            playlist.next(Playlist.PlaylistAdvanceReason.MANUAL);
        }
        int last = playlist.getCurrentIndex();
        visited.add(last);
        assertEquals(3, visited.size());
        playToTheEnd(last);
        assertEquals(1, playlist.getCurrentIndex());
        assertSame(playlist.getItem(1), service.getCurrentItem());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playToTheEnd(last);
        assertTrue(service.isStopped());
        assertEquals(last, playlist.getCurrentIndex());
    }
}
