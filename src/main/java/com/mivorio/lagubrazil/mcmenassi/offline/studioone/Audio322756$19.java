package com.mivorio.lagubrazil.mcmenassi.offline.studioone;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast. A duration of 1 is Toast.LENGTH_LONG.
 */
final class Audio322756$19
   implements Runnable
{

   @Override
   public final void run()
   {
      activity.removeDialog(3);
      Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
   }

   Audio322756$19(Audio322756 audio322756)
   {
      activity = audio322756;
   }

   final Audio322756 activity;
}
