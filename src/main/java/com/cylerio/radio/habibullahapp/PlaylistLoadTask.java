/*
 * Fetches a Shoutcast v1 server's 7.html status page in the background and parses its
 * comma-separated body into ListenerStats. doInBackground derives the page URL from the stream URL
 * and records an error code on failure. onPostExecute hands the result to the listener. url and
 * errorCode carry state from the background step to onPostExecute.
 */
package com.cylerio.radio.habibullahapp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the Shoutcast v1 status page (7.html) of a stream.
 */
public class PlaylistLoadTask extends TrackInfoTask<String, ListenerStats> {

    public interface TrackLoaderListener {
        void onStatsLoaded(ListenerStats stats);
        void onError(String url, int code);
    }

    private static final Pattern BODY = Pattern.compile("<body>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final TrackLoaderListener listener;
    private String url;
    /**
     * -1 means a non-200 reply or a body that would not parse; -3 means a network or I/O error.
     */
    private int errorCode;

    public PlaylistLoadTask(TrackLoaderListener listener) {
        this.listener = listener;
    }

    @Override
    protected ListenerStats doInBackground(String... params) {
        url = params[0];
        String base = url;
        while (base.endsWith("/") || base.endsWith(";")) {
            base = base.substring(0, base.length() - 1);
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(base + "/7.html").openConnection();
            // Shoutcast v1 answers 7.html only to browser user agents.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/90.0 Mobile Safari/537.36");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                // Any non-200 reply is reported the same way as an unreadable page.
                errorCode = -1;
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            in.close();
            ListenerStats stats = parse(out.toString("UTF-8"));
            if (stats == null) {
                errorCode = -1;
            }
            return stats;
        } catch (IOException e) {
            errorCode = -3;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    // Body text: current,status,peak,max,unique,bitrate,songtitle (the title may hold commas).
    private static ListenerStats parse(String page) {
        Matcher body = BODY.matcher(page);
        if (!body.find()) {
            return null;
        }
        // Limit 7 keeps commas in the song title; for example, "12,1,40,100,9,128,Artist - Song,
        // Live" gives the title "Artist - Song, Live".
        String[] fields = body.group(1).split(",", 7);
        // Fewer than seven fields means the body is not a status line.
        if (fields.length < 7) {
            return null;
        }
        ListenerStats stats = new ListenerStats();
        try {
            stats.currentListeners = Integer.parseInt(fields[0].trim());
            stats.status = Integer.parseInt(fields[1].trim());
            stats.peakListeners = Integer.parseInt(fields[2].trim());
            stats.maxListeners = Integer.parseInt(fields[3].trim());
            stats.uniqueListeners = Integer.parseInt(fields[4].trim());
            stats.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        stats.songTitle = fields[6].trim();
        return stats;
    }

    @Override
    protected void onPostExecute(ListenerStats stats) {
        if (stats == null) {
            listener.onError(url, errorCode);
        }
        listener.onStatsLoaded(stats);
    }
}
