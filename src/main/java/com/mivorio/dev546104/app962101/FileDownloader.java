/*
 * Downloads one file per queued request on the service's worker thread and reports each stage as a
 * local broadcast that carries the request's own extras. onHandleIntent reads the request and
 * calls downloadFile, which resolves the target file, holds a Wi-Fi lock and hands the transfer to
 * DownloadHelper with a ProgressReporter. onHandleIntent then broadcasts DOWNLOADED or CANCELLED.
 * Cancel requests are caught in onStartCommand on the main thread, which sets volatile flags that
 * the running download reads. broadcastManager is assigned in onCreate and must be set before any
 * broadcast is sent.
 */
package com.mivorio.dev546104.app962101;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    public static final String ACTION_CANCEL =
            "com.mivorio.dev546104.app962101.FileDownloader.action.CANCEL";

    public static final String BROADCAST_PROGRESS =
            "com.mivorio.dev546104.app962101.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADING =
            "com.mivorio.dev546104.app962101.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED =
            "com.mivorio.dev546104.app962101.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED =
            "com.mivorio.dev546104.app962101.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR =
            "com.mivorio.dev546104.app962101.FileDownloader.broadcast.ERROR";

    private static final String EXTRA_FROM_URI =
            "com.mivorio.dev546104.app962101.extra.FROM_URI";
    private static final String EXTRA_TO_PATH =
            "com.mivorio.dev546104.app962101.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER =
            "com.mivorio.dev546104.app962101.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
            "com.mivorio.dev546104.app962101.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE =
            "com.mivorio.dev546104.app962101.extra.OVERWRITE";
    private static final String EXTRA_PROGRESS_BYTES =
            "com.mivorio.dev546104.app962101.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES =
            "com.mivorio.dev546104.app962101.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE =
            "com.mivorio.dev546104.app962101.extra.ERROR_MESSAGE";
    private static final String EXTRA_TIMESTAMP =
            "com.mivorio.dev546104.app962101.extra.TIMESTAMP";

    /**
     * These are shared between the main thread (onStartCommand, onDestroy) and the worker thread
     * (onHandleIntent). uri and timestamp describe the request being handled, so an incoming
     * cancel can be matched against it.
     */
    private volatile boolean cancelled;
    private volatile String uri;
    private volatile long timestamp;

    /**
     * This is replaced for each download. onStartCommand and onDestroy set its own cancelled flag
     * so that the transfer in progress sees the request.
     */
    volatile ProgressReporter progressListener;

    LocalBroadcastManager broadcastManager;

    /**
     * Returns the target file when the download finished, or when the file already exists and
     * overwriting is off. Returns null when uri or path is null, or after an IOException has been
     * reported as an ERROR broadcast.
     */
    private File downloadFile(String uri, String path, String acceptHeader,
                                    Collection<String> unacceptableMimes,
                                    boolean overwrite,
                                    Intent originalRequest) {
        File newFile = null;
        if (uri != null && path != null) {
            File dir = new File(path);
            if (dir.isDirectory()) {
                // With no content disposition or MIME type given, the name is guessed from the URL
                // alone. The IllegalArgumentException thrown below is not caught anywhere in this
                // class.
                String filename = URLUtil.guessFileName(uri, null, null);
                if (filename != null) {
                    newFile = new File(dir, filename);
                } else {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
            } else {
                // A path that is not an existing directory is used as the file itself, so
                // "/sdcard/a.zip" stays the exact target.
                newFile = dir;
            }

            // This skips the download and the DOWNLOADING broadcast, but onHandleIntent still
            // reports the existing file as DOWNLOADED.
            if (!overwrite && newFile.exists()) return newFile;

            WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE))
                    .createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

            try {
                if (wifiLock != null) {
                    // The lock is made unreferenced so the single release in finally frees it,
                    // however acquire went.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }

                Intent downloadingStartedIntent = new Intent();
                downloadingStartedIntent.setAction(BROADCAST_DOWNLOADING);
                downloadingStartedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalRequest != null) {
                    downloadingStartedIntent.putExtras(originalRequest.getExtras());
                }
                downloadingStartedIntent.putExtra(EXTRA_FROM_URI, uri);
                downloadingStartedIntent.putExtra(EXTRA_TO_PATH, newFile.getAbsolutePath());
                broadcastManager.sendBroadcast(downloadingStartedIntent);

                // The reporter is stored in the field before the transfer starts, so a cancel that
                // arrives during the download can reach it.
                progressListener = new ProgressReporter(uri, new Intent(originalRequest));
                DownloadHelper.download(uri, newFile, acceptHeader, unacceptableMimes, progressListener);
                return newFile;

            } catch (IOException e) {
                e.printStackTrace();
                // After reporting the failure, control falls through to return null, so
                // onHandleIntent sends no DOWNLOADED broadcast.
                sendError(uri, e.getMessage(), originalRequest);
            } finally {
                if (wifiLock != null) {
                    if (wifiLock.isHeld()) wifiLock.release();
                }
            }

        }
        return null;
    }

    /**
     * Both senders copy the request's extras first, so the EXTRA_FROM_URI written afterwards
     * overrides any value the request carried.
     */
    private void sendCancelled(String uri, Intent originalRequest) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalRequest != null) {
            intent.putExtras(originalRequest.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, uri);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendError(String uri, String error, Intent originalRequest) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalRequest != null) {
            intent.putExtras(originalRequest.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, uri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, error);
        broadcastManager.sendBroadcast(intent);
    }

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks the running download as cancelled so that its next onProgress call returns true.
        cancelled = true;
        if (progressListener != null) progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        uri  = intent.getStringExtra(EXTRA_FROM_URI);
        // This is 0 when the request carries no timestamp. onStartCommand treats 0 as unknown and
        // skips the age check.
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
        final String destination = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypesFromRequest =
                intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true, so an existing file is downloaded again unless the request
        // says otherwise.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (uri != null && destination != null) {
            File file = downloadFile(uri, destination, acceptHeader,
                    unacceptableMimeTypesFromRequest,
                    overwrite,
                    intent);
            // This is checked before the file result, so a cancelled download is reported as
            // CANCELLED even if a file was returned.
            if (cancelled) {
                sendCancelled(uri, intent);
            } else if (file != null) {
                Intent downloadedIntent = new Intent();
                downloadedIntent.setAction(BROADCAST_DOWNLOADED);
                downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    downloadedIntent.putExtras(intent.getExtras());
                }
                downloadedIntent.putExtra(EXTRA_FROM_URI, uri);
                downloadedIntent.putExtra(EXTRA_TO_PATH, file.getAbsolutePath());
                broadcastManager.sendBroadcast(downloadedIntent);
            }
        } else {
            sendError(uri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancels are handled here on the main thread because the queued onHandleIntent calls
            // run one at a time and would only see this after the current download ended.
            if (action != null && action.equals(ACTION_CANCEL)) {
                String cancelUri = intent.getStringExtra(EXTRA_FROM_URI);
                long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
                // A cancel request older than the running download is ignored
                boolean timeOK =
                        !(cancelTimestamp != 0L && timestamp != 0L && cancelTimestamp < timestamp);
                // A null URI cancels whatever is running. Otherwise the URI must be non-empty,
                // must equal the running one, and timeOK must hold. For example, a cancel stamped
                // 100 against a running 200 is ignored, while 0 on either side passes.
                if (cancelUri == null
                        || (cancelUri.length() > 0 && cancelUri.equals(uri) && timeOK) ) {
                    cancelled = true;
                    if (progressListener != null) progressListener.cancelled = true;
                    sendCancelled(uri, intent);
                    stopSelf();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Sends PROGRESS broadcasts for one download and tells DownloadHelper whether to stop. Its
     * cancelled flag is written from the main thread.
     */
    final class ProgressReporter implements DownloadHelper.ProgressListener {

        private String uri;
        private Intent sourceIntent;
        volatile boolean cancelled;
        private long totalBytes;

        ProgressReporter(String uri, Intent sourceIntent) {
            this.uri = uri;
            this.sourceIntent = sourceIntent;
        }

        // 5% of the total size, but never less than 2 MiB
        @Override
        public int getChunkSize() {
            // For example, 100 MiB total gives 5 MiB, and 10 MiB gives 0.5 MiB, which is raised to
            // 2 MiB. Before setTotalBytes is called, totalBytes is 0, which also gives 2 MiB.
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }

        @Override
        public boolean onProgress(long progress) {
            if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PROGRESS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (sourceIntent != null) {
                    intent.putExtras(sourceIntent.getExtras());
                }
                intent.putExtra(EXTRA_FROM_URI, uri);
                intent.putExtra(EXTRA_PROGRESS_BYTES, progress);
                intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(intent);
            }
            // The flag is returned even when no broadcast was sent, so true tells the caller the
            // download has been cancelled.
            return cancelled;
        }

        @Override
        public void setTotalBytes(long bytes) {
            // This also changes the value getChunkSize returns and the total sent with each
            // progress broadcast.
            totalBytes = bytes;
        }
    }
}
