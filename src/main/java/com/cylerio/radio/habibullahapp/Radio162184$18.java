/*
 * Removes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.cylerio.radio.habibullahapp;

import android.widget.Toast;

final class Radio162184$18 implements Runnable {
   Radio162184$18(Radio162184 radio) {
      this.radio = radio;
   }

   @Override
   public final void run() {
      this.radio.removeDialog(3);
      Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
   }

   final Radio162184 radio;
}
