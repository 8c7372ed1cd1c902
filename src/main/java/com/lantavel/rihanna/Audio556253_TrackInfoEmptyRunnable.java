/*
 * A Runnable that keeps only the Audio556253 screen it was built with, so it can be posted to a
 * handler and act on that screen later.
 */
package com.lantavel.rihanna;

import android.widget.Toast;

final class Audio556253_TrackInfoEmptyRunnable implements Runnable {
    final Audio556253 audio;
    
    Audio556253_TrackInfoEmptyRunnable(final Audio556253 audio556253) {
        this.audio = audio556253;
    }
    
    /**
     * Closes dialog 3 and shows a long failure toast.
     */
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
