package com.mivorio.lagubrazil.mcmenassi.offline.studioone;

import android.widget.Toast;

final class Audio322764$19 implements Runnable {

    final Audio322764 activity;

    Audio322764$19(Audio322764 this$0) {
        this.activity = this$0;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
