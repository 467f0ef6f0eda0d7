/*
 * Robolectric tests drive Audio523054 through the AudioScreenTest base, which supplies the open
 * screen, the loopback server, the AudioService and the shared checks, here given this screen's
 * titles, playlist name and status reader. This screen's manager reports its status through
 * getStatus. The track info tests register tags and a statistics page within each test, and cover
 * how a stream that answers without figures is remembered and not asked again. The sound test
 * reads the intent started for SetRingtoneService instead of running it.
 */
package com.mivorio.dev546104.app962101;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;

/**
 * Audio523054's jobs through the screen, its manager and the real services, on the start
 * command's host: its loopback tracks, stream and feed, and its runs of the started services.
 * Rows: 0 the bundled tone, 1 the remote tone, 2 the stream, then the feed's episodes.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio523054Test extends AudioScreenTest<Audio523054> {

    public Audio523054Test() {
        super(Audio523054.class, "com.mivorio.dev546104.app962101.Audio523054.PlaylistManager.broadcast.");
    }

    @Test
    public void opensWithTheExpandedFeedSavesItLoadsItBackAndRefreshShowsProgressUntilTheEnd() throws Exception {
        // Opening saved the expanded feed.
        assertEquals(PlaylistStatus.SAVED, Audio523054_PlaylistManager.getStatus(screen));
        // The shared check is given the playlist_4 name and returns the screen it reopened.
        Audio523054 again = checkOpensWithTheExpandedFeedAndRefreshes(Audio523054_PlaylistManager.getCurrentPlaylist(),
                "Audio523054/playlist_4");
        assertEquals(PlaylistStatus.SAVED, Audio523054_PlaylistManager.getStatus(again));
        assertEquals(6, itemCount(again));
        Audio523054_PlaylistManager manager = Robolectric.buildService(Audio523054_PlaylistManager.class).create().get();
        // The unreadable case runs on a directly built manager whose status comes from getStatus.
        checkUnreadableLoad(manager, manager::onHandleIntent, Audio523054_PlaylistManager::createLoadIntent,
                Audio523054_PlaylistManager::getStatus);
    }

    @Test
    public void aTappedTrackPlaysAndTheControlsDriveTheServiceAndFollowIt() throws Exception {
        checkPlaysThenPauses("Tone from the server");
        // Next from the remote tone reaches the stream, named "Radio", as read from the service's
        // now-playing text.
        screen.findViewById(R.id.next).performClick();
        run();
        assertEquals("Radio", service.getNowPlayingText());
        screen.findViewById(R.id.prev).performClick();
        run();
        // A seek to 12000 ms shows as 0:12 on the clock.
        seek(screen, 12000);
        assertEquals(12000, service.getCurrentPosition());
        assertEquals("0:12", text(screen.getWindow().getDecorView(), R.id.time_current));
        checkStopEmptiesTheTitle();
    }

    @Test
    public void shuffleAndRepeatPersistAndShareListsAlbumArtistAndYear() throws Exception {
        checkShuffleAndRepeatPersistOneTrack(null, "Repeating the current track", Audio523054_PlaylistManager::getCurrentPlaylist);

        // Item 4 is Share, on the episode's row as found by URI.
        contextItem(4, Audio523054_PlaylistManager.getCurrentPlaylist().indexOfUri(EPISODE_1));
        Intent share = shadowOf(screen).getNextStartedActivity();
        // This screen lists album, then artist, then year.
        assertEquals("Listening to Episode 1 (Loopback podcast, Host, 2024) " + EPISODE_1,
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsAFilesTagsAndAStreamsFigures() throws Exception {
        // Tags are registered against the bundled asset's descriptor, offset and length, the
        // source the retriever must be given for row 0 to see them.
        AssetFileDescriptor tone = screen.getAssets().openFd("audio/tone.wav");
        DataSource source = DataSource.toDataSource(tone.getFileDescriptor(), tone.getStartOffset(), tone.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone maker");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        contextItem(6, 0);
        View view = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Tone Tone maker Tones 2001", text(view, R.id.title_text) + " " + text(view, R.id.artist_text)
                + " " + text(view, R.id.album_text) + " " + text(view, R.id.year_text));

        // Page "5,1,9,100,4,128,Loopback song" traces to listeners 5, online from the 1, peak 9,
        // maximum 100, unique 4, bitrate 128, and the song line.
        server.createContext("/7.html", exchange -> {
            byte[] page = "<html><body>5,1,9,100,4,128,Loopback song</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        contextItem(6, 2);
        assertEquals("Radio\n\nLoopback song", screen.trackInfoTitle);
        assertEquals("Online\nListeners: 5 (4 unique)\nPeak listeners: 9\nMaximum listeners: 100\nBitrate: 128 kbit/s",
                screen.trackInfoShoutcast);
        // A stream has no artist tag, so the artist field stays empty.
        assertEquals("", screen.trackInfoArtist);
    }

    @Test
    public void aStreamServerThatSendsNoStatisticsIsNotAskedAgain() throws Exception {
        // The first stream request leaves lastFailedUrl unset.
        contextItem(6, 2);
        assertNull(screen.lastFailedUrl);
        // From here the statistics page is an empty 200 reply.
        server.createContext("/7.html", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        // removeDialog(2) discards managed dialog 2, so the next Track info builds it again and
        // fetches again.
        screen.removeDialog(2);
        contextItem(6, 2);
        // The empty answer records the stream's URL, and the title stays the bare track name.
        assertEquals("http://127.0.0.1:8765/stream", screen.lastFailedUrl);
        assertEquals("Radio", screen.trackInfoTitle);

        screen.removeDialog(2);
        contextItem(6, 2);
        // For the recorded URL no metadata task is started, yet the dialog still shows.
        assertNull(screen.metadataTask);
        assertTrue(screen.showingTrackInfo);
    }

    @Test
    public void aSoundAsksForStoragePermissionThenSetsTheTrackOrRefusesAStream() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Item 3 on row 0 sets the alarm sound; the permission request uses code 3.
        contextItem(3, 0);
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        // Granting it starts SetRingtoneService with the alarm type and the audio folder in its
        // extras.
        screen.onRequestPermissionsResult(3, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        Intent set = shadowOf(screen.getApplication()).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_ALARM, set.getIntExtra("com.mivorio.dev546104.app962101.SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("audio", set.getStringExtra("com.mivorio.dev546104.app962101.SetRingtoneService.AUDIO_FOLDER"));

        // With the permission already held, item 2, the notification sound, is refused for the
        // stream.
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextItem(2, 2);
        assertEquals("A live stream cannot be set as the notification sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theCacheItemsDownloadThenPlayDeleteAndCancel() throws Exception {
        // The episode's row is found by URI, so the check does not depend on feed order.
        checkCacheItems("Tone from the server", Audio523054_PlaylistManager.getCurrentPlaylist().indexOfUri(EPISODE_1),
                EPISODE_1);
    }
}
