package com.mivorio.lagubrazil.mcmenassi.offline.studioone;

/**
 * Shows dialog 2 with only the item's title and URL, without any looked-up track info.
 */
final class Audio322755ItemRunnable
implements Runnable {
    final Audio322755 outer;
    final AudioItem item;

    Audio322755ItemRunnable(Audio322755 activity, AudioItem item) {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.finishTrackInfoLookup();
        // Here the reset comes before the fields are set, unlike the track info listener; dialog 2
        // is only shown after the fields are filled.
        this.outer.resetTrackDetailsDialog();
        this.outer.trackTitle = this.item.title;
        this.outer.trackArtist = "";
        this.outer.trackAlbum = "";
        this.outer.trackYear = "";
        this.outer.trackGenre = "";
        this.outer.trackUrl = this.item.url;
        this.outer.updateTrackDetails();
        this.outer.showTrackDetails = true;
        this.outer.showDialog(2);
    }
}
