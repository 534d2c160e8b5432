/*
 * Downloads files one request at a time on the IntentService worker, while CANCEL requests are
 * handled at once on the main thread. onStartCommand records each cancelled url with its time in a
 * shared map and counts every other request in pending before queueing it. download checks that
 * map before it starts and after every read, so a cancel can stop a download that is already
 * running. When a download finishes, onHandleIntent lowers the count. Once no download is left and
 * a cancel has arrived, it stops the service with the cancel's start id. Each broadcast copies the
 * request's identifying extras, so receivers can match the event to their request.
 */
package com.dalrovia.bestsongs;

import android.app.IntentService;
import android.app.PendingIntent;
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
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Downloads FROM_URI to TO_PATH over HTTP(S), one request at a time, and reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED and ERROR as local broadcasts. A CANCEL request is handled at once
 * in onStartCommand and stops the url's running or queued download.
 */
public class FileDownloader extends IntentService {
    /**
     * Cancelled urls with the time of their cancel. A download requested at or before that time is
     * cancelled.
     */
    private final Map<String, Long> cancelled = new ConcurrentHashMap<>();
    /**
     * Downloads handed to the worker and not finished yet.
     */
    private final AtomicInteger pending = new AtomicInteger();
    /**
     * A CANCEL start is not passed to the worker, which would stop the service with the newest
     * start id. The service is stopped with this id once no download is left.
     */
    private volatile int cancelStartId;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here rather than on the worker, so it takes effect while the worker is still
        // busy with an earlier download.
        if ("com.dalrovia.bestsongs.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String fromURI = intent.getStringExtra("com.dalrovia.bestsongs.extra.FROM_URI");
            // Without a TIMESTAMP extra the cancel time is now, which cancels every download of
            // this url requested until now.
            long timestamp = intent.getLongExtra("com.dalrovia.bestsongs.extra.TIMESTAMP",
                    System.currentTimeMillis());
            cancelled.put(fromURI, timestamp);

            cancelStartId = startId;
            // When nothing is queued or running, the service stops now; otherwise onHandleIntent
            // stops it after the last download ends.
            if (pending.get() == 0) {
                stopSelf(startId);
            }
            return START_NOT_STICKY;
        }
        // Counted before super queues the intent, so pending covers downloads that are queued as
        // well as the one running.
        pending.incrementAndGet();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            download(intent);
        } finally {
            // stopSelf(id) stops the service only if no later start has arrived, so a download
            // requested after the cancel keeps it alive.
            if ((pending.decrementAndGet() == 0) && (cancelStartId != 0)) {
                stopSelf(cancelStartId);
            }
        }
    }

    private void download(Intent intent) {
        String fromURI = intent.getStringExtra("com.dalrovia.bestsongs.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.dalrovia.bestsongs.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.dalrovia.bestsongs.extra.ACCEPT_HEADER");
        boolean overwrite = intent.getBooleanExtra("com.dalrovia.bestsongs.extra.OVERWRITE", false);
        // A request without TIMESTAMP gets 0, so any recorded cancel of its url cancels it.
        long timestamp = intent.getLongExtra("com.dalrovia.bestsongs.extra.TIMESTAMP", 0);
        ArrayList<String> unacceptable =
                intent.getStringArrayListExtra("com.dalrovia.bestsongs.extra.UNACCEPTABLE_MIME_TYPES");

        if (isCancelled(fromURI, timestamp)) {
            send(createBroadcast("CANCELLED", intent));
            return;
        }
        File file = new File(toPath);
        // An existing file is reported as DOWNLOADED without any network request.
        if (!overwrite && file.exists()) {
            // keep the existing file
            send(createBroadcast("DOWNLOADED", intent));
            return;
        }
        send(createBroadcast("DOWNLOADING", intent));

        HttpURLConnection connection = null;
        OutputStream output = null;
        try {
            connection = (HttpURLConnection) new URL(fromURI).openConnection();
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int status = connection.getResponseCode();
            // Any non-2xx code ends the download with an error, for example "HTTP 404 Not Found".
            if ((status < 200) || (status >= 300)) {
                sendError(intent, "HTTP " + status + " " + connection.getResponseMessage());
                return;
            }
            String contentType = connection.getContentType();
            if ((contentType != null) && (unacceptable != null)) {
                // Parameters are dropped, so "Audio/MPEG; charset=x" becomes "audio/mpeg"; the
                // unacceptable list has to hold lowercase types to match.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptable.contains(mimeType)) {
                    sendError(intent, "Unacceptable content type " + mimeType);
                    return;
                }
            }

            // -1 when the server sends no length, and then TOTAL_BYTES is -1.
            long total = connection.getContentLength();
            long progress = 0;
            long lastProgressTime = 0;
            InputStream input = connection.getInputStream();
            try {
                output = new FileOutputStream(file);
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    // Checked after each read and before the chunk is written, so a cancel stops
                    // the download within one 8192-byte buffer.
                    if (isCancelled(fromURI, timestamp)) {
                        output.close();
                        file.delete(); // remove the partial file
                        send(createBroadcast("CANCELLED", intent));
                        return;
                    }
                    output.write(buffer, 0, count);
                    progress += count;

                    // at most two progress broadcasts a second
                    long now = System.currentTimeMillis();
                    // lastProgressTime starts at 0, so the first chunk always sends a progress
                    // broadcast.
                    if (now - lastProgressTime >= 500) {
                        lastProgressTime = now;
                        Intent broadcast = createBroadcast("PROGRESS", intent);
                        broadcast.putExtra("com.dalrovia.bestsongs.extra.PROGRESS_BYTES", progress);
                        broadcast.putExtra("com.dalrovia.bestsongs.extra.TOTAL_BYTES", total);
                        send(broadcast);
                    }
                }
                output.close();
            } finally {
                input.close();
            }
            send(createBroadcast("DOWNLOADED", intent));
        } catch (IOException e) {
            // output is set only once the file has been opened, so a failure before that leaves an
            // existing file alone.
            if (output != null) {
                try {
                    output.close();
                } catch (IOException closeError) {
                    // already failed
                }
                file.delete(); // remove the partial file
            }
            sendError(intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled(String fromURI, long timestamp) {
        Long cancelTime = cancelled.get(fromURI);
        // A cancel at time 1500 stops requests stamped 1000 or 1500, but not one stamped 2000.
        return (cancelTime != null) && (timestamp <= cancelTime);
    }

    /**
     * A broadcast for the event, with the request's extras copied as received.
     */
    private Intent createBroadcast(String event, Intent request) {
        Intent intent = new Intent("com.dalrovia.bestsongs.FileDownloader.broadcast." + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalrovia.bestsongs.extra.FROM_URI",
                request.getStringExtra("com.dalrovia.bestsongs.extra.FROM_URI"));
        intent.putExtra("com.dalrovia.bestsongs.extra.TO_PATH",
                request.getStringExtra("com.dalrovia.bestsongs.extra.TO_PATH"));
        intent.putExtra("com.dalrovia.bestsongs.extra.AUDIO_CACHE_FILENAME",
                request.getStringExtra("com.dalrovia.bestsongs.extra.AUDIO_CACHE_FILENAME"));
        intent.putExtra("com.dalrovia.bestsongs.extra.AUTOPLAY",
                request.getBooleanExtra("com.dalrovia.bestsongs.extra.AUTOPLAY", false));
        PendingIntent autoplayIntent =
                request.getParcelableExtra("com.dalrovia.bestsongs.extra.AUTOPLAY_INTENT");
        // Passed on as received, and null when the request had none.
        intent.putExtra("com.dalrovia.bestsongs.extra.AUTOPLAY_INTENT", autoplayIntent);
        return intent;
    }

    private void sendError(Intent request, String message) {
        Intent intent = createBroadcast("ERROR", request);
        intent.putExtra("com.dalrovia.bestsongs.extra.ERROR_MESSAGE", message);
        send(intent);
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
