package com.mivorio.lagubrazil.mcmenassi.offline.studioone;

/**
 * Download callback for one audio item; the result is passed to the activity together with that
 * item.
 */
final class Audio322749$16 implements AudioDownloader.DownloadListener {
   final AudioItem audioItem;
   final Audio322749 activity;

   Audio322749$16(Audio322749 activity, AudioItem audioItem) {
      this.activity = activity;
      this.audioItem = audioItem;
   }

   @Override
   public final void onError(String html, int errorCode) {
      switch(errorCode) {
         // Only error codes -3 and -1 keep the returned HTML in lastBadHtml; all other codes are
         // ignored here.
         case -3:
         case -1:
            this.activity.lastBadHtml = html;
            break;
      }

   }

   @Override
   public final void onResult(DownloadResult result) {
      Audio322749.access$3300(this.activity, this.audioItem, result);
   }
}
