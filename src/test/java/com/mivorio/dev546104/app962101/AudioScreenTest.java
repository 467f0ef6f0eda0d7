package com.mivorio.dev546104.app962101;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The host that the audio screens' tests share: the start command's loopback tracks, stream and
 * feed (StartApp.serveAudio), its AudioService and AudioCacheService, the screens a test opens,
 * the manager broadcasts it records, and the steps that drive a screen. A subclass names its
 * screen and the prefix of its manager's broadcasts, and overrides what its screen does otherwise.
 */
public abstract class AudioScreenTest<A extends MivorioActivity & PlaylistAdapter.ItemContextMenuListener> {

    static final String BASE = "http://127.0.0.1:8765/";
    static final String EPISODE_1 = BASE + "ep1.wav";
    static final String EXTRA = "com.mivorio.dev546104.app962101.PlaylistManager.extra.";

    private final Class<A> screenClass;
    private final String managerBroadcast;
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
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
        runTasksAtOnce();
        server = StartApp.serveAudio();
        service = StartApp.audioService;
        serveCache();
        if (managerBroadcast != null) {
            IntentFilter filter = new IntentFilter();
            for (String name : managerActions()) {
                filter.addAction(managerBroadcast + name);
            }
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(service).registerReceiver(recorder, filter);
        }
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
        for (ActivityController<A> controller : screens) {
            controller.pause().stop().destroy();
        }
        stopCache();
        if (managerBroadcast != null) {
            LocalBroadcastManager.getInstance(service).unregisterReceiver(recorder);
        }
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Makes AsyncTasks run at once on the thread that starts them, so that run() sees what they
     * did. Screens whose tests wait for their tasks (waitFor) leave them on their executor.
     */
    protected void runTasksAtOnce() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Starts the AudioCacheService that the screens bind. */
    protected void serveCache() {
        StartApp.serveCache();
    }

    /** The cache service lets go of its receivers; later tests start their own. */
    protected void stopCache() {
        StartApp.cacheService.onDestroy();
        StartApp.cacheService = null;
    }

    /** The manager broadcasts that the recorder listens for. */
    protected String[] managerActions() {
        return new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"};
    }

    /** Whether setUp opens the screen (screen); otherwise each test opens its own. */
    protected boolean opensAtStart() {
        return true;
    }

    protected A open() throws Exception {
        screens.add(Robolectric.buildActivity(screenClass).setup().visible());
        StartApp.runServices();
        return screens.get(screens.size() - 1).get();
    }

    /** Runs what the last step started, and lets a track prepare (200 ms in the host). */
    protected void run() throws Exception {
        ShadowLooper.idleMainLooper();
        StartApp.runServices();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    }

    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets the main looper, the started services and the background tasks run until condition holds. */
    protected void waitFor(BooleanSupplier condition) throws Exception {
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

    /** Taps the view and lets the services run. */
    protected static void tap(View view) throws Exception {
        view.performClick();
        StartApp.runServices();
    }

    /** Selects the item of the screen's context menu group for the row at position. */
    protected void select(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
    }

    protected void contextItem(int group, int position) throws Exception {
        select(group, position);
        run();
    }

    /** The titles of the items that the screen's context menu offers for the row at position. */
    protected String contextMenu(int position) throws Exception {
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(Context.class).newInstance(screen);
        screen.onCreateItemContextMenu(menu, position);
        List<CharSequence> titles = new ArrayList<CharSequence>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle());
        }
        return titles.toString();
    }

    /** Long-presses the row and returns the items of its context menu. */
    protected static List<String> contextMenu(Activity activity, int position) {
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
        return list(activity).findViewHolderForAdapterPosition(position).itemView;
    }

    protected static View row(Activity activity, String title) {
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
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }
}
