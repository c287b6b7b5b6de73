/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched; no track-info
 * fields are touched, so earlier values stay as they were.
 */
package com.cylerio.radio.habibullahapp;

import android.widget.Toast;

final class Shoutcastradio_1586952455_91c2b452ea$18 implements Runnable {
    final Shoutcastradio_1586952455_91c2b452ea activity;

    Shoutcastradio_1586952455_91c2b452ea$18(Shoutcastradio_1586952455_91c2b452ea activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
