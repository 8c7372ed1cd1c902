/*
 * Removes dialog 3 from outer and then shows a long toast with unable_to_get_track_info, with
 * outer as the context.
 */
package com.lantavel.rihanna;

import android.widget.Toast;

final class Audio556317_TrackInfoEmptyRunnable implements Runnable {

	final Audio556317 outer;

	Audio556317_TrackInfoEmptyRunnable(Audio556317 audio) {
		super();
		outer = audio;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);

		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
