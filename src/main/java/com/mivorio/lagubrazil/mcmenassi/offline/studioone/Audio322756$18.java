package com.mivorio.lagubrazil.mcmenassi.offline.studioone;

/**
 * Shows the item's title and description only, with all lookup fields blank.
 */
final class Audio322756$18
   implements Runnable
{

   @Override
   public final void run()
   {
      activity.removeDialog(3);
      Audio322756.access$5300(activity);
      Audio322756.access$5500(activity);
      activity.trackInfoTitle = item.title;
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.description;
      Audio322756.access$5100(activity);
      activity.showingTrackInfo = true;
      activity.showDialog(2);
   }

   Audio322756$18(Audio322756 audio322756, AudioItem audioitem)
   {
      activity = audio322756;
      item = audioitem;
   }

   final AudioItem item;
   final Audio322756 activity;
}
