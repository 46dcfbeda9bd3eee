package com.mivorio.lagubrazil.mcmenassi.offline.studioone;

import android.widget.Toast;

final class Audio322753$19 implements Runnable {
    final /* synthetic */ Audio322753 this$0;

    Audio322753$19(Audio322753 audio322753) {
        this.this$0 = audio322753;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
