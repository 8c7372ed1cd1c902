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
   public final void onError(String url, int code) {
      // Only an HTTP error or a missing status line keeps the url on the owner. Other error codes
      // are ignored here.
      if(code == Downloader.ERROR_HTTP || code == Downloader.ERROR_NO_STATUS) {
         this.owner.lastBadHtml = url;
      }

   }
}
