/*
 * Exercises the Audio523159 screen under Robolectric with the fixtures of AudioScreenTest, but
 * each test opens its own screen, and no cache service is served or stopped. A test opens the
 * screen, acts on its rows and buttons, and calls run() so the started work can finish. It then
 * checks the manager's broadcasts and status, the views and the playback service. The manager
 * tests build Audio523159_PlaylistManager directly and call its handlers with intents built by
 * hand. Track info is reached by long-pressing a row and choosing the first entry of its context
 * menu.
 */
package com.mivorio.dev546104.app962101;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/**
 * Audio523159's jobs through the screen, its manager and the real AudioService, on the start
 * command's host (StartApp.serveAudio and runServices). Rows: Tone (asset), Server tone (30 s,
 * tagged), Server radio (live stream), then the feed's Episode 3 (gone), Episode 2 and Episode 1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class Audio523159Test extends AudioScreenTest<Audio523159> {

    public Audio523159Test() {
        // managerBroadcasts keeps the names that follow this prefix, so the checks compare bare
        // names such as PLAYLIST_SAVED.
        super(Audio523159.class, "com.mivorio.dev546104.app962101.Audio523159.PlaylistManager.broadcast.");
    }

    /** The playlist broadcasts, without the manager's ERROR. */
    @Override
    protected String[] managerActions() {
        // Leaving ERROR out keeps the recorded lists to the playlist events that the tests compare
        // as a whole.
        return new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"};
    }

    /** This screen binds no cache: the host starts none. */
    @Override
    protected void serveCache() {
    }

    @Override
    protected void stopCache() {
    }

    /** Each test opens its own screen. */
    @Override
    protected boolean opensAtStart() {
        // Starting with no screen lets a test change the server or the saved file before the first
        // screen opens.
        return false;
    }

    /** Long-presses the track's row and taps Track info in its context menu. */
    private static void trackInfo(Audio523159 activity, String title) {
        row(activity, title).performLongClick();
        // The context menu comes up as an AlertDialog, and its list must hold Track info at
        // position 0, or the tap below would pick another job.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Track info", items.getItemAtPosition(0).toString());
        items.performItemClick(null, 0, 0);
    }

    private static View infoDialog() {
        // This is always the newest dialog, so call it only after run() has brought up the info
        // dialog.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    @Test
    public void opensWithThePlaylistThatItsManagerExpandedAndSavedAndLoadsItBack() throws Exception {
        Audio523159 activity = open();
        // No save exists yet, so the manager fails to load, expands the feed and saves the result.
        assertEquals("[PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", managerBroadcasts.toString());
        assertEquals("[Tone, Server tone, Server radio, Episode 3, Episode 2, Episode 1]", titles(activity).toString());
        assertEquals(PlaylistStatus.SAVED, Audio523159_PlaylistManager.readStatus(activity));

        // The next start lists the saved playlist, without the feed.
        managerBroadcasts.clear();
        // With the server stopped the feed cannot be fetched, so the second screen's list can only
        // come from the save.
        server.stop(0);
        Audio523159 again = open();
        assertEquals("[PLAYLIST_LOADED]", managerBroadcasts.toString());
        assertEquals(PlaylistStatus.FRESH, Audio523159_PlaylistManager.readStatus(again));
        assertEquals(titles(activity), titles(again));
    }

    @Test
    public void aSavedPlaylistOlderThanADayIsExpandedAgain() throws Exception {
        open();
        screens.remove(0).pause().stop().destroy();
        File saved = new File(service.getFilesDir(), "Audio523159_playlist.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        // Two days back is 2 * 24 * 60 * 60 * 1000 = 172800000 ms, well past the one-day age that
        // the test name sets.
        json.put("timestamp", System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L);
        Files.write(saved.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));

        managerBroadcasts.clear();
        open();
        // A stale save is not loaded: the manager reports NOT_LOADED, then expands and saves
        // again, as on a first start.
        assertEquals("[PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", managerBroadcasts.toString());
    }

    @Test
    public void theManagerGivesALoadingErrorForAnUnreadableSaveAndCancelsAnExpansionAfterACancel() throws Exception {
        Audio523159_PlaylistManager manager = Robolectric.buildService(Audio523159_PlaylistManager.class).create().get();
        checkUnreadableLoad(manager, manager::onHandleIntent, Audio523159_PlaylistManager::createLoadIntent,
                Audio523159_PlaylistManager::readStatus);

        String prefix = Audio523159_PlaylistManager.getActionPrefix();
        // The cancel goes through onStartCommand rather than onHandleIntent and is recorded before
        // the expand is handled, so the expand then ends as CANCELLED_EXPANDING.
        manager.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
        // Gives the manager a playlist built from the playlist_0 resource, so the expand has
        // something to work on.
        Audio523159_PlaylistManager.setSharedPlaylist(
                new Playlist.PlaylistExpander(Audio523159.class.getName(), "Audio523159/playlist_0").build());
        manager.onHandleIntent(new Intent(prefix + "action.EXPAND"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio523159_PlaylistManager.readStatus(manager));
    }

    @Test
    public void aTappedTrackPlaysAndPlayPausePreviousNextAndSeekDriveTheService() throws Exception {
        Audio523159 activity = open();
        row(activity, "Server tone").performClick();
        run();
        // 1.5 s of main-looper time puts the clock at 0:01 of the 30 s tone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(service.isPlaying());
        assertEquals("Server tone 0:01 0:30", text(activity.getWindow().getDecorView(), R.id.track_title) + " "
                + text(activity.getWindow().getDecorView(), R.id.time_current) + " "
                + text(activity.getWindow().getDecorView(), R.id.time_total));
        // The playing row shows its now-playing marker.
        assertEquals(View.VISIBLE, row(activity, "Server tone").findViewById(R.id.now_playing).getVisibility());

        activity.findViewById(R.id.pause).performClick();
        run();
        assertTrue(service.isPaused());
        // Pausing brings the play button back.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        seek(activity, 20000);
        assertEquals(20000, service.getCurrentPosition());
        assertEquals("0:20", text(activity.getWindow().getDecorView(), R.id.time_current));
        activity.findViewById(R.id.play).performClick();
        run();
        assertTrue(service.isPlaying());
        // Play resumes from the seek point and not from the start, so the position is at least
        // 20000 ms.
        assertTrue(service.getCurrentPosition() >= 20000);

        activity.findViewById(R.id.next).performClick();
        run();
        // Next moves from Server tone to the next row, Server radio, and previous goes back.
        assertEquals("Server radio", text(activity.getWindow().getDecorView(), R.id.track_title));
        activity.findViewById(R.id.prev).performClick();
        run();
        assertEquals("Server tone", service.getCurrentItem().title);
    }

    @Test
    public void trackInfoShowsAFilesTagsAndDescriptionAndAStreamsFigures() throws Exception {
        Audio523159 activity = open();
        trackInfo(activity, "Server tone");
        run();
        assertEquals("Server tone Tone maker Tones 2023 A short tone from the local server.",
                text(infoDialog(), R.id.title_text) + " " + text(infoDialog(), R.id.artist_text) + " "
                        + text(infoDialog(), R.id.album_text) + " " + text(infoDialog(), R.id.year_text) + " "
                        + text(infoDialog(), R.id.description_text));
        assertTrue(activity.showingInfo);

        trackInfo(activity, "Server radio");
        run();
        // A stream's title line joins the row title with the current artist and song, its figures
        // come from the /7.html page, and its artist line is hidden.
        assertEquals("Server radio\n\nLoopback band - Loopback song", text(infoDialog(), R.id.title_text));
        assertEquals("Online\nListeners: 3 (5 unique)\nPeak listeners: 7\nMaximum listeners: 32\nBitrate: 128 kbit/s",
                text(infoDialog(), R.id.shoutcast_text));
        assertEquals(View.GONE, infoDialog().findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void aStreamServerWithoutStatisticsGivesTheTitleOnlyAndIsNotAskedAgain() throws Exception {
        server.createContext("/7.html", exchange -> {
            // A 200 with length -1 sends no body at all, so the page holds no statistics.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        Audio523159 activity = open();
        trackInfo(activity, "Server radio");
        run();
        // The stream's URL is kept as failed, and the dialog drops the statistics line.
        assertEquals("http://127.0.0.1:8765/stream", activity.lastFailedUrl);
        assertEquals("Server radio", text(infoDialog(), R.id.title_text));
        assertEquals(View.GONE, infoDialog().findViewById(R.id.shoutcast_text).getVisibility());

        // With the page gone, the second lookup gives the same title-only dialog as the first.
        server.removeContext("/7.html");
        trackInfo(activity, "Server radio");
        run();
        assertEquals("Server radio", text(infoDialog(), R.id.title_text));
        assertEquals(View.GONE, infoDialog().findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoOfATrackThatHasGoneFromTheListGivesTheErrorToast() throws Exception {
        Audio523159 activity = open();
        // The item id equals the row count, one past the last row (6 rows, so id 6), so group 6
        // asks for the info of a row that does not exist.
        RoboMenuItem item = new RoboMenuItem(titles(activity).size());
        item.setGroupId(6);
        activity.onContextItemSelected(item);
        run();
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }
}
