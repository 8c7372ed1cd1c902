package com.lantavel.rihanna;

import android.app.PendingIntent;

/**
 * What the screens use of AudioCacheService through its binder. Keys are the tracks' URIs.
 */
public interface AudioCacheApi {
    /** True when the track is marked downloaded and its file exists. */
    boolean isCached(String fromUri);

    /** True when the track is marked downloaded. */
    boolean isDownloaded(String fromUri);

    /** True when the cache holds an entry for the track, whatever its state. */
    boolean contains(String fromUri);

    /** The cached file's path for a track, or a stored path itself. */
    String getFilePath(String fromUri);

    CacheItem getItem(String fromUri);

    void setDownloaded(String fromUri, boolean downloaded);

    boolean download(String fromUri);

    void cancelDownload(String fromUri);

    boolean deleteCached(String fromUri);

    boolean startDownload(String fromUri, boolean forceDownload, boolean autoplay, PendingIntent autoplayIntent);

    void requestMergeAndDelete(String fileName);

    void switchTo(String fileName);

    void setItemState(String fromUri, CacheItem.CacheState state);

    void setProgress(String fromUri, int percentage);
}
