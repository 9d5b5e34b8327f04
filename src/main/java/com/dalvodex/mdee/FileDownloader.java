/*
 * Requests reach onStartCommand on the main thread, where non-cancel ones are counted and handed
 * to the IntentService worker, which runs onHandleIntent and fetch for each in turn. A cancel only
 * writes a time into cancelTimes, and the worker reads that map before connecting, before each
 * write and before the rename. A request's broadcasts arrive in order: DOWNLOADING, then PROGRESS,
 * then its final broadcast. queued and lastStartId let the worker stop the service once the last
 * request has finished.
 */
package com.dalvodex.mdee;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, through a ".part" file that becomes
 * TO_PATH only when complete. Every request ends in exactly one DOWNLOADED, CANCELLED or ERROR
 * broadcast. CANCEL is handled at once in onStartCommand: the queued requests for its uri made up
 * to its TIMESTAMP are dropped, and the running one stops at its next read.
 */
public class FileDownloader extends IntentService {
    /**
     * Prefix of every extra key, so a key reads as X + "FROM_URI".
     */
    private static final String X = "com.dalvodex.mdee.extra.";

    /** Cancel times by uri. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    /**
     * Number of non-cancel starts whose onHandleIntent has not yet finished.
     */
    private final AtomicInteger queued = new AtomicInteger();
    /**
     * Written on the main thread and read on the worker thread, hence volatile.
     */
    private volatile int lastStartId;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Kept for cancels too, so the final stopSelf uses the newest id and is not ignored.
        lastStartId = startId;
        // Any intent other than CANCEL, a null one included, is counted and queued.
        if (intent == null || !"com.dalvodex.mdee.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            queued.incrementAndGet();
            return super.onStartCommand(intent, flags, startId);
        }
        String uri = intent.getStringExtra(X + "FROM_URI");
        if (uri != null) {
            // Without TIMESTAMP the cancel covers every request for the uri stamped up to now.
            cancelTimes.put(uri, intent.getLongExtra(X + "TIMESTAMP", System.currentTimeMillis()));
        }
        // With no request pending, nothing else would stop a service started only to cancel.
        if (queued.get() == 0) {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String to = intent.getStringExtra(X + "TO_PATH");
        File part = new File(to + ".part");
        String outcome;
        String error = null;
        try {
            if (intent.getStringExtra(X + "FROM_URI") == null || to == null) {
                throw new IOException("No uri or path to download");
            }
            // Checked first, so a request cancelled while it waited never opens a connection.
            outcome = isCancelled(intent) ? "CANCELLED" : fetch(intent, part, new File(to));
        } catch (IOException e) {
            // A read failure caused by a cancel, such as a dropped connection, is still reported
            // as CANCELLED.
            outcome = isCancelled(intent) ? "CANCELLED" : "ERROR";
            error = e.getMessage() != null ? e.getMessage() : e.toString();
        }
        // After DOWNLOADED the part file was either renamed or never written, so nothing is left
        // to delete.
        if (!"DOWNLOADED".equals(outcome)) {
            part.delete();
        }
        Intent result = broadcast(intent, outcome, "DOWNLOADED".equals(outcome));
        if ("DOWNLOADED".equals(outcome)) {
            result.putExtra(X + "AUTOPLAY", intent.getBooleanExtra(X + "AUTOPLAY", false));
            result.putExtra(X + "AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra(X + "AUTOPLAY_INTENT"));
        } else if (error != null) {
            result.putExtra(X + "ERROR_MESSAGE", error);
        }
        send(result);
        // Only the request that brings the count to zero stops the service.
        if (queued.decrementAndGet() == 0) {
            // A CANCEL taking the latest start id would keep IntentService's own stopSelf from
            // stopping the service.
            stopSelf(lastStartId);
        }
    }

    /** Returns "DOWNLOADED" or "CANCELLED"; a failure throws. */
    private String fetch(Intent intent, File part, File file) throws IOException {
        // An existing file without OVERWRITE counts as downloaded, with no network use and no
        // DOWNLOADING broadcast.
        if (file.exists() && !intent.getBooleanExtra(X + "OVERWRITE", false)) {
            return "DOWNLOADED";
        }
        send(broadcast(intent, "DOWNLOADING", true));
        HttpURLConnection conn = (HttpURLConnection) new URL(intent.getStringExtra(X + "FROM_URI")).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        String accept = intent.getStringExtra(X + "ACCEPT_HEADER");
        if (accept != null) {
            conn.setRequestProperty("Accept", accept);
        }
        try {
            int code = conn.getResponseCode();
            // Any 2xx passes; 304 gives 3 here and fails.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + conn.getResponseMessage());
            }
            String type = conn.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(X + "UNACCEPTABLE_MIME_TYPES");
            // "Audio/MPEG; charset=x" is compared as "audio/mpeg", so list entries must be
            // lowercase without parameters.
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.replaceAll(";.*", "").trim().toLowerCase(Locale.US))) {
                throw new IOException("Unacceptable content type " + type);
            }
            // An unknown length (-1) is sent as a total of 0.
            long total = Math.max(conn.getContentLength(), 0);
            long done = 0;
            long reported = -1;
            long reportedAt = 0;
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // Checked before each write, so a cancel takes effect within one 16 KiB read.
                    if (isCancelled(intent)) {
                        return "CANCELLED";
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // At most two progress broadcasts a second, and one for the last byte.
                    long now = SystemClock.elapsedRealtime();
                    // reported starts at -1, so the first read always sends a progress broadcast.
                    if (reported < 0 || now - reportedAt >= 500) {
                        sendProgress(intent, done, total);
                        reported = done;
                        reportedAt = now;
                    }
                }
            }
            // Sends the final count if the throttle skipped it; an empty body (done 0, reported
            // -1) still gets one broadcast.
            if (reported != done) {
                sendProgress(intent, done, total);
            }
            // A cancel arriving after the last read still prevents the rename.
            if (isCancelled(intent)) {
                return "CANCELLED";
            }
            if (!part.renameTo(file)) {
                throw new IOException("Unable to write " + file);
            }
            return "DOWNLOADED";
        } finally {
            conn.disconnect();
        }
    }

    private boolean isCancelled(Intent request) {
        String uri = request.getStringExtra(X + "FROM_URI");
        Long cancelTime = uri != null ? cancelTimes.get(uri) : null;
        // A request without TIMESTAMP reads 0 and is cancelled by any cancel on its uri; a cancel
        // stamped 1000 stops requests stamped 1000 or 900, but not 1001.
        return cancelTime != null && cancelTime >= request.getLongExtra(X + "TIMESTAMP", 0);
    }

    private void sendProgress(Intent request, long done, long total) {
        Intent progress = broadcast(request, "PROGRESS", true);
        progress.putExtra(X + "PROGRESS_BYTES", done);
        progress.putExtra(X + "TOTAL_BYTES", total);
        send(progress);
    }

    /**
     * name becomes the action suffix, as in ".broadcast.PROGRESS", and the copied uri and cache
     * file name let receivers match the request.
     */
    private Intent broadcast(Intent request, String name, boolean withPath) {
        Intent intent = new Intent("com.dalvodex.mdee.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(X + "FROM_URI", request.getStringExtra(X + "FROM_URI"));
        intent.putExtra(X + "AUDIO_CACHE_FILENAME", request.getStringExtra(X + "AUDIO_CACHE_FILENAME"));
        if (withPath) {
            intent.putExtra(X + "TO_PATH", request.getStringExtra(X + "TO_PATH"));
        }
        return intent;
    }

    private void send(Intent intent) {
        // Local broadcasts reach only receivers registered in this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
