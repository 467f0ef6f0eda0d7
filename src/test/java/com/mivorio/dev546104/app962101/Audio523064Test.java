/*
 * Robolectric tests drive Audio523064 through the AudioScreenTest base, which supplies the open
 * screen, the loopback server, the AudioService and the shared checks, given this screen's titles,
 * playlist name and status reader. The manager is also built directly so its loads run on the test
 * thread before the shared stale, missing and cancel cases. The track info test covers this
 * screen's rule for failed statistics requests, with a handler whose status code can be changed
 * between requests. The sound test reads the intent started for SetRingtoneService instead of
 * running it.
 */
package com.mivorio.dev546104.app962101;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;

/**
 * Audio523064's jobs through the screen, its manager and the real services, on the start
 * command's host: its loopback tracks, stream and feed, and its runs of the started services.
 * Rows: 0 the bundled tone, 1 the remote tone, 2 the stream, then the feed's episodes.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio523064Test extends AudioScreenTest<Audio523064> {

    /**
     * Action namespace of Audio523064_PlaylistManager: the constructor hands the base this prefix
     * plus "broadcast.", and the load check gets it bare.
     */
    private static final String PREFIX = "com.mivorio.dev546104.app962101.Audio523064.PlaylistManager.";
    /**
     * Playlist file that the manager saves at start-up and the load tests read back.
     */
    private static final String FILE = "Audio523064_playlist.json";

    public Audio523064Test() {
        super(Audio523064.class, PREFIX + "broadcast.");
    }

    @Test
    public void opensWithTheExpandedFeedSavesItLoadsItBackAndRefreshShowsProgressUntilTheEnd() throws Exception {
        assertEquals(PlaylistStatus.SAVED, Audio523064_PlaylistManager.readStatus(screen));
        // The shared check is given the playlist_5 name and returns the screen it reopened.
        Audio523064 again = checkOpensWithTheExpandedFeedAndRefreshes(Audio523064_PlaylistManager.getCurrentPlaylist(),
                "Audio523064/playlist_5");
        assertEquals(6, itemCount(again));
    }

    @Test
    public void theManagerLoadsAFreshFileRefusesAStaleOneReportsAMissingOneAndCancels() throws Exception {
        Audio523064_PlaylistManager manager = Robolectric.buildService(Audio523064_PlaylistManager.class).create().get();
        // The playlist held before the load, kept to compare with the loaded one.
        Playlist saved = Audio523064_PlaylistManager.getCurrentPlaylist();
        // Loading the saved file gives FRESH and six tracks, yet the result does not match the
        // playlist held before.
        manager.onHandleIntent(Audio523064_PlaylistManager.createLoadIntent(manager, FILE));
        assertEquals(PlaylistStatus.FRESH, Audio523064_PlaylistManager.readStatus(manager));
        assertEquals(6, Audio523064_PlaylistManager.getCurrentPlaylist().size());
        assertFalse(saved.matches(Audio523064_PlaylistManager.getCurrentPlaylist()));

        // Makes the saved file at least 20 ms old before the shared stale case.
        Thread.sleep(20);
        checkStaleMissingAndCancelledLoads(manager, PREFIX, FILE, manager::onHandleIntent,
                Audio523064_PlaylistManager::createLoadIntent, Audio523064_PlaylistManager::readStatus);
    }

    @Test
    public void aTappedTrackPlaysAndTheControlsDriveTheServiceAndFollowIt() throws Exception {
        checkPlaysThenPauses("Tone from the server");
        screen.findViewById(R.id.next).performClick();
        run();
        // Next reaches the stream and prev returns to the tone, both read from the service's
        // now-playing text.
        assertEquals("Radio from the server", service.getNowPlayingText());
        screen.findViewById(R.id.prev).performClick();
        run();
        assertEquals("Tone from the server", service.getNowPlayingText());
        seek(screen, 12000);
        assertEquals(12000, service.getCurrentPosition());
        // After the 12000 ms seek the clock shows 0:12 of the tone's 0:30.
        assertEquals("0:12 0:30", text(R.id.time_current) + " " + text(R.id.time_total));
        checkStopEmptiesTheTitle();
    }

    @Test
    public void shuffleAndRepeatPersistAndShareListsArtistAlbumAndYear() throws Exception {
        // Here the shuffle toast text "Shuffle is on" is also checked.
        checkShuffleAndRepeatPersistOneTrack("Shuffle is on", "Repeating the current track",
                Audio523064_PlaylistManager::getCurrentPlaylist);

        contextItem(4, Audio523064_PlaylistManager.getCurrentPlaylist().indexOfUri(EPISODE_1));
        Intent share = shadowOf(screen).getNextStartedActivity();
        // This screen lists artist, then album, then year.
        assertEquals("Listening to Episode 1 (Host, Loopback podcast, 2024) " + EPISODE_1,
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsAFilesTagsAndAStreamsFiguresWithThisScreensFailureRule() throws Exception {
        contextItem(6, 1);
        View view = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Tone from the server Tone maker Tones 2023", text(view, R.id.title_text) + " "
                + text(view, R.id.artist_text) + " " + text(view, R.id.album_text) + " " + text(view, R.id.year_text));

        contextItem(6, 2);
        // The title gains the page's song line; a stream has no artist tag, so the artist stays
        // empty.
        assertEquals("Radio from the server\n\nLoopback band - Loopback song", screen.trackInfoTitle);
        assertEquals("Online\nListeners: 3 (5 unique)\nPeak listeners: 7\nMaximum listeners: 32\nBitrate: 128 kbit/s",
                screen.trackInfoShoutcast);
        assertEquals("", screen.trackInfoArtist);

        // Only a stream server that sends no statistics page (or cannot be reached) is not asked again.
        int[] codeAndHits = {503, 0};
        // The handler reads its status code from codeAndHits[0] on each request and counts hits in
        // codeAndHits[1]; an array lets the lambda change both.
        server.createContext("/7.html", exchange -> {
            byte[] page = "<html><body>no figures</body></html>".getBytes("UTF-8");
            codeAndHits[1]++;
            exchange.sendResponseHeaders(codeAndHits[0], page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        // A 503 leaves lastFailedUrl null with the figures empty, so the server may be asked
        // again.
        contextItem(6, 2);
        assertNull(screen.lastFailedUrl);
        assertEquals("", screen.trackInfoShoutcast);
        // A 200 page without figures records the stream's URL as failed.
        codeAndHits[0] = 200;
        contextItem(6, 2);
        assertEquals("http://127.0.0.1:8765/stream", screen.lastFailedUrl);
        // Only two hits in all: the third Track info skipped the request for the recorded URL, yet
        // still showed.
        screen.showingTrackInfo = false;
        contextItem(6, 2);
        assertEquals(2, codeAndHits[1]);
        assertTrue(screen.showingTrackInfo);
    }

    @Test
    public void aRingtoneAsksToWriteSettingsThenForStorageThenSetsTheTrack() throws Exception {
        // The first step starts the write-settings screen with request code 50.
        Intent set = checkWriteSettingsThenStorage(1, null, () -> {
            ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS + " 50", settings.intent.getAction() + " " + settings.requestCode);
        }, 1, RingtoneManager.TYPE_RINGTONE);
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals("audio", set.getStringExtra(SetRingtoneService.AUDIO_FOLDER));

        // With storage removed, the alarm sound item only shows a toast naming the alarm sound.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        contextItem(3, 0);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("alarm sound"));
    }

    @Test
    public void theCacheItemsDownloadThenPlayDeleteAndCancel() throws Exception {
        checkCacheItems("Tone from the server", Audio523064_PlaylistManager.getCurrentPlaylist().indexOfUri(EPISODE_1),
                EPISODE_1);
    }
}
