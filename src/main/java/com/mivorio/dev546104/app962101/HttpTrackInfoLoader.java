/*
 * Derives the statistics page address from a stream URL, downloads that page on a background
 * thread and parses it with ShoutcastInfo.parse. doInBackground records the URL and an error code
 * in fields, because onPostExecute receives only the parsed info. A null result there means
 * failure and selects the error path. Each instance serves a single execute call, as AsyncTask
 * allows.
 */
package com.mivorio.dev546104.app962101;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the statistics page /7.html from the SHOUTcast server of a live stream, given the
 * stream's URL. When that fails, the listener gets onError and then the empty info, so that the
 * dialog still shows the playlist's own fields.
 */
final class HttpTrackInfoLoader extends TrackInfoLoader<String, ShoutcastInfo> {
    /** No HTTP answer: the server could not be reached or did not answer in HTTP. */
    static final int ERROR_NO_ANSWER = -1;
    /** The server answered, but not with a statistics page. */
    static final int ERROR_NOT_STATISTICS = -3;

    interface ShoutcastInfoListener {
        /** Called on the UI thread. */
        void onTrackInfo(ShoutcastInfo info);

        /**
         * Called on the UI thread with the stream's URL, and ERROR_NO_ANSWER,
         * ERROR_NOT_STATISTICS or the HTTP status of an answer other than OK.
         */
        void onError(String url, int errorCode);
    }

    private final ShoutcastInfoListener listener;
    /**
     * Set by doInBackground for onPostExecute, which reports them when the result is null;
     * errorCode stays HTTP_OK after a successful parse.
     */
    private String url;
    private int errorCode;

    HttpTrackInfoLoader(final ShoutcastInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(final String... urls) {
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            final URL streamUrl = new URL(url);
            // Keeps the protocol, host and port but swaps the path: a stream on port 8000 at
            // /stream is asked for /7.html on port 8000. A port of -1, when the URL names none,
            // means the protocol's default.
            connection = (HttpURLConnection) new URL(streamUrl.getProtocol(), streamUrl.getHost(),
                    streamUrl.getPort(), "/7.html").openConnection();
            // A SHOUTcast server sends the stream itself, not the page, to a client that is not a
            // browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // getResponseCode gives -1 (ERROR_NO_ANSWER) for an answer that is not HTTP.
            errorCode = connection.getResponseCode();
            if (errorCode != HttpURLConnection.HTTP_OK) {
                return null;
            }
            final ByteArrayOutputStream page = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                final byte[] buffer = new byte[1024];
                for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
                    page.write(buffer, 0, count);
                }
            }
            // The page is decoded as UTF-8, and a null from parse marks an answer that is not a
            // statistics page.
            final ShoutcastInfo info = ShoutcastInfo.parse(page.toString("UTF-8"));
            if (info == null) {
                errorCode = ERROR_NOT_STATISTICS;
            }
            return info;
        } catch (IOException e) {
            // Also reached for a malformed URL, since MalformedURLException is an IOException.
            errorCode = ERROR_NO_ANSWER;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(final ShoutcastInfo info) {
        if (info == null) {
            listener.onError(url, errorCode);
            listener.onTrackInfo(ShoutcastInfo.empty());
        } else {
            listener.onTrackInfo(info);
        }
    }
}
