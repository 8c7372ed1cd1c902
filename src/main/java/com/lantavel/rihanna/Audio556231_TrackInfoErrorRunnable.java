/*
 * Posted to open dialog 2 for the captured item with only the item's own text: the title and
 * description come from the item, and artist, album, year and shoutcast text are blank. Every
 * field is set before showDialog(2) runs.
 */
package com.lantavel.rihanna;

final class Audio556231_TrackInfoErrorRunnable
        implements Runnable
{

    Audio556231_TrackInfoErrorRunnable(Audio556231 activity, AudioItem audioitem)
    {
        audio = activity;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.dismissTrackInfoProgress();
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio556231 audio;
    final AudioItem item;
}
