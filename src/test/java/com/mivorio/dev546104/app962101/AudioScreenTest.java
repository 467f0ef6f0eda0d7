/*
 * Provides the shared Robolectric base for the audio screens' tests. setUp overrides the AsyncTask
 * executor first, then starts the loopback HTTP server and AudioService through StartApp, then
 * starts the cache service, then registers the recorder for the manager's prefixed actions, and
 * finally opens the screen; tearDown undoes these steps in the reverse order. The step helpers
 * (run, waitFor, tap, seek and the context-menu helpers) alternate idling the main looper with
 * StartApp.runServices, so that posted work and started services finish before an assertion reads
 * state. The check methods chain these steps into scenarios whose assertions read screen, service
 * and managerBroadcasts as setUp left them.
 */
package com.mivorio.dev546104.app962101;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * The host that the audio screens' tests share: the start command's loopback tracks, stream and
 * feed (StartApp.serveAudio), its AudioService and AudioCacheService, the screens a test opens,
 * the manager broadcasts it records, and the steps that drive a screen. A subclass names its
 * screen and the prefix of its manager's broadcasts, and overrides what its screen does otherwise.
 * The check methods hold the jobs that several screens' tests check alike, on the rows that the
 * start command's host gives them: 0 the bundled tone, 1 the remote tone, 2 the live stream.
 */
