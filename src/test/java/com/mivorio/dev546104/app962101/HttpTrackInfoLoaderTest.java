/*
 * Tests ShoutcastInfo.parse directly on /7.html bodies, and HttpTrackInfoLoader end to end against
 * a local server. serve binds an HttpServer on the loopback port with a single /7.html handler,
 * whose reply comes from the volatile status and page fields. load runs the loader on STREAM,
 * blocks on get and idles the main looper, then returns the listener calls in the order they
 * arrived.
 */
package com.mivorio.dev546104.app962101;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/** The /7.html parse and HttpTrackInfoLoader against a loopback statistics page. */
@RunWith(RobolectricTestRunner.class)
public class HttpTrackInfoLoaderTest {

    private static final String STREAM = "http://127.0.0.1:8765/stream";
    /**
     * The body holds seven comma-separated fields, and the last one, the title, contains a comma
     * itself, so parse must keep everything after the sixth comma as the title.
     */
    private static final String PAGE = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
            + "<body>3,1,7,32,5,128,Band - Song, Part 2</body></html>";

    private HttpServer server;
    /**
     * volatile because the server handler reads these on the server's thread while the test thread
     * changes them between loads.
     */
    private volatile int status = 200;
    private volatile String page = PAGE;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Serves /7.html (a status of 0 drops the connection unanswered) on the README's port. */
    private void serve() throws Exception {
        // Retries the bind every 100 ms while an earlier server still holds the port, giving up
        // with the BindException after 1200 retries, about two minutes.
        for (int attempt = 0; server == null; attempt++) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
            } catch (BindException e) {
                if (attempt == 1200) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        server.createContext("/7.html", exchange -> {
            if (status == 0) {
                // Closing the exchange without headers drops the connection unanswered; the loader
                // reports this as code -1.
                exchange.close();
                return;
            }
            byte[] body = page.getBytes("UTF-8");
            // The body length is sent as the fixed content length, so the client reads exactly
            // these bytes.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** Runs the loader on the stream and returns its calls to the listener, in order. */
    private List<Object> load() throws Exception {
        final List<Object> calls = new ArrayList<Object>();
        HttpTrackInfoLoader loader = new HttpTrackInfoLoader(new HttpTrackInfoLoader.ShoutcastInfoListener() {
            @Override
            public void onTrackInfo(ShoutcastInfo info) {
                calls.add(info);
            }

            @Override
            public void onError(String url, int errorCode) {
                calls.add(url + " " + errorCode);
            }
        });
        loader.execute(STREAM);
        // get waits for the background work; the result still has to reach the listener through
        // the main looper, hence the idle before calls is read.
        loader.get();
        shadowOf(Looper.getMainLooper()).idle();
        return calls;
    }

    @Test
    public void parseReadsTheSevenFieldsOrGivesNull() {
        ShoutcastInfo info = ShoutcastInfo.parse(PAGE);
        assertEquals("3 1 7 32 5 128", info.currentListeners + " " + info.status + " " + info.peakListeners
                + " " + info.maxListeners + " " + info.uniqueListeners + " " + info.bitrate);
        assertEquals("Band - Song, Part 2", info.getStreamTitle());
        // A trailing comma leaves the seventh field empty, which parses to an empty title, not
        // null.
        assertEquals("", ShoutcastInfo.parse("<body>0,0,0,32,0,0,</body>").getStreamTitle());

        // Only six fields, with no title field, make parse return null.
        assertNull(ShoutcastInfo.parse("<html><body>3,1,7,32,5,128</body></html>"));
        assertNull(ShoutcastInfo.parse("<html><body></body></html>"));
        assertNull(ShoutcastInfo.parse(""));
        // A non-numeric count ("seven") also makes parse return null, instead of raising an error.
        assertNull(ShoutcastInfo.parse("<html><body>3,1,seven,32,5,128,Song</body></html>"));
    }

    @Test
    public void loaderGivesTheServersFigures() throws Exception {
        serve();
        List<Object> calls = load();
        assertEquals(1, calls.size());
        ShoutcastInfo info = (ShoutcastInfo) calls.get(0);
        assertEquals(3, info.currentListeners);
        assertEquals("Band - Song, Part 2", info.getStreamTitle());
    }

    @Test
    public void loaderReportsAFailureWithTheStreamUrlThenGivesTheEmptyInfo() throws Exception {
        serve();
        page = "<html><body>Server is full</body></html>";
        List<Object> calls = load();
        // An unparsable page is reported as -3 with the stream URL, not the page URL, and then
        // ShoutcastInfo.empty() follows as the second call, the same instance every time.
        assertEquals(STREAM + " -3", calls.get(0));
        assertSame(ShoutcastInfo.empty(), calls.get(1));

        status = 0;
        assertEquals(STREAM + " -1", load().get(0));

        status = 404;
        // Any other HTTP status is passed on to onError as it is, here 404.
        assertEquals(STREAM + " 404", load().get(0));
    }
}
