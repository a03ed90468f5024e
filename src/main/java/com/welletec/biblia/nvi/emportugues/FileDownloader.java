/*
 * An IntentService, so requests queue and onHandleIntent handles them one at a time on a worker
 * thread. onStartCommand runs on the main thread as each intent arrives, so a cancel is written
 * into cancelTimes before it joins the queue. The worker sees that cancel mid-download or when a
 * waiting request comes up, and the cancel intent itself later reaches onHandleIntent and is
 * ignored. Every stage goes out as a local broadcast named BROADCAST plus the stage name.
 */
package com.welletec.biblia.nvi.emportugues;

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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and reports DOWNLOADING, PROGRESS and then
 * DOWNLOADED, CANCELLED or ERROR (with ERROR_MESSAGE). Each report carries the request's extras.
 * The CANCEL action stops a download of FROM_URI requested before the cancel's TIMESTAMP, whether
 * it is running or still waiting.
 */
public class FileDownloader extends IntentService
{
    private static final String ACTION_CANCEL = "com.welletec.biblia.nvi.emportugues.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.welletec.biblia.nvi.emportugues.FileDownloader.broadcast.";
    /**
     * Every extra key is this prefix plus a name such as FROM_URI or TIMESTAMP, so senders and
     * receivers must build keys the same way.
     */
    private static final String EXTRA = "com.welletec.biblia.nvi.emportugues.extra.";

    /**
     * The latest cancel time of each URI, set on the main thread and read by the worker.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A cancel is noted here, as the worker is busy with the download it stops.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            final String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (fromUri != null) {
                // A cancel without TIMESTAMP takes the current time, which covers every request
                // already sent. A later cancel for the same URI replaces the earlier time.
                cancelTimes.put(fromUri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(final String fromUri, final long timestamp)
    {
        final Long cancelTime = cancelTimes.get(fromUri);
        // A request counts as cancelled only if its own TIMESTAMP is at or before the latest
        // cancel. For example, a cancel at 1000 stops requests stamped 900 or 1000 but not one
        // sent again at 1200, so a fresh download after a cancel goes ahead. A request without
        // TIMESTAMP reads as 0 and is stopped by any cancel for its URI.
        return (cancelTime != null) && (cancelTime >= timestamp);
    }

    private void broadcast(final String name, final Intent request, final Intent extras)
    {
        Intent outgoing = new Intent(BROADCAST + name);
        outgoing.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras go in first, so a stage extra added afterwards replaces a request
        // extra with the same key.
        outgoing.putExtras(request);
        if (extras != null) {
            outgoing.putExtras(extras);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(outgoing);
    }

    private void broadcastError(final Intent request, final String message)
    {
        broadcast("ERROR", request, new Intent().putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Cancels were already recorded in onStartCommand and need no work here.
        if ((intent == null) || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        final String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        final String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        final String acceptHeader = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
        final boolean overwrite = intent.getBooleanExtra(EXTRA + "OVERWRITE", false);
        final ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
        final long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);

        // Checking before any file or network work lets a request cancelled while it waited be
        // reported CANCELLED without a connection.
        if (isCancelled(fromUri, timestamp)) {
            broadcast("CANCELLED", intent, null);
            return;
        }
        final File target = new File(toPath);
        // Without OVERWRITE, an existing file is reported DOWNLOADED at once, with no DOWNLOADING
        // or PROGRESS broadcasts.
        if (!overwrite && target.exists()) {
            broadcast("DOWNLOADED", intent, null);
            return;
        }
        broadcast("DOWNLOADING", intent, null);

        // The data goes to a side file first, so that TO_PATH only ever holds a whole download.
        final File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            // The cast throws ClassCastException for a URL that is not HTTP, and the catch below
            // reports that as ERROR.
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            if ((acceptHeader != null) && (acceptHeader.length() > 0)) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // getResponseCode sends the request and waits for the status. Any status other than
            // 200 ends with an ERROR naming the URI and the code.
            final int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                broadcastError(intent, getString(R.string.download_failed_http, fromUri, code));
                return;
            }
            String mimeType = connection.getContentType();
            if (mimeType != null) {
                final int semicolon = mimeType.indexOf(';');
                // Parameters after the first ';' are cut off, so "audio/mpeg; charset=x" becomes
                // "audio/mpeg". The result is then compared with the list ignoring case. A
                // response with no Content-Type is never refused here.
                mimeType = ((semicolon >= 0) ? mimeType.substring(0, semicolon) : mimeType).trim();
                if ((unacceptable != null) && containsIgnoreCase(unacceptable, mimeType)) {
                    broadcastError(intent, getString(R.string.download_unacceptable_type, fromUri, mimeType));
                    return;
                }
            }
            // This is -1 when the server sends no length, and it is passed on as is in PROGRESS.
            final long totalBytes = connection.getContentLengthLong();
            long progressBytes = 0;
            // Starting at 0 makes the first chunk always report, since the current time minus 0 is
            // far above 500.
            long lastReport = 0;
            boolean cancelled = false;
            final InputStream in = connection.getInputStream();
            try {
                final OutputStream out = new FileOutputStream(part);
                try {
                    final byte[] buffer = new byte[16384];
                    int n;
                    while ((n = in.read(buffer)) >= 0) {
                        // The check comes before each write, so a cancel takes effect within one
                        // read of at most 16384 bytes. The loop otherwise ends when read returns
                        // -1.
                        if (isCancelled(fromUri, timestamp)) {
                            cancelled = true;
                            break;
                        }
                        out.write(buffer, 0, n);
                        progressBytes += n;
                        final long now = System.currentTimeMillis();
                        // PROGRESS is sent at most once per 500 ms, so the final byte count may
                        // never be reported before DOWNLOADED.
                        if (now - lastReport >= 500) {
                            lastReport = now;
                            broadcast("PROGRESS", intent, new Intent()
                                    .putExtra(EXTRA + "PROGRESS_BYTES", progressBytes)
                                    .putExtra(EXTRA + "TOTAL_BYTES", totalBytes));
                        }
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            // The partial side file is thrown away, so it is never renamed onto TO_PATH.
            if (cancelled) {
                part.delete();
                broadcast("CANCELLED", intent, null);
                return;
            }
            // The old file is removed so the rename can take its place. If the rename still fails,
            // the side file is deleted and ERROR is sent, which leaves nothing at TO_PATH.
            if (target.exists()) {
                target.delete();
            }
            if (!part.renameTo(target)) {
                part.delete();
                broadcastError(intent, getString(R.string.download_failed, fromUri));
                return;
            }
            broadcast("DOWNLOADED", intent, null);
        } catch (IOException | ClassCastException e) {
            part.delete();
            broadcastError(intent, getString(R.string.download_failed, fromUri) + " (" + e + ")");
        } finally {
            // This runs on every exit path, including the early returns for a bad status or an
            // unacceptable type.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Linear scan. value is never null here, because the caller checks mimeType before calling.
     */
    private static boolean containsIgnoreCase(final ArrayList<String> list, final String value)
    {
        for (String s : list) {
            if (value.equalsIgnoreCase(s)) {
                return true;
            }
        }
        return false;
    }
}
