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
        // Only the error codes -3 and -1 record the url as lastBadHtml. All other errors are
        // ignored.
        if (error == -3 || error == -1) {
            audio.lastBadHtml = url;
        }
    }
}
