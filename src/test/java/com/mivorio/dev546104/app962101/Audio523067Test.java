/*
 * Exercises the Audio523067 screen under Robolectric with the shared fixtures of AudioScreenTest,
 * which this class sets up with the manager's broadcast prefix and a cleared cache map. Each test
 * drives the screen by taps, context items or direct calls, calls run() so the started work can
 * finish, and then checks the screen's fields and views, the playback service, the toasts and the
 * started activities. The manager tests build Audio523067_PlaylistManager on their own and hand it
 * intents, reading its status and shared playlist through static methods that do not depend on any
 * one screen.
 */
package com.mivorio.dev546104.app962101;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;

/**
 * Audio523067's jobs through the screen, its manager and the real services, on the start
 * command's host: its loopback tracks, stream, feed and /7.html, and its runs of the started
 * services. Rows: 0 the bundled tone, 1 the remote tone, 2 the live stream, then the feed's
 * episodes 3, 2 and 1. Context menu groups: 3 alarm, 2 notification, 4 share, 6 track info,
 * 11 download and play, 12 download, 13 cancel, 19 delete.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio523067Test extends AudioScreenTest<Audio523067> {

    /**
     * Prefix of the manager's intent names: actions are MANAGER + "action.SAVE" and the like, and
     * broadcasts are MANAGER + "broadcast." followed by a name such as PLAYLIST_LOADED.
     */
    private static final String MANAGER = "com.mivorio.dev546104.app962101.Audio523067.PlaylistManager.";

    public Audio523067Test() {
        // The base class gets only the broadcast prefix, so managerBroadcasts holds bare names
        // such as PLAYLIST_SAVED, in the order they arrive.
        super(Audio523067.class, MANAGER + "broadcast.");
    }

    @Override
    protected void serveCache() {
        // The cache map that the screens share lives as long as the process: none of an earlier test.
        AudioCacheService.putCache("audio_cache.dat", null);
        // The reset runs first so that whatever the base class serves starts with no in-memory map
        // for audio_cache.dat.
        super.serveCache();
    }

    @Test
    public void opensWithTheExpandedFeedSavesItLoadsItBackAndRefreshShowsProgressUntilTheEnd() throws Exception {
        // SAVED at this point means the manager finished loading and saving while the screen
        // started, before the test body ran.
        assertEquals(PlaylistStatus.SAVED, Audio523067_PlaylistManager.readStatus(screen));
        checkOpensWithTheExpandedFeedAndRefreshes(Audio523067_PlaylistManager.getSharedPlaylist(), "Audio523067/playlist_6");
        // The loaded list is written back at once.
        assertEquals("PLAYLIST_LOADED PLAYLIST_SAVED", managerBroadcasts.get(0) + " " + managerBroadcasts.get(1));
    }

    @Test
    public void managerLoadsFreshStaleOrMissingAndACancelEndsLaterLoads() throws Exception {
        // A manager of its own, so the intents below are handled directly on the test thread
        // instead of through the screen.
        Audio523067_PlaylistManager manager = Robolectric.buildService(Audio523067_PlaylistManager.class).create().get();
        Playlist saved = Audio523067_PlaylistManager.getSharedPlaylist();
        // Saves the shared playlist as saved.json, which the load on the next line then reads
        // back.
        manager.onHandleIntent(new Intent(MANAGER + "action.SAVE").putExtra(EXTRA + "FILENAME", "saved.json"));
        manager.onHandleIntent(Audio523067_PlaylistManager.createLoadIntent(manager, "saved.json"));
        // FRESH marks a load from a save just written, and the same playlist and its author come
        // back from it.
        assertEquals(PlaylistStatus.FRESH, Audio523067_PlaylistManager.readStatus(manager));
        assertTrue(saved.isSamePlaylist(Audio523067_PlaylistManager.getSharedPlaylist()));
        assertEquals("Host", Audio523067_PlaylistManager.getSharedPlaylist().author);

        // Lets some milliseconds pass after the save before the stale, missing and cancelled
        // loads, which use the same manager and file name.
        Thread.sleep(20);
        checkStaleMissingAndCancelledLoads(manager, MANAGER, "saved.json", manager::onHandleIntent,
                Audio523067_PlaylistManager::createLoadIntent, Audio523067_PlaylistManager::readStatus);
    }

    @Test
    public void aTappedTrackPlaysAndTheControlsDriveTheServiceAndFollowIt() throws Exception {
        // Leaves Remote tone, row 1, paused, so the play button below resumes it.
        checkPlaysThenPauses("Remote tone");
        screen.findViewById(R.id.play).performClick();
        run();
        assertTrue(service.isPlaying());
        // 20000 ms is shown as 0:20, in minutes and two-digit seconds.
        seek(screen, 20000);
        assertEquals(20000, service.getCurrentPosition());
        assertEquals("0:20", text(screen.getWindow().getDecorView(), R.id.time_current));

        // Next moves from row 1 to row 2, the live stream, and previous returns to row 1, which
        // the service then names.
        screen.findViewById(R.id.next).performClick();
        run();
        assertEquals("Live stream", text(screen.getWindow().getDecorView(), R.id.track_title));
        screen.findViewById(R.id.prev).performClick();
        run();
        assertEquals("Remote tone", service.getNowPlayingText());
        checkStopEmptiesTheTitle();
    }

    @Test
    public void shuffleAndRepeatPersistAndShareNamesArtistAlbumAndYear() throws Exception {
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_repeat).performClick();
        // The second repeat tap reaches repeat-all; the toast after a single tap is not checked.
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());

        // A second screen reads both modes back, so the choices have to outlive the first screen.
        Audio523067 again = open();
        assertTrue(shadowOf(again).getOptionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(shadowOf(again).getOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());

        // Starts row 1 so the share item has a track to name: its title, then its URL on the
        // loopback host.
        screen.onItemClick(1);
        run();
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Remote tone http://127.0.0.1:8765/remote.wav",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // This screen names the artist before the album.
        contextItem(4, 5);
        // Worked case for row 5: title Episode 1, then artist Host, album Loopback podcast and
        // year 2024, then the episode's URL.
        assertEquals("Listening to Episode 1 (Host, Loopback podcast, 2024) " + EPISODE_1,
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsAFilesTagsAndAStreamsFigures() throws Exception {
        contextItem(6, 1);
        View view = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Remote tone Tone maker Tones 2023", text(view, R.id.title_text) + " " + text(view, R.id.artist_text)
                + " " + text(view, R.id.album_text) + " " + text(view, R.id.year_text));

        // For the live stream the screen keeps the texts in fields: the title joins the stream's
        // name with the current artist and song, the figures come from the /7.html page, and the
        // artist stays empty.
        contextItem(6, 2);
        assertEquals("Live stream\n\nLoopback band - Loopback song", screen.trackInfoTitle);
        assertEquals("Online\nListeners: 3 (5 unique)\nPeak listeners: 7\nMaximum listeners: 32\nBitrate: 128 kbit/s",
                screen.trackInfoShoutcast);
        assertEquals("", screen.trackInfoArtist);
    }

    @Test
    public void aStreamServerWithoutStatisticsIsNotAskedAgainAndNoItemToastsUnableToGetTrackInfo() throws Exception {
        // Replaces the statistics page with one that holds none, sent as a 200 with its full
        // length.
        server.createContext("/7.html", exchange -> {
            byte[] page = "<html><body>no statistics</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        contextItem(6, 2);
        // The stream's URL is kept as failed, and only the title is left.
        assertEquals("http://127.0.0.1:8765/stream", screen.lastFailedUrl);
        assertEquals("Live stream", screen.trackInfoTitle);
        assertEquals("", screen.trackInfoShoutcast);

        // Choosing the stream again with the dialog closed starts no fetch task, because its URL
        // already failed, yet the dialog still opens once the main looper runs.
        screen.showingTrackInfo = false;
        select(6, 2);
        assertNull(screen.trackInfoTask);
        ShadowLooper.idleMainLooper();
        assertTrue(screen.showingTrackInfo);

        // With no item being looked up, showing dialog 3 gives only the failure toast.
        screen.gettingTrackInfoItem = null;
        screen.showDialog(3);
        ShadowLooper.idleMainLooper();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSoundAsksForStoragePermissionThenSetsTheTrackOrRefusesAStream() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Group 3 on row 0 is the alarm item; with storage mounted it first asks for the write
        // permission with request code 3.
        contextItem(3, 0);
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Handing back the grant resumes the pending alarm job, which ends in a started service
        // that runServices runs.
        screen.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        StartApp.runServices();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));

        // The notification item on row 2 refuses a live stream.
        contextItem(2, 2);
        assertEquals("A live stream cannot be set as the notification sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // Without external storage, group 1 on row 0 fails with its own toast.
        contextItem(1, 0);
        assertEquals("Unable to set the ringtone: no external storage", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theCacheItemsDownloadThenPlayDeleteAndCancel() throws Exception {
        // Row 5 is Episode 1, whose URL is EPISODE_1.
        checkCacheItems("Remote tone", 5, EPISODE_1);
    }

    @Test
    public void onRestartTheCacheSyncDropsTheFlagOfAFileThatIsGoneAndMarksTheStreamingTrack() throws Exception {
        // Row 1 plays by streaming, so its cache item later holds STREAMING.
        screen.onItemClick(1);
        run();
        // Flags Episode 1 as cached although no file for it was written, so the sync has a flag to
        // drop.
        StartApp.cacheService.setItemFlag(EPISODE_1, true);
        // Stops and restarts the first screen, whose restart runs the cache sync.
        screens.get(0).pause().stop().restart().resume();
        run();
        assertFalse(StartApp.cacheService.getCacheItem(EPISODE_1).cached);
        assertEquals(CacheItem.CacheState.STREAMING, StartApp.cacheService.getCacheItem("http://127.0.0.1:8765/remote.wav").state);
    }
}
