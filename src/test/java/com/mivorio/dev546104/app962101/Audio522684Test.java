/*
 * Tests Audio522684 through its screen, playlist manager and the real services, reusing the shared
 * checks from AudioScreenTest with this manager's createLoadIntent and getStatus. A screen is
 * already open in `screen`, and run() follows each tap so the service has acted before assertions.
 * Two checks are specific to this screen: a reopened screen loads its own copy of the list yet
 * keeps the service's current track, and the track-info lookup skips a stream whose server did not
 * answer.
 */
package com.mivorio.dev546104.app962101;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.RingtoneManager;
import android.provider.Settings;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio522684's jobs through the screen, its manager and the real services, on the start
 * command's host. Rows: 0 the bundled tone, 1 the remote tone, 2 the stream, then the feed's
 * episodes (3 the gone one, 4 and 5).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio522684Test extends AudioScreenTest<Audio522684> {

    private static final String MANAGER = "com.mivorio.dev546104.app962101.Audio522684.PlaylistManager.";
    /**
     * The stream's URL, which the screen records in lastBadUrl once its server fails to answer.
     */
    private static final String STREAM = "http://127.0.0.1:8765/stream";

    public Audio522684Test() {
        super(Audio522684.class, MANAGER + "broadcast.");
    }

    @Test
    public void opensWithTheExpandedFeedSavesItLoadsItBackAndRefreshShowsProgressUntilTheEnd() throws Exception {
        // The shared check compares the expanded feed with the given asset, and the screen it
        // reopens lists six rows.
        Audio522684 again = checkOpensWithTheExpandedFeedAndRefreshes(Audio522684_PlaylistManager.getCurrentPlaylist(),
                "Audio522684/playlist_2");
        assertEquals(6, itemCount(again));
    }

    @Test
    public void theManagersOwnLoadIntentIsAlwaysFreshAnOlderListIsStaleAMissingOneNotFoundAndCancelEndsLoads() throws Exception {
        Audio522684_PlaylistManager manager = Robolectric.buildService(Audio522684_PlaylistManager.class).create().get();
        // SAVE run directly on the manager leaves the status SAVED.
        manager.onHandleIntent(new Intent(MANAGER + "action.SAVE").putExtra(EXTRA + "FILENAME", "saved.json"));
        assertEquals(PlaylistStatus.SAVED, Audio522684_PlaylistManager.getStatus(manager));
        Thread.sleep(20);
        // Loading through the manager's own createLoadIntent gives FRESH.
        manager.onHandleIntent(Audio522684_PlaylistManager.createLoadIntent(manager, "saved.json"));
        assertEquals(PlaylistStatus.FRESH, Audio522684_PlaylistManager.getStatus(manager));
        checkStaleMissingAndCancelledLoads(manager, MANAGER, "saved.json", manager::onHandleIntent,
                Audio522684_PlaylistManager::createLoadIntent, Audio522684_PlaylistManager::getStatus);
    }

    @Test
    public void aTappedTrackPlaysAndTheControlsDriveTheServiceAndFollowIt() throws Exception {
        checkPlaysThenPauses("Server tone");
        screen.findViewById(R.id.play).performClick();
        run();
        seek(screen, 12000);
        assertEquals(12000, service.getCurrentPosition());
        assertEquals("0:12", text(R.id.time_current));

        // A screen opened again loads another copy of the list: it keeps the service's track.
        screen = open();
        assertEquals("Server tone", text(R.id.track_title));
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.getPlaylist().matches(Audio522684_PlaylistManager.getCurrentPlaylist()));

        // Next goes to the stream and prev comes back, and stop shows play again.
        screen.findViewById(R.id.next).performClick();
        run();
        assertEquals("Live radio", service.getNowPlayingText());
        screen.findViewById(R.id.prev).performClick();
        run();
        assertEquals("Server tone", service.getCurrentItem().title);
        shadowOf(screen).clickMenuItem(R.id.stop);
        run();
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatPersistAndShareNamesArtistAlbumAndYear() throws Exception {
        // The shared check toggles shuffle on and repeat, persists them, and returns the reopened
        // screen.
        screen = checkShuffleAndRepeatPersistOneTrack("Shuffle is on", null, Audio522684_PlaylistManager::getCurrentPlaylist);
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.shuffle_mode_on).isChecked());

        // Item 4 on row 5 shares Episode 1 with artist, album and year.
        contextItem(4, 5);
        assertEquals("Listening to Episode 1 (Host, Loopback podcast, 2024) http://127.0.0.1:8765/ep1.wav",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsAFilesTagsAndAStreamsFiguresAndSkipsAStreamThatDidNotAnswer() throws Exception {
        contextItem(6, 1);
        // The dialog's fields are read from its decor view.
        View view = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Server tone Tone maker Tones 2023", text(view, R.id.title_text) + " "
                + text(view, R.id.artist_text) + " " + text(view, R.id.album_text) + " " + text(view, R.id.year_text));

        screen.removeDialog(2);
        // For the stream, the title gains the now-playing line, the figures fill trackShoutcast,
        // and the artist stays empty.
        contextItem(6, 2);
        assertEquals("Live radio\n\nLoopback band - Loopback song", screen.trackTitle);
        assertEquals("Online\nListeners: 3 (5 unique)\nPeak listeners: 7\nMaximum listeners: 32\nBitrate: 128 kbit/s",
                screen.trackShoutcast);
        assertEquals("", screen.trackArtist);

        // With the server stopped, the stream's lookup fails, records STREAM and leaves the stream
        // text empty.
        server.stop(0);
        server = null;
        screen.removeDialog(2);
        contextItem(6, 2);
        assertEquals(STREAM, screen.lastBadUrl);
        assertEquals("", screen.trackShoutcast);
        screen.removeDialog(2);
        // The flag is cleared first, so it being true again shows the dialog was shown without any
        // lookup task.
        screen.showingTrackInfo = false;
        contextItem(6, 2);
        assertNull(screen.trackInfoTask);
        assertTrue(screen.showingTrackInfo);

        // A progress dialog with no track to look up goes with a toast.
        screen.gettingTrackItem = null;
        screen.removeDialog(3);
        screen.showDialog(3);
        ShadowLooper.idleMainLooper();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRingtoneAsksToChangeSettingsThenForStorageThenSetsTheTrackOrRefusesAStream() throws Exception {
        // This screen words its write-settings prompt as given. The settings intent it starts
        // names the app's package as its data.
        Intent set = checkWriteSettingsThenStorage(1,
                "To set the sound, the app needs to change system settings. Open the settings screen to allow it?",
                () -> {
                    Intent settings = shadowOf(screen).getNextStartedActivity();
                    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS + " package:" + screen.getPackageName(),
                            settings.getAction() + " " + settings.getData());
                }, 1, RingtoneManager.TYPE_RINGTONE);
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
    }

    @Test
    public void theCacheItemsDownloadThenPlayDeleteAndCancel() throws Exception {
        assertTrue(contextMenu(2).endsWith("Share]"));
        // Row 2 offers no cache items. The shared check then runs download-and-play, delete and
        // cancel on row 4's episode.
        checkCacheItems("Server tone", 4, "http://127.0.0.1:8765/ep2.wav");
    }
}
