/*
 * Downloads one URI to a file for each queued intent on the IntentService worker thread, and
 * reports each stage with a local broadcast (downloading, progress, downloaded, cancelled, error)
 * that carries the request intent's extras. Cancel intents are handled in onStartCommand on the
 * main thread, before queuing, so they can reach a download that is already running. They set the
 * shared volatile cancelled flags on the service and on the current progress listener, and
 * DownloadEngine gets that flag back from onProgress. Each cancel is also stored per URI with its
 * timestamp, so onHandleIntent skips a queued request that is not newer than the cancel. A Wi-Fi
 * lock is held for the length of each download.
 */
package com.mivorio.dev603083.app975210;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileDownloader extends IntentService {

    /**
     * URI and timestamp of the request being handled, written on the worker thread and read by
     * onStartCommand on the main thread to match cancels, hence volatile.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Set by a matching cancel or by onDestroy, and reset at the start of each handled request.
     */
    private volatile boolean cancelled;
    // The latest cancel time of each URI, so a download of it still waiting is skipped.
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();

    /**
     * Listener of the current download, replaced for each one; a cancel sets its flag directly so
     * the running download sees it at the next progress callback.
     */
    volatile DownloadProgressListener listener;
    /**
     * Assigned in onCreate, which runs before any intent is delivered, so every send method can
     * use it.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Forwards DownloadEngine progress as PROGRESS broadcasts, and returns its cancelled flag to
     * ask the engine to stop.
     */
    private final class DownloadProgressListener
            implements DownloadEngine.ProgressCallback {

        private String fromUri;
        private long totalBytes;
        private Intent originalIntent;
        volatile boolean cancelled;

        DownloadProgressListener(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.originalIntent = intent;
        }

        /**
         * Example: 100 MB total gives 5 MB, while 10 MB gives 0.5 MB, which is raised to 2 MB
         * (2097152); before setTotalBytes is called, totalBytes is 0, so the interval is 2 MB.
         */
        @Override
        public final int getProgressInterval() {
            // 5% of the total bytes, but at least 2 MB
            return Math.max((int)(0.05 * totalBytes), 2*1024*1024);
        }

        /**
         * Once cancelled, no more progress is broadcast, and true is returned on every later call.
         */
        @Override
        public final boolean onProgress(long progressBytes) {
            if (!this.cancelled) {

                FileDownloader.this.sendProgressBroadcast(this.fromUri,
                        progressBytes, totalBytes, originalIntent);

            }
            return this.cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    /**
     * Returns null for a null URI or path, or after an IOException (an ERROR broadcast is sent).
     * Returns an existing file untouched when overwrite is false. Otherwise returns the target
     * after the download, even if it was cancelled part way.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        if (fromUri == null || toPath == null) {
            return null;
        }

        File file = new File(toPath);

        // For a directory target, the file name is guessed from fromUri and the download goes
        // inside that directory.
        if (file.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            file = new File(file, filename);
        }

        // Nothing is downloaded or broadcast here, but the caller still reports this file as
        // DOWNLOADED.
        if (!overwrite && file.exists()) {
            return file;
        }

        WifiManager.WifiLock wl = null;

        try {
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wl = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-" + FileDownloader.class.getSimpleName());
            if (wl != null) {
                // With reference counting off, the single release in finally frees the lock
                // however often acquire ran.
                wl.setReferenceCounted(false); // One is enough!
                try {
                    wl.acquire();
                } catch (UnsupportedOperationException e) {
                    // The error is only printed, and the download goes on without the lock.
                    e.printStackTrace();
                }
            }

            String absPath = file.getAbsolutePath();

            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev603083.app975210.FileDownloader.broadcast.DOWNLOADING");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (originalIntent != null) {
                intent.putExtras(originalIntent.getExtras());
            }
            intent.putExtra("com.mivorio.dev603083.app975210.extra.FROM_URI", fromUri);
            intent.putExtra("com.mivorio.dev603083.app975210.extra.TO_PATH", absPath);

            broadcastManager.sendBroadcast(intent);

            // A copy of the request goes into the listener so progress broadcasts carry its
            // extras.
            listener = new DownloadProgressListener(fromUri, new Intent(originalIntent));
            // Copies a cancel that arrived before this listener existed, so the download stops at
            // its first progress callback.
            listener.cancelled = cancelled;

            // Download the file.
            DownloadEngine.download(fromUri, file, acceptHeader, unacceptableMimeTypes, listener);

        } catch (IOException e) {
            e.printStackTrace();
            sendErrorBroadcast(fromUri, e.getMessage(), originalIntent);
            return null;
        } finally {
            // Runs on success, on IOException and on any other throw, so the lock never outlives
            // the download.
            if (wl != null && wl.isHeld()) {
                wl.release();
            }
        }

        return file;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        if (listener != null) {
            listener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was dealt with in onStartCommand.
        if ("com.mivorio.dev603083.app975210.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // Clears a cancel left over from the previous request; queued requests are matched through
        // the cancels map instead.
        cancelled = false;
        fromUri = intent.getStringExtra("com.mivorio.dev603083.app975210.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.mivorio.dev603083.app975210.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.mivorio.dev603083.app975210.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev603083.app975210.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev603083.app975210.extra.UNACCEPTABLE_MIME_TYPES");
        // A missing overwrite extra means the download replaces an existing file.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev603083.app975210.extra.OVERWRITE", true);

        // Validation
        if (fromUri != null && toPath != null) {
            Long cancelledAt = cancels.get(fromUri);
            // Example: a cancel stored at 1500 skips a request stamped 1200, but not one stamped
            // 2000. A cancel sent without a timestamp is stored as 0 and skips only requests that
            // have no timestamp. The skip is silent, because onStartCommand already broadcast
            // CANCELLED.
            if (cancelledAt != null && cancelledAt >= timestamp) {
                return;
            }
            File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Cancellation is checked before the file, so a cancelled run sends CANCELLED even
            // when a file was returned, unless a cancel intent for it has reported it already.
            if (cancelled) {
                cancelledAt = cancels.get(fromUri);
                if (cancelledAt == null || cancelledAt < timestamp) {
                    sendCancelledBroadcast(fromUri, intent);
                }
            } else if (file != null) {
                // A null file here means an ERROR broadcast was already sent by downloadFile.
                sendDownloadedBroadcast(fromUri, file, intent);
            }
        } else {
            // Invalid intent options, create error broadcast
            sendErrorBroadcast(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    /**
     * Runs on the main thread for every intent, cancel intents included, so it can change flags
     * that the worker thread is reading during a download.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Is this a cancel intent?
            String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev603083.app975210.FileDownloader.action.CANCEL")) {
                // Yes, check whether it matches the current download operation
                String uri = intent.getStringExtra("com.mivorio.dev603083.app975210.extra.FROM_URI");
                long ts = intent.getLongExtra("com.mivorio.dev603083.app975210.extra.TIMESTAMP", 0);
                boolean match = false;
                // A cancel matches when either side has no timestamp, or when it is at least as
                // new as the running request. Example: running 1000, cancel 900 gives no match, so
                // an older cancel does not stop a newer download.
                if (ts == 0 || timestamp == 0 || ts >= timestamp) {
                    match = true;
                }
                if (uri != null) {
                    // The most recently received cancel for a URI replaces the earlier one.
                    cancels.put(uri, ts);
                }
                // A null URI cancels whatever is running and reports the current or last handled
                // URI. An empty URI is only recorded.
                if (uri == null || (uri.length() > 0 && uri.equals(fromUri) && match)) {
                    cancelled = true;
                    if (listener != null) {
                        listener.cancelled = true;
                    }
                    // Send cancelled broadcast so anyone relying on it will be aware
                    sendCancelledBroadcast(fromUri, intent);
                } else if (uri.length() > 0) {
                    // Not under way, so it is reported now and skipped when its turn comes.
                    sendCancelledBroadcast(uri, intent);
                }
            }
        }
        // Cancel intents are queued too, and onHandleIntent ignores them.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * In all four send methods the request extras are copied first, so FROM_URI and the other keys
     * set afterwards override any values with the same name.
     */
    private void sendProgressBroadcast(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
        Intent intent = new Intent();

        intent.setAction("com.mivorio.dev603083.app975210.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }

        intent.putExtra("com.mivorio.dev603083.app975210.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev603083.app975210.extra.PROGRESS_BYTES", progressBytes);
        intent.putExtra("com.mivorio.dev603083.app975210.extra.TOTAL_BYTES", totalBytes);

        broadcastManager.sendBroadcast(intent);
    }

    private void sendDownloadedBroadcast(String fromUri, File file, Intent originalIntent) {
        String absPath = file.getAbsolutePath();

        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev603083.app975210.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev603083.app975210.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev603083.app975210.extra.TO_PATH", absPath);

        broadcastManager.sendBroadcast(intent);
    }

    private void sendCancelledBroadcast(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev603083.app975210.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev603083.app975210.extra.FROM_URI", fromUri);

        broadcastManager.sendBroadcast(intent);
    }

    private void sendErrorBroadcast(String fromUri, String errorMessage, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev603083.app975210.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev603083.app975210.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev603083.app975210.extra.ERROR_MESSAGE", errorMessage);

        broadcastManager.sendBroadcast(intent);
    }
}
