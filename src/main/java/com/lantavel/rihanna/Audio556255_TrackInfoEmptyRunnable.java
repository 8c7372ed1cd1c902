/*
 * Closes dialog 3 on the Audio556255 screen, then shows a long toast with the screen as its
 * context.
 */
package com.lantavel.rihanna;

import android.widget.Toast;

final class Audio556255_TrackInfoEmptyRunnable implements Runnable {
   final Audio556255 owner;

   Audio556255_TrackInfoEmptyRunnable(Audio556255 owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
