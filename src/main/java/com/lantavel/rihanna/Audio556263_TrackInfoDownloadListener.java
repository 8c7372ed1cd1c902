package com.lantavel.rihanna;

/**
 * Forwards metadata lookup results for one item to the screen that asked for them.
 */
final class Audio556263_TrackInfoDownloadListener implements Downloader.DownloadListener
{

    final Audio556263 audio;
    final AudioItem audioItem;

    Audio556263_TrackInfoDownloadListener(final Audio556263 audio, final AudioItem audioItem)
    {
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onDownloaded(TrackMetadata trackData)
    {
        audio.showTrackInfo(audioItem, trackData);
    }

    @Override
    public final void onError(String url, int code)
    {
        // Only an HTTP error or a missing status line keeps the url in lastBadHtml; all other
        // errors are ignored.
        if (code == Downloader.ERROR_HTTP || code == Downloader.ERROR_NO_STATUS)
        {
            audio.lastBadHtml = url;
        }
    }
}
