/*
 * Receives the looked-up TrackInfo for one AudioItem on Audio556263. It removes dialog 3, fills
 * the activity's trackInfo fields from the item and the result, refreshes the view, sets
 * showingTrackInfo and shows dialog 2.
 */
package com.lantavel.rihanna;

final class Audio556263_TrackInfoLoadListener implements DialogCallback
{

    final Audio556263 audio;
    final AudioItem audioItem;

    Audio556263_TrackInfoLoadListener(final Audio556263 audio, final AudioItem audioItem)
    {
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        audio.removeDialog(3);
        audio.clearTrackInfoView();
        audio.trackInfoTitle = audioItem.title;
        // A null trackInfo sets artist, album and year to empty strings, the same values
        // Audio556263_TrackInfoErrorRunnable uses.
        if (trackInfo != null)
        {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = audioItem.description;
        audio.refreshTrackInfoView();
        audio.showingTrackInfo = true;
        // Here showTrackInfoDialog comes after refreshTrackInfoView, the reverse of the error
        // runnable's order.
        audio.showTrackInfoDialog();
        audio.showDialog(2);
    }
}
