/*
 * Fills the activity's track-info fields once a lookup result arrives for an item, then replaces
 * dialog 3 with dialog 2. The title and description always come from the item, while artist, song
 * and album come from the result or fall back to empty strings.
 */
package com.cylerio.radio.habibullahapp;

final class Shoutcastradio_1586952455_91c2b452ea$16 implements TrackInfoCallback {
    final Shoutcastradio_1586952455_91c2b452ea activity;
    final AudioItem item;

    Shoutcastradio_1586952455_91c2b452ea$16(Shoutcastradio_1586952455_91c2b452ea activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Shoutcastradio_1586952455_91c2b452ea.access$5200(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        // A null result still opens dialog 2, with blank artist, song and album instead of a
        // failure message.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoSong = trackInfo.song;
            this.activity.trackInfoAlbum = trackInfo.album;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoSong = "";
            this.activity.trackInfoAlbum = "";
        }
        this.activity.trackInfoComment = "";
        this.activity.trackInfoDescription = this.item.description;
        Shoutcastradio_1586952455_91c2b452ea.access$5000(this.activity);
        // trackInfoReady is set only after every track-info field has been written.
        this.activity.trackInfoReady = true;
        Shoutcastradio_1586952455_91c2b452ea.access$5400(this.activity);
        this.activity.showDialog(2);
    }
}
