/*
 * Robolectric tests for Audio522893 on a 360 by 800 dp screen, where each test opens its own
 * activity and the screen's tasks run on their own executor while the test polls with waitFor. The
 * tests call StartApp.runServices() where started work such as a refresh, a stop or setting a
 * sound must finish before the assertions. Rows are found by title and context items by label, so
 * row order matters only where a test checks it. The playlist manager is also driven directly
 * through onHandleIntent and onStartCommand to reach each load status: saved, fresh, stale,
 * missing, unreadable and cancelled.
 */
package com.mivorio.dev546104.app962101;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;

/**
 * Audio522893's jobs through its own code, its playlist manager and the real AudioService and
 * AudioCacheService, run by the start command's host (StartApp.serveAudio and runServices).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class Audio522893Test extends AudioScreenTest<Audio522893> {

    /**
     * Action prefix of Audio522893_PlaylistManager; SAVE, LOAD and CANCEL are appended to build
     * intents by hand.
     */
    private static final String MANAGER = "com.mivorio.dev546104.app962101.Audio522893.PlaylistManager.action.";

    public Audio522893Test() {
        super(Audio522893.class, null);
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

    /** Long-presses the track's row and returns the items of its context menu. */
    private static List<String> contextMenu(Audio522893 activity, String title) {
        // indexOf gives -1 for a title that is not listed, and that value is passed on unchanged.
        return contextMenu(activity, titles(activity).indexOf(title));
    }

    /**
     * Selects an item of the track's context menu and lets the main looper run; the services it
     * starts are left to the caller.
     */
    private static void contextItem(Audio522893 activity, String title, String item) {
        contextItem(activity, titles(activity).indexOf(title), item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensWithTheExpandedPlaylistAndRefreshShowsProgressUntilTheEnd() throws Exception {
        // A fresh activity, since this class turns off the base's opening at start.
        Audio522893 activity = open();
        List<String> titles = titles(activity);
        // The three fixed tracks come first, in resource order, before the feed's episodes.
        assertEquals("[Bundled tone, Tone from the server, Stream from the server]", titles.subList(0, 3).toString());
        assertEquals(6, titles.size());
        // Opening alone made the manager save the expanded list.
        assertEquals(PlaylistStatus.SAVED, Audio522893_PlaylistManager.readStatus(activity));

        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        // The action view stays expanded until runServices lets the manager finish the refresh.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        StartApp.runServices();
        assertFalse(refresh.isActionViewExpanded());

        // Without the feed, a later start lists the playlist that the manager saved.
        server.stop(0);
        server = null;
        assertEquals(titles, titles(open()));
    }

    @Test
    public void managerLoadsFreshStaleOrMissingAndACancelEndsLaterLoads() throws Exception {
        // Built directly so each intent is handled on the test thread and its status read straight
        // after.
        Audio522893_PlaylistManager manager = Robolectric.buildService(Audio522893_PlaylistManager.class).create().get();
        // A playlist made only from this screen's resource arrays, under the playlist_8 name, with
        // no feed.
        Playlist saved = new Playlist.PlaylistExpander(Audio522893.class.getName(), "Audio522893/playlist_8")
                .fromResources(manager, R.array.Audio522893_track_files, R.array.Audio522893_track_titles,
                        R.array.Audio522893_track_descriptions, R.array.Audio522893_track_types).build();
        // SAVE writes whatever setLastPlaylist holds to the file named by the FILENAME extra.
        Audio522893_PlaylistManager.setLastPlaylist(saved);
        manager.onHandleIntent(new Intent(MANAGER + "SAVE").putExtra(EXTRA + "FILENAME", "saved.json"));
        assertEquals(PlaylistStatus.SAVED, Audio522893_PlaylistManager.readStatus(manager));

        // The loaded copy counts as the same playlist by isSamePlaylist but not by matches, so the
        // two methods compare different things.
        manager.onHandleIntent(Audio522893_PlaylistManager.createLoadIntent(manager, "saved.json"));
        assertEquals(PlaylistStatus.FRESH, Audio522893_PlaylistManager.readStatus(manager));
        assertTrue(saved.isSamePlaylist(Audio522893_PlaylistManager.getLastPlaylist()));
        assertFalse(saved.matches(Audio522893_PlaylistManager.getLastPlaylist()));

        // After the 20 ms pause the file is older than the 1 ms MAX_AGE_MILLISECS, so this load
        // reports STALE.
        Thread.sleep(20);
        Intent stale = new Intent(MANAGER + "LOAD").putExtra(EXTRA + "FILENAME", "saved.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L);
        manager.onHandleIntent(stale);
        assertEquals(PlaylistStatus.STALE, Audio522893_PlaylistManager.readStatus(manager));
        // A name with no file behind it gives NOT_FOUND.
        manager.onHandleIntent(Audio522893_PlaylistManager.createLoadIntent(manager, "missing.json"));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio522893_PlaylistManager.readStatus(manager));
        checkUnreadableLoad(manager, manager::onHandleIntent, Audio522893_PlaylistManager::createLoadIntent,
                Audio522893_PlaylistManager::readStatus);

        // CANCEL goes through onStartCommand, not onHandleIntent, and still ends the next load of
        // a good file as CANCELLED_LOADING.
        manager.onStartCommand(new Intent(MANAGER + "CANCEL"), 0, 1);
        manager.onHandleIntent(Audio522893_PlaylistManager.createLoadIntent(manager, "saved.json"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio522893_PlaylistManager.readStatus(manager));
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsDriveTheService() throws Exception {
        Audio522893 activity = open();
        tap(row(activity, "Tone from the server"));
        // The title changes on the tap itself, before the service has played anything.
        assertEquals("Tone from the server", text(activity, R.id.track_title));
        // After 1500 ms of idle time the clock reads 0:01 of the tone's 0:30, so partial seconds
        // are not rounded up.
        idle(1500);
        assertTrue(service.isPlaying());
        assertEquals("0:01 0:30", text(activity, R.id.time_current) + " " + text(activity, R.id.time_total));
        // The playing row shows its now-playing marker.
        assertEquals(View.VISIBLE, row(activity, "Tone from the server").findViewById(R.id.now_playing).getVisibility());

        tap(activity.findViewById(R.id.pause));
        // Pause and play change the service's state without runServices.
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        tap(activity.findViewById(R.id.play));
        assertTrue(service.isPlaying());
        // Seeking to 20000 ms shows as 0:20 on the clock.
        seek(activity, 20000);
        assertEquals(20000, service.getCurrentPosition());
        assertEquals("0:20", text(activity, R.id.time_current));

        // Next moves to the stream; prev is checked on the service's current item rather than the
        // view.
        tap(activity.findViewById(R.id.next));
        assertEquals("Stream from the server", text(activity, R.id.track_title));
        tap(activity.findViewById(R.id.prev));
        assertEquals("Tone from the server", service.getCurrentItem().title);
        // Stop needs runServices before the service reports stopped, the title empties and the
        // play button shows.
        shadowOf(activity).clickMenuItem(R.id.stop);
        StartApp.runServices();
        assertTrue(service.isStopped());
        assertEquals("", text(activity, R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatPersistAndShareSaysWhatIsPlaying() throws Exception {
        Audio522893 activity = open();
        // Each indicator tap toggles a mode and toasts it; the service then reports shuffle order
        // and one-track repeat.
        tap(activity.findViewById(R.id.indicator_shuffle));
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        tap(activity.findViewById(R.id.indicator_repeat));
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlayOrder.SHUFFLE, service.getPlayOrder());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());

        // A new screen reads both modes back and checks the matching options menu items.
        Audio522893 reopened = open();
        assertTrue(shadowOf(reopened).getOptionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(shadowOf(reopened).getOptionsMenu().findItem(R.id.repeat_mode_single).isChecked());

        // Share from the options menu names the playing track: its title followed by its URL.
        tap(row(reopened, "Tone from the server"));
        shadowOf(reopened).clickMenuItem(R.id.share);
        assertEquals("Listening to Tone from the server http://127.0.0.1:8765/remote.wav", shared(reopened));
        // This screen names the album before the artist.
        contextItem(reopened, "Episode 2", "Share");
        assertEquals("Listening to Episode 2 (Loopback podcast, Host, 2024) http://127.0.0.1:8765/ep2.wav",
                shared(reopened));
    }

    @Test
    public void trackInfoShowsAFilesTagsAndAStreamsFiguresOrRemembersAStreamThatDidNotAnswer() throws Exception {
        // Tags registered against the remote tone's URL source are what the retriever returns for
        // that track.
        String remote = BASE + "remote.wav";
        DataSource file = DataSource.toDataSource(remote, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone maker");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "2023");
        // The statistics page body "3,1,7,32,5,128,Band - Song" becomes listeners 3, online from
        // the 1, peak 7, maximum 32, unique 5, bitrate 128, and the song line.
        server.createContext("/7.html", exchange -> {
            byte[] body = "<html><body>3,1,7,32,5,128,Band - Song</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        Audio522893 activity = open();
        contextItem(activity, "Tone from the server", "Track info");
        // waitFor polls until the executor's task sets trackInfoShowing.
        waitFor(() -> activity.trackInfoShowing);
        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("Tone maker Tones 2023", ((TextView) dialog.findViewById(R.id.artist_text)).getText() + " "
                + ((TextView) dialog.findViewById(R.id.album_text)).getText() + " "
                + ((TextView) dialog.findViewById(R.id.year_text)).getText());

        // Cleared so the next waitFor waits for the new dialog instead of seeing the old flag.
        activity.trackInfoShowing = false;
        contextItem(activity, "Stream from the server", "Track info");
        waitFor(() -> activity.trackInfoShowing);
        assertEquals("Stream from the server\n\nBand - Song", activity.trackInfoTitle);
        assertEquals("Online\nListeners: 3 (5 unique)\nPeak listeners: 7\nMaximum listeners: 32\nBitrate: 128 kbit/s",
                activity.trackInfoShoutcast);

        // With the server stopped the statistics request fails, so the figures stay empty and the
        // stream's URL is kept in lastFailedUrl.
        server.stop(0);
        server = null;
        activity.trackInfoShowing = false;
        contextItem(activity, "Stream from the server", "Track info");
        waitFor(() -> activity.trackInfoShowing);
        assertEquals("", activity.trackInfoShoutcast);
        assertEquals(BASE + "stream", activity.lastFailedUrl);
    }

    @Test
    public void setAsAlarmAsksForStorageFirstAndRefusesALiveStream() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Audio522893 activity = open();
        contextItem(activity, "Bundled tone", "Set as alarm sound");
        // The permission is granted on the shadow first, then the result callback is replayed with
        // the request's own code.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        // runServices lets the started service store the alarm default, which is then no longer
        // null.
        StartApp.runServices();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));

        // A live stream is refused with a toast.
        contextItem(activity, "Stream from the server", "Set as alarm sound");
        assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cacheItemsDownloadCancelDeleteAndDownloadThenPlay() throws Exception {
        Audio522893 activity = open();
        AudioCacheService cache = StartApp.cacheService;
        String remote = BASE + "remote.wav";
        // Download is never offered for the stream.
        assertFalse(contextMenu(activity, "Stream from the server").contains("Download"));
        contextItem(activity, "Tone from the server", "Download");
        // The download finishes on the cache service, and the file exists at its cached path.
        waitFor(() -> cache.hasCachedFile(remote));
        assertTrue(new File(cache.getCachedPath(remote)).exists());
        // Delete download removes the file first; hasCachedFile is checked once it is gone.
        contextItem(activity, "Tone from the server", "Delete download");
        waitFor(() -> !new File(cache.getCachedPath(remote)).exists());
        assertFalse(cache.hasCachedFile(remote));

        // Download and Cancel start two services in order: the first intent, the download, is
        // dropped, and the second is the cancel naming the episode's URI in FROM_URI.
        contextItem(activity, "Episode 2", "Download");
        contextItem(activity, "Episode 2", "Cancel download");
        shadowOf(activity.getApplication()).getNextStartedService();
        Intent cancel = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(FileDownloader.ACTION_CANCEL, cancel.getAction());
        assertEquals(BASE + "ep2.wav", cancel.getStringExtra("com.mivorio.dev546104.app962101.extra.FROM_URI"));

        // Download and play starts playback only after caching, so the service's current item
        // appears once the file is cached.
        contextItem(activity, "Episode 1", "Download and play");
        waitFor(() -> service.getCurrentItem() != null);
        assertEquals("Episode 1", service.getCurrentItem().title);
        assertTrue(cache.hasCachedFile(BASE + "ep1.wav"));
    }
}
