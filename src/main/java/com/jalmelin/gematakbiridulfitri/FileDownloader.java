/*
 * Downloads on IntentService's single worker thread, writing to TO_PATH plus ".part" and renaming
 * that file onto TO_PATH only after the whole body has arrived. Every status goes out as a local
 * broadcast carrying the request's extras. Cancelling is based on time: onStartCommand, which runs
 * before the intent is queued, records a cancel time per URL in a shared map, and the worker
 * checks that map before connecting and after each read, so a cancel takes effect while a download
 * is in progress.
 */
package com.jalmelin.gematakbiridulfitri;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR with the request's extras. A CANCEL action stops the
 * requests for its FROM_URI made before it.
 */
public class FileDownloader extends IntentService {

    private static final String PREFIX = "com.jalmelin.gematakbiridulfitri.";
    private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    private static final String EXTRA_TIMESTAMP = PREFIX + "extra.TIMESTAMP";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";

    /** When each URL was last cancelled. */
    private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Recorded here rather than in onHandleIntent, because the worker reaches a queued intent
        // only after the download in progress ends. A cancel without TIMESTAMP uses the current
        // time, which cancels every earlier request for that URL.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
            cancelTimes.put(intent.getStringExtra(EXTRA_FROM_URI), intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
        return super.onStartCommand(intent, flags, startId);
    }

    private static boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA_FROM_URI));
        // A request counts as cancelled when the cancel time is at or after its TIMESTAMP: a
        // request at 1000 is stopped by a cancel at 1500, while a new request at 2000 runs. A
        // request without a timestamp counts as 0, so any cancel for its URL stops it.
        return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA_TIMESTAMP, 0);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // Cancel intents also reach the queue through super.onStartCommand and end here, since
        // their work was done in onStartCommand.
        if (request == null || ACTION_CANCEL.equals(request.getAction()))
            return;
        String toPath = request.getStringExtra(PREFIX + "extra.TO_PATH");
        // Writing beside the target means a half-finished file never appears at TO_PATH.
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            if (isCancelled(request)) {
                send("CANCELLED", request);
                return;
            }
            send("DOWNLOADING", request);
            connection = (HttpURLConnection) new URL(request.getStringExtra(EXTRA_FROM_URI)).openConnection();
            connection.setRequestProperty("Accept", request.getStringExtra(PREFIX + "extra.ACCEPT_HEADER"));
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Codes of 400 and above are reported with code and message, such as "404 Not Found",
            // and no file is written.
            if (connection.getResponseCode() >= 400) {
                sendError(request, connection.getResponseCode() + " " + connection.getResponseMessage());
                return;
            }
            // Only the media type before any parameters is compared, so "audio/mpeg; charset=x"
            // becomes "audio/mpeg"; no Content-Type gives an empty string.
            String mimeType = connection.getContentType() != null ? connection.getContentType().split(";")[0].trim() : "";
            ArrayList<String> refused = request.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            if (refused != null && refused.contains(mimeType)) {
                sendError(request, "Unacceptable type " + mimeType);
                return;
            }
            // -1 when the server sends no length; it is passed on unchanged as TOTAL_BYTES.
            long total = connection.getContentLength();
            long done = 0;
            try (InputStream in = connection.getInputStream(); FileOutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                // read returns -1 at the end of the stream, which ends the loop.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    if (isCancelled(request)) {
                        // Closed before the delete so the partial file is no longer held open; the
                        // later close by try-with-resources then does nothing more.
                        out.close();
                        part.delete();
                        send("CANCELLED", request);
                        return;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // One PROGRESS broadcast per read of up to 16384 bytes, carrying a copy of the
                    // request with the running and total byte counts.
                    send("PROGRESS", new Intent(request).putExtra(PREFIX + "extra.PROGRESS_BYTES", done)
                            .putExtra(PREFIX + "extra.TOTAL_BYTES", total));
                }
            }
            // renameTo returns false instead of throwing; turning that into an IOException sends
            // it through the catch, which deletes the part file and reports ERROR.
            if (!part.renameTo(new File(toPath)))
                throw new IOException("Cannot write " + toPath);
            send("DOWNLOADED", request);
        }
        catch (IOException e) {
            // Also removes a part file left by a failed read or rename.
            part.delete();
            sendError(request, e.getMessage());
        }
        finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    private void sendError(Intent request, String message) {
        // The message may be null, as for an IOException made without one.
        send("ERROR", new Intent(request).putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
    }

    private void send(String event, Intent request) {
        // putExtras copies the request's extras onto the event so receivers can tell which
        // download it belongs to.
        Intent intent = new Intent(BROADCAST + event).putExtras(request).addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
