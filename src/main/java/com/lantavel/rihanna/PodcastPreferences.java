package com.lantavel.rihanna;

import android.content.Context;

/** Playback preferences of the screens. */
public class PodcastPreferences {

    /** The player the screens use: always the streaming player. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
