package com.mivorio.lagubrazil.mcmenassi.offline.studioone;

/**
 * Download listener that keeps the failing response text on the activity for error codes -1 and
 * -3.
 */
final class Audio322756$16
   implements AudioDownloader.DownloadListener
{

   @Override
   public final void onDownloadComplete(DownloadResult downloadresult)
   {
      Audio322756.access$3300(activity, item, downloadresult);
   }

   @Override
   public final void onDownloadError(String s, int i)
   {
   	switch(i)
   	{
   	case -2: 
   	// -2 and all other codes are ignored.
   	default:
   	  break;
   	case -3: 
   	case -1: 
			activity.lastBadHtml = s;
			break;
		}
   }

   Audio322756$16(Audio322756 audio322756, AudioItem audioitem)
   {
      activity = audio322756;
      item = audioitem;
   }

   final AudioItem item;
   final Audio322756 activity;
}
