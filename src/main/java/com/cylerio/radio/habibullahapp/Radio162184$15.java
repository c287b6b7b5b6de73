/*
 * Listener bound to a Radio162184 and an AudioItem: stats go to Radio162184.access$3100 with that
 * item, and an error with code -3 or -1 stores its message in remoteInfoError.
 */
package com.cylerio.radio.habibullahapp;

final class Radio162184$15 implements RemoteInfoTask.AudioListener {
   Radio162184$15(Radio162184 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onStats(TrackInfo2 stats) {
      Radio162184.access$3100(this.radio, this.item, stats);
   }

   @Override
   public final void onError(String message, int code) {
      // Only these two error codes keep the message.
      if(code == -3 || code == -1) {
         this.radio.remoteInfoError = message;
      }

   }

   final Radio162184 radio;
   final AudioItem item;
}
