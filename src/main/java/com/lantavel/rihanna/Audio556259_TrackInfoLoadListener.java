/*
 * A DialogCallback that receives the TrackInfo read for a non-stream item and opens the info
 * dialog with it. It closes dialog 3 and clears the pending request, then fills the activity's
 * trackInfo fields from the result and the item. Finally it refreshes the views, sets
 * showingTrackInfo and shows dialog 2.
 */
package com.lantavel.rihanna;

final class Audio556259_TrackInfoLoadListener implements DialogCallback {
    final Audio556259 audio;
    final AudioItem audioItem;

    Audio556259_TrackInfoLoadListener (Audio556259 audio, AudioItem audioItem) {
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        audio.removeDialog(3);
        audio.clearTrackInfoRequest();
        audio.trackInfoTitle = audioItem.title;
        // A null result still shows dialog 2. Artist, album and year are blanked so the previous
        // track's values do not remain.
        if (result != null) {
            audio.trackInfoArtist = result.artist;
            audio.trackInfoAlbum = result.album;
            audio.trackInfoYear = result.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The shoutcast field is blanked on every call, so text left by an earlier stream lookup
        // never appears for a file track.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = audioItem.description;
        audio.refreshTrackInfoViews();
        audio.showingTrackInfo = true;
        // Unlike the error path, the dialog is prepared only after every field is filled and
        // refreshed, right before showDialog(2).
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }
}
