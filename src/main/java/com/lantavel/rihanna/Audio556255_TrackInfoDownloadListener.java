package com.lantavel.rihanna;

final class Audio556255_TrackInfoDownloadListener implements Downloader.DownloadListener {
   final Audio556255 owner;
   final AudioItem item;

   Audio556255_TrackInfoDownloadListener(Audio556255 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onDownloaded(TrackMetadata result) {
      this.owner.showTrackInfo(this.item, result);
   }

   @Override
   public final void onError(String html, int code) {
      // Only codes -3 and -1 keep the returned html on the owner. Other error codes are ignored
      // here.
      if(code == -3 || code == -1) {
         this.owner.lastBadHtml = html;
      }

   }
}
