package com.lantavel.rihanna;

final class Audio556253_TrackInfoErrorRunnable implements Runnable {
    final Audio556253 this$0;
    final AudioItem val$item;
    
    Audio556253_TrackInfoErrorRunnable(final Audio556253 audio556253, final AudioItem audioItem) {
        this.this$0 = audio556253;
        this.val$item = audioItem;
    }
    
    /**
     * Shows dialog 2 with only the item's title and description. Unlike the callback, this calls
     * prepareTrackInfoDialog before the fields are assigned.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfoRequest();
        this.this$0.prepareTrackInfoDialog();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
