package com.lantavel.rihanna;

final class Audio556253_TrackInfoLoadListener implements DialogCallback {
    final Audio556253 this$0;
    final AudioItem val$item;
    
    Audio556253_TrackInfoLoadListener(final Audio556253 audio556253, final AudioItem audioItem) {
        this.this$0 = audio556253;
        this.val$item = audioItem;
    }
    
    /**
     * Replaces dialog 3 with dialog 2. A null trackInfo leaves artist, album and year as empty
     * strings, and title and description always come from the item. prepareTrackInfoDialog runs
     * only after the fields are filled.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfoRequest();
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.showingTrackInfo = true;
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showDialog(2);
    }
}
