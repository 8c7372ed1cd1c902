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
        // Only error ids -3 and -1 keep the message in lastHtml; all other errors are ignored.
        if (id == -3 || id == -1)
        {
            audio.lastHtml = msg;
        }
    }
}
