package com.mivorio.lagubrazil.mcmenassi.offline.studioone;

/**
 * Fills the activity's track detail fields from the looked-up info and then shows dialog 2.
 */
final class Audio322755TrackInfoListener
			implements TrackInfoListener {
    final Audio322755 outer;
    final AudioItem item;

    Audio322755TrackInfoListener(Audio322755 activity, AudioItem item) {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoReceived(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        this.outer.finishTrackInfoLookup();
        this.outer.trackTitle = this.item.title;
        // A null result still shows the dialog, with only the title and URL filled in.
        if (trackInfo != null) {
            this.outer.trackArtist = trackInfo.artist;
            this.outer.trackAlbum = trackInfo.album;
            this.outer.trackYear = trackInfo.year;
        } else {
            this.outer.trackArtist = "";
            this.outer.trackAlbum = "";
            this.outer.trackYear = "";
        }
        // Genre is always cleared, because the looked-up info does not supply one.
        this.outer.trackGenre = "";
        this.outer.trackUrl = this.item.url;
        this.outer.updateTrackDetails();
        this.outer.showTrackDetails = true;
        // The dialog is reset after the fields are set and before it is shown, so it is rebuilt
        // with the new values.
        this.outer.resetTrackDetailsDialog();
        this.outer.showDialog(2);
    }
}
