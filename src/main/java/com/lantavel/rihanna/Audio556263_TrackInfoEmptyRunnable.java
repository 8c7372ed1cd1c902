/*
 * Closes dialog 3 on the held Audio556263, then shows a long toast with the
 * unable_to_get_track_info message; it carries no item.
 */
package com.lantavel.rihanna;

import android.widget.Toast;

final class Audio556263_TrackInfoEmptyRunnable implements Runnable
{

    final Audio556263 audio;

    Audio556263_TrackInfoEmptyRunnable(final Audio556263 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
