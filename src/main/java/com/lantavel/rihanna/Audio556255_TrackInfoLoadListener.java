/*
 * Turns a TrackInfo result for the captured item into the owner's track-info fields and opens
 * dialog 2. A null result gives blank artist, album and year, while the title and description
 * always come from the item.
 */
package com.lantavel.rihanna;

final class Audio556255_TrackInfoLoadListener implements DialogCallback {
   final Audio556255 owner;
   final AudioItem item;

   Audio556255_TrackInfoLoadListener(Audio556255 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.owner.removeDialog(3);
      this.owner.clearTrackInfoRequest();
      this.owner.trackInfoTitle = this.item.title;
      if(trackInfo != null) {
         this.owner.trackInfoArtist = trackInfo.artist;
         this.owner.trackInfoAlbum = trackInfo.album;
         this.owner.trackInfoYear = trackInfo.year;
      } else {
         this.owner.trackInfoArtist = "";
         this.owner.trackInfoAlbum = "";
         this.owner.trackInfoYear = "";
      }

      // The shoutcast text is cleared for every result, whether or not the result is null.
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      this.owner.refreshTrackInfoViews();
      this.owner.showingTrackInfo = true;
      this.owner.prepareTrackInfoDialog();
      this.owner.showDialog(2);
   }
}
