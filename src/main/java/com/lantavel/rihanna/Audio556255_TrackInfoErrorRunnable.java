/*
 * Fallback that fills the owner's track-info fields with only the item's title and description,
 * then shows dialog 2.
 */
package com.lantavel.rihanna;

final class Audio556255_TrackInfoErrorRunnable implements Runnable {
   final Audio556255 owner;
   final AudioItem item;

   Audio556255_TrackInfoErrorRunnable(Audio556255 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      this.owner.clearTrackInfoRequest();
      // The request is cleared and the dialog prepared before the fields are set, unlike the load
      // listener, which prepares afterwards.
      this.owner.prepareTrackInfoDialog();
      this.owner.trackInfoTitle = this.item.title;
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      this.owner.refreshTrackInfoViews();
      // The flag is set before showDialog(2).
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(2);
   }
}
