package com.lantavel.rihanna;

/**
 * Receives the tags found by AssetInfoTask or FetchInfoTask, on the main thread; null when none
 * could be read.
 */
public interface DialogCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
