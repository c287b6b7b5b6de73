/*
 * Reads a track's tags on the AsyncTask worker with MediaMetadataRetriever and passes the
 * resulting TrackInfo, or null, to the callback on the main thread.
 */
package com.cylerio.radio.habibullahapp;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote (or local file) track by its uri.
 */
public class MusicLoadTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    public MusicLoadTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The empty header map is passed along with the uri, which also covers remote sources.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return TrackInfo.from(retriever);
        } catch (RuntimeException e) {
            // A source that cannot be read gives null, so the callback must handle a null info.
            return null;
        } finally {
            try {
                // The retriever is released on every path, including the failure path.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
