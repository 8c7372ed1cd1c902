package com.lantavel.rihanna;

/**
 * Forwards metadata lookup results for one item to the screen that asked for them.
 */
final class Audio556263_TrackInfoDownloadListener implements Downloader.DownloadListener
{

    final Audio556263 audio;
    final AudioItem audioItem;

    Audio556263_TrackInfoDownloadListener(final Audio556263 audioA, final AudioItem audioIt)
    {
        audio = audioA;
        audioItem = audioIt;
    }

    @Override
    public final void onDownloaded(TrackMetadata trackData)
    {
        audio.showTrackInfo(audioItem, trackData);
    }

    @Override
    public final void onError(String msg, int id)
    {
        // Only an HTTP error or a missing status line keeps the message in lastHtml; all other
        // errors are ignored.
        if (id == Downloader.ERROR_HTTP || id == Downloader.ERROR_NO_STATUS)
        {
            audio.lastHtml = msg;
        }
    }
}
