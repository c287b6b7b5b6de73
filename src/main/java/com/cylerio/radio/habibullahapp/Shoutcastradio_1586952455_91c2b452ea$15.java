/*
 * Receives listener-stats results for one audio item on the activity's behalf: loaded stats go
 * with the item to the activity's access$3100, and some error messages are kept in statsError.
 */
package com.cylerio.radio.habibullahapp;

final class Shoutcastradio_1586952455_91c2b452ea$15 implements TrackLoader.TrackLoaderListener {
    final Shoutcastradio_1586952455_91c2b452ea activity;
    final AudioItem item;

    Shoutcastradio_1586952455_91c2b452ea$15(Shoutcastradio_1586952455_91c2b452ea activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onStatsLoaded(ListenerStats listenerStats) {
        Shoutcastradio_1586952455_91c2b452ea.access$3100(this.activity, this.item, listenerStats);
    }

    @Override
    public final void onError(String str, int i) {
        // Only codes -3 and -1 overwrite statsError; any other code is dropped and leaves the
        // previous message in place.
        if (i == -3 || i == -1) {
            this.activity.statsError = str;
        }
    }
}
