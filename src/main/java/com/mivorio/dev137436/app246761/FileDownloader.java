/*
 * Downloads the URI named in each queued intent to a file on IntentService's single worker thread,
 * reporting each stage through local broadcasts that carry the request's extras: downloading,
 * progress, then downloaded, error or cancelled. onStartCommand runs on the main thread and
 * handles ACTION_CANCEL at once, matching the cancel intent's URI and timestamp against the
 * volatile sourceUri and timestamp that onHandleIntent records for the running download. A match
 * raises the cancelled flags, and the progress listener hands that flag back to DownloadHelper to
 * stop the transfer. onCreate must set broadcastManager before any broadcast is sent.
 */
package com.mivorio.dev137436.app246761;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    private static final String PACKAGE =
            "com.mivorio.dev137436.app246761";
    private static final String ACTION_PREFIX =
            PACKAGE + ".FileDownloader.action.";
    private static final String BROADCAST_PREFIX =
            PACKAGE + ".FileDownloader.broadcast.";
    private static final String EXTRA_PREFIX =
            PACKAGE + ".extra.";

    // Actions
    public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    // Broadcast actions
    public static final String BROADCAST_CANCELLED = BROADCAST_PREFIX + "CANCELLED";
    public static final String BROADCAST_DOWNLOADED = BROADCAST_PREFIX + "DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING = BROADCAST_PREFIX + "DOWNLOADING";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    public static final String BROADCAST_PROGRESS = BROADCAST_PREFIX + "PROGRESS";

    // Input parameters for intent extras
    public static final String EXTRA_ACCEPT_HEADER = EXTRA_PREFIX + "ACCEPT_HEADER";
    public static final String EXTRA_TIMESTAMP = EXTRA_PREFIX + "TIMESTAMP";
    public static final String EXTRA_FROM_URI = EXTRA_PREFIX + "FROM_URI";
    public static final String EXTRA_OVERWRITE = EXTRA_PREFIX + "OVERWRITE";
    public static final String EXTRA_TO_PATH = EXTRA_PREFIX + "TO_PATH";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
            EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES";

    // Output parameters for intent extras
    public static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";
    public static final String EXTRA_PROGRESS_BYTES = EXTRA_PREFIX + "PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = EXTRA_PREFIX + "TOTAL_BYTES";

    /**
     * Set in onCreate and used by every send method, so broadcasts reach only receivers registered
     * in this process.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Volatile to guarantee immediate and consistent visibility across threads.
     */
    private volatile boolean cancelled;

    /**
     * Together with sourceUri, written by the worker thread in onHandleIntent and read on the main
     * thread by onStartCommand to decide whether a cancel applies to the running download.
     */
    private volatile long timestamp;

    private volatile String sourceUri;

    /**
     * Kept so onStartCommand and onDestroy can set the running transfer's cancelled flag; replaced
     * on each download and never cleared.
     */
    BroadcastProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the written or already present file, or null when spec or fileName is null or an
     * IOException was caught, in which case an error broadcast has already been sent.
     */
    private File downloadFile(
            String spec,
            String fileName,
            String contentTypes,
            Collection<String> unacceptableMimeTypes,
            boolean overwrite,
            Intent intent) {

        if (spec == null || fileName == null) {
            return null;
        }

        File destFile = new File(fileName);

        if (destFile.isDirectory()) {
            // The name comes from the URL alone, with no Content-Disposition or MIME type; for
            // example a URL ending in /files/report.pdf gives report.pdf inside the given
            // directory.
            String newFileName = URLUtil.guessFileName(spec, null, null);
            if (newFileName == null) {
                throw new IllegalArgumentException(
                        getString(R.string.unable_to_determine_filename));
            }

            destFile = new File(destFile, newFileName);
        }

        // With overwrite off an existing file counts as done: no lock, no request, and
        // onHandleIntent still sends a downloaded broadcast for it.
        if (!overwrite && destFile.exists()) {
            return destFile;
        }

        WifiManager.WifiLock wifiLock = null;

        try {
            WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

            if (wifiLock != null) {
                // Not reference-counted, so the one release in the finally block frees the lock.
                wifiLock.setReferenceCounted(false);
                try {
                    // A failed acquire is only logged; the download goes ahead without the lock.
                    wifiLock.acquire();
                } catch (UnsupportedOperationException uoe) {
                    uoe.printStackTrace();
                }
            }

            sendDownloadingBroadcast(spec, destFile.getAbsolutePath(), intent);

            // Stored in the field so a cancel arriving on the main thread can reach this transfer;
            // the listener gets its own copy of the request intent.
            progressListener = new BroadcastProgressListener(spec, new Intent(intent));
            BroadcastProgressListener listener = progressListener;

            if (spec == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }

            HttpURLConnection connection =
                    DownloadHelper.openConnection(spec, contentTypes, null, 30000, 60000);
            if (connection != null) {
                if (unacceptableMimeTypes != null
                        && DownloadHelper.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
                    // FileNotFoundException is an IOException, so this is caught below, sent as an
                    // error broadcast with this message, and null is returned.
                    throw new FileNotFoundException("Unacceptable content-type.");
                }

                // DownloadHelper reports progress through the listener, whose return value tells
                // it the transfer was cancelled.
                DownloadHelper.download(connection, destFile, listener);
            }

            return destFile;
        } catch (IOException ioe) {
            ioe.printStackTrace();

            sendErrorBroadcast(spec, ioe.getMessage(), intent);
        } finally {
            // Runs on every exit path, including exceptions that are not caught here.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return null;
    }

    /**
     * Extras of the given intent are copied first, so the EXTRA_FROM_URI set below overrides any
     * copied value.
     */
    private void sendCancelledBroadcast(String fromUri, Intent fileDownloaderIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (fileDownloaderIntent != null) {
            broadcastIntent.putExtras(fileDownloaderIntent);
        }

        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Receivers can match this broadcast to their request by its copied extras, while
     * EXTRA_FROM_URI and EXTRA_TO_PATH are set afterwards and take precedence.
     */
    private void sendDownloadedBroadcast(String fromUri, String toPath, Intent fileDownloaderIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (fileDownloaderIntent != null) {
            broadcastIntent.putExtras(fileDownloaderIntent.getExtras());
        }

        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendDownloadingBroadcast(String fromUri, String toPath, Intent fileDownloaderIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADING);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (fileDownloaderIntent != null) {
            broadcastIntent.putExtras(fileDownloaderIntent.getExtras());
        }

        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendErrorBroadcast(String fromUri, String errorMessage, Intent fileDownloaderIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (fileDownloaderIntent != null) {
            broadcastIntent.putExtras(fileDownloaderIntent);
        }

        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        // The message comes from an exception and may be null.
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stopping the service also stops a running transfer, since the listener's next progress
        // callback returns true.
        cancelled = true;

        if (progressListener != null) { // time to cancel
            progressListener.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand and leaves the current-download fields alone.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // A cancel of an earlier download does not carry over to this one.
        cancelled = false;
        sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);

        ArrayList<String> unacceptableMimeTypes =
                intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (sourceUri == null || toPath == null) {
            // sourceUri may itself be null here, so this error broadcast can carry no
            // EXTRA_FROM_URI value.
            sendErrorBroadcast(sourceUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File destFile = downloadFile(
                sourceUri, toPath,
                acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // Checked before the result, so a download cancelled part-way is reported as cancelled
        // even when downloadFile returned a file.
        if (cancelled) {
            sendCancelledBroadcast(sourceUri, intent);
            return;
        }

        // Arguments were checked above, so a null result means downloadFile already sent an error
        // broadcast.
        if (destFile != null) {
            sendDownloadedBroadcast(
                    sourceUri, destFile.getAbsolutePath(), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

                long intentTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
                // A zero timestamp on either side matches any download
                boolean sameFile = ((intentTimestamp == 0L || timestamp == 0L)
                        || (intentTimestamp >= timestamp));

                // The cancel is ignored when it names an empty URI, a different URI, or a
                // timestamp older than the running one: with timestamp 1000, a cancel stamped 900
                // is ignored while 1000 or 1200 cancels. A cancel with no URI cancels whatever is
                // running.
                if (fromUri != null && (fromUri.length() <= 0
                        || !fromUri.equals(sourceUri) || !sameFile)) {
                    // Sorry, wrong file to cancel.
                } else {
                    // Do it.
                    cancelled = true;

                    if (progressListener != null) { // time to cancel
                        progressListener.cancelled = true;
                    }

                    sendCancelledBroadcast(sourceUri, intent);
                }
            }
        }

        // The cancel intent is still queued; onHandleIntent discards it when it reaches the
        // worker.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Turns DownloadHelper's transfer callbacks into progress broadcasts and carries the cancel
     * flag back to the transfer.
     */
    private final class BroadcastProgressListener
            implements DownloadHelper.TransferCallback {
        /**
         * Written on the main thread and read on the worker thread, hence volatile.
         */
        volatile boolean cancelled;

        private long totalBytes;

        private String sourceUri;
        private Intent requestIntent;

        BroadcastProgressListener(String sourceUri, Intent requestIntent) {
            this.sourceUri = sourceUri;
            this.requestIntent = requestIntent;
        }

        /**
         * Returns buffer size to be used for publishing progress.
         */
        @Override
        public final int getBufferSize() {
            final double bufferPercentage = 0.05; // 5%
            // Example: a 100 MB total gives 5 MB, which is used; a 10 MB total gives 512 KB, so
            // the 2 MB floor applies; before setTotalBytes runs, totalBytes is 0 and 2 MB is
            // returned. A product above Integer.MAX_VALUE is clamped to it by the int cast.
            int maxSize = (int) (totalBytes * bufferPercentage);

            final int proposedSize = 2097152; // 2MB
            return Math.max(maxSize, proposedSize);
        }

        /**
         * Publishes progress while bytes are transferred.
         * Returns <code>true</code> if the transfer has been cancelled.
         */
        @Override
        public final boolean publishProgress(long transferredBytes) {
            // Once cancelled, no further progress broadcasts are sent and true keeps being
            // returned.
            if (!cancelled) {
                sendProgressBroadcast(
                        sourceUri, transferredBytes, totalBytes, requestIntent);
            }

            return cancelled;
        }

        /**
         * Sets total download size.
         */
        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    /**
     * totalBytes is whatever setTotalBytes last received, or 0 if it was never called.
     */
    private void sendProgressBroadcast(String fromUri, long progressBytes,
                                       long totalBytes, Intent fileDownloaderIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PROGRESS);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (fileDownloaderIntent != null) {
            broadcastIntent.putExtras(fileDownloaderIntent.getExtras());
        }

        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);

        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
