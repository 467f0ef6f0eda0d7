package com.mivorio.dev546104.app962101;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;

/**
 * Audio523064's jobs through the screen, its manager and the real services, on the start
 * command's host: its loopback tracks, stream and feed, and its runs of the started services.
 * Rows: 0 the bundled tone, 1 the remote tone, 2 the stream, then the feed's episodes.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio523064Test extends AudioScreenTest<Audio523064> {

    private static final String PREFIX = "com.mivorio.dev546104.app962101.Audio523064.PlaylistManager.";
    private static final String FILE = "Audio523064_playlist.json";

    public Audio523064Test() {
        super(Audio523064.class, PREFIX + "broadcast.");
    }

    @Test
    public void opensWithTheExpandedFeedSavesItLoadsItBackAndRefreshShowsProgressUntilTheEnd() throws Exception {
        assertEquals("[PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", managerBroadcasts.toString());
        assertEquals(PlaylistStatus.SAVED, Audio523064_PlaylistManager.readStatus(screen));
        assertEquals(6, itemCount(screen));
        assertEquals("Audio523064/playlist_5", Audio523064_PlaylistManager.getCurrentPlaylist().title);

        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        run();
        assertFalse(refresh.isActionViewExpanded());

        managerBroadcasts.clear();
        Audio523064 again = open();
        assertEquals("PLAYLIST_LOADED", managerBroadcasts.get(0));
        assertEquals(6, itemCount(again));
    }

    @Test
    public void theManagerLoadsAFreshFileRefusesAStaleOneReportsAMissingOneAndCancels() throws Exception {
        Audio523064_PlaylistManager manager = Robolectric.buildService(Audio523064_PlaylistManager.class).create().get();
        Playlist saved = Audio523064_PlaylistManager.getCurrentPlaylist();
        manager.onHandleIntent(Audio523064_PlaylistManager.createLoadIntent(manager, FILE));
        assertEquals(PlaylistStatus.FRESH, Audio523064_PlaylistManager.readStatus(manager));
        assertEquals(6, Audio523064_PlaylistManager.getCurrentPlaylist().size());
        assertFalse(saved.matches(Audio523064_PlaylistManager.getCurrentPlaylist()));

        Thread.sleep(20);
        manager.onHandleIntent(new Intent(PREFIX + "action.LOAD").putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals(PlaylistStatus.STALE, Audio523064_PlaylistManager.readStatus(manager));
        manager.onHandleIntent(Audio523064_PlaylistManager.createLoadIntent(manager, "missing.json"));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio523064_PlaylistManager.readStatus(manager));

        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
        manager.onHandleIntent(Audio523064_PlaylistManager.createLoadIntent(manager, FILE));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio523064_PlaylistManager.readStatus(manager));
    }

    @Test
    public void aTappedTrackPlaysAndTheControlsDriveTheServiceAndFollowIt() throws Exception {
        AudioService service = StartApp.audioService;
        screen.onItemClick(1);
        run();
        assertTrue(service.isPlaying());
        assertEquals("Tone from the server", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        screen.findViewById(R.id.pause).performClick();
        run();
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        screen.findViewById(R.id.next).performClick();
        run();
        assertEquals("Radio from the server", service.getNowPlayingText());
        screen.findViewById(R.id.prev).performClick();
        run();
        assertEquals("Tone from the server", service.getNowPlayingText());
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 12000, true);
        ShadowLooper.idleMainLooper();
        assertEquals(12000, service.getCurrentPosition());
        assertEquals("0:12 0:30", text(R.id.time_current) + " " + text(R.id.time_total));

        shadowOf(screen).clickMenuItem(R.id.stop);
        run();
        assertTrue(service.isStopped());
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatPersistAndShareListsArtistAlbumAndYear() throws Exception {
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        SharedPreferences prefs = screen.getSharedPreferences("com.mivorio.dev546104.app962101.AudioActivity", 0);
        assertEquals("SHUFFLE ONE_TRACK", prefs.getString("PLAYLIST_MODE", null) + " " + prefs.getString("REPEAT_MODE", null));

        open();
        Playlist playlist = Audio523064_PlaylistManager.getCurrentPlaylist();
        assertEquals("SHUFFLE ONE_TRACK", playlist.playOrder + " " + playlist.repeatMode);

        contextItem(4, playlist.indexOfUri(EPISODE_1));
        Intent share = shadowOf(screen).getNextStartedActivity();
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
        assertEquals("Radio from the server\n\nLoopback band - Loopback song", screen.trackInfoTitle);
        assertEquals("Online\nListeners: 3 (5 unique)\nPeak listeners: 7\nMaximum listeners: 32\nBitrate: 128 kbit/s",
                screen.trackInfoShoutcast);
        assertEquals("", screen.trackInfoArtist);

        // Only a stream server that sends no statistics page (or cannot be reached) is not asked again.
        int[] codeAndHits = {503, 0};
        server.createContext("/7.html", exchange -> {
            byte[] page = "<html><body>no figures</body></html>".getBytes("UTF-8");
            codeAndHits[1]++;
            exchange.sendResponseHeaders(codeAndHits[0], page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        contextItem(6, 2);
        assertNull(screen.lastBadHtml);
        assertEquals("", screen.trackInfoShoutcast);
        codeAndHits[0] = 200;
        contextItem(6, 2);
        assertEquals("http://127.0.0.1:8765/stream", screen.lastBadHtml);
        screen.showingTrackInfo = false;
        contextItem(6, 2);
        assertEquals(2, codeAndHits[1]);
        assertTrue(screen.showingTrackInfo);
    }

    @Test
    public void aRingtoneAsksToWriteSettingsThenForStorageThenSetsTheTrack() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        contextItem(1, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS + " 50", settings.intent.getAction() + " " + settings.requestCode);

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        screen.onActivityResult(50, 0, null);
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        Intent set = shadowOf(screen.getApplication()).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra(SetRingtoneService.RINGTONE_TYPE, 0));
        assertEquals("audio", set.getStringExtra(SetRingtoneService.AUDIO_FOLDER));

        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextItem(2, 2);
        assertEquals("A live stream cannot be set as the notification sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        contextItem(3, 0);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("alarm sound"));
    }

    @Test
    public void theCacheItemsDownloadThenPlayDeleteAndCancel() throws Exception {
        assertEquals("[Track info, Set as ringtone, Set as notification sound, Set as alarm sound, Share, Download and play, Download]",
                contextMenu(1));
        contextItem(11, 1);
        assertTrue(StartApp.audioService.isPlaying());
        assertEquals("Tone from the server", StartApp.audioService.getNowPlayingText());
        assertTrue(contextMenu(1).endsWith("Share, Delete download]"));

        contextItem(19, 1);
        assertTrue(contextMenu(1).endsWith("Download and play, Download]"));

        int episode = Audio523064_PlaylistManager.getCurrentPlaylist().indexOfUri(EPISODE_1);
        select(12, episode);
        assertTrue(contextMenu(episode).endsWith("Share, Cancel download]"));
        select(13, episode);
        shadowOf(screen.getApplication()).getNextStartedService();
        Intent cancel = shadowOf(screen.getApplication()).getNextStartedService();
        assertEquals("com.mivorio.dev546104.app962101.FileDownloader.action.CANCEL " + EPISODE_1,
                cancel.getAction() + " " + cancel.getStringExtra("com.mivorio.dev546104.app962101.extra.FROM_URI"));
    }
}
