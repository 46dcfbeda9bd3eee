package com.mivorio.lagubrazil.mcmenassi.offline.studioone;

import android.widget.Toast;

/**
 * Closes progress dialog 3 and reports that track info is unavailable.
 */
final class Audio322768$19
    implements Runnable
{

    final Audio322768 activity;

    Audio322768$19(Audio322768 this$0)
    {
        activity = this$0;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
