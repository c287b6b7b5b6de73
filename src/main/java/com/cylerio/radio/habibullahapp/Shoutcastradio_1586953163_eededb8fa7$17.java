/*
 * Runnable that shows dialog 2 for one AudioItem with only its title and description, leaving
 * artist, album, year and the shoutcast field empty.
 */
package com.cylerio.radio.habibullahapp;

final class Shoutcastradio_1586953163_eededb8fa7$17 implements Runnable
{

    final Shoutcastradio_1586953163_eededb8fa7 this$0;
    final AudioItem val$item;

    Shoutcastradio_1586953163_eededb8fa7$17(Shoutcastradio_1586953163_eededb8fa7 shoutcastradio_1586953163_eededb8fa7, AudioItem audioitem)
    {
        this$0 = shoutcastradio_1586953163_eededb8fa7;
        val$item = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.clearTrackInfoState();
        // Listeners are notified right after the clear, before the new fields are filled in,
        // unlike the TrackInfo callback, which notifies after filling them.
        this$0.notifyTrackInfoChanged();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.updateTrackInfoText();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
