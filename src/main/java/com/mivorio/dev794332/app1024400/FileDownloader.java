/*
 * Downloads one file per queued intent on the IntentService worker thread and reports each stage
 * through LocalBroadcastManager. onHandleIntent reads the URI, target path and options;
 * downloadFile resolves the target file, holds a Wi-Fi lock, broadcasts DOWNLOADING and runs
 * FileDownloadTask with a ProgressListener that broadcasts PROGRESS. Cancel intents are handled in
 * onStartCommand on the main thread, which sets the volatile cancelled flag and the listener's
 * flag while the worker thread is still downloading. fromUri and timestamp describe the download
 * in progress, so onStartCommand can decide whether a cancel applies to it.
 */
package com.mivorio.dev794332.app1024400;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An Android platform {@link IntentService} which downloads a file using {@link FileDownloadTask}
 * and reports the start, progress, completion, cancellation and errors of the download
 * through local broadcasts.
 */

public class FileDownloader extends IntentService {
    /**
     * Set true by a matching cancel or by onDestroy; onHandleIntent checks it after the download
     * to send CANCELLED instead of DOWNLOADED.
     */
    private volatile boolean cancelled;
    private volatile String fromUri;
    /**
     * A value of 0 means the start intent gave no timestamp, which turns off the age check in
     * onStartCommand.
     */
    private volatile long timestamp;
    /**
     * Holds the listener of the latest download; it stays null until a download starts, so both
     * cancel paths check it first.
     */
    ProgressListener progressListener;
    android.support.v4.content.LocalBroadcastManager broadcastManager;

    final class ProgressListener implements FileDownloadTask.DownloadCallback {
        private String fromUri;
        private Intent intent;
        private long totalBytes;
        /**
         * Set from the main thread and handed back to FileDownloadTask through the return value of
         * onProgress.
         */
        boolean cancelled;

