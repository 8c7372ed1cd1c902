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

		// Duration 1 is Toast.LENGTH_LONG; dialog 3 is removed before the toast.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
