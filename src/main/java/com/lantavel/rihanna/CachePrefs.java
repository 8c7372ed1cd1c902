package com.lantavel.rihanna;

/**
 * Settings of the download cache: whether tracks may be cached at all, and whether tracks queued
 * for download are fetched by the screens' sync without being asked again.
 */
public class CachePrefs {
    static boolean enabled = true;
    static boolean autoDownload = false;

    public static boolean isEnabled() {
        return enabled;
    }

    public static boolean isAutoDownloadEnabled() {
        return autoDownload;
    }
}
