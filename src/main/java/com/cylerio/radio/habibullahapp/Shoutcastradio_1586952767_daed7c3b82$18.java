/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched; no track-info
 * fields are touched, so earlier values stay as they were.
 */
package com.cylerio.radio.habibullahapp;

import android.widget.Toast;

final class Shoutcastradio_1586952767_daed7c3b82$18 implements Runnable {
    final Shoutcastradio_1586952767_daed7c3b82 activity;

    Shoutcastradio_1586952767_daed7c3b82$18(Shoutcastradio_1586952767_daed7c3b82 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
