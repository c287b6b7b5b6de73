/*
 * Fills the radio's track-info fields from a TrackInfo and shows dialog 2 after removing dialog 3.
 * Title and description come from the held AudioItem, artist, album and year become empty strings
 * when trackInfo is null, and trackInfoShoutcast is always cleared.
 */
package com.cylerio.radio.habibullahapp;

final class Radio162184$16 implements TrackInfoCallback {
   Radio162184$16(Radio162184 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.radio.removeDialog(3);
      Radio162184.access$5200(this.radio);
      this.radio.trackInfoTitle = this.item.title;
      if(trackInfo != null) {
         this.radio.trackInfoArtist = trackInfo.artist;
         this.radio.trackInfoAlbum = trackInfo.album;
         this.radio.trackInfoYear = trackInfo.year;
      } else {
         this.radio.trackInfoYear = this.radio.trackInfoAlbum = this.radio.trackInfoArtist = "";
      }

      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      Radio162184.access$5000(this.radio);
      // trackInfoReady is set only after every field above is filled, and then access$5400 runs
      // and dialog 2 is shown.
      this.radio.trackInfoReady = true;
      Radio162184.access$5400(this.radio);
      this.radio.showDialog(2);
   }

   final Radio162184 radio;
   final AudioItem item;
}