        ProgressListener (String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final int getChunkSize() {
            // Five percent of the total, but never less than 2097152 bytes: a 100,000,000-byte
            // file gives 5,000,000, while a 10,000,000-byte file or an unknown total of 0 gives
            // 2097152.
            return Math.max((int) (this.totalBytes * 0.05d), 2097152);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no further PROGRESS broadcasts are sent and true is returned to the
            // caller.
            if (!this.cancelled) {
                // Broadcast the status to any listeners that might be listening
                Intent progressIntent = new Intent();
                progressIntent.setAction("com.mivorio.dev794332.app1024400.FileDownloader.broadcast.PROGRESS");
                progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The start intent's extras are copied first, so the URI and byte counts put
                // afterwards overwrite any extras with the same keys.
                if (this.intent != null) { Bundle extras = this.intent.getExtras(); if (extras != null) { progressIntent.putExtras(extras); } }
                progressIntent.putExtra("com.mivorio.dev794332.app1024400.extra.FROM_URI", this.fromUri);
                progressIntent.putExtra("com.mivorio.dev794332.app1024400.extra.PROGRESS_BYTES", progressBytes);
                progressIntent.putExtra("com.mivorio.dev794332.app1024400.extra.TOTAL_BYTES", this.totalBytes);
                FileDownloader.this.broadcastManager.sendBroadcast(progressIntent);
            }
            return this.cancelled;
        }
    }

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any onStartCommand or onHandleIntent call, both of which broadcast
        // through it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Setting both flags lets a download still running on the worker thread see the
        // cancellation at its next onProgress call.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ((action != null) && action.equals("com.mivorio.dev794332.app1024400.FileDownloader.action.CANCEL")) {
                String intentUri = intent.getStringExtra("com.mivorio.dev794332.app1024400.extra.FROM_URI");
                long intentTimestamp = intent.getLongExtra("com.mivorio.dev794332.app1024400.extra.TIMESTAMP", 0L);
                boolean timestampsOk = true;
                // The age check runs only when both timestamps are non-zero: with a current
                // timestamp of 200, a cancel stamped 150 is ignored as older, while one stamped
                // 250 or 0 is accepted.
                if (!((intentTimestamp == 0L) || (timestamp == 0L))) {
                    if (intentTimestamp < timestamp) {
                        timestampsOk = false;
                    }
                }
                // A cancel without a URI stops whatever is running; one with a URI must equal the
                // current fromUri exactly, so an empty URI cancels nothing.
                if ((intentUri == null) ||
                        ((intentUri.length() > 0) && intentUri.equals(fromUri) && timestampsOk)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    broadcastCancelled(fromUri, intent);
                    stopSelf();
                }
            }
        }
        // Every intent, including a cancel, is still passed on and queued for onHandleIntent,
        // which skips a cancel.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService hands intents to this method one at a time in arrival order, so a queued
        // cancel arrives here after the download it targeted.
        if ("com.mivorio.dev794332.app1024400.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return; // handled in onStartCommand
        }
        // It's already globally assigned, it can be accessed by different calls to onStartCommand()
        fromUri = intent.getStringExtra("com.mivorio.dev794332.app1024400.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.mivorio.dev794332.app1024400.extra.TIMESTAMP", 0L);
        String toPath = intent.getStringExtra("com.mivorio.dev794332.app1024400.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev794332.app1024400.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev794332.app1024400.extra.UNACCEPTABLE_MIME_TYPES");
        // Without the extra, an existing target file is replaced.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev794332.app1024400.extra.OVERWRITE", true);
        // A missing URI or target path sends ERROR and nothing is downloaded.
        if ((fromUri != null) && (toPath != null)) {
            File resultFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Cancellation wins even when a file came back, because the flag may have been set
            // after the transfer ended.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
            } else {
                // Only broadcast finished when we were downloading
                if (resultFile != null) {
                    // Broadcast the status to any listeners that might be listening
                    Intent finishedIntent = new Intent();
                    finishedIntent.setAction("com.mivorio.dev794332.app1024400.FileDownloader.broadcast.DOWNLOADED");
                    finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) { Bundle extras = intent.getExtras(); if (extras != null) { finishedIntent.putExtras(extras); } }
                    finishedIntent.putExtra("com.mivorio.dev794332.app1024400.extra.FROM_URI", fromUri);
                    finishedIntent.putExtra("com.mivorio.dev794332.app1024400.extra.TO_PATH", resultFile.getAbsolutePath());
                    broadcastManager.sendBroadcast(finishedIntent);
                }
            }
        } else {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    private File downloadFile(String fromUri,
                             String toPath,
                             String acceptHeader,
                             Collection<String> unacceptableMimeTypes,
                             boolean overwrite,
                             Intent intent) {
        File toFile = null;
        if ((fromUri != null) && (toPath != null)) {
            String filename;
            toFile = new File(toPath);
            // For a directory the name comes from the URL, so a target of /sdcard/Download and a
            // URL ending in report.pdf give /sdcard/Download/report.pdf.
            if (toFile.isDirectory()) {
                // If the target path is a directory, derive the file name from the URL
                filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename == null) {
                    // Thrown outside the try below, so it leaves onHandleIntent instead of
                    // becoming an ERROR broadcast.
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                toFile = new File(toFile, filename);
            }
            // With overwrite off and the file already present, the existing file is returned
            // untouched, and onHandleIntent then broadcasts DOWNLOADED for it.
            if (overwrite || !toFile.exists()) {
                // Create a wifi lock during the time we are downloading, we will release it
                // in the finally block below
                WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
                try {
                    if (wifiLock != null) {
                        // Not reference counted, so the single release in the finally block frees
                        // the lock however many times it was acquired.
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException u) {
                            // A failed acquire is only logged; the download goes on without the
                            // lock.
                            u.printStackTrace();
                        }
                    }
                    filename = toFile.getAbsolutePath();
                    // Broadcast the status to any listeners that might be listening
                    Intent startingIntent = new Intent();
                    startingIntent.setAction("com.mivorio.dev794332.app1024400.FileDownloader.broadcast.DOWNLOADING");
                    startingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) { Bundle extras = intent.getExtras(); if (extras != null) { startingIntent.putExtras(extras); } }
                    startingIntent.putExtra("com.mivorio.dev794332.app1024400.extra.FROM_URI", fromUri);
                    startingIntent.putExtra("com.mivorio.dev794332.app1024400.extra.TO_PATH", filename);
                    broadcastManager.sendBroadcast(startingIntent);
                    // The listener gets its own copy of the start intent to take extras from in
                    // its PROGRESS broadcasts.
                    progressListener = new ProgressListener(fromUri, new Intent(intent));
                    // Do the actual downloading. This operation will take place on the thread that
                    // is executing onHandleIntent()
                    FileDownloadTask.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);
                    // The finally block still releases the Wi-Fi lock before this file reaches the
                    // caller.
                    return toFile;
                } catch (IOException e) {
                    e.printStackTrace();
                    // After the ERROR broadcast control falls through to return null, which tells
                    // onHandleIntent not to send DOWNLOADED.
                    broadcastError(fromUri, e.getMessage(), intent);
                } finally {
                    // Free the resources taken for the download
                    if ((wifiLock != null) && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            } else {
                return toFile;
            }
        }
        return null;
    }

    /**
     * Like every broadcast here, it carries the start intent's extras plus the URI, which
     * overrides a URI extra of the same key.
     */
    private void broadcastCancelled(String fromUri, Intent startCommand) {
        // Broadcast the status to any listeners that might be listening
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev794332.app1024400.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (startCommand != null) { Bundle extras = startCommand.getExtras(); if (extras != null) { intent.putExtras(extras); } }
        intent.putExtra("com.mivorio.dev794332.app1024400.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The message comes from the caught exception or from a string resource, and is sent under the
     * ERROR_MESSAGE extra.
     */
    private void broadcastError(String fromUri, String errorMessage, Intent startCommand) {
        // Broadcast the status to any listeners that might be listening
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev794332.app1024400.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (startCommand != null) { Bundle extras = startCommand.getExtras(); if (extras != null) { intent.putExtras(extras); } }
        intent.putExtra("com.mivorio.dev794332.app1024400.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev794332.app1024400.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }
}
