package com.lantavel.rihanna;

/**
 * What a playlist manager last did. Managers store name() in their preferences and broadcast it,
 * and read it back with valueOf, so renaming a constant breaks values saved earlier.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
