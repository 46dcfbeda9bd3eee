package com.mivorio.lagubrazil.mcmenassi.offline.studioone;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast saying the track info could not be retrieved.
 */
final class Audio322755ErrorRunnable
implements Runnable {
    final Audio322755 outer;

    Audio322755ErrorRunnable(Audio322755 activity) {
        outer = activity;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // The value 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
