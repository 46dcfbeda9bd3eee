package com.mivorio.lagubrazil.mcmenassi.offline.studioone;

import android.widget.Toast;

final class Audio322762$19
    implements Runnable
{

    final Audio322762 this$0;

    Audio322762$19(Audio322762 audio)
    {
        this$0 = audio;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Dialog 3 is closed before a long toast (duration 1 is LENGTH_LONG) reports the failure.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
