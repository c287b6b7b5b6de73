/*
 * Shows dialog 2 for an item with only its title and description, after removing dialog 3 and
 * clearing artist, song, album and comment.
 */
package com.cylerio.radio.habibullahapp;

final class Shoutcastradio_1586952767_daed7c3b82$17 implements Runnable {
    final Shoutcastradio_1586952767_daed7c3b82 activity;
    final AudioItem item;

    Shoutcastradio_1586952767_daed7c3b82$17(Shoutcastradio_1586952767_daed7c3b82 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Shoutcastradio_1586952767_daed7c3b82.access$5200(this.activity);
        // Unlike the callback in Shoutcastradio_1586952767_daed7c3b82$16, access$5400 runs here
        // before the fields are written and before trackInfoReady is set.
        Shoutcastradio_1586952767_daed7c3b82.access$5400(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoSong = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoComment = "";
        this.activity.trackInfoDescription = this.item.description;
        Shoutcastradio_1586952767_daed7c3b82.access$5000(this.activity);
        this.activity.trackInfoReady = true;
        this.activity.showDialog(2);
    }
}
