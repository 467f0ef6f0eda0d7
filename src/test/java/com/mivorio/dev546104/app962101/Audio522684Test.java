package com.mivorio.dev546104.app962101;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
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
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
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
    private static final String STREAM = "http://127.0.0.1:8765/stream";

    public Audio522684Test() {
        super(Audio522684.class, MANAGER + "broadcast.");
    }

    @Test
    public void opensWithTheExpandedFeedSavesItLoadsItBackAndRefreshShowsProgressUntilTheEnd() throws Exception {
        assertEquals("[PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", managerBroadcasts.toString());
        assertEquals(6, itemCount(screen));
        assertEquals("Audio522684/playlist_2", Audio522684_PlaylistManager.getCurrentPlaylist().title);

        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        run();
        assertFalse(refresh.isActionViewExpanded());

        managerBroadcasts.clear();
        Audio522684 again = open();
        assertEquals("PLAYLIST_LOADED", managerBroadcasts.get(0));
        assertEquals(6, itemCount(again));
    }

    @Test
    public void theManagersOwnLoadIntentIsAlwaysFreshAnOlderListIsStaleAMissingOneNotFoundAndCancelEndsLoads() throws Exception {
        Audio522684_PlaylistManager manager = Robolectric.buildService(Audio522684_PlaylistManager.class).create().get();
        manager.onHandleIntent(new Intent(MANAGER + "action.SAVE").putExtra(EXTRA + "FILENAME", "saved.json"));
        assertEquals(PlaylistStatus.SAVED, Audio522684_PlaylistManager.getStatus(manager));
        Thread.sleep(20);
        manager.onHandleIntent(Audio522684_PlaylistManager.createLoadIntent(manager, "saved.json"));
        assertEquals(PlaylistStatus.FRESH, Audio522684_PlaylistManager.getStatus(manager));
        manager.onHandleIntent(new Intent(MANAGER + "action.LOAD").putExtra(EXTRA + "FILENAME", "saved.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals(PlaylistStatus.STALE, Audio522684_PlaylistManager.getStatus(manager));
        manager.onHandleIntent(Audio522684_PlaylistManager.createLoadIntent(manager, "missing.json"));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio522684_PlaylistManager.getStatus(manager));

        manager.onStartCommand(new Intent(MANAGER + "action.CANCEL"), 0, 1);
        manager.onHandleIntent(Audio522684_PlaylistManager.createLoadIntent(manager, "saved.json"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio522684_PlaylistManager.getStatus(manager));
    }

    @Test
    public void aTappedTrackPlaysAndTheControlsDriveTheServiceAndFollowIt() throws Exception {
        AudioService service = StartApp.audioService;
        screen.onItemClick(1);
        run();
        assertTrue(service.isPlaying());
        assertEquals("Server tone", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        screen.findViewById(R.id.pause).performClick();
        run();
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        screen.findViewById(R.id.play).performClick();
        run();
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 12000, true);
        ShadowLooper.idleMainLooper();
        assertEquals(12000, service.getCurrentPosition());
        assertEquals("0:12", text(R.id.time_current));

        // A screen opened again loads another copy of the list: it keeps the service's track.
        screen = open();
        assertEquals("Server tone", text(R.id.track_title));
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.getPlaylist().matches(Audio522684_PlaylistManager.getCurrentPlaylist()));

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
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_repeat).performClick();
        SharedPreferences prefs = screen.getSharedPreferences("com.mivorio.dev546104.app962101.AudioActivity", 0);
        assertEquals("SHUFFLE ONE_TRACK", prefs.getString("PLAYLIST_MODE", null) + " " + prefs.getString("REPEAT_MODE", null));

        screen = open();
        Playlist playlist = Audio522684_PlaylistManager.getCurrentPlaylist();
        assertEquals("SHUFFLE ONE_TRACK", playlist.playOrder + " " + playlist.repeatMode);
        assertTrue(shadowOf(screen).getOptionsMenu().findItem(R.id.shuffle_mode_on).isChecked());

        contextItem(4, 5);
        assertEquals("Listening to Episode 1 (Host, Loopback podcast, 2024) http://127.0.0.1:8765/ep1.wav",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsAFilesTagsAndAStreamsFiguresAndSkipsAStreamThatDidNotAnswer() throws Exception {
        contextItem(6, 1);
        View view = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Server tone Tone maker Tones 2023", ((TextView) view.findViewById(R.id.title_text)).getText() + " "
                + ((TextView) view.findViewById(R.id.artist_text)).getText() + " "
                + ((TextView) view.findViewById(R.id.album_text)).getText() + " "
                + ((TextView) view.findViewById(R.id.year_text)).getText());

        screen.removeDialog(2);
        contextItem(6, 2);
        assertEquals("Live radio\n\nLoopback band - Loopback song", screen.trackTitle);
        assertEquals("Online\nListeners: 3 (5 unique)\nPeak listeners: 7\nMaximum listeners: 32\nBitrate: 128 kbit/s",
                screen.trackShoutcast);
        assertEquals("", screen.trackArtist);

        server.stop(0);
        server = null;
        screen.removeDialog(2);
        contextItem(6, 2);
        assertEquals(STREAM, screen.lastBadHtml);
        assertEquals("", screen.trackShoutcast);
        screen.removeDialog(2);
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
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        contextItem(1, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("To set the sound, the app needs to change system settings. Open the settings screen to allow it?",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS + " package:" + screen.getPackageName(),
                settings.getAction() + " " + settings.getData());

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

        select(12, 4);
        assertTrue(contextMenu(4).endsWith("Share, Cancel download]"));
        select(13, 4);
        shadowOf(screen.getApplication()).getNextStartedService();
        Intent cancel = shadowOf(screen.getApplication()).getNextStartedService();
        assertEquals("com.mivorio.dev546104.app962101.FileDownloader.action.CANCEL http://127.0.0.1:8765/ep2.wav",
                cancel.getAction() + " " + cancel.getStringExtra("com.mivorio.dev546104.app962101.extra.FROM_URI"));
    }
}
