/*
 * Downloads one HTTP resource into a file while a ProgressListener watches and can cancel it.
 * download checks the status and content type before reading any body. It then copies the stream
 * in 8 KB reads and calls the listener in chunk-sized steps. Only after a full read with no stop
 * does it rename the temporary file over the target.
 */
package com.mivorio.dev546104.app962101;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

public final class DownloadHelper {

    public interface ProgressListener {
        /**
         * Bytes between two progress reports.
         */
        int getChunkSize();

        /**
         * Returns true to stop the download.
         */
        boolean onProgress(long progress);

        void setTotalBytes(long bytes);
    }

    /**
     * Fetches uri into file with an HTTP GET. The body goes to file + ".tmp" first and replaces
     * file only when complete; a stopped or failed download leaves no file behind. Progress is
     * reported after each chunk and at the end.
     */
    public static void download(String uri, File file, String acceptHeader, Collection<String> unacceptableMimes,
                                ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            // Any status other than 200 fails before any file is created.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
            }
            String mime = connection.getContentType();
            if (mime != null && unacceptableMimes != null) {
                // Parameters after the first semicolon are dropped, e.g. "text/html;
                // charset=utf-8" is checked as "text/html".
                mime = mime.split(";")[0].trim();
                if (unacceptableMimes.contains(mime)) {
                    throw new IOException("Unacceptable MIME type " + mime + ": " + uri);
                }
            }
            // getContentLength gives -1 when the server sends no length, and the listener receives
            // that value as is.
            listener.setTotalBytes(connection.getContentLength());
            File temp = new File(file.getPath() + ".tmp");
            boolean complete = false;
            try {
                boolean stopped = false;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                    byte[] buffer = new byte[8192];
                    long progress = 0;
                    long reported = 0;
                    int count;
                    while (!stopped && (count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        progress += count;
                        // A report comes once the unreported bytes reach the chunk size, e.g. with
                        // a chunk of 20000 and full 8192-byte reads, after 24576 and then 49152
                        // bytes.
                        if (progress - reported >= listener.getChunkSize()) {
                            reported = progress;
                            stopped = listener.onProgress(progress);
                        }
                    }
                    // A last report covers any bytes read after the final chunk report.
                    if (!stopped && progress > reported) {
                        stopped = listener.onProgress(progress);
                    }
                }
                if (!stopped) {
                    // The rename runs only after the try block has closed both streams.
                    if (!temp.renameTo(file)) {
                        throw new IOException("Unable to write " + file);
                    }
                    complete = true;
                }
            } finally {
                // Whether the download was stopped, failed or could not be renamed, the temporary
                // file is deleted; a stop returns normally with no exception.
                if (!complete) {
                    temp.delete();
                }
            }
        } finally {
            // disconnect runs even when the status or type check throws.
            connection.disconnect();
        }
    }
}
