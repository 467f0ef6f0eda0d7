/*
 * Robolectric tests that drive the Audio522890 screen, its playlist manager and the shared audio
 * services through the AudioScreenTest base, which supplies the open screen, the loopback server,
 * the recorded manager broadcasts and helpers such as run, contextItem and the shared check
 * methods. Each test acts on the screen, lets queued work finish with run(), then reads the
 * outcome from views, screen fields, the AudioService, started intents and dialogs. The manager is
 * also built directly so its load intents are handled on the test thread. Context items are chosen
 * by item number first and row second.
 */
package com.mivorio.dev546104.app962101;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.RingtoneManager;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Audio522890's jobs through the screen, its manager and the real services, on the start
 * command's host. Rows: 0 the bundled tone, 1 the remote tone, 2 the stream, then the episodes.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio522890Test extends AudioScreenTest<Audio522890> {

    /**
     * Action namespace of Audio522890_PlaylistManager: the constructor hands the base this prefix
     * plus "broadcast.", and the load check gets the bare prefix.
     */
    private static final String PREFIX = "com.mivorio.dev546104.app962101.Audio522890.PlaylistManager.";
    /**
     * Playlist file that the manager saves at start-up and that the load checks read back.
     */
    private static final String FILE = "Audio522890_playlist.json";

    public Audio522890Test() {
        super(Audio522890.class, PREFIX + "broadcast.");
    }

    /**
     * Looked up through the window's decor view; the playback test compares it after each control.
     */
    private String title() {
        return text(screen.getWindow().getDecorView(), R.id.track_title);
    }

    @Test
    public void opensWithTheExpandedFeedWhichTheManagerSavesLoadsBackAndCancels() throws Exception {
        // Opening must broadcast exactly these three, in this order: no saved playlist yet, the
        // feed expanded, then the expanded list saved.
        assertEquals("[PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", managerBroadcasts.toString());
        // Six rows: the three fixed tracks followed by three feed episodes.
        assertEquals(6, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        // The refresh item's action view stays expanded while the refresh is pending and collapses
        // only once run() lets the queued work finish.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        run();
        assertFalse(refresh.isActionViewExpanded());

        // A separate manager instance, so onHandleIntent runs on this thread and its status can be
        // read right after.
        Audio522890_PlaylistManager manager = Robolectric.buildService(Audio522890_PlaylistManager.class).create().get();
        manager.onHandleIntent(Audio522890_PlaylistManager.createLoadIntent(manager, FILE));
        // The file saved at start-up loads back as FRESH and becomes the current playlist, named
        // playlist_3.
        assertEquals(PlaylistStatus.FRESH, Audio522890_PlaylistManager.readStatus(manager));
        assertEquals("Audio522890/playlist_3", Audio522890_PlaylistManager.getCurrentPlaylist().title);
        // Makes the saved file at least 20 ms old before the shared stale, missing and cancel
        // cases.
        Thread.sleep(20);
        checkStaleMissingAndCancelledLoads(manager, PREFIX, FILE, manager::onHandleIntent,
                Audio522890_PlaylistManager::createLoadIntent, Audio522890_PlaylistManager::readStatus);

        // With the list cleared, a new open finds the saved file, so its first broadcast is
        // PLAYLIST_LOADED instead of PLAYLIST_NOT_LOADED.
        managerBroadcasts.clear();
        open();
        assertEquals("PLAYLIST_LOADED", managerBroadcasts.get(0));
    }

    @Test
    public void aTappedTrackPlaysAndTheControlsDriveTheServiceAndFollowIt() throws Exception {
        AudioService service = StartApp.audioService;
        // Row 1 is the remote tone, titled "Server tone" on this screen.
        screen.onItemClick(1);
        run();
        assertTrue(service.isPlaying());
        assertEquals("Server tone", title());
        screen.findViewById(R.id.pause).performClick();
        run();
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Next from row 1 reaches row 2, the stream, shown as "Live radio".
        screen.findViewById(R.id.next).performClick();
        run();
        assertEquals("Live radio", title());
        screen.findViewById(R.id.prev).performClick();
        run();
        // Prev returns to the tone, where a seek to 12000 ms is read back exactly from the
        // service.
        seek(screen, 12000);
        assertEquals(12000, service.getCurrentPosition());
        checkStopEmptiesTheTitle();
    }

    @Test
    public void shuffleAndRepeatPersistAndShareListsAlbumArtistAndYear() throws Exception {
        // The check hands back the screen it reopened to prove persistence, and later context
        // items must act on that screen.
        screen = checkShuffleAndRepeatPersistOneTrack(null, "Repeating the current track",
                Audio522890_PlaylistManager::getCurrentPlaylist);

        // Item 4 is Share; the episode's row is looked up by its URI in the current playlist.
        contextItem(4, Audio522890_PlaylistManager.getCurrentPlaylist().indexOfUri(EPISODE_1));
        // This screen lists album, artist, then year inside the parentheses.
        assertEquals("Listening to Episode 1 (Loopback podcast, Host, 2024) " + EPISODE_1,
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsAFilesTagsAndAStreamsFiguresAndAsksNoMoreOfAServerWithout() throws Exception {
        // Item 6 is Track info; for the remote tone the dialog shows its title, artist, album and
        // year.
        contextItem(6, 1);
        View view = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Server tone Tone maker Tones 2023", text(view, R.id.title_text) + " " + text(view, R.id.artist_text)
                + " " + text(view, R.id.album_text) + " " + text(view, R.id.year_text));

        // For the stream the title gains the now-playing line from the statistics page, and the
        // figures are laid out one per line.
        contextItem(6, 2);
        assertEquals("Live radio\n\nLoopback band - Loopback song", screen.trackInfoTitle);
        assertEquals("Online\nListeners: 3 (5 unique)\nPeak listeners: 7\nMaximum listeners: 32\nBitrate: 128 kbit/s",
                screen.trackInfoShoutcast);

        AtomicInteger asked = new AtomicInteger();
        // Every path now gets an empty 200 reply that counts each request, so the statistics page
        // comes back without a body.
        server.removeContext("/");
        server.createContext("/", exchange -> {
            asked.incrementAndGet();
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        contextItem(6, 2);
        // An empty answer records the stream's URL as bad, and the title falls back to the bare
        // track name.
        assertEquals("http://127.0.0.1:8765/stream", screen.lastBadUrl);
        assertEquals("Live radio", screen.trackInfoTitle);
        // A second Track info on the bad URL must not ask again: the counter stays at one while
        // the dialog still shows.
        contextItem(6, 2);
        assertEquals(1, asked.get());
        assertTrue(screen.showingTrackInfo);
    }

    @Test
    public void aSoundAsksToWriteSettingsThenForStorageThenSetsTheTrackOrRefusesAStream() throws Exception {
        // Item 3 sets the alarm sound; the lambda checks that the first step opens the
        // write-settings screen.
        checkWriteSettingsThenStorage(3, null, () -> assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                shadowOf(screen).getNextStartedActivityForResult().intent.getAction()), 3, RingtoneManager.TYPE_ALARM);
    }

    @Test
    public void theCacheItemsDownloadThenPlayDeleteAndCancel() throws Exception {
        // Row 2, the stream, has a context menu whose last item is Share.
        assertTrue(contextMenu(2).endsWith("Share]"));
        // The episode's row is found by URI, so the check does not depend on feed order.
        checkCacheItems("Server tone", Audio522890_PlaylistManager.getCurrentPlaylist().indexOfUri(EPISODE_1), EPISODE_1);
    }
}
