/*
 * A Runnable that shows the track-info dialog for an AudioItem using only the item's own title and
 * description. It removes dialog 3, clears the radio's track-info fields, sets artist, album, year
 * and shoutcast to empty strings, refreshes the views and then shows dialog 2.
 */
package com.cylerio.radio.habibullahapp;

final class ShowTrackInfoRunnable implements Runnable {

    final Radio162987 radio;
    final AudioItem item;
    ShowTrackInfoRunnable(final Radio162987 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.clearTrackInfo();
        this.radio.updateTrackInfoDialog();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.updateTrackInfoViews();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
