/*
 * An IntentService that downloads one URI at a time to a file or directory, while holding a Wi-Fi
 * lock. It reports each stage as a local broadcast: DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED
 * or ERROR. Each broadcast carries the caller's extras. Cancel intents are handled in
 * onStartCommand on the main thread, before they are queued, so they can interrupt the download
 * running in onHandleIntent on the worker thread. The two threads share the volatile URI,
 * timestamp and stopped fields, and the listener's cancelled flag. That flag is handed back to
 * FileFetcher on every progress report.
 */
package com.torlelor.ThunderandLighting;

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
    /**
     * These hold the URI and timestamp of the running download. They are written on the worker
     * thread and read by cancels on the main thread, hence volatile.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Set by a cancel or by onDestroy, and checked after the fetch returns.
     */
    private volatile boolean stopped;
    /**
     * The listener of the current fetch; a cancel reaches the fetch through its flag.
     */
    DownloadProgressListener progressListener;
    LocalBroadcastManager broadcastManager;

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
        // Flags cancellation so that a fetch still running on the worker thread stops reporting
        // progress.
        stopped = true;
        if (progressListener != null) progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread, so a cancel is acted on at once instead of
        // waiting behind the queued download.
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("com.torlelor.ThunderandLighting.FileDownloader.action.CANCEL")) {
                final String fromUri = intent.getStringExtra("com.torlelor.ThunderandLighting.extra.FROM_URI");
                final long timestamp = intent.getLongExtra("com.torlelor.ThunderandLighting.extra.TIMESTAMP", 0);
                // Ignore cancel requests that are older than the current download
                boolean check = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
                // A cancel without a URI stops whatever is running. One with a URI must match the
                // current download and pass the timestamp check. Example: with the current
                // timestamp at 500, a cancel stamped 400 is ignored, while one stamped 0 or 600
                // applies.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && check)) {
                    stopped = true;
                    if (progressListener != null) progressListener.cancelled = true;
                    // The broadcast names the running download's URI, not the one in the cancel
                    // intent.
                    broadcastCancelled(this.fromUri, intent);
                    stopSelf();
                }
            }
        }
        // Every intent, cancels included, is passed on and queued for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // super.onStartCommand queues a cancel too: it was handled there, and is no download.
        if ("com.torlelor.ThunderandLighting.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // Stored in the fields so that a later cancel can be matched against this download.
        fromUri = intent.getStringExtra("com.torlelor.ThunderandLighting.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.torlelor.ThunderandLighting.extra.TIMESTAMP", 0);
        final String toPath = intent.getStringExtra("com.torlelor.ThunderandLighting.extra.TO_PATH");
        final String acceptHeader = intent.getStringExtra("com.torlelor.ThunderandLighting.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(
                "com.torlelor.ThunderandLighting.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true; with false, an existing file is returned without fetching.
        final boolean overwrite = intent.getBooleanExtra("com.torlelor.ThunderandLighting.extra.OVERWRITE", true);
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        } else {

            final File downloaded = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

            // This is checked first, so a cancel set during the fetch reports cancelled even when
            // a file was returned.
            if (stopped) {
                broadcastCancelled(fromUri, intent);
            } else if (downloaded != null) {
                final String filePath = downloaded.getAbsolutePath();
                Intent downloadedIntent = new Intent();
                downloadedIntent.setAction("com.torlelor.ThunderandLighting.FileDownloader.broadcast.DOWNLOADED");
                downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The caller's extras are copied first, then the URI and final path overwrite the
                // same keys.
                if (intent != null) downloadedIntent.putExtras(intent.getExtras());
                downloadedIntent.putExtra("com.torlelor.ThunderandLighting.extra.FROM_URI", fromUri);
                // TO_PATH now holds the resolved file, which differs from the request when a
                // directory was given.
                downloadedIntent.putExtra("com.torlelor.ThunderandLighting.extra.TO_PATH", filePath);
                broadcastManager.sendBroadcast(downloadedIntent);
            }
        }
    }

    /**
     * Returns the output file, or null after an IOException has been broadcast as an error. An
     * IllegalArgumentException for an unguessable filename propagates to the caller.
     */
    private File downloadFile(final String fromUri, final String toPath, final String acceptHeader, final Collection<String> unacceptableMimeTypes, final boolean overwrite, final Intent intent) {
        if (fromUri != null && toPath != null) {
            File outputFile = new File(toPath);
            boolean isDestinationDirectory = outputFile.isDirectory();
            if (isDestinationDirectory) {
                // A directory target takes a name guessed from the URI; for example, a URI ending
                // in /docs/area.pdf gives area.pdf inside that directory.
                final String defaultFilename = URLUtil.guessFileName(fromUri, null, null);
                if (defaultFilename == null) throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                outputFile = new File(outputFile, defaultFilename);
            }
            // This skip sends no DOWNLOADING broadcast, and the existing file is then reported as
            // downloaded.
            if (!overwrite && outputFile.exists()) return outputFile;
            final WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            try {
                if (wifiLock != null) {
                    // The lock is not reference counted, so the single release in finally frees
                    // it.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException ex) {
                        ex.printStackTrace();
                    }
                }
                final String filePath = outputFile.getAbsolutePath();
                Intent downloadingIntent = new Intent();
                downloadingIntent.setAction("com.torlelor.ThunderandLighting.FileDownloader.broadcast.DOWNLOADING");
                downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) downloadingIntent.putExtras(intent.getExtras());
                downloadingIntent.putExtra("com.torlelor.ThunderandLighting.extra.FROM_URI", fromUri);
                downloadingIntent.putExtra("com.torlelor.ThunderandLighting.extra.TO_PATH", filePath);
                broadcastManager.sendBroadcast(downloadingIntent);
                // A fresh listener per download, stored before the fetch so that a cancel arriving
                // meanwhile can reach it.
                progressListener = new DownloadProgressListener(fromUri, new Intent(intent));
                FileFetcher.fetch(fromUri, outputFile, acceptHeader, unacceptableMimeTypes, progressListener);
                return outputFile;
            } catch (IOException ex) {
                ex.printStackTrace();
                broadcastError(fromUri, ex.getMessage(), intent);
            } finally {
                // Runs on success, on error and on runtime exceptions alike, so the lock never
                // outlives the download.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }
        return null;
    }

    /**
     * Carries the request URI and a copy of its intent. It keeps the total size for chunk sizing,
     * and answers each progress report with the cancel state.
     */
    final class DownloadProgressListener implements FileFetcher.FetchProgressListener {
        private String fromUri;
        private Intent originalIntent;
        private long totalBytes;
        /**
         * Set from the main thread by a cancel or by onDestroy.
         */
        boolean cancelled;

        DownloadProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getChunkSize() {
            // 5% of the total size, but at least 2 MiB
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean publishProgress(long progressBytes) {
            // No broadcast is sent once cancelled; returning true reports the cancel to
            // FileFetcher.
            if (!cancelled) {
                FileDownloader.this.broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);
            }
            return cancelled;
        }
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent intent) {

        // Each progress broadcast carries the request extras plus the URI, bytes done and total
        // bytes.
        Intent progressIntent = new Intent();
        progressIntent.setAction("com.torlelor.ThunderandLighting.FileDownloader.broadcast.PROGRESS");
        progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) progressIntent.putExtras(intent.getExtras());
        progressIntent.putExtra("com.torlelor.ThunderandLighting.extra.FROM_URI", fromUri);
        progressIntent.putExtra("com.torlelor.ThunderandLighting.extra.PROGRESS_BYTES", progressBytes);
        progressIntent.putExtra("com.torlelor.ThunderandLighting.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(progressIntent);
    }

    private void broadcastCancelled(String fromUri, Intent intent) {
        // Receivers match the cancellation to their request through the copied extras and the URI.
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.torlelor.ThunderandLighting.FileDownloader.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) cancelledIntent.putExtras(intent.getExtras());
        cancelledIntent.putExtra("com.torlelor.ThunderandLighting.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent intent) {
        // The URI passed may be null when the request lacked it.
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.torlelor.ThunderandLighting.FileDownloader.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) errorIntent.putExtras(intent.getExtras());
        errorIntent.putExtra("com.torlelor.ThunderandLighting.extra.FROM_URI", fromUri);
        errorIntent.putExtra("com.torlelor.ThunderandLighting.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(errorIntent);
    }
}
