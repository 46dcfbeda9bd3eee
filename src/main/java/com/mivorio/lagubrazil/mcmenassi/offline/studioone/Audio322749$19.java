package com.mivorio.lagubrazil.mcmenassi.offline.studioone;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and reports with a toast; no info dialog is opened.
 */
final class Audio322749$19 implements Runnable {
   final Audio322749 activity;

   Audio322749$19(Audio322749 activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
