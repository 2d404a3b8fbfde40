/*
 * Runs downloads one at a time on IntentService's worker thread. onStartCommand, on the main
 * thread, records which URLs are queued, so a CANCEL can reach a request before or during its
 * turn. The threads share queuedUrls and cancelledUrls, which are synchronized sets, and
 * runningUrl and runningCancelled, which are volatile. Each broadcast echoes FROM_URI, TO_PATH and
 * AUDIO_CACHE_FILENAME from its request. A run sends DOWNLOADING, then PROGRESS, then DOWNLOADED,
 * CANCELLED or ERROR, while a request cancelled in the queue sends CANCELLED alone.
 */
package com.ralronia.alkahefeslam1;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI into TO_PATH on a worker thread, one request at a time, and reports by local
 * broadcast. CANCEL is handled in onStartCommand on the main thread: a running download of that
 * URL stops and its partial file goes, a queued one is skipped; both answer CANCELLED.
 */
public class FileDownloader extends IntentService {

    private static final String PREFIX = "com.ralronia.alkahefeslam1.FileDownloader.";
    private static final String CANCEL = PREFIX + "action.CANCEL";
    private static final String EXTRA = "com.ralronia.alkahefeslam1.extra.";
    /**
     * A PROGRESS broadcast goes out once at least 64 KiB have arrived since the last one. For
     * example, a 204800-byte file read in full 8192-byte chunks reports at 65536, 131072 and
     * 196608, then a final 204800.
     */
    private static final long PROGRESS_STEP_BYTES = 64 * 1024;

    /**
     * Holds URLs that have a pending start request. Duplicate URLs share one entry, so once the
     * first of them starts, the set no longer holds that URL.
     */
    private final Set<String> queuedUrls = Collections.synchronizedSet(new HashSet<String>());
    /**
     * The mark is consumed when that request's turn comes, so a later request for the same URL
     * runs normally.
     */
    private final Set<String> cancelledUrls = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Both fields are written on the worker thread and read or written by onStartCommand on the
     * main thread.
     */
    private volatile String runningUrl;
    private volatile boolean runningCancelled;

    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String url = intent.getStringExtra(EXTRA + "FROM_URI");
            if (CANCEL.equals(intent.getAction())) {
                // A request without FROM_URI never matches, so it cancels nothing. A URL that is
                // running is only stopped, not also marked in the queue.
                if (url != null && url.equals(runningUrl)) {
                    runningCancelled = true;
                } else if (queuedUrls.contains(url)) {
                    cancelledUrls.add(url);
                }
            } else if (url != null) {
                // A request without FROM_URI is not recorded, but it is still queued below.
                queuedUrls.add(url);
            }
        }
        // As with the playlist managers, CANCEL is queued too and does nothing on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null || CANCEL.equals(request.getAction())) {
            return;
        }
        String url = request.getStringExtra(EXTRA + "FROM_URI");
        // Reset before runningUrl is published, so a cancel aimed at an earlier download cannot
        // stop this one.
        runningCancelled = false;
        runningUrl = url;
        queuedUrls.remove(url);
        try {
            // Marked while queued, so it is skipped with CANCELLED and no DOWNLOADING.
            if (cancelledUrls.remove(url)) {
                broadcast("CANCELLED", request, null);
            } else {
                download(request, url);
            }
        } finally {
            // Cleared even when download throws, so a later CANCEL for this URL is checked against
            // the queue instead.
            runningUrl = null;
        }
    }

    private void download(Intent request, String url) {
        broadcast("DOWNLOADING", request, null);
        File file = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        // OVERWRITE defaults to false, so an existing target gives ERROR after DOWNLOADING and is
        // left as it was.
        if (file.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            broadcastError(request, "File exists: " + file);
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode makes the request. Any code outside 200..299, for example 404, gives
            // "HTTP 404", and nothing is written.
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                broadcastError(request, "HTTP " + code);
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && refused != null
                    && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                broadcastError(request, "Unacceptable MIME type: " + type);
                return;
            }
            // -1 when the server gives no length; it is passed on as TOTAL_BYTES unchanged.
            long total = connection.getContentLengthLong();
            long received = 0;
            long reported = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // Checked after each read returns, so a cancel takes effect within one read,
                    // and the chunk just read is not written.
                    if (runningCancelled) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    received += n;
                    if (received - reported >= PROGRESS_STEP_BYTES) {
                        reported = received;
                        broadcastProgress(request, received, total);
                    }
                }
            }
            if (runningCancelled) {
                file.delete();
                broadcast("CANCELLED", request, null);
                return;
            }
            // Sent even when fewer than 64 KiB came since the last report, so listeners always see
            // the final byte count.
            broadcastProgress(request, received, total);
            // DOWNLOADED carries every extra of the request, not only the three echoed keys.
            broadcast("DOWNLOADED", request, request);
        } catch (IOException e) {
            // The target is deleted on any IOException, whether or not writing had begun.
            file.delete();
            broadcastError(request, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcastProgress(Intent request, long received, long total) {
        // An empty Intent used only to carry extras into broadcast.
        Intent progress = new Intent();
        progress.putExtra(EXTRA + "PROGRESS_BYTES", received);
        progress.putExtra(EXTRA + "TOTAL_BYTES", total);
        broadcast("PROGRESS", request, progress);
    }

    private void broadcastError(Intent request, String message) {
        Intent error = new Intent();
        error.putExtra(EXTRA + "ERROR_MESSAGE", message);
        broadcast("ERROR", request, error);
    }

    private void broadcast(String name, Intent request, Intent extras) {
        Intent intent = new Intent(PREFIX + "broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Extras are copied first, so the three echoed keys below replace any values of the same
        // keys in extras.
        if (extras != null && extras.getExtras() != null) {
            intent.putExtras(extras.getExtras());
        }
        intent.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        intent.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
        intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        broadcastManager.sendBroadcast(intent);
    }
}
