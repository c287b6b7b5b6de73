/*
 * Callback that fills the owner's track-info fields for one AudioItem from a TrackInfo result and
 * then shows dialog 2 after removing dialog 3. The title and description always come from the
 * item, and the shoutcast field is always cleared.
 */
package com.cylerio.radio.habibullahapp;

final class Shoutcastradio_1586953163_eededb8fa7$16 implements TrackInfoCallback
{

    final Shoutcastradio_1586953163_eededb8fa7 this$0;
    final AudioItem val$item;

    Shoutcastradio_1586953163_eededb8fa7$16(Shoutcastradio_1586953163_eededb8fa7 shoutcastradio_1586953163_eededb8fa7, AudioItem audioitem)
    {
        this$0 = shoutcastradio_1586953163_eededb8fa7;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Clearing first means fields that are not set below do not keep values from an earlier
        // item.
        this$0.removeDialog(3);
        this$0.clearTrackInfoState();
        this$0.trackInfoTitle = val$item.title;

        // A null result leaves artist, album and year empty, so only the item's title and
        // description are shown.
        if(trackInfo != null)
        {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        // The text is rebuilt only after every field is set; then the flag is raised, listeners
        // are notified and the dialog is shown.
        this$0.updateTrackInfoText();
        this$0.showingTrackInfo = true;
        this$0.notifyTrackInfoChanged();
        this$0.showDialog(2);
    }
}
