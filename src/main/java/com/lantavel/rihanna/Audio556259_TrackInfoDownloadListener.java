package com.lantavel.rihanna;

final class Audio556259_TrackInfoDownloadListener implements Downloader.DownloadListener {
    final Audio556259 audio;
    final AudioItem audioItem;

    Audio556259_TrackInfoDownloadListener (Audio556259 audio, AudioItem audioItem) {
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onDownloaded(TrackMetadata result) {
        audio.showTrackInfo(audioItem, result);
    }

    @Override
    public final void onError(String url, int error) {
        // Only an HTTP error or a missing status line records the url as lastBadHtml. All other
        // errors are ignored.
        if (error == Downloader.ERROR_HTTP || error == Downloader.ERROR_NO_STATUS) {
            audio.lastBadHtml = url;
        }
    }
}
