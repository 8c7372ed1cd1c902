/*
 * Turns a TrackInfo result for the captured item into the owner's track-info fields and then opens
 * dialog 2. The title and description always come from the item, and the shoutcast text is always
 * cleared.
 */
package com.lantavel.rihanna;

final class Audio556231_TrackInfoLoadListener
        implements DialogCallback
{

    Audio556231_TrackInfoLoadListener(Audio556231 activity, AudioItem audioitem)
    {
        audio = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        audio.dismissTrackInfoProgress();
        audio.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings instead of copying them
        // from the result.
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
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }

    final Audio556231 audio;
    final AudioItem item;
}
