package com.mivorio.lagubrazil.mcmenassi.offline.studioone;

/**
 * Fallback that opens the track-info dialog with only the item's title and description.
 */
final class Audio322749$18 implements Runnable {
   final AudioItem audioItem;
   final Audio322749 activity;

   Audio322749$18(Audio322749 activity, AudioItem audioItem) {
      this.activity = activity;
      this.audioItem = audioItem;
   }

   @Override
   public final void run() {
      // Dialog 3 is closed first so it never stays open under the info dialog.
      this.activity.removeDialog(3);
      Audio322749.access$5300(this.activity);
      Audio322749.access$5500(this.activity);
      this.activity.trackInfoTitle = this.audioItem.title;
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.audioItem.description;
      Audio322749.access$5100(this.activity);
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
