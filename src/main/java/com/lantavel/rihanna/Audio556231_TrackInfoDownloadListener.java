/*
 * Connects one track's download to an Audio556231 screen. A finished download goes to the screen's
 * showTrackInfo together with the item, while errors only touch lastBadHtml.
 */
package com.lantavel.rihanna;

final class Audio556231_TrackInfoDownloadListener
        implements Downloader.DownloadListener
{

    Audio556231_TrackInfoDownloadListener(Audio556231 activity, AudioItem audioitem)
    {
        audio = activity;
        item = audioitem;
    }

    @Override
    public final void onDownloaded(TrackMetadata trackmetadata)
    {
        // The item captured at construction is passed, not one read from the screen later.
        audio.showTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only codes -3 and -1 record the failure text in lastBadHtml. All other codes are
        // ignored.
        if (code != -3 && code != -1)
            return;
        else
            audio.lastBadHtml = message;
    }

    final Audio556231 audio;
    final AudioItem item;
}
