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
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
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

    private static final String MANAGER = "com.mivorio.dev546104.app962101.Audio522637.PlaylistManager.";

    public Audio522637Test() {
        super(Audio522637.class, MANAGER + "broadcast.");
    }

    @Test
    public void opensWithTheExpandedFeedSavesItLoadsItBackAndRefreshShowsProgressUntilTheEnd() throws Exception {
        assertEquals("[PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", managerBroadcasts.toString());
        assertEquals(PlaylistStatus.SAVED, Audio522637_PlaylistManager.readStatus(screen));
        assertEquals(6, list(screen).getAdapter().getItemCount());
        assertEquals("Audio522637/playlist_1", Audio522637_PlaylistManager.getCurrentPlaylist().title);

        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        run();
        assertFalse(refresh.isActionViewExpanded());

        managerBroadcasts.clear();
        assertEquals(6, list(open()).getAdapter().getItemCount());
        assertEquals("PLAYLIST_LOADED", managerBroadcasts.get(0));
    }

    @Test
    public void managerLoadsFreshStaleOrMissingAndACancelEndsLaterLoads() throws Exception {
        Audio522637_PlaylistManager manager = Robolectric.buildService(Audio522637_PlaylistManager.class).create().get();
        Playlist saved = Audio522637_PlaylistManager.getCurrentPlaylist();
        manager.onHandleIntent(new Intent(MANAGER + "action.SAVE").putExtra(EXTRA + "FILENAME", "saved.json"));
        manager.onHandleIntent(Audio522637_PlaylistManager.buildLoadIntent(manager, "saved.json"));
        assertEquals(PlaylistStatus.FRESH, Audio522637_PlaylistManager.readStatus(manager));
        assertTrue(saved.isSamePlaylist(Audio522637_PlaylistManager.getCurrentPlaylist()));
        assertFalse(saved.matches(Audio522637_PlaylistManager.getCurrentPlaylist()));

        Thread.sleep(20);
        manager.onHandleIntent(new Intent(MANAGER + "action.LOAD").putExtra(EXTRA + "FILENAME", "saved.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals(PlaylistStatus.STALE, Audio522637_PlaylistManager.readStatus(manager));
        manager.onHandleIntent(Audio522637_PlaylistManager.buildLoadIntent(manager, "missing.json"));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio522637_PlaylistManager.readStatus(manager));

        manager.onStartCommand(new Intent(MANAGER + "action.CANCEL"), 0, 1);
        manager.onHandleIntent(Audio522637_PlaylistManager.buildLoadIntent(manager, "saved.json"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio522637_PlaylistManager.readStatus(manager));
    }

    @Test
    public void aTappedTrackPlaysAndTheControlsDriveTheServiceAndFollowIt() throws Exception {
        AudioService service = StartApp.audioService;
        screen.onItemClick(1);
        run();
        assertTrue(service.isPlaying());
        assertEquals("Server tone", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        screen.findViewById(R.id.pause).performClick();
        run();
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        screen.findViewById(R.id.play).performClick();
        run();
        assertTrue(service.isPlaying());
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 12000, true);
        ShadowLooper.idleMainLooper();
        assertEquals(12000, service.getCurrentPosition());
        assertEquals("0:12", text(screen, R.id.time_current));

        screen.findViewById(R.id.next).performClick();
        run();
        assertEquals("Server radio", text(screen, R.id.track_title));
        screen.findViewById(R.id.prev).performClick();
        run();
        assertEquals("Server tone", service.getNowPlayingText());
        shadowOf(screen).clickMenuItem(R.id.stop);
        run();
        assertTrue(service.isStopped());
        assertEquals("", text(screen, R.id.track_title));
    }

    /** This screen's own word for "the same playlist" is what lets a new copy of it follow playback. */
    @Test
    public void aReopenedScreenTakesOverThePlaylistTheServicePlays() throws Exception {
        screen.onItemClick(1);
        run();
        Audio522637 again = open();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, again.findViewById(R.id.pause).getVisibility());
        assertEquals("Server tone", text(again, R.id.track_title));
        RecyclerView list = list(again);
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.now_playing).getVisibility());
    }

    @Test
    public void shuffleAndRepeatPersistAndShareNamesArtistAlbumAndYear() throws Exception {
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_repeat).performClick();
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());

        screen = open();
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        Playlist playlist = Audio522637_PlaylistManager.getCurrentPlaylist();
        assertEquals("SHUFFLE ALL_TRACKS", playlist.playOrder + " " + playlist.repeatMode);

        contextItem(4, playlist.indexOfUri(BASE + "ep1.wav"));
        assertEquals("Listening to Episode 1 (Host, Loopback podcast, 2024) " + BASE + "ep1.wav",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsAFilesTagsAndAStreamsFiguresAndSkipsAStreamThatFailed() throws Exception {
        // The host gives the remote tone its tags, and the stream server its /7.html.
        contextItem(6, 1);
        View view = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        assertEquals("Server tone Tone maker Tones 2023", ((TextView) view.findViewById(R.id.title_text)).getText() + " "
                + ((TextView) view.findViewById(R.id.artist_text)).getText() + " "
                + ((TextView) view.findViewById(R.id.album_text)).getText() + " "
                + ((TextView) view.findViewById(R.id.year_text)).getText());

        screen.removeDialog(2);
        contextItem(6, 2);
        assertEquals("Server radio\n\nLoopback band - Loopback song", screen.trackInfoTitle);
        assertEquals("Online\nListeners: 3 (5 unique)\nPeak listeners: 7\nMaximum listeners: 32\nBitrate: 128 kbit/s",
                screen.trackInfoShoutcast);
        assertNull(screen.lastBadUrl);

        server.createContext("/7.html", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        screen.removeDialog(2);
        contextItem(6, 2);
        assertEquals(BASE + "stream", screen.lastBadUrl);
        assertEquals("", screen.trackInfoShoutcast);
        screen.removeDialog(2);
        contextItem(6, 2);
        assertNull(screen.trackInfoTask);
        assertTrue(screen.showingTrackInfo);
    }

    @Test
    public void aRingtoneTakesTheWriteSettingsGrantThenStorageAndALiveStreamIsRefused() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        contextItem(1, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        screen.onActivityResult(50, 0, null);
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        Intent set = shadowOf(screen.getApplication()).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra("com.mivorio.dev546104.app962101.SetRingtoneService.RINGTONE_TYPE", 0));

        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextItem(2, 2);
        assertEquals("A live stream cannot be set as the notification sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theCacheItemsDownloadThenPlayDeleteAndCancel() throws Exception {
        assertEquals("[Track info, Set as ringtone, Set as notification sound, Set as alarm sound, Share, Download and play, Download]",
                contextMenu(1));
        assertTrue(contextMenu(2).endsWith("Share]"));
        contextItem(11, 1);
        assertTrue(StartApp.audioService.isPlaying());
        assertEquals("Server tone", StartApp.audioService.getNowPlayingText());
        assertTrue(contextMenu(1).endsWith("Share, Delete download]"));

        contextItem(19, 1);
        assertTrue(contextMenu(1).endsWith("Download and play, Download]"));

        int episode = Audio522637_PlaylistManager.getCurrentPlaylist().indexOfUri(BASE + "ep1.wav");
        select(12, episode);
        assertTrue(contextMenu(episode).endsWith("Share, Cancel download]"));
        select(13, episode);
        List<Intent> started = shadowOf(screen.getApplication()).getAllStartedServices();
        Intent cancel = started.get(started.size() - 1);
        assertEquals("com.mivorio.dev546104.app962101.FileDownloader.action.CANCEL " + BASE + "ep1.wav",
                cancel.getAction() + " " + cancel.getStringExtra("com.mivorio.dev546104.app962101.extra.FROM_URI"));
        // The cache's maps outlive the test: the episode leaves them as it came.
        run();
        contextItem(19, episode);
        assertTrue(contextMenu(episode).endsWith("Download and play, Download]"));
    }
}
