/*
 * When run, removes managed dialog 3 from the Audio556259 activity and shows a long toast saying
 * the track info could not be fetched.
 */
package com.lantavel.rihanna;

import android.widget.Toast;

final class Audio556259_TrackInfoEmptyRunnable implements Runnable {
    final Audio556259 audio;

    Audio556259_TrackInfoEmptyRunnable (Audio556259 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
