/*
 * When run, removes dialog 3 and shows the track info dialog filled from the AudioItem alone: its
 * title and description, with artist, album, year and shoutcast set to empty strings.
 */
package com.lantavel.rihanna;

final class Audio556263_TrackInfoErrorRunnable implements Runnable
{

    final Audio556263 audio;
    final AudioItem audioItem;

    Audio556263_TrackInfoErrorRunnable(final Audio556263 audio, final AudioItem audioItem)
    {
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.clearTrackInfoView();
        // Unlike Audio556263_TrackInfoLoadListener, showTrackInfoDialog runs here before the
        // fields are set and the view is refreshed.
        audio.showTrackInfoDialog();
        audio.trackInfoTitle = audioItem.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = audioItem.description;
        audio.refreshTrackInfoView();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