public abstract class AudioScreenTest<A extends MivorioActivity & PlaylistAdapter.ItemClickListener
        & PlaylistAdapter.ItemContextMenuListener> {

    /**
     * Loopback address and port of the test host; EPISODE_1 is built from it, so a change to the
     * port moves both.
     */
    static final String BASE = "http://127.0.0.1:8765/";
    static final String EPISODE_1 = BASE + "ep1.wav";
    /**
     * Key prefix of the playlist manager's extras; checkStaleMissingAndCancelledLoads appends
     * FILENAME and MAX_AGE_MILLISECS to it to build a load intent by hand.
     */
    static final String EXTRA = "com.mivorio.dev546104.app962101.PlaylistManager.extra.";

    private final Class<A> screenClass;
    private final String managerBroadcast;
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // substring cuts the prefix by its length, so every action received must start with
            // managerBroadcast, which the filter built in setUp ensures; with a null prefix the
            // recorder is never registered and this line never runs.
            managerBroadcasts.add(intent.getAction().substring(managerBroadcast.length()));
        }
    };

    /** The manager's broadcasts since the test began, without the prefix. */
    protected final List<String> managerBroadcasts = new ArrayList<String>();
    /** The screens that the test opened, first to last. */
    protected final List<ActivityController<A>> screens = new ArrayList<ActivityController<A>>();
    protected HttpServer server;
    protected AudioService service;
    /** The screen that setUp opened, where opensAtStart(); the one that select and contextMenu drive. */
    protected A screen;

    /**
     * @param managerBroadcast the prefix of the actions that the screen's playlist manager
     *         broadcasts, which managerBroadcasts records; null where the tests read none
     */
    protected AudioScreenTest(Class<A> screenClass, String managerBroadcast) {
        this.screenClass = screenClass;
        this.managerBroadcast = managerBroadcast;
    }

    @Before
    public void setUp() throws Exception {
        // Runs before anything that could start a task, so every AsyncTask that setUp's services
        // or screen start already uses the replaced executor.
        runTasksAtOnce();
        server = StartApp.serveAudio();
        // Read from StartApp only after serveAudio has run, because that call is what sets
        // audioService.
        service = StartApp.audioService;
        serveCache();
        // A null prefix skips registration, and tearDown checks the same condition, so register
        // and unregister always pair up.
        if (managerBroadcast != null) {
            IntentFilter filter = new IntentFilter();
            for (String name : managerActions()) {
                filter.addAction(managerBroadcast + name);
            }
            // An intent that carries categories matches only if the filter lists each of them, so
            // a broadcast sent with the default category would be missed without this line;
            // intents with no category match either way.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(service).registerReceiver(recorder, filter);
        }
        // Subclasses that return false leave screen null, so select, contextMenu(int) and
        // text(int) then need a screen assigned by the test.
        if (opensAtStart()) {
            screen = open();
        }
    }

    /**
     * LocalBroadcastManager outlives the test: the screens' receivers, the recorder and those of
     * the cache service that the screens bound go.
     */
    @After
    public void tearDown() {
        // Each controller steps through pause, stop and destroy in that order, like a real finish,
        // so its receivers are released before the cache service is torn down below.
        for (ActivityController<A> controller : screens) {
            controller.pause().stop().destroy();
        }
        // stopCache dereferences StartApp.cacheService, so serveCache must have run in setUp
        // before this point.
        stopCache();
        if (managerBroadcast != null) {
            LocalBroadcastManager.getInstance(service).unregisterReceiver(recorder);
        }
        // server stays null if setUp failed before serveAudio returned; stop(0) closes it without
        // waiting for exchanges in flight.
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Makes AsyncTasks run at once on the thread that starts them, so that run() sees what they
     * did. Screens whose tests wait for their tasks (waitFor) leave them on their executor.
     */
    protected void runTasksAtOnce() {
        // Runnable::run as the executor makes execute() run the task's background work inline on
        // the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Starts the AudioCacheService that the screens bind. */
    protected void serveCache() {
        StartApp.serveCache();
    }

    /** The cache service lets go of its receivers; later tests start their own. */
    protected void stopCache() {
        // Setting the static field to null after onDestroy means the next test's serveCache cannot
        // reach the destroyed instance.
        StartApp.cacheService.onDestroy();
        StartApp.cacheService = null;
    }

    /** The manager broadcasts that the recorder listens for. */
    protected String[] managerActions() {
        // setUp appends each name to the prefix; a manager action missing from this list is never
        // recorded.
        return new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"};
    }

    /** Whether setUp opens the screen (screen); otherwise each test opens its own. */
    protected boolean opensAtStart() {
        return true;
    }

    protected A open() throws Exception {
        // setup() carries the activity through its creation lifecycle to resumed; runServices then
        // runs the services it started, and the method returns the controller just added at the
        // end of the list.
        screens.add(Robolectric.buildActivity(screenClass).setup().visible());
        StartApp.runServices();
        return screens.get(screens.size() - 1).get();
    }

    /** Runs what the last step started, and lets a track prepare (200 ms in the host). */
    protected void run() throws Exception {
        // Order matters: idling first runs posted work that may start services, runServices runs
        // those, and the timed idle advances the clock 300 ms, past the 200 ms prepare, so
        // completion callbacks fire.
        ShadowLooper.idleMainLooper();
        StartApp.runServices();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    }

    protected static void idle(long millis) {
        // idleFor advances the paused main looper's clock by millis and runs every message due
        // within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets the main looper, the started services and the background tasks run until condition holds. */
    protected void waitFor(BooleanSupplier condition) throws Exception {
        // 500 rounds with a 10 ms sleep each give background threads at least about 5 seconds of
        // wall time before the test fails.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            StartApp.runServices();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** The user drags the screen's seek bar to millis. */
    protected static void seek(Activity activity, int millis) {
        android.widget.SeekBar seekBar = (android.widget.SeekBar) activity.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, so the screen handles it as a user drag;
        // the progress value is the position in milliseconds.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, millis, true);
        ShadowLooper.idleMainLooper();
    }

    /** Taps the view and lets the services run. */
    protected static void tap(View view) throws Exception {
        // performClick runs the click listener synchronously; main-looper work that the click
        // posts is not idled here.
        view.performClick();
        StartApp.runServices();
    }

    /** Selects the item of the screen's context menu group for the row at position. */
    protected void select(int group, int position) {
        // RoboMenuItem takes the row position as its item id, so onContextItemSelected reads the
        // row from the id and the action from the group.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
    }

    protected void contextItem(int group, int position) throws Exception {
        // select only dispatches the item; run then lets posted work, started services and track
        // preparation complete.
        select(group, position);
        run();
    }

    /** The titles of the items that the screen's context menu offers for the row at position. */
    protected String contextMenu(int position) throws Exception {
        // ContextMenuBuilder is a hidden framework class, so it is loaded and built by reflection
        // on the screen's context.
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(Context.class).newInstance(screen);
        // The screen fills the menu for the row; the titles are then joined by List.toString into
        // the form "[Track info, Share]" that the checks compare against.
        screen.onCreateItemContextMenu(menu, position);
        List<CharSequence> titles = new ArrayList<CharSequence>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle());
        }
        return titles.toString();
    }

    /** Long-presses the row and returns the items of its context menu. */
    protected static List<String> contextMenu(Activity activity, int position) {
        // The long-press shows an AlertDialog, and only the latest dialog is read, so menus opened
        // earlier in the test are ignored.
        row(activity, position).performLongClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < items.getCount(); i++) {
            texts.add(items.getItemAtPosition(i).toString());
        }
        return texts;
    }

    /** Selects an item of the row's context menu; what it posts or starts is left to the caller. */
    protected static void contextItem(Activity activity, int position, String item) {
        // Opens the menu again to find the index, so the item click below reaches the dialog that
        // this call just showed.
        int index = contextMenu(activity, position).indexOf(item);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, index, 0);
    }

    protected static RecyclerView list(Activity activity) {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    protected static int itemCount(Activity activity) {
        return list(activity).getAdapter().getItemCount();
    }

    protected static List<String> titles(Activity activity) {
        PlaylistAdapter adapter = (PlaylistAdapter) list(activity).getAdapter();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles.add(adapter.getItem(i).title);
        }
        return titles;
    }

    protected static View row(Activity activity, int position) {
        // findViewHolderForAdapterPosition only finds rows the RecyclerView has laid out, so
        // position must be a visible row.
        return list(activity).findViewHolderForAdapterPosition(position).itemView;
    }

    protected static View row(Activity activity, String title) {
        // Looks up the position by title, so with duplicate titles the first matching row is used.
        return row(activity, titles(activity).indexOf(title));
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected String text(int id) {
        return text(screen, id);
    }

    /** The text of the share intent that the screen started last. */
    protected static String shared(Activity activity) {
        // getNextStartedActivity removes the intent from the shadow's queue, so each call returns
        // the next started activity in order.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * The screen opened with the feed that its manager expanded and saved (the three broadcasts),
     * six rows and playlist titled playlistTitle; its refresh item shows progress until the
     * manager is done; and a screen opened again loads the saved list first. Returns that screen.
     */
    protected A checkOpensWithTheExpandedFeedAndRefreshes(Playlist playlist, String playlistTitle) throws Exception {
        // Compares the exact sequence, so an extra or reordered broadcast fails the check, not
        // only a missing one.
        assertEquals("[PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", managerBroadcasts.toString());
        assertEquals(6, itemCount(screen));
        assertEquals(playlistTitle, playlist.title);

        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        // The refresh item's expanded action view is the progress indicator; it must be expanded
        // straight after the click and collapsed again once run lets the manager finish.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        run();
        assertFalse(refresh.isActionViewExpanded());

        // Clearing first makes index 0 the first broadcast of the second screen, not a leftover
        // one from the first.
        managerBroadcasts.clear();
        A again = open();
        assertEquals("PLAYLIST_LOADED", managerBroadcasts.get(0));
        return again;
    }

    /**
     * A playlist manager's loads of fileName, saved more than a millisecond ago: one that allows
     * a millisecond of age finds it STALE, one of missing.json NOT_FOUND, one of a file that does
     * not parse ERROR_LOADING, and after a CANCEL one ends CANCELLED_LOADING. prefix is the manager's action prefix; handle, loadIntent and status
     * are its onHandleIntent, its own load intent and its status reader.
     */
    protected static void checkStaleMissingAndCancelledLoads(IntentService manager, String prefix, String fileName,
            Consumer<Intent> handle, BiFunction<Context, String, Intent> loadIntent,
            Function<ContextWrapper, PlaylistStatus> status) throws IOException {
        // A maximum age of 1 ms makes a file saved earlier count as too old, so this load ends
        // STALE rather than loaded.
        handle.accept(new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", fileName)
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals(PlaylistStatus.STALE, status.apply(manager));
        handle.accept(loadIntent.apply(manager, "missing.json"));
        assertEquals(PlaylistStatus.NOT_FOUND, status.apply(manager));
        checkUnreadableLoad(manager, handle, loadIntent, status);

        // The cancel goes through onStartCommand instead of handle; the load handled right after
        // it is the one expected to end CANCELLED_LOADING.
        manager.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
        handle.accept(loadIntent.apply(manager, fileName));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status.apply(manager));
    }

    /** A playlist manager's load of a saved file without its timestamp ends ERROR_LOADING. */
    protected static void checkUnreadableLoad(IntentService manager, Consumer<Intent> handle,
            BiFunction<Context, String, Intent> loadIntent, Function<ContextWrapper, PlaylistStatus> status)
            throws IOException {
        // "{}" is valid JSON but carries no timestamp field, so the load fails after the file is
        // read, not because the file is missing.
        try (OutputStream out = manager.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            out.write("{}".getBytes(StandardCharsets.UTF_8));
        }
        handle.accept(loadIntent.apply(manager, "broken.json"));
        assertEquals(PlaylistStatus.ERROR_LOADING, status.apply(manager));
    }

    /**
     * A tap on the remote tone (row 1) plays it, titled remoteTitle, with the pause button shown;
     * the pause button pauses it and shows the play button.
     */
    protected void checkPlaysThenPauses(String remoteTitle) throws Exception {
        // Calls the click listener directly at row 1; run then gives the track the time it needs
        // to prepare before isPlaying is read.
        screen.onItemClick(1);
        run();
        assertTrue(service.isPlaying());
        assertEquals(remoteTitle, text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        screen.findViewById(R.id.pause).performClick();
        run();
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    /** The Stop menu item stops the service and empties the track's title. */
    protected void checkStopEmptiesTheTitle() throws Exception {
        // clickMenuItem dispatches R.id.stop to the screen as a menu selection; run lets the
        // service carry out the stop.
        shadowOf(screen).clickMenuItem(R.id.stop);
        run();
        assertTrue(service.isStopped());
        assertEquals("", text(R.id.track_title));
    }

    /**
     * A tap on the shuffle and on the repeat indicator saves SHUFFLE ONE_TRACK in the preferences
     * (shuffleToast and repeatToast, where not null, are the toasts that the taps show), and a
     * screen opened again finds them in currentPlaylist. Returns that screen.
     */
    protected A checkShuffleAndRepeatPersistOneTrack(String shuffleToast, String repeatToast,
            Supplier<Playlist> currentPlaylist) throws Exception {
        // Each toast is checked straight after its own tap, because the next tap's toast replaces
        // the latest one.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        if (shuffleToast != null) {
            assertEquals(shuffleToast, ShadowToast.getTextOfLatestToast());
        }
        screen.findViewById(R.id.indicator_repeat).performClick();
        if (repeatToast != null) {
            assertEquals(repeatToast, ShadowToast.getTextOfLatestToast());
        }
        SharedPreferences prefs = screen.getSharedPreferences("com.mivorio.dev546104.app962101.AudioActivity", 0);
        // Joining both preferences into one string checks both values in a single comparison; an
        // unset key shows as "null".
        assertEquals("SHUFFLE ONE_TRACK", prefs.getString("PLAYLIST_MODE", null) + " " + prefs.getString("REPEAT_MODE", null));

        // The new screen reads the saved modes on creation, so currentPlaylist must return the
        // playlist that the new screen holds.
        A again = open();
        Playlist playlist = currentPlaylist.get();
        assertEquals("SHUFFLE ONE_TRACK", playlist.playOrder + " " + playlist.repeatMode);
        return again;
    }

    /**
     * A sound set from the item of soundGroup on the bundled tone (row 0) while the app may not
     * write system settings: the screen's dialog (whose message is settingsMessage, where that is
     * not null) opens the system's settings screen, which checkSettingsScreen checks; once that
     * allows it, the screen asks for storage with permissionRequest, and the grant starts the
     * ringtone service for ringtoneType. Then the live stream (row 2) is refused as the
     * notification sound. Returns the ringtone service's intent.
     */
    protected Intent checkWriteSettingsThenStorage(int soundGroup, String settingsMessage, Runnable checkSettingsScreen,
            int permissionRequest, int ringtoneType) throws Exception {
        // Mounted external storage keeps the set-sound path from stopping at a storage check
        // before it reaches the settings permission.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED denies WRITE_SETTINGS, which is what makes the context item show the
        // explanatory dialog instead of going on.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        contextItem(soundGroup, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (settingsMessage != null) {
            assertEquals(settingsMessage, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        }
        ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the dialog's click handler finish starting the settings screen before
        // checkSettingsScreen inspects the started activity.
        ShadowLooper.idleMainLooper();
        checkSettingsScreen.run();

        // Settings writing is now allowed, so the screen's check after the return from settings
        // passes.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // The screen's onActivityResult, which Activity keeps protected.
        Method result = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
        result.setAccessible(true);
        // Passes request code 50, result code 0 and no data; the assertion below shows the screen
        // then asks for the storage permission.
        result.invoke(screen, 50, 0, null);
        assertEquals(permissionRequest, shadowOf(screen).getLastRequestedPermission().requestCode);
        // Reports the storage permission as granted, as if by the user; the assertions below
        // expect this to start the ringtone service.
        screen.onRequestPermissionsResult(permissionRequest, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // The service intent is read from the application's shadow, because the screen starts it
        // through its application context.
        Intent set = shadowOf(screen.getApplication()).getNextStartedService();
        assertEquals(ringtoneType, set.getIntExtra("com.mivorio.dev546104.app962101.SetRingtoneService.RINGTONE_TYPE", 0));

        // With storage granted ahead of time, the next item does not stop at a permission request,
        // so its refusal is what shows.
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Group 2 on row 2, the live stream; the refusal shows up as a toast, not as a started
        // service.
        contextItem(2, 2);
        assertEquals("A live stream cannot be set as the notification sound", ShadowToast.getTextOfLatestToast());
        return set;
    }

    /**
     * The cache items of the remote tone (row 1) and of the episode at episodeRow: the tone's
     * Download and play plays it (remoteTitle), its Delete download offers the download again, and
     * the episode's Download offers Cancel download, which it then selects. Both started services
     * are left to the caller.
     */
    protected void checkCacheItemsUpToCancel(String remoteTitle, int episodeRow) throws Exception {
        // The full menu of row 1 before any download, listed in order; the checks below compare
        // only its ending.
        assertEquals("[Track info, Set as ringtone, Set as notification sound, Set as alarm sound, Share, Download and play, Download]",
                contextMenu(1));
        // Group 11 on row 1; run lets the download and the play finish before AudioService is
        // read.
        contextItem(11, 1);
        assertTrue(StartApp.audioService.isPlaying());
        assertEquals(remoteTitle, StartApp.audioService.getNowPlayingText());
        assertTrue(contextMenu(1).endsWith("Share, Delete download]"));

        // Group 19 on row 1, after which the menu ending goes back to Download and play, Download.
        contextItem(19, 1);
        assertTrue(contextMenu(1).endsWith("Download and play, Download]"));

        // select without run, so the episode's download is only started; the menu must already
        // offer Cancel download.
        select(12, episodeRow);
        assertTrue(contextMenu(episodeRow).endsWith("Share, Cancel download]"));
        select(13, episodeRow);
    }

    /**
     * checkCacheItemsUpToCancel, then the second of the services that the episode's items started
     * cancels the download of episodeUri.
     */
    protected void checkCacheItems(String remoteTitle, int episodeRow, String episodeUri) throws Exception {
        checkCacheItemsUpToCancel(remoteTitle, episodeRow);
        // Discards the first queued service intent, which leaves the next one as the cancel.
        shadowOf(screen.getApplication()).getNextStartedService();
        Intent cancel = shadowOf(screen.getApplication()).getNextStartedService();
        // Joins action and source URI so one comparison checks both.
        assertEquals("com.mivorio.dev546104.app962101.FileDownloader.action.CANCEL " + episodeUri,
                cancel.getAction() + " " + cancel.getStringExtra("com.mivorio.dev546104.app962101.extra.FROM_URI"));
    }
}
