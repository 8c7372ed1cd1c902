/*
 * Applies a TrackInfo result for the captured item to the owner. Dialog 3 is removed and the
 * request is cleared. Artist, album and year come from the result, or are blank when it is null.
 */
package com.lantavel.rihanna;

final class Audio556253_TrackInfoLoadListener implements DialogCallback {
    final Audio556253 audio;
    final AudioItem item;
    
    Audio556253_TrackInfoLoadListener(final Audio556253 audio556253, final AudioItem audioItem) {
        this.audio = audio556253;
        this.item = audioItem;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        this.audio.clearTrackInfoRequest();
        this.audio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoYear = trackInfo.year;
        }
        else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // The shoutcast text is blank for every result, and the title and description come from
        // the item rather than the result. showDialog(2) runs last, after every field is set.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.showingTrackInfo = true;
        this.audio.prepareTrackInfoDialog();
        this.audio.showDialog(2);
    }
}
