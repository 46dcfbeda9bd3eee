package com.mivorio.lagubrazil.mcmenassi.offline.studioone;

/**
 * Fills the activity's track-info fields from the lookup result and shows dialog 2 in place of
 * dialog 3.
 */
final class Audio322756$17
   implements TrackInfoListener
{

   @Override
   public final void onTrackInfo(TrackInfo trackinfo)
   {
      activity.removeDialog(3);
      Audio322756.access$5300(activity);
      activity.trackInfoTitle = item.title;
      // With no info, the fields are set to blanks rather than left from the previous track.
      if(trackinfo != null)
      {
         activity.trackInfoArtist = trackinfo.artist;
         activity.trackInfoAlbum = trackinfo.album;
         activity.trackInfoYear = trackinfo.year;
      } else
      {
         activity.trackInfoArtist = "";
         activity.trackInfoAlbum = "";
         activity.trackInfoYear = "";
      }
      activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = item.description;
      Audio322756.access$5100(activity);
      // The flag is set before showDialog, so the dialog is built while the flag is already true.
      activity.showingTrackInfo = true;
      Audio322756.access$5500(activity);
      activity.showDialog(2);
   }

   Audio322756$17(Audio322756 audio322756, AudioItem audioitem)
   {
      activity = audio322756;
      item = audioitem;
   }

   final AudioItem item;
   final Audio322756 activity;
}
