/*
 * Shows dialog 2 using only the held AudioItem: it removes dialog 3, sets artist, album, year and
 * Shoutcast to empty strings, copies the title and description, and marks trackInfoReady.
 */
package com.cylerio.radio.habibullahapp;

final class Radio162184$17 implements Runnable {
   Radio162184$17(Radio162184 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.radio.removeDialog(3);
      Radio162184.access$5200(this.radio);
      Radio162184.access$5400(this.radio);
      this.radio.trackInfoTitle = this.item.title;
      this.radio.trackInfoYear = this.radio.trackInfoAlbum = this.radio.trackInfoArtist = "";
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      Radio162184.access$5000(this.radio);
      this.radio.trackInfoReady = true;
      this.radio.showDialog(2);
   }

   final Radio162184 radio;
   final AudioItem item;
}
