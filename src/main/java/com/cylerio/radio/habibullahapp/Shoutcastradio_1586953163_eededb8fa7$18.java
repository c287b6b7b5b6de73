/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.cylerio.radio.habibullahapp;

import android.widget.Toast;

final class Shoutcastradio_1586953163_eededb8fa7$18 implements Runnable
{

    final Shoutcastradio_1586953163_eededb8fa7 this$0;

    Shoutcastradio_1586953163_eededb8fa7$18(Shoutcastradio_1586953163_eededb8fa7 shoutcastradio_1586953163_eededb8fa7)
    {
        this$0 = shoutcastradio_1586953163_eededb8fa7;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // The literal 1 is the value of Toast.LENGTH_LONG; the owner serves as the Context.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
