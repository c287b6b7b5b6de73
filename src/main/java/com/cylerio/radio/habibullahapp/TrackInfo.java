/*
 * Copies the title, artist, album and year tags from the file a MediaMetadataRetriever was set to
 * into a plain holder with public fields.
 */
package com.cylerio.radio.habibullahapp;

import android.media.MediaMetadataRetriever;

/**
 * Tags of one audio file; a field is null when the file has no such tag.
 */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;

    // The tags of the retriever's data source
    static TrackInfo from(MediaMetadataRetriever retriever) {
        // The retriever's data source must already be set. The retriever is left open here, so
        // releasing it stays with the caller.
        TrackInfo info = new TrackInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }
}
