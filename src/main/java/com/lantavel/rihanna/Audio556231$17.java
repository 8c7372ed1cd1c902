package com.lantavel.rihanna;

final class Audio556231$17
        implements DialogCallback
{

    Audio556231$17(Audio556231 componentaudio, AudioItem audioitem)
    {
        audio = componentaudio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        // Dialog 3 and the progress indicator are cleared before dialog 2 is filled and shown.
        audio.removeDialog(3);
        Audio556231.dismissTrackInfoProgress(audio);
        audio.trackInfoTitle = item.title;
        // With no track info, artist, album and year are blanked so values from a previous track
        // do not remain.
        if (trackinfo != null)
        {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Always blank on this path.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio556231.updateTrackInfoViews(audio);
        audio.showingTrackInfo = true;
        Audio556231.prepareTrackInfoDialog(audio);
        audio.showDialog(2);
    }

    final Audio556231 audio;
    final AudioItem item;
}
