package com.lantavel.rihanna;

/**
 * Told when an item of a cache map changes state. Keys are the tracks' URIs.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheState newState);
}
