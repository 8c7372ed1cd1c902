/*
 * When run, removes dialog 3 from the Audio556323 activity and shows a long toast saying the track
 * info could not be fetched.
 */
package com.lantavel.rihanna;

import android.widget.Toast;

final class Audio556323_TrackInfoEmptyRunnable implements Runnable {
	Audio556323_TrackInfoEmptyRunnable(Audio556323 owner) {
		super();
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio556323 owner;
}
