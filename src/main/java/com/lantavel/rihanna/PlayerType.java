package com.lantavel.rihanna;

/**
 * The kind of player the screens ask for (sent to AudioService as extra PLAYER_TYPE, always 0).
 */
public enum PlayerType {
    STREAM
}
