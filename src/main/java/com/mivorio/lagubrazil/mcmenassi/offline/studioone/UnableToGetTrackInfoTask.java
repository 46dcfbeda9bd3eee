package com.mivorio.lagubrazil.mcmenassi.offline.studioone;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a toast saying track info could not be fetched.
 */
final class UnableToGetTrackInfoTask implements Runnable {
    final Audio322759 audio;

    UnableToGetTrackInfoTask(Audio322759 feedContentActivity) {
        this.audio = feedContentActivity;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // The duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
