/*
 * Runs Audio522501_PlaylistManager's intent handlers inside Robolectric and checks the local
 * broadcasts and shared state each job leaves. Each test builds the current playlist through the
 * static setCurrentPlaylist, sends an intent straight to onHandleIntent, then idles the main
 * looper so the queued LocalBroadcastManager deliveries reach the receiver registered in setUp.
 * Expansion tests fetch a podcast feed from a local HttpServer on a fixed loopback port, which
 * tearDown stops so the next test can bind it again. The cancel test uses two latches to hold the
 * feed request open while a second thread runs the expansion.
 */
package com.mivorio.dev546104.app962101;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** Audio522501_PlaylistManager's jobs, started with the intents that Audio522501 sends. */
@RunWith(RobolectricTestRunner.class)
public class Audio522501PlaylistManagerTest {

    /**
     * Namespace for both action names and broadcast names; helpers append "action." or
     * "broadcast." to it.
     */
    private static final String PREFIX = "com.mivorio.dev546104.app962101.Audio522501.PlaylistManager.";
    /**
     * Extras use their own namespace, which differs from the action and broadcast prefix.
     */
    private static final String EXTRA = "com.mivorio.dev546104.app962101.PlaylistManager.extra.";
    private static final String FILE = "Audio522501_playlist.json";
    /**
     * Feed with two audio items and one video/mp4 item; only the first item has a description and
     * pubDate, and the channel's author, image, description and link are checked as playlist
     * metadata.
     */
    private static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\""
            + " xmlns:atom=\"http://www.w3.org/2005/Atom\"><channel>"
            + "<title>Loopback podcast</title><link>http://127.0.0.1:8765/</link>"
            + "<atom:link href=\"http://127.0.0.1:8765/feed.xml\" rel=\"self\"/>"
            + "<description>Two episodes</description><itunes:author>Host</itunes:author>"
            + "<itunes:image href=\"http://127.0.0.1:8765/art.png\"/>"
            + "<item><title>Episode 1</title><description>First</description>"
            + "<pubDate>Mon, 06 May 2024 08:00:00 GMT</pubDate>"
            + "<enclosure url=\"http://127.0.0.1:8765/ep1.wav\" type=\"audio/wav\" length=\"8044\"/></item>"
            + "<item><title>Episode 2</title>"
            + "<enclosure url=\"http://127.0.0.1:8765/ep2.wav\" type=\"audio/wav\" length=\"8044\"/></item>"
            + "<item><title>Video</title>"
            + "<enclosure url=\"http://127.0.0.1:8765/v.mp4\" type=\"video/mp4\" length=\"1\"/></item>"
            + "</channel></rss>";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled on the main looper as broadcasts arrive, so it is read only after the looper has been
     * idled.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private HttpServer server;
    /**
     * Volatile because the server's dispatcher thread reads it while a test thread may replace it.
     */
    private volatile String feed = FEED;
    /**
     * Both latches stay null except in the cancel test; the feed handler blocks only when they are
     * set.
     */
    private CountDownLatch feedRequested;
    private CountDownLatch feedReleased;

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        // An intent's categories must all appear in the filter, so broadcasts that carry
        // CATEGORY_DEFAULT would not match without this line.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Serves the feed on the README's port. */
    private void serveFeed() throws Exception {
        // Binding the fixed port fails if a previous server still holds it, which is why tearDown
        // stops it.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        server.createContext("/feed.xml", exchange -> {
            // When the latches are set, this signals that the expansion has reached the network,
            // then waits so the test can cancel before any feed bytes arrive.
            if (feedRequested != null) {
                feedRequested.countDown();
                try {
                    feedReleased.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            byte[] body = feed.getBytes("UTF-8");
            // The exact body length is sent, so the response has a fixed length rather than being
            // chunked.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    private Audio522501_PlaylistManager createManager() {
        // create() runs the service's onCreate, and each call yields a fresh instance.
        return Robolectric.buildService(Audio522501_PlaylistManager.class).create().get();
    }

    /** What Audio522501.expandPlaylist does before it starts the manager. */
    private Intent expandIntent() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.storageKey = "Audio522501/playlist_0";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.ownerClassName = "com.mivorio.dev546104.app962101.Audio522501";
        // The manager expands whatever playlist is current, so this must be set before the intent
        // is handled; the cancel test keeps this same object to check it survives.
        Audio522501_PlaylistManager.setCurrentPlaylist(expander.build());
        Intent intent = new Intent(PREFIX + "action.EXPAND", null, app, Audio522501_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio522501_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio522501_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio522501_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio522501_track_types);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    private Intent intent(String action, String fileName) {
        Intent intent = new Intent(PREFIX + "action." + action, null, app, Audio522501_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", fileName);
        return intent;
    }

    private Intent loadIntent(String fileName, long maxAge) {
        Intent intent = intent("LOAD", fileName);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        return intent;
    }

    /** Runs the intent on the manager and returns the last broadcast it sent. */
    private Intent handle(Audio522501_PlaylistManager manager, Intent intent) {
        // Runs on the test thread, so the job has finished before the looper is idled.
        manager.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        // Throws if the job sent nothing, since the list would be empty.
        return broadcasts.get(broadcasts.size() - 1);
    }

    private static String action(Intent broadcast) {
        // Assumes the action starts with the broadcast prefix and returns only the suffix, for
        // example "PLAYLIST_SAVED".
        return broadcast.getAction().substring((PREFIX + "broadcast.").length());
    }

    private static String status(Intent broadcast) {
        return broadcast.getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void expandFetchesTheFeedIntoEpisodesAndSaves() throws Exception {
        // Precondition: the bundled resources must contain an entry the manager can expand,
        // otherwise the fetch below would not be needed.
        assertTrue(Playlist.isExpandable(app, R.array.Audio522501_track_types, R.array.Audio522501_track_files));
        serveFeed();

        assertEquals("PLAYLIST_SAVED", action(handle(createManager(), expandIntent())));
        // The expansion broadcast comes first and the save broadcast last, because
        // SAVE_AFTER_EXPANDING is set.
        assertEquals("PLAYLIST_EXPANDED", action(broadcasts.get(0)));
        assertEquals(PlaylistStatus.SAVED, Audio522501_PlaylistManager.readStatus(app));
        assertTrue(app.getFileStreamPath(FILE).exists());

        Playlist playlist = Audio522501_PlaylistManager.getCurrentPlaylist();
        // The two audio episodes are expected at positions 3 and 4 of a five-item list.
        assertEquals(5, playlist.size());
        assertTrue(playlist.getItem(0).isAsset());
        assertTrue(playlist.getItem(2).type.isLiveStream());
        AudioItem episode = playlist.getItem(3);
        assertEquals("http://127.0.0.1:8765/ep1.wav", episode.uri);
        // Item title and description come from the item, artist from the channel's itunes:author,
        // album from the channel title, and year from pubDate.
        assertEquals("Episode 1 First Host Loopback podcast 2024",
                episode.title + " " + episode.description + " " + episode.artist + " " + episode.album + " " + episode.year);
        assertEquals("http://127.0.0.1:8765/ep2.wav", playlist.getUri(4));
        assertEquals("Host http://127.0.0.1:8765/art.png Two episodes http://127.0.0.1:8765/",
                playlist.author + " " + playlist.artwork + " " + playlist.description + " " + playlist.link);
    }

    @Test
    public void loadGivesTheSavedPlaylistFreshOrStaleOrNotFound() throws Exception {
        Playlist saved = new Playlist.PlaylistExpander("Audio522501", "Audio522501/playlist_0")
                .fromResources(app, R.array.Audio522501_track_files, R.array.Audio522501_track_titles,
                        R.array.Audio522501_track_descriptions, R.array.Audio522501_track_types)
                .build();
        // A non-default repeat mode, so the load can show that it survives the save and load.
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Audio522501_PlaylistManager.setCurrentPlaylist(saved);
        Audio522501_PlaylistManager manager = createManager();
        assertEquals("PLAYLIST_SAVED", action(handle(manager, intent("SAVE", FILE))));

        // With a maximum age of 0, FRESH is expected even though the file already has some age.
        assertEquals("PLAYLIST_LOADED", action(handle(manager, loadIntent(FILE, 0))));
        assertEquals(PlaylistStatus.FRESH, Audio522501_PlaylistManager.readStatus(app));
        Playlist loaded = Audio522501_PlaylistManager.getCurrentPlaylist();
        assertFalse(loaded.matches(saved));
        assertTrue(loaded.isSamePlaylist(saved));
        assertEquals(4, loaded.size());
        assertEquals(saved.getUri(3), loaded.getUri(3));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);

        // After a 20 ms pause the saved file is older than the 1 ms limit, so this load must
        // report STALE.
        Thread.sleep(20);
        Intent stale = handle(manager, loadIntent(FILE, 1));
        assertEquals("PLAYLIST_NOT_LOADED STALE", action(stale) + " " + status(stale));
        Intent missing = handle(manager, loadIntent("missing.json", 0));
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", action(missing) + " " + status(missing));
        // Valid JSON that lacks the playlist's fields, so the file is found but cannot be read.
        try (OutputStream out = app.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            out.write("{}".getBytes("UTF-8"));
        }
        Intent unreadable = handle(manager, loadIntent("broken.json", 0));
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", action(unreadable) + " " + status(unreadable));
    }

    @Test
    public void saveWithoutPlaylistOrFileNameIsAnError() {
        Audio522501_PlaylistManager manager = createManager();
        // Set after createManager so nothing from the service's creation can replace the null.
        Audio522501_PlaylistManager.setCurrentPlaylist(null);
        Intent noPlaylist = handle(manager, intent("SAVE", FILE));
        assertEquals("ERROR ERROR_SAVING", action(noPlaylist) + " " + status(noPlaylist));

        Audio522501_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(app).build());
        // The playlist exists now, so only the missing file name makes this save fail.
        Intent noName = handle(manager, intent("SAVE", null));
        assertEquals("ERROR ERROR_SAVING", action(noName) + " " + status(noName));
        // Neither failed save may leave the file behind.
        assertFalse(app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void cancelStopsARunningExpansionAndLaterLoads() throws Exception {
        feedRequested = new CountDownLatch(1);
        feedReleased = new CountDownLatch(1);
        serveFeed();
        Audio522501_PlaylistManager manager = createManager();
        Intent expand = expandIntent();
        Playlist source = Audio522501_PlaylistManager.getCurrentPlaylist();
        // A separate thread is needed because the feed handler blocks this expansion until the
        // latch is released.
        Thread worker = new Thread(() -> manager.onHandleIntent(expand));
        worker.start();
        // Waiting here ensures the cancel lands while the expansion is mid-fetch rather than
        // before it starts.
        feedRequested.await();
        // Sent through onStartCommand, the path a running service receives new intents on, while
        // the worker is still inside onHandleIntent.
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL", null, app, Audio522501_PlaylistManager.class), 0, 1);
        // Releasing the feed afterwards lets the worker see the cancel once the fetch returns.
        feedReleased.countDown();
        worker.join();
        // The worker's broadcasts are queued on the main looper and are only delivered by this
        // idle.
        shadowOf(Looper.getMainLooper()).idle();

        Intent cancelled = broadcasts.get(broadcasts.size() - 1);
        assertEquals("ERROR CANCELLED_EXPANDING", action(cancelled) + " " + status(cancelled));
        // A cancelled expansion must leave the original playlist object in place.
        assertSame(source, Audio522501_PlaylistManager.getCurrentPlaylist());
        // The cancel also applies to jobs handled later, so even this load is refused.
        Intent load = handle(manager, loadIntent(FILE, 0));
        assertEquals("ERROR CANCELLED_LOADING", action(load) + " " + status(load));
        // An expansion asked for after the cancel is reported cancelled once.
        int before = broadcasts.size();
        Intent expandAfterCancel = handle(manager, expandIntent());
        assertEquals("ERROR CANCELLED_EXPANDING", action(expandAfterCancel) + " " + status(expandAfterCancel));
        assertEquals(before + 1, broadcasts.size());
    }

    @Test
    public void unreachableOrMalformedFeedIsAnExpandingError() throws Exception {
        serveFeed();
        // Stopping at once leaves nothing listening on the port, so the fetch fails to connect.
        server.stop(0);
        // Cleared so tearDown does not stop the server a second time.
        server = null;
        Intent unreachable = handle(createManager(), expandIntent());
        assertEquals("ERROR ERROR_EXPANDING", action(unreachable) + " " + status(unreachable));

        // Replacing only the closing tags leaves each item unclosed, so the feed is no longer
        // well-formed XML.
        feed = FEED.replace("</item>", "</episode>");
        serveFeed();
        Intent malformed = handle(createManager(), expandIntent());
        assertEquals("ERROR ERROR_EXPANDING", action(malformed) + " " + status(malformed));
        // A failed expansion keeps the empty playlist that expandIntent set, rather than a partly
        // expanded one.
        assertEquals(0, Audio522501_PlaylistManager.getCurrentPlaylist().size());
    }
}
