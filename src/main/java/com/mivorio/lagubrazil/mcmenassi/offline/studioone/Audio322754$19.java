package com.mivorio.lagubrazil.mcmenassi.offline.studioone;

import android.widget.Toast;

final class Audio322754$19 implements Runnable {
  final Audio322754 this$0;
  
  Audio322754$19(Audio322754 paramAudio322754) {
    this.this$0 = paramAudio322754;
  }
  
  @Override
  public final void run() {
    // Closes dialog 3 and shows a long toast instead of the info dialog.
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
