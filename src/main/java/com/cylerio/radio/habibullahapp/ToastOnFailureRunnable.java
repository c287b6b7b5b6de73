/*
 * A Runnable that removes dialog 3 on the radio and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.cylerio.radio.habibullahapp;

import android.widget.Toast;

final class ToastOnFailureRunnable implements Runnable {

    final Radio162987 radio;
    ToastOnFailureRunnable(Radio162987 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

}
