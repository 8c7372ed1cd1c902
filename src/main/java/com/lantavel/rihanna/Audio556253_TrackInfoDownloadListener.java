package com.lantavel.rihanna;

/**
 * Sends download results for the captured item to showTrackInfo. Each error with code -3 or
 * -1 overwrites the previous lastBadHtml.
 */
final class Audio556253_TrackInfoDownloadListener implements Downloader.DownloadListener {
    final Audio556253 audio;
    final AudioItem item;
    
    Audio556253_TrackInfoDownloadListener(final Audio556253 audio556253, final AudioItem audioItem) {
        this.audio = audio556253;
        this.item = audioItem;
    }
    
    @Override
    public final void onDownloaded(final TrackMetadata downloadResult) {
        this.audio.showTrackInfo(this.item, downloadResult);
    }
    
    @Override
    public final void onError(final String message, final int code) {
        // Only the text reported with codes -3 and -1 is kept.
        switch (code) {
            default:
                return;
            case -3:
            case -1:
                break;
        }
        this.audio.lastBadHtml = message;
    }
}
