package com.mivorio.lagubrazil.mcmenassi.offline.studioone;

/**
 * Fills the track-info fields for one item and opens dialog 2, replacing dialog 3.
 */
final class Audio322749$17 implements TrackInfoListener {
   final AudioItem audioItem;
   final Audio322749 activity;

   Audio322749$17(Audio322749 activity, AudioItem audioItem) {
      this.activity = activity;
      this.audioItem = audioItem;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.activity.removeDialog(3);
      Audio322749.access$5300(this.activity);
      this.activity.trackInfoTitle = this.audioItem.title;
      // A null result still opens the dialog, with empty artist, album and year and the item's own
      // title.
      if (trackInfo != null) {
         this.activity.trackInfoArtist = trackInfo.artist;
         this.activity.trackInfoAlbum = trackInfo.album;
         this.activity.trackInfoYear = trackInfo.year;
      } else {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }

      // Shoutcast text is always cleared, so no value from an earlier stream carries over.
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.audioItem.description;
      Audio322749.access$5100(this.activity);
      // The flag is set before showDialog, so code run while the dialog is shown already sees it
      // as true.
      this.activity.showingTrackInfo = true;
      Audio322749.access$5500(this.activity);
      this.activity.showDialog(2);
   }
}
