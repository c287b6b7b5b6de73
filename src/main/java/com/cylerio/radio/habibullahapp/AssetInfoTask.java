/*
 * doInBackground opens a MediaMetadataRetriever on the asset descriptor's byte range and builds a
 * TrackInfo from its tags, returning null on failure. onPostExecute passes that result to the
 * callback.
 */
package com.cylerio.radio.habibullahapp;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    public AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        // Only the first descriptor is read, so params must hold at least one.
        AssetFileDescriptor afd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length select this asset's bytes inside the descriptor's file, which
            // can hold more than this one asset.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return TrackInfo.from(retriever);
        } catch (RuntimeException e) {
            // A RuntimeException from setDataSource or from reading the tags becomes a null
            // result, so the callback must accept null.
            return null;
        } finally {
            // The retriever and the descriptor are both released on every path, whether the read
            // succeeded or failed.
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                afd.close();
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
