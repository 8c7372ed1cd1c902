package com.lantavel.rihanna;

final class Audio556231_TrackInfoDownloadListener
        implements Downloader.DownloadListener
{

    Audio556231_TrackInfoDownloadListener(Audio556231 componentaudio, AudioItem audioitem)
    {
        audio = componentaudio;
        item = audioitem;
    }

    @Override
    public final void onDownloaded(TrackMetadata trackmetadata)
    {
        audio.showTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 record the failure text in lastBadHtml. All other codes are
        // ignored.
        if (i != -3 && i != -1)
            return;
        else
            audio.lastBadHtml = s;
    }

    final Audio556231 audio;
    final AudioItem item;
}
