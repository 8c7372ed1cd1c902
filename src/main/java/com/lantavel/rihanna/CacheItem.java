package com.lantavel.rihanna;

/**
 * One entry of an AudioCacheMap: the file a track was downloaded to, whether it is downloaded,
 * its state and its saved progress. The map hands out copies, so reading one is safe on any
 * thread.
 */
public class CacheItem {
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /** Absolute path of the cached file, or empty before a download was started. */
    public String fileName = "";
    public boolean downloaded;
    public CacheState state = CacheState.NONE;
    /** Saved progress of the track, as a percentage. */
    public int progress;

    /**
     * A neutral item: no file, not downloaded, state NONE.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.fileName = fileName;
        item.downloaded = downloaded;
        item.state = state;
        item.progress = progress;
        return item;
    }
}
