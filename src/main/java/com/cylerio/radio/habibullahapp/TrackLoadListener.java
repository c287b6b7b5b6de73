/*
 * A TrackLoaderListener for one AudioItem. A successful load passes the item and its ListenerStats
 * to the radio's showTrackInfo, while a failure only stores the returned text in the radio's
 * lastHtml, and only for two response codes.
 */
package com.cylerio.radio.habibullahapp;

import com.cylerio.radio.habibullahapp.TrackLoader.TrackLoaderListener;

final class TrackLoadListener implements TrackLoaderListener {

    final Radio162987 radio;
    final AudioItem item;

    TrackLoadListener(Radio162987 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }


    @Override
    public final void onLoaded(ListenerStats stats) {
        this.radio.showTrackInfo(this.item, stats);
    }

    @Override
    public final void onFailure(String html, int responseCode) {
        // Only these response codes keep the returned text.
        if (responseCode == -3 || responseCode == -1) {
            radio.lastHtml = html;
        }

    }
}
