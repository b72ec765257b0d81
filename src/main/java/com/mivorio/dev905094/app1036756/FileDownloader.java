/*
 * Runs file download requests one at a time on the IntentService worker thread and reports each
 * stage as a local broadcast. onHandleIntent reads the request extras and calls downloadFile.
 * downloadFile resolves the target file, holds a Wi-Fi lock, announces DOWNLOADING and hands the
 * transfer to FileFetcher.fetch with a ProgressTracker, which sends PROGRESS broadcasts. The
 * outcome then becomes DOWNLOADED, CANCELLED or ERROR. Cancel requests are matched in
 * onStartCommand against the URI and timestamp of the current download, which the worker thread
 * stores in volatile fields. A match raises the shared cancel flags and stops the service.
 */
package com.mivorio.dev905094.app1036756;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Set by a matching cancel or by onDestroy. onHandleIntent reads it after downloadFile returns
     * to choose the CANCELLED broadcast.
     */
    private volatile boolean cancelled;
    /**
     * Tracker of the current transfer, published before fetch starts so that a cancel arriving
     * mid-transfer can raise its flag.
     */
    volatile ProgressTracker progressTracker;
    /**
     * The URI and TIMESTAMP of the request being handled. They are written on the worker thread
     * and read by onStartCommand to match cancel requests.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    LocalBroadcastManager localBroadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file, or null when an argument is missing or an I/O error occurs. It
     * throws IllegalArgumentException when a directory target yields no filename.
     */
    private File downloadFile(final String fromUri, final String toPath,
                              final String acceptHeader, final Collection<String> unacceptableMimeTypes,
                              final boolean overwrite, final Intent intent) {
        if (fromUri == null || toPath == null) {
            return null;
        }

        // if toPath is a directory, build filename off fromUri
        File toFile = new File(toPath);
        if (toFile.isDirectory()) {
            // The name is guessed from the URI alone, because neither a Content-Disposition value
            // nor a MIME type is passed.
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                // we really need a filename to proceed
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            } else {
                // append filename to target path
                toFile = new File(toFile, filename);
            }
        }
        // This check runs before the lock is taken and before the DOWNLOADING broadcast, so a kept
        // existing file produces only a DOWNLOADED broadcast.
        if (!overwrite && toFile.exists()) {
            return toFile;
        }

        // acquire wifi lock
        final WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        final WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        if (wifiLock != null) {
            // The lock is not reference-counted, so a single release frees it no matter how often
            // acquire ran.
            wifiLock.setReferenceCounted(false);
            try {
                wifiLock.acquire();
            } catch (UnsupportedOperationException e) {
                // If acquire is unsupported, the download goes ahead without the lock.
                e.printStackTrace();
            }
        }
        try {
            // notify observers of fetch commencing
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivorio.dev905094.app1036756.FileDownloader.broadcast.DOWNLOADING");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The request's extras are copied first so receivers can tell which request a
            // broadcast belongs to. FROM_URI and TO_PATH are then put over any keys with the same
            // names, and TO_PATH holds the resolved absolute path.
            Bundle extras = null;
            if (intent != null) {
                extras = intent.getExtras();
            }
            if (extras != null) {
                broadcastIntent.putExtras(extras);
            }
            broadcastIntent.putExtra("com.mivorio.dev905094.app1036756.extra.FROM_URI", fromUri);
            broadcastIntent.putExtra("com.mivorio.dev905094.app1036756.extra.TO_PATH", toFile.getAbsolutePath());
            localBroadcastManager.sendBroadcast(broadcastIntent);

            // download file
            progressTracker = new ProgressTracker(fromUri, new Intent(intent));
            // Only IOException is caught here, so any other exception leaves the method after the
            // finally block has released the lock.
            FileFetcher.fetch(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressTracker);
            return toFile;
        } catch (IOException e) {
            e.printStackTrace();
            // Returning null means onHandleIntent sends no DOWNLOADED broadcast. If a cancel
            // caused the failure, CANCELLED still follows this ERROR broadcast.
            broadcastError(fromUri, e.getMessage(), intent);
            return null;
        } finally {
            // release wifi lock
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
    }

    /**
     * Called from onStartCommand with the cancel intent and from onHandleIntent with the request
     * intent, so one cancel can produce two CANCELLED broadcasts.
     */
    private void broadcastCancelled(final String fromUri, final Intent intent) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev905094.app1036756.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        Bundle extras = null;
        if (intent != null) {
            extras = intent.getExtras();
        }
        if (extras != null) {
            broadcastIntent.putExtras(extras);
        }
        broadcastIntent.putExtra("com.mivorio.dev905094.app1036756.extra.FROM_URI", fromUri);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * fromUri is null when the request lacked it, and errorMessage is null when the exception
     * carried no message.
     */
    private void broadcastError(final String fromUri, final String errorMessage, final Intent intent) {
        // notify observers of error
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev905094.app1036756.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        Bundle extras = null;
        if (intent != null) {
            extras = intent.getExtras();
        }
        if (extras != null) {
            broadcastIntent.putExtras(extras);
        }
        broadcastIntent.putExtra("com.mivorio.dev905094.app1036756.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.mivorio.dev905094.app1036756.extra.ERROR_MESSAGE", errorMessage);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before onStartCommand, so the manager exists before any broadcast is sent.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A transfer still running stops getting PROGRESS broadcasts, and onHandleIntent ends it
        // with CANCELLED instead of DOWNLOADED.
        cancelled = true;
        if (progressTracker != null) {
            progressTracker.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // onStartCommand has handled a CANCEL, but super.onStartCommand still queues it here; it
        // is no download request (it has no TO_PATH), so it must not end in an ERROR broadcast.
        if ("com.mivorio.dev905094.app1036756.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // Stored before the download starts so that cancels can be compared against it. A missing
        // TIMESTAMP is read as 0, and 0 matches any cancel.
        fromUri = intent.getStringExtra("com.mivorio.dev905094.app1036756.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.mivorio.dev905094.app1036756.extra.TIMESTAMP", 0);

        final String toPath = intent.getStringExtra("com.mivorio.dev905094.app1036756.extra.TO_PATH");
        final String acceptHeader = intent.getStringExtra("com.mivorio.dev905094.app1036756.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev905094.app1036756.extra.UNACCEPTABLE_MIME_TYPES");
        // OVERWRITE defaults to true, so an existing file is replaced unless the request sets it
        // to false.
        final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev905094.app1036756.extra.OVERWRITE", true);
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        } else {
            final File downloadedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

            // Cancellation takes priority over the result, so a cancel during the transfer ends in
            // CANCELLED even when a file was returned.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
            } else if (downloadedFile != null) {
                // notify observers of fetch result
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev905094.app1036756.FileDownloader.broadcast.DOWNLOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                Bundle extras = null;
                if (intent != null) {
                    extras = intent.getExtras();
                }
                if (extras != null) {
                    broadcastIntent.putExtras(extras);
                }
                broadcastIntent.putExtra("com.mivorio.dev905094.app1036756.extra.FROM_URI", fromUri);
                broadcastIntent.putExtra("com.mivorio.dev905094.app1036756.extra.TO_PATH", downloadedFile.getAbsolutePath());
                localBroadcastManager.sendBroadcast(broadcastIntent);
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev905094.app1036756.FileDownloader.action.CANCEL")) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev905094.app1036756.extra.FROM_URI");
                final long timestamp = intent.getLongExtra("com.mivorio.dev905094.app1036756.extra.TIMESTAMP", 0);
                // Either timestamp being 0 makes the cancel current; otherwise the cancel must not
                // be older. With a download at 1000, a cancel at 999 is ignored, while 1000 or
                // later applies.
                final boolean timestampIsCurrent = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
                // A cancel without FROM_URI stops whatever is running. An empty FROM_URI matches
                // nothing. Any other value must equal the current URI exactly.
                if (fromUri == null || ((fromUri.length() > 0) && fromUri.equals(this.fromUri) && timestampIsCurrent)) {
                    cancelled = true;
                    if (progressTracker != null) {
                        progressTracker.cancelled = true;
                    }
                    broadcastCancelled(this.fromUri, intent);
                    // The current fetch keeps running on the worker thread, and the raised flags
                    // make it end as cancelled.
                    this.stopSelf();
                }
            }
        }

        // Every intent, cancels included, is passed on so the base class can queue it for the
        // worker thread and return its restart mode.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Given to FileFetcher, which can set the total size, ask for the update interval, and receive
     * the cancel flag back from each progress report.
     */
    private final class ProgressTracker implements FileFetcher.ProgressCallback {

        /**
         * Raised by the service's cancel paths; it belongs to this download only.
         */
        volatile boolean cancelled;
        private String fromUri;
        private Intent intent;
        private long totalBytes;

        ProgressTracker(final String fromUri, final Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final int minimumUpdateBytes() {
            // Updates come every 5% of the total, but at least 2 MiB apart. For 100 MiB the
            // interval is 5 MiB; for 10 MiB, or an unset total of 0, it is 2 MiB.
            return Math.max((int)(totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(final long progressBytes) {
            // Once cancelled, no more PROGRESS broadcasts are sent, and the returned true reports
            // the cancel to the fetch.
            if (!cancelled) {
                // notify observers of fetch progress
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev905094.app1036756.FileDownloader.broadcast.PROGRESS");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                Bundle extras = null;
                if (intent != null) {
                    extras = intent.getExtras();
                }
                if (extras != null) {
                    broadcastIntent.putExtras(extras);
                }
                broadcastIntent.putExtra("com.mivorio.dev905094.app1036756.extra.FROM_URI", fromUri);
                broadcastIntent.putExtra("com.mivorio.dev905094.app1036756.extra.PROGRESS_BYTES", progressBytes);
                // This is 0 if setTotalBytes was never called.
                broadcastIntent.putExtra("com.mivorio.dev905094.app1036756.extra.TOTAL_BYTES", totalBytes);
                localBroadcastManager.sendBroadcast(broadcastIntent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(final long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
}
