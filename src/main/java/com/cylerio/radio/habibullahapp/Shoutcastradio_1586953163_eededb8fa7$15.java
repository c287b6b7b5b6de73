/*
 * Listener bound to one AudioItem and its owner: when the track loader succeeds it passes the
 * listener stats with that item to the owner's showTrackInfo, and on error it may keep the
 * response text in the owner's lastBadHtml.
 */
package com.cylerio.radio.habibullahapp;

final class Shoutcastradio_1586953163_eededb8fa7$15 implements TrackLoader.TrackLoaderListener
{

    final Shoutcastradio_1586953163_eededb8fa7 this$0;
    final AudioItem val$item;

    Shoutcastradio_1586953163_eededb8fa7$15(Shoutcastradio_1586953163_eededb8fa7 shoutcastradio_1586953163_eededb8fa7, AudioItem audioitem)
    {
        this$0 = shoutcastradio_1586953163_eededb8fa7;
        val$item = audioitem;
    }

    /**
     * Any other code is ignored, and nothing is shown to the user on error.
     */
    @Override
    public final void onError(String html, int httpStatusCode)
    {
        // keep the response text for these two error codes
        if(httpStatusCode == -3 || httpStatusCode == -1)
            this$0.lastBadHtml = html;
    }

    /**
     * Uses the item captured at construction, not whatever item is current when loading finishes.
     */
    @Override
    public final void onLoaded(ListenerStats listenerStats)
    {
        this$0.showTrackInfo(val$item, listenerStats);
    }
}
