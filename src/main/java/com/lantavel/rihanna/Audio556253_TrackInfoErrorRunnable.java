/*
 * Fills the owner's track-info fields from the captured item alone, with blank artist, album, year
 * and shoutcast text, then swaps dialog 3 for dialog 2. Every field is assigned before
 * showDialog(2) is called.
 */
package com.lantavel.rihanna;

final class Audio556253_TrackInfoErrorRunnable implements Runnable {
    final Audio556253 audio;
    final AudioItem item;
    
    Audio556253_TrackInfoErrorRunnable(final Audio556253 audio556253, final AudioItem audioItem) {
        this.audio = audio556253;
        this.item = audioItem;
    }
    
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.clearTrackInfoRequest();
        this.audio.prepareTrackInfoDialog();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
