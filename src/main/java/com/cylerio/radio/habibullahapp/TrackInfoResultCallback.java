/*
 * A TrackInfoCallback that removes dialog 3, fills the radio's track-info fields from a lookup
 * result and then shows dialog 2. The title and description always come from the AudioItem, while
 * artist, album and year come from the TrackInfo.
 */
package com.cylerio.radio.habibullahapp;

final class TrackInfoResultCallback implements TrackInfoCallback {

    final Radio162987 radio;
    final AudioItem item;
    TrackInfoResultCallback(final Radio162987 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }


    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        this.radio.clearTrackInfo();
        this.radio.trackInfoTitle = this.item.title;
        // A null result leaves artist, album and year as empty strings, so the dialog still opens
        // with the item's own title and description.
        if(trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;

        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";

        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.updateTrackInfoViews();
        this.radio.showingTrackInfo = true;
        this.radio.updateTrackInfoDialog();
        this.radio.showDialog(2);
    }
}
