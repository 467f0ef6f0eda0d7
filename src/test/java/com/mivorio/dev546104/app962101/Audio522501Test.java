/*
 * Robolectric tests that open the Audio522501 screen over the shared AudioService and playlist
 * manager, then drive it with taps, menu clicks and context-menu items and check service state,
 * view text, toasts and dialogs. Each test calls open() itself. Anything a menu handler hands to
 * StartApp only runs when StartApp.runServices() is called, so menu() and waitFor() both pump it.
 * Results from the screen's executor tasks arrive asynchronously, so track-info checks reset
 * showingTrackInfo and then poll with waitFor until the dialog is set again. playToTheEnd bypasses
 * the screen and feeds play intents straight into the service to check how a playlist advances.
 */
package com.mivorio.dev546104.app962101;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Audio522501's jobs with the real AudioService and playlist manager, run by the start command's
 * host (StartApp.serveAudio and runServices), whose tracks are: Placeholder tone (asset), Remote
 * tone (30 s), Live stream, Episode 3 (gone), Episode 2 (10 s), Episode 1 (5 s).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class Audio522501Test extends AudioScreenTest<Audio522501> {

    public Audio522501Test() {
        // Passes null where the other screen tests pass their manager's broadcast prefix.
        super(Audio522501.class, null);
    }

    /** These tests let the screen's tasks run on their executor and wait for them (waitFor). */
    @Override
    protected void runTasksAtOnce() {
    }

    /** Each test opens its own screen. */
    @Override
    protected boolean opensAtStart() {
        return false;
    }

    /** Checks condition first: where it holds already, nothing more runs. */
    @Override
    protected void waitFor(BooleanSupplier condition) throws Exception {
        // Runs at most 500 rounds with a 10 ms sleep each, so a condition that never holds fails
        // after roughly five seconds of wall time.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            // Runs main-looper work that is due now, so results posted by executor threads reach
            // the screen. runServices then starts any services those results queued.
            idle(0);
            StartApp.runServices();
            Thread.sleep(10);
        }
        // Fails the test when all 500 rounds pass without the condition holding.
        assertTrue(condition.getAsBoolean());
    }

    private static void menu(Audio522501 activity, int id) throws Exception {
        // The menu handler may only queue a service start, so services are run before the caller
        // asserts anything.
        shadowOf(activity).clickMenuItem(id);
        StartApp.runServices();
    }

    /**
     * Closes dialog 2 as its OK button does and drops it: Robolectric's showDialog prepares a
     * managed dialog only when it creates it, where Android prepares it at every show.
     */
    private static void closeTrackInfo(Audio522501 activity) {
        // Clears the flag so the next waitFor on showingTrackInfo waits for a fresh lookup instead
        // of passing at once on the previous dialog.
        activity.showingTrackInfo = false;
        // Dropping the dialog makes the next showDialog(2) create it again, which is the only time
        // Robolectric prepares it with the new track's fields.
        activity.removeDialog(2);
    }

    /** The texts of dialog 2's title, artist, album, year, stream and description rows, the shown ones. */
    private static String trackInfo() {
        // Reads only rows whose visibility is VISIBLE and joins each with a trailing "|". An asset
        // with just a title and description gives "Placeholder tone|A short tone bundled with the
        // app.|", and hidden rows add nothing.
        View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        String texts = "";
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                R.id.shoutcast_text, R.id.description_text}) {
            texts += info.findViewById(id).getVisibility() == View.VISIBLE ? text(info, id) + "|" : "";
        }
        return texts;
    }

    @Test
    public void opensWithThePlaylistThatItsManagerExpanded() throws Exception {
        // The adapter's rows follow the playlist order, the manager's status is SAVED, and with
        // nothing playing the title bar shows "No track".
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
        // A remote track is still Preparing right after the tap, before the player has prepared
        // it.
        assertEquals(AudioService.PlaybackState.Preparing, service.getPlaybackState());
        assertEquals("Remote tone", text(screen, R.id.track_title));
        // 2200 ms covers preparation plus two seconds of playback, so the current time shows 0:02
        // against the 30 s total.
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
        // While paused the current time blinks: it is hidden after 500 ms and shown again after
        // another 500 ms.
        idle(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        idle(500);
        assertEquals(View.VISIBLE, time.getVisibility());

        tap(screen.findViewById(R.id.play));
        assertTrue(service.isPlaying());
        // Play resumes from the paused position rather than restarting, so less than 500 ms has
        // passed since the pause.
        assertTrue(service.getCurrentPosition() - pausedAt < 500);
        // Seeking to 20000 ms puts the service there, and the label formats it as minutes and
        // seconds, giving 0:20.
        seek(activity, 20000);
        assertEquals(20000, service.getCurrentPosition());
        assertEquals("0:20", text(screen, R.id.time_current));

        // Next moves from row 1 to row 2. Prev goes back to row 1 and starts it from the
        // beginning, so the position is under one second.
        tap(screen.findViewById(R.id.next));
        assertEquals("Live stream", service.getCurrentItem().title);
        tap(screen.findViewById(R.id.prev));
        idle(200);
        assertEquals("Remote tone", text(screen, R.id.track_title));
        assertTrue(service.getCurrentPosition() < 1000);

        // Stop also leaves the foreground, resets the time to 0:00 and shows play again.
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
        // Two taps on the repeat indicator land on repeat-all, which the toast confirms.
        tap(screen.findViewById(R.id.indicator_repeat));
        tap(screen.findViewById(R.id.indicator_repeat));
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        tap(row(activity, 5));
        // Episode 1 is the last row and lasts 5 s. With repeat-all, 5200 ms past its start,
        // playback has wrapped to the first row.
        idle(5200);
        assertEquals("Placeholder tone", service.getCurrentItem().title);

        // With repeat off, finishing the last track stops the service and leaves Episode 1 as the
        // current item.
        menu(activity, R.id.repeat_mode_off);
        tap(row(activity, 5));
        idle(5200);
        assertTrue(service.isStopped());
        assertEquals("Episode 1", service.getCurrentItem().title);

        // The shuffle menu item sets the service's play order, and a tap on the shuffle indicator
        // toggles it back off.
        menu(activity, R.id.shuffle_mode_on);
        assertEquals(Playlist.PlayOrder.SHUFFLE, service.getPlayOrder());
        tap(screen.findViewById(R.id.indicator_shuffle));
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        menu(activity, R.id.repeat_mode_single);

        // A reopened screen checks the menu items that match the persisted modes, and the service
        // keeps ONE_TRACK from the repeat_mode_single item.
        Audio522501 reopened = open();
        assertTrue(shadowOf(reopened).getOptionsMenu().findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(shadowOf(reopened).getOptionsMenu().findItem(R.id.shuffle_mode_off).isChecked());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
    }

    @Test
    public void shareTellsWhatIsPlayingAndGotoCurrentTrackSaysThereIsNone() throws Exception {
        Audio522501 activity = open();
        tap(row(activity, 1));
        // While a track plays, Share names its title and URL.
        menu(activity, R.id.share);
        assertEquals("Listening to Remote tone http://127.0.0.1:8765/remote.wav", shared(activity));

        // Sharing Episode 2 from its context menu also names artist, album and year in
        // parentheses.
        contextItem(activity, 4, "Share");
        assertEquals("Listening to Episode 2 (Host, Loopback podcast, 2024) http://127.0.0.1:8765/ep2.wav",
                shared(activity));

        menu(activity, R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshShowsProgressUntilExpandedOrFailed() throws Exception {
        Audio522501 activity = open();
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        // The refresh item's action view stays expanded while the manager's job is queued, and
        // collapses once runServices has completed it.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        StartApp.runServices();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(PlaylistStatus.SAVED, Audio522501_PlaylistManager.readStatus(activity));

        // With the local server stopped, expanding fails: the status becomes ERROR_EXPANDING and
        // the list keeps its six rows.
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
        // Row 3 is the episode whose file is gone. The service ends up stopped and the title bar
        // shows its error.
        tap(row(activity, 3));
        assertTrue(service.isStopped());
        assertEquals("Unable to play Episode 3", text(activity.getWindow().getDecorView(), R.id.track_title));
    }

    /** Plays the track at index and lets it finish; the next one, if any, has started preparing. */
    private void playToTheEnd(int index) {
        // Sends the play action with a TRACK_INDEX extra straight to onStartCommand, bypassing the
        // screen.
        Intent play = new Intent(service.getPlayAction()).putExtra("com.mivorio.dev546104.app962101.extra.TRACK_INDEX", index);
        service.onStartCommand(play, 0, 1);
        // 200 ms lets the player prepare. Idling for the remaining duration then lets the track
        // complete, so the service picks what follows by repeat mode and play order.
        idle(200);
        idle(service.getDuration() - service.getCurrentPosition());
    }

    @Test
    public void oneTrackRepeatsAndShuffleGoesRoundItsOwnOrder() throws Exception {
        String base = "http://127.0.0.1:8765/";
        // Three remote tracks titled 1, 2 and 3, with no other fields, are enough to see which
        // index the service moves to.
        Playlist playlist = new Playlist(Audio522501.class.getName(), "rules", Arrays.asList(
                new AudioItem(base + "ep1.wav", "1", "", null, null, null, AudioItem.TrackType.REMOTE),
                new AudioItem(base + "ep2.wav", "2", "", null, null, null, AudioItem.TrackType.REMOTE),
                new AudioItem(base + "remote.wav", "3", "", null, null, null, AudioItem.TrackType.REMOTE)));
        service.setPlaylist(playlist);
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // With ONE_TRACK, finishing index 0 prepares index 0 again.
        playToTheEnd(0);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Preparing, service.getPlaybackState());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.playOrder = Playlist.PlayOrder.SHUFFLE;
        // Shuffling while index 1 is current, then stepping twice with MANUAL, visits all three
        // indexes once, so the shuffle order is a permutation of the playlist.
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
        // Finishing the last track in shuffle order wraps, under ALL_TRACKS, to index 1, the track
        // current when shuffle() ran. The service then plays the playlist's own item at that
        // index.
        playToTheEnd(last);
        assertEquals(1, playlist.getCurrentIndex());
        assertSame(playlist.getItem(1), service.getCurrentItem());

        // With repeat OFF, finishing the last shuffled track stops playback and leaves the index
        // on it.
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playToTheEnd(last);
        assertTrue(service.isStopped());
        assertEquals(last, playlist.getCurrentIndex());
    }

    @Test
    public void trackInfoShowsProgressThenTheTagsOfARemoteFileOrAnAssetsOwnFields() throws Exception {
        Audio522501 activity = open();
        // A ProgressDialog covers the lookup. Once showingTrackInfo is set, dialog 2 shows the
        // tags read from the remote file.
        contextItem(activity, 1, "Track info");
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        waitFor(() -> activity.showingTrackInfo);
        assertEquals("Remote tone|Tone maker|Tones|2023|A short tone from the local server.|", trackInfo());

        closeTrackInfo(activity);
        // The bundled asset has no tags to read, so only its title and description rows are shown.
        contextItem(activity, 0, "Track info");
        waitFor(() -> activity.showingTrackInfo);
        assertEquals("Placeholder tone|A short tone bundled with the app.|", trackInfo());
    }

    @Test
    public void trackInfoOnALiveStreamShowsTheServersFiguresAndAFailingServerIsNotAskedAgain() throws Exception {
        Audio522501 activity = open();
        // For a live stream the title gains a blank line and the now-playing line, and the stream
        // row shows the server's listener and bitrate figures.
        contextItem(activity, 2, "Track info");
        waitFor(() -> activity.showingTrackInfo);
        assertEquals("Live stream\n\nLoopback band - Loopback song|Online\nListeners: 3 (5 unique)\nPeak listeners: 7\n"
                + "Maximum listeners: 32\nBitrate: 128 kbit/s|A stream from the local server.|", trackInfo());

        int[] asked = {0};
        // Replaces the statistics page with HTML that has no figures, and counts how often it is
        // requested.
        server.createContext("/7.html", exchange -> {
            asked[0]++;
            byte[] body = "<html><body>No statistics here</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // Two more lookups both show only title and description. The page is requested once in
        // total, because after the first failure the stream's URL is kept in lastBadUrl and not
        // asked again.
        for (int i = 0; i < 2; i++) {
            closeTrackInfo(activity);
            contextItem(activity, 2, "Track info");
            waitFor(() -> activity.showingTrackInfo);
            assertEquals("Live stream|A stream from the local server.|", trackInfo());
        }
        assertEquals(1, asked[0]);
        assertEquals(BASE + "stream", activity.lastBadUrl);
    }

    @Test
    public void anAssetThatCannotBeOpenedGivesThePlainDialogAndNoTrackTheToast() throws Exception {
        Audio522501 activity = open();
        // An asset item that cannot be opened is set as pending before the progress dialog is
        // shown.
        activity.pendingTrackItem = new AudioItem("missing.wav", "Missing tone", "Not bundled", null, null, null,
                AudioItem.TrackType.ASSET);
        activity.showDialog(3);
        idle(0);
        // The failed lookup still shows the item's own title and description.
        assertEquals("Missing tone|Not bundled|", trackInfo());

        // The same call again, with no new pending item set, ends in a toast instead of a dialog.
        activity.showDialog(3);
        idle(0);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ringtoneGoesThroughWriteSettingsAndStorageAndTheOtherSoundsFollow() throws Exception {
        // Setting a sound needs external storage, so it is mounted before the screen opens.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Audio522501 activity = open();
        AppOpsManager appOps = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
        // Denying the write-settings op makes the screen ask for it first.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        // Confirming the dialog starts the system's manage-write-settings screen for a result.
        contextItem(activity, 0, "Set as ringtone");
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        // After the op is allowed and that screen returns RESULT_OK, the screen goes on to request
        // the storage permission.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // Once storage is granted, runServices runs the queued setter, and the default ringtone
        // gets a URI.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        StartApp.runServices();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));

        // With both grants already held, the notification and alarm sounds are set without further
        // prompts.
        contextItem(activity, 1, "Set as notification sound");
        StartApp.runServices();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
        contextItem(activity, 4, "Set as alarm sound");
        StartApp.runServices();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));

        // A live stream is refused as an alarm sound with a toast.
        contextItem(activity, 2, "Set as alarm sound");
        assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());
        // With storage removed, setting a ringtone stops at a toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        contextItem(activity, 1, "Set as ringtone");
        assertEquals("Unable to set the ringtone: no external storage", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(qualifiers = "w360dp-h400dp")
    public void theTrackInfoDialogSurvivesARotationWithItsFieldsAndScroll() throws Exception {
        Audio522501 activity = open();
        contextItem(activity, 1, "Track info");
        waitFor(() -> activity.showingTrackInfo);
        // Scrolls the info before rotating, so the offset can be checked after the screen is
        // recreated.
        ShadowDialog.getLatestDialog().findViewById(R.id.scrollview).scrollTo(0, 40);

        RuntimeEnvironment.setQualifiers("+land");
        // Recreating with landscape qualifiers must bring back showingTrackInfo, the shown dialog,
        // its field texts and its scroll offset.
        Audio522501 rotated = screens.get(0).recreate().get();
        idle(100);
        assertTrue(rotated.showingTrackInfo);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Remote tone|Tone maker|Tones|2023|A short tone from the local server.|", trackInfo());
        assertEquals(40, ShadowDialog.getLatestDialog().findViewById(R.id.scrollview).getScrollY());
    }

    @Test
    public void cacheItemsFollowATracksCacheStateAndDownloadThenPlayPlaysTheCachedFile() throws Exception {
        // Streaming the remote tone fails: only its downloaded file plays.
        ShadowMediaPlayer.addException(DataSource.toDataSource(BASE + "remote.wav"), new IOException("offline"));
        Audio522501 activity = open();
        AudioCacheService cache = StartApp.cacheService;
        // The bundled asset (row 0) and the stream (row 2) offer no download items.
        assertFalse(contextMenu(activity, 0).contains("Download"));
        assertFalse(contextMenu(activity, 2).contains("Download"));
        // Streaming this URL throws, so playback can only come from the downloaded file. Reaching
        // isPlaying shows that "Download and play" played the cached copy.
        contextItem(activity, 1, "Download and play");
        waitFor(() -> service.isPlaying());
        assertEquals("Remote tone", service.getCurrentItem().title);
        assertTrue(contextMenu(activity, 1).contains("Delete download"));
        // Deleting the download removes the cached file and turns the menu item back into
        // Download.
        contextItem(activity, 1, "Delete download");
        waitFor(() -> !cache.hasCachedFile(BASE + "remote.wav"));
        assertFalse(new File(cache.getCachedPath(BASE + "remote.wav")).exists());
        assertTrue(contextMenu(activity, 1).contains("Download"));

        // The first started service is the Download request. The one after it is the cancel,
        // carrying the episode's URI in FROM_URI.
        contextItem(activity, 4, "Download");
        contextItem(activity, 4, "Cancel download");
        shadowOf(activity.getApplication()).getNextStartedService();
        Intent cancel = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(FileDownloader.ACTION_CANCEL, cancel.getAction());
        assertEquals(BASE + "ep2.wav", cancel.getStringExtra("com.mivorio.dev546104.app962101.extra.FROM_URI"));
    }

    @Test
    public void backOnTheScreenTheCacheSyncDropsTheFlagOfADownloadWhoseFileIsGone() throws Exception {
        Audio522501 activity = open();
        AudioCacheService cache = StartApp.cacheService;
        contextItem(activity, 5, "Download");
        waitFor(() -> cache.hasCachedFile(BASE + "ep1.wav"));
        // The file is deleted while the screen is stopped. The sync that runs on restart and
        // resume notices it and drops the cached flag, so the menu offers Download again.
        screens.get(0).pause().stop();
        assertTrue(new File(cache.getCachedPath(BASE + "ep1.wav")).delete());
        screens.get(0).restart().start().resume();
        waitFor(() -> !cache.hasCachedFile(BASE + "ep1.wav"));
        assertTrue(contextMenu(activity, 5).contains("Download"));
    }
}
