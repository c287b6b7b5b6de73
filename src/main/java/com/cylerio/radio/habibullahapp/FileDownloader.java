/*
 * Downloads run one at a time on the IntentService worker thread, while cancels are recorded from
 * onStartCommand on the main thread so a running download sees them between chunks. Each request
 * is checked for a cancel and for an existing target file, then streamed to the part file with
 * throttled progress and renamed into place. Every broadcast echoes the request's extras so
 * receivers can tell which download it concerns.
 */
package com.cylerio.radio.habibullahapp;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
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

/**
 * Downloads FROM_URI over HTTP into TO_PATH (through a ".part" file renamed when complete) and
 * reports DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR as local broadcasts.
 */
public class FileDownloader extends IntentService {

    /**
     * Prefix shared by the action, broadcast and extra names, which senders and receivers must
     * build in the same way.
     */
    private static final String PREFIX = "com.cylerio.radio.habibullahapp.";

    // Time of the latest cancel request per URI; downloads requested before it are cancelled.
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Noted here, because onHandleIntent would only see the cancel after the running download.
        if (intent != null && (PREFIX + "FileDownloader.action.CANCEL").equals(intent.getAction())) {
            // A cancel without TIMESTAMP is stamped with the current time, so it cancels every
            // request already queued for that URI; only the latest cancel per URI is kept.
            cancelTimes.put(intent.getStringExtra(PREFIX + "extra.FROM_URI"),
                    intent.getLongExtra(PREFIX + "extra.TIMESTAMP", System.currentTimeMillis()));
        }
        // The cancel is still passed on and queued, so onHandleIntent has to ignore it.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = cancelTimes.get(fromUri);
        // A cancel stamped at or after the request wins: with a request at 1000 and a cancel at
        // 1500 the download stops, while a new request at 2000 goes ahead.
        return cancelTime != null && cancelTime >= timestamp;
    }

    private Intent createBroadcast(Intent request, String name) {
        Intent intent = new Intent(PREFIX + "FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies the request's extras, including AUTOPLAY_INTENT, so a receiver can start playback
        // from the broadcast alone.
        intent.putExtra(PREFIX + "extra.FROM_URI", request.getStringExtra(PREFIX + "extra.FROM_URI"));
        intent.putExtra(PREFIX + "extra.TO_PATH", request.getStringExtra(PREFIX + "extra.TO_PATH"));
        intent.putExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME", request.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME"));
        intent.putExtra(PREFIX + "extra.AUTOPLAY", request.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false));
        Parcelable autoplayIntent = request.getParcelableExtra(PREFIX + "extra.AUTOPLAY_INTENT");
        intent.putExtra(PREFIX + "extra.AUTOPLAY_INTENT", autoplayIntent);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || (PREFIX + "FileDownloader.action.CANCEL").equals(intent.getAction())) {
            return;
        }
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        String fromUri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
        // A request without TIMESTAMP counts as time 0, so any recorded cancel for its URI cancels
        // it.
        long timestamp = intent.getLongExtra(PREFIX + "extra.TIMESTAMP", 0);
        File toFile = new File(intent.getStringExtra(PREFIX + "extra.TO_PATH"));
        // A separate part file means toFile never holds a partial download.
        File partFile = new File(toFile.getPath() + ".part");

        if (isCancelled(fromUri, timestamp)) {
            broadcastManager.sendBroadcast(createBroadcast(intent, "CANCELLED"));
            return;
        }
        // An existing file counts as done without network access unless OVERWRITE is set.
        if (toFile.exists() && !intent.getBooleanExtra(PREFIX + "extra.OVERWRITE", false)) {
            broadcastManager.sendBroadcast(createBroadcast(intent, "DOWNLOADED"));
            return;
        }
        broadcastManager.sendBroadcast(createBroadcast(intent, "DOWNLOADING"));

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status other than 200 becomes an IOException, so it reaches the ERROR broadcast
            // with its status line.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptable != null
                    && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Unacceptable MIME type " + contentType + ": " + fromUri);
            }

            // An unknown length (-1) is reported as 0 total bytes.
            long total = Math.max(0, connection.getContentLength());
            long progress = 0;
            // Starting at 0 makes the first chunk always report; after that PROGRESS goes out at
            // most once every 500 ms.
            long lastReport = 0;
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            try {
                byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked once per chunk, before the chunk is written, so a cancel takes
                    // effect within one read.
                    if (isCancelled(fromUri, timestamp)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    progress += count;
                    long now = System.currentTimeMillis();
                    if (now - lastReport >= 500) {
                        lastReport = now;
                        Intent progressIntent = createBroadcast(intent, "PROGRESS");
                        progressIntent.putExtra(PREFIX + "extra.PROGRESS_BYTES", progress);
                        progressIntent.putExtra(PREFIX + "extra.TOTAL_BYTES", total);
                        broadcastManager.sendBroadcast(progressIntent);
                    }
                }
            } finally {
                // Closing here releases the part file before it is deleted or renamed.
                out.close();
                in.close();
            }

            if (cancelled) {
                partFile.delete();
                broadcastManager.sendBroadcast(createBroadcast(intent, "CANCELLED"));
                return;
            }
            // Removes any old copy first, so an OVERWRITE download can take its place through the
            // rename.
            toFile.delete();
            if (!partFile.renameTo(toFile)) {
                throw new IOException("Unable to rename " + partFile + " to " + toFile);
            }
            broadcastManager.sendBroadcast(createBroadcast(intent, "DOWNLOADED"));
        } catch (Exception e) {
            // Any failure, including a bad URL or a failed rename, removes the part file and
            // reports ERROR with the exception message, or with its text when there is no message.
            partFile.delete();
            Intent errorIntent = createBroadcast(intent, "ERROR");
            errorIntent.putExtra(PREFIX + "extra.ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString());
            broadcastManager.sendBroadcast(errorIntent);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
