/*
 * Receives the TrackInfo read for one track.
 */
package com.cylerio.radio.habibullahapp;

public interface TrackInfoCallback {
    // info is null when the tags could not be read
    void onTrackInfo(TrackInfo info);
}
