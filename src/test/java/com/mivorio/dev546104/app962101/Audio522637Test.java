/*
 * Tests Audio522637 through its screen, playlist manager and the real services, mostly by passing
 * this screen's own calls into shared check helpers inherited from AudioScreenTest. Unlike
 * Audio522501Test, these tests use the screen already opened into `screen`. After each tap they
 * call run() before asserting, so the service has acted. The manager is also built as a bare
 * service, and its onHandleIntent is called directly so saves and loads complete synchronously.
 */
package com.mivorio.dev546104.app962101;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.RingtoneManager;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * Audio522637's jobs through the screen, its manager and the real services, on the start
 * command's host. Rows: 0 the bundled tone, 1 the remote tone, 2 the stream, then the feed's
 * episodes.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio522637Test extends AudioScreenTest<Audio522637> {

    /**
     * Prefix of the manager's action and broadcast names. The base class gets its broadcast form,
     * and the SAVE action is built from it.
     */
    private static final String MANAGER = "com.mivorio.dev546104.app962101.Audio522637.PlaylistManager.";

    public Audio522637Test() {
        super(Audio522637.class, MANAGER + "broadcast.");
    }

    @Test
    public void opensWithTheExpandedFeedSavesItLoadsItBackAndRefreshShowsProgressUntilTheEnd() throws Exception {
        // The screen opened for the test has already caused the expanded feed to be saved.
        assertEquals(PlaylistStatus.SAVED, Audio522637_PlaylistManager.readStatus(screen));
        // The shared check is given the manager's current playlist and the asset path it should
        // have been expanded from, and returns a reopened screen.
        Audio522637 again = checkOpensWithTheExpandedFeedAndRefreshes(Audio522637_PlaylistManager.getCurrentPlaylist(),
                "Audio522637/playlist_1");
        assertEquals(6, list(again).getAdapter().getItemCount());
    }

    @Test
    public void managerLoadsFreshStaleOrMissingAndACancelEndsLaterLoads() throws Exception {
        // Calling onHandleIntent directly runs the SAVE and then the load in order on this thread.
        Audio522637_PlaylistManager manager = Robolectric.buildService(Audio522637_PlaylistManager.class).create().get();
        Playlist saved = Audio522637_PlaylistManager.getCurrentPlaylist();
        manager.onHandleIntent(new Intent(MANAGER + "action.SAVE").putExtra(EXTRA + "FILENAME", "saved.json"));
        manager.onHandleIntent(Audio522637_PlaylistManager.buildLoadIntent(manager, "saved.json"));
        // The loaded playlist counts as the same one under isSamePlaylist but not under matches.
        assertEquals(PlaylistStatus.FRESH, Audio522637_PlaylistManager.readStatus(manager));
        assertTrue(saved.isSamePlaylist(Audio522637_PlaylistManager.getCurrentPlaylist()));
        assertFalse(saved.matches(Audio522637_PlaylistManager.getCurrentPlaylist()));

        Thread.sleep(20);
        // The shared check takes this manager's calls as method references, so the same stale,
        // missing and cancel sequence can run against each manager.
        checkStaleMissingAndCancelledLoads(manager, MANAGER, "saved.json", manager::onHandleIntent,
                Audio522637_PlaylistManager::buildLoadIntent, Audio522637_PlaylistManager::readStatus);
    }

    @Test
    public void aTappedTrackPlaysAndTheControlsDriveTheServiceAndFollowIt() throws Exception {
        // After the shared play-then-pause check, play resumes and a seek to 12000 ms shows as
        // 0:12.
        checkPlaysThenPauses("Server tone");
        screen.findViewById(R.id.play).performClick();
        run();
        assertTrue(service.isPlaying());
        seek(screen, 12000);
        assertEquals(12000, service.getCurrentPosition());
        assertEquals("0:12", text(screen, R.id.time_current));

        // Next and prev move between the remote tone and the stream, and the service's now-playing
        // text follows.
        screen.findViewById(R.id.next).performClick();
        run();
        assertEquals("Server radio", text(screen, R.id.track_title));
        screen.findViewById(R.id.prev).performClick();
        run();
        assertEquals("Server tone", service.getNowPlayingText());
        checkStopEmptiesTheTitle();
    }

    /** This screen's own word for "the same playlist" is what lets a new copy of it follow playback. */
    @Test
    public void aReopenedScreenTakesOverThePlaylistTheServicePlays() throws Exception {
        // The row is clicked through the screen's handler, and a second screen is opened while it
        // plays.
        screen.onItemClick(1);
        run();
        Audio522637 again = open();
        // Idling the main looper lets the new screen pick up the service's state: pause is shown,
        // the title is set and row 1 is marked now playing.
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, again.findViewById(R.id.pause).getVisibility());
        assertEquals("Server tone", text(again, R.id.track_title));
        RecyclerView list = list(again);
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.now_playing).getVisibility());
    }

    @Test
    public void shuffleAndRepeatPersistAndShareNamesArtistAlbumAndYear() throws Exception {
        // Shuffle starts off here, so one tap turns it on. Two taps on repeat reach repeat-all.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_repeat).performClick();
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());

        // The reopened screen's menu and the manager's playlist both carry the saved modes.
        screen = open();
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        Playlist playlist = Audio522637_PlaylistManager.getCurrentPlaylist();
        assertEquals("SHUFFLE ALL_TRACKS", playlist.playOrder + " " + playlist.repeatMode);

        // The row is looked up by URI rather than by fixed position before sharing, and the shared
        // text adds artist, album and year.
        contextItem(4, playlist.indexOfUri(BASE + "ep1.wav"));
        assertEquals("Listening to Episode 1 (Host, Loopback podcast, 2024) " + BASE + "ep1.wav",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsAFilesTagsAndAStreamsFiguresAndSkipsAStreamThatFailed() throws Exception {
        // The host gives the remote tone its tags, and the stream server its /7.html.
        contextItem(6, 1);
        // Item 6 opens track info, and the remote tone's title, artist, album and year rows carry
        // its tags.
        View view = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("Server tone Tone maker Tones 2023", text(view, R.id.title_text) + " "
                + text(view, R.id.artist_text) + " " + text(view, R.id.album_text) + " " + text(view, R.id.year_text));

        // Removing dialog 2 first makes the stream's lookup build it afresh. A lookup that
        // succeeds leaves lastBadUrl null.
        screen.removeDialog(2);
        contextItem(6, 2);
        assertEquals("Server radio\n\nLoopback band - Loopback song", screen.trackInfoTitle);
        assertEquals("Online\nListeners: 3 (5 unique)\nPeak listeners: 7\nMaximum listeners: 32\nBitrate: 128 kbit/s",
                screen.trackInfoShoutcast);
        assertNull(screen.lastBadUrl);

        server.createContext("/7.html", exchange -> {
            // A length of -1 sends the headers with no body, so the statistics page comes back
            // empty.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        screen.removeDialog(2);
        contextItem(6, 2);
        // The failed page records the stream as lastBadUrl and leaves the stream text empty.
        assertEquals(BASE + "stream", screen.lastBadUrl);
        assertEquals("", screen.trackInfoShoutcast);
        screen.removeDialog(2);
        contextItem(6, 2);
        // For a URL already recorded as bad, no lookup task is started, yet the dialog is still
        // shown.
        assertNull(screen.trackInfoTask);
        assertTrue(screen.showingTrackInfo);
    }

    @Test
    public void aRingtoneTakesTheWriteSettingsGrantThenStorageAndALiveStreamIsRefused() throws Exception {
        // Row 1 goes through the write-settings and storage grants. The returned intent is the one
        // that sets the ringtone, sent to SetRingtoneService.
        Intent set = checkWriteSettingsThenStorage(1, null,
                () -> assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction()),
                1, RingtoneManager.TYPE_RINGTONE);
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
    }

    @Test
    public void theCacheItemsDownloadThenPlayDeleteAndCancel() throws Exception {
        // The stream's context menu ends with Share, so it offers none of the cache items.
        assertTrue(contextMenu(2).endsWith("Share]"));
        // The shared check downloads and plays, deletes, then downloads and cancels the given
        // episode. The last started service is that cancel.
        int episode = Audio522637_PlaylistManager.getCurrentPlaylist().indexOfUri(BASE + "ep1.wav");
        checkCacheItemsUpToCancel("Server tone", episode);
        List<Intent> started = shadowOf(screen.getApplication()).getAllStartedServices();
        Intent cancel = started.get(started.size() - 1);
        assertEquals("com.mivorio.dev546104.app962101.FileDownloader.action.CANCEL " + BASE + "ep1.wav",
                cancel.getAction() + " " + cancel.getStringExtra("com.mivorio.dev546104.app962101.extra.FROM_URI"));
        // The cache's maps outlive the test: the episode leaves them as it came.
        run();
        // Item 19 on the episode brings its menu back to offering both download items.
        contextItem(19, episode);
        assertTrue(contextMenu(episode).endsWith("Download and play, Download]"));
    }
}
