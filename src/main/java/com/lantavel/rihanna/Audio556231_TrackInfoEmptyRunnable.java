/*
 * Removes the screen's dialog 3, then shows a long toast saying track info could not be fetched.
 */
package com.lantavel.rihanna;

import android.widget.Toast;

final class Audio556231_TrackInfoEmptyRunnable
        implements Runnable
{

    Audio556231_TrackInfoEmptyRunnable(Audio556231 activity)
    {
        audio = activity;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio556231 audio;
}
