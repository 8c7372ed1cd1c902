/*
 * A Runnable that swaps the progress dialog for the info dialog when only the item's own data is
 * available. It removes dialog 3, clears the pending request, prepares dialog 2 and fills it from
 * the AudioItem alone, then opens it.
 */
package com.lantavel.rihanna;

final class Audio556259_TrackInfoErrorRunnable implements Runnable {
    final Audio556259 audio;
    final AudioItem audioItem;

    Audio556259_TrackInfoErrorRunnable (Audio556259 audio, AudioItem audioItem) {
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed and the request cleared before anything is prepared, so the info
        // dialog never appears over the progress dialog.
        audio.removeDialog(3);
        audio.clearTrackInfoRequest();
        audio.prepareTrackInfoDialog();
        // This fills only the title and description and blanks the rest, then replaces dialog 3
        // with dialog 2.
        audio.trackInfoTitle = audioItem.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = audioItem.description;
        audio.refreshTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
