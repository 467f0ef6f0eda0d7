package com.mivorio.dev546104.app962101;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Drives AudioCacheService through its intents. The test plays the system's part: it starts each
 * service the app starts, and destroys the FileDownloader that stops itself on CANCEL.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    private static final String P = "com.mivorio.dev546104.app962101.";
    private static final String CACHE = P + "AudioCache.broadcast.";
    private static final String DOWNLOADER = P + "FileDownloader.broadcast.";
    private static final String LOADER = P + "AudioCacheLoader.broadcast.";
    private static final String BASE = "http://127.0.0.1:8765/";
    /**
     * Body of every 200 reply; its length, 3000, is what the progress broadcast and the cached
     * file must match.
     */
    private static final byte[] TRACK = new byte[3000];

    /**
     * Filled by the receiver in the order broadcasts arrive; received(action) filters it.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    /**
     * Every service started for the app, destroyed in tearDown.
     */
    private final List<ServiceController<?>> started = new ArrayList<>();
    /**
     * Counted down when the server gets /slow.mp3, so a test knows that download is in flight.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * Holds the /slow.mp3 reply for up to 10 s; tearDown opens it so no server thread stays
     * blocked.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Accept header of the latest request; volatile because the server thread writes it and the
     * test thread reads it.
     */
    private volatile String accept;
    private Application app;
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    /**
     * The latest FileDownloader started, which is where CANCEL intents go.
     */
    private ServiceController<?> downloader;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // As Android does: java.io.tmpdir is the app's cache directory.
        System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        // A backlog of 0 leaves the system default; the port matches BASE.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            accept = exchange.getRequestHeaders().getFirst("Accept");
            // Waits before answering, so a cancel can arrive mid-download; an interrupt drops the
            // exchange unanswered.
            if (path.equals("/slow.mp3")) {
                requested.countDown();
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    return;
                }
            }
            // Only /missing.mp3 fails, with a 404 and length -1 for no body; /page.mp3 returns a
            // 200 marked text/html, and every other path returns a 200 with audio/mpeg and the
            // track.
            int code = path.equals("/missing.mp3") ? 404 : 200;
            exchange.getResponseHeaders().set("Content-Type", path.equals("/page.mp3") ? "text/html" : "audio/mpeg");
            exchange.sendResponseHeaders(code, code == 200 ? TRACK.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (code == 200) {
                    out.write(TRACK);
                }
            }
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        // All of an intent's categories must be in the filter, so with this, broadcasts that carry
        // the default category still reach the receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[]{CACHE + "DOWNLOADING", CACHE + "DOWNLOADED", CACHE + "ALREADY_IN_CACHE",
                CACHE + "ERROR", CACHE + "DELETED", CACHE + "SAVED", CACHE + "LOADED", DOWNLOADER + "PROGRESS",
                DOWNLOADER + "CANCELLED", DOWNLOADER + "ERROR", LOADER + "LOADED", LOADER + "FILE_NOT_FOUND"}) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        startCacheService();
    }

    @After
    public void tearDown() {
        // Frees a held /slow.mp3 handler before the server stops.
        release.countDown();
        server.stop(0);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        controller.destroy();
        for (ServiceController<?> c : started) {
            c.destroy();
        }
        // The maps for both saved file names would otherwise carry over into the next test.
        AudioCacheService.putCache("test_cache.dat", null);
        AudioCacheService.putCache("old_cache.dat", null);
    }

    private void startCacheService() {
        // Created but not started; each send() delivers one start command.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    private void send(String action, String extra, String value) {
        // Every call uses start id 1; for example, send("DOWNLOAD", "FROM_URI", url) gives action
        // P + "AudioCache.action.DOWNLOAD" with extra P + "extra.FROM_URI".
        controller.withIntent(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value))
                .startCommand(0, 1);
    }

    /**
     * Starts the services the app asked for; a CANCEL goes to the running FileDownloader.
     */
    @SuppressWarnings("unchecked")
    private void startServices() throws Exception {
        Intent intent;
        // Takes each queued started-service intent in order until none is left.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // A CANCEL needs a FileDownloader started earlier; it goes to that instance with start
            // id 2, and the instance is then destroyed.
            if (FileDownloader.ACTION_CANCEL.equals(intent.getAction())) {
                downloader.withIntent(intent).startCommand(0, 2);
                downloader.destroy();
                continue;
            }
            // Every other intent names its service class in its component, and that service is
            // created and started with the intent.
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            ServiceController<?> c = Robolectric.buildService(type, intent).create().startCommand(0, 1);
            started.add(c);
            if (type == FileDownloader.class) {
                downloader = c;
            }
        }
    }

    private void waitFor(BooleanSupplier condition) throws Exception {
        // At most 1000 rounds with 10 ms sleeps, so about 10 s plus the work of each round, before
        // the test fails.
        for (int i = 0; i < 1000; i++) {
            // Broadcasts are delivered on the main looper and requested services are started here,
            // so both must run each round before the condition is read.
            shadowOf(Looper.getMainLooper()).idle();
            startServices();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    private List<Intent> received(String action) {
        List<Intent> result = new ArrayList<>();
        for (Intent intent : received) {
            if (action.equals(intent.getAction())) {
                result.add(intent);
            }
        }
        return result;
    }

    private Intent await(String action, int count) throws Exception {
        waitFor(() -> received(action).size() >= count);
        // count is 1-based, so await(action, 2) returns the second broadcast with that action.
        return received(action).get(count - 1);
    }

    private int activeDownloads() {
        // Private field read by reflection; each test expects it back at 0 once its downloads end.
        return ReflectionHelpers.getField(service, "activeDownloads");
    }

    @Test
    public void downloadCachesTheTrackThenFindsItInCache() throws Exception {
        String url = BASE + "track.mp3";
        send("DOWNLOAD", "FROM_URI", url);
        await(CACHE + "DOWNLOADED", 1);
        assertEquals(1, received(CACHE + "DOWNLOADING").size());
        // The first progress broadcast already reports all 3000 bytes.
        assertEquals(TRACK.length, received(DOWNLOADER + "PROGRESS").get(0).getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        assertEquals("audio/*", accept);
        assertTrue(service.hasCachedFile(url));
        assertArrayEquals(TRACK, Files.readAllBytes(new File(service.getCachedPath(url)).toPath()));
        assertEquals(0, activeDownloads());

        // A cached URL is not fetched again: the service answers ALREADY_IN_CACHE and counts no
        // download.
        service.downloadFile(url);
        await(CACHE + "ALREADY_IN_CACHE", 1);
        assertEquals(0, activeDownloads());

        // Asked to overwrite, the downloader fetches the cached file again.
        controller.withIntent(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", url)
                .putExtra(P + "extra.OVERWRITE", true)).startCommand(0, 1);
        // The overwrite counts as a second DOWNLOADING and a second DOWNLOADED.
        await(CACHE + "DOWNLOADED", 2);
        assertEquals(2, received(CACHE + "DOWNLOADING").size());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String url = BASE + "slow.mp3";
        send("DOWNLOAD", "FROM_URI", url);
        await(CACHE + "DOWNLOADING", 1);
        // Makes sure the server holds the request, so the cancel hits a download in progress.
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        service.cancelDownload(url);
        // Delivers the CANCEL that cancelDownload asked for to the running downloader.
        startServices();
        // Lets the held reply go, so the stopped download's thread can finish.
        release.countDown();
        // One from the CANCEL request, one when the running download stops.
        await(DOWNLOADER + "CANCELLED", 2);
        assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(url).state);
        // Neither the cached file nor its .tmp partial is left behind.
        assertFalse(new File(service.getCachedPath(url)).exists());
        assertFalse(new File(service.getCachedPath(url) + ".tmp").exists());
        assertEquals(0, activeDownloads());
    }

    @Test
    public void httpErrorsHtmlAndMissingParametersEndInError() throws Exception {
        send("DOWNLOAD", "FROM_URI", BASE + "missing.mp3");
        assertTrue(await(CACHE + "ERROR", 1).getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
        send("DOWNLOAD", "FROM_URI", BASE + "page.mp3");
        // A text/html reply is refused even with a 200 status, and its content type is named in
        // the error.
        assertTrue(await(CACHE + "ERROR", 2).getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(BASE + "page.mp3").state);
        assertEquals(0, activeDownloads());

        // Started without the extras that the cache service adds, FileDownloader refuses the
        // request. This is its third error, because the two failed downloads above each sent one
        // too.
        app.startService(new Intent(app, FileDownloader.class).putExtra(P + "extra.FROM_URI", BASE + "track.mp3"));
        assertEquals(app.getString(R.string.error_invalid_parameters),
                await(DOWNLOADER + "ERROR", 3).getStringExtra(P + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String url = BASE + "kept.mp3";
        File file = new File(service.getCachedPath(url));
        // Puts an empty file at the cached path and flags the item, as a finished download would
        // leave them.
        assertTrue(file.getParentFile().mkdirs() && file.createNewFile());
        service.setItemFlag(url, true);
        send("DELETE", "FROM_URI", url);
        await(CACHE + "DELETED", 1);
        assertFalse(file.exists());
        assertFalse(service.hasCachedFile(url));
        // After a delete the item goes back to READY.
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(url).state);

        // A delete that ends after the service is gone is still reported.
        assertTrue(file.createNewFile());
        service.setItemFlag(url, true);
        send("DELETE", "FROM_URI", url);
        // The service is destroyed right after the send, and a new one is built before the delete
        // is reported.
        controller.destroy();
        startCacheService();
        await(CACHE + "DELETED", 2);
        assertFalse(file.exists());
    }

    @Test
    public void savedCacheLoadsBackAndMergesAnotherFile() throws Exception {
        String one = BASE + "one.mp3";
        String two = BASE + "two.mp3";
        service.setCurrentFilename("test_cache.dat");
        // No file of that name exists yet, so the loader reports FILE_NOT_FOUND.
        await(LOADER + "FILE_NOT_FOUND", 1);
        service.setItemFlag(one, true);
        // A null file name saves to the current file, test_cache.dat, as the load below shows.
        send("SAVE_CACHE", "FILENAME", null);
        await(CACHE + "SAVED", 1);
        service.setItemStatus(two, CacheItem.CacheState.QUEUED);
        // This save holds both items: one flagged and two QUEUED.
        send("SAVE_CACHE", "FILENAME", "old_cache.dat");
        await(CACHE + "SAVED", 2);

        // A new process: a new service and no maps in memory.
        controller.destroy();
        // Drops the old service's requests, so waitFor does not start them for the new one.
        shadowOf(app).clearStartedServices();
        AudioCacheService.putCache("test_cache.dat", null);
        AudioCacheService.putCache("old_cache.dat", null);
        startCacheService();
        // Loads through the loader and waits for its LOADED broadcast before making the file
        // current.
        send("LOAD_CACHE", "FILENAME", "test_cache.dat");
        await(LOADER + "LOADED", 1);
        service.setCurrentFilename("test_cache.dat");
        assertTrue(service.hasCachedFile(one));
        // two was set only after test_cache.dat was saved, so this load does not have it.
        assertFalse(service.containsItem(two));

        // The current map's entries win over the merged file's.
        service.setItemStatus(one, CacheItem.CacheState.PLAYING);
        // Merging old_cache.dat adds two as QUEUED and leaves the newer PLAYING state of one in
        // place.
        service.loadFileInBackground("old_cache.dat");
        assertEquals("old_cache.dat", await(CACHE + "LOADED", 1).getStringExtra(P + "extra.FILENAME"));
        assertEquals(CacheItem.CacheState.QUEUED, service.getCacheItem(two).state);
        assertEquals(CacheItem.CacheState.PLAYING, service.getCacheItem(one).state);
        // The merged file's map is not kept, and the file itself is removed later, hence the wait.
        assertNull(AudioCacheService.getCache("old_cache.dat"));
        waitFor(() -> !app.getFileStreamPath("old_cache.dat").exists());
    }
}
