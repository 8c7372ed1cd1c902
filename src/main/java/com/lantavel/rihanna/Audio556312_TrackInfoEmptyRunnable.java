/*
 * Removes dialog 3 from the held Audio556312, then shows the unable_to_get_track_info string as a
 * long toast, with that activity as the context.
 */
package com.lantavel.rihanna;

import android.widget.Toast;

final class Audio556312_TrackInfoEmptyRunnable implements Runnable {
	private final Audio556312 activity;
	
	Audio556312_TrackInfoEmptyRunnable(Audio556312 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
