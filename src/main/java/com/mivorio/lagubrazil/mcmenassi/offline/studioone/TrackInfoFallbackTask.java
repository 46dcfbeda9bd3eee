package com.mivorio.lagubrazil.mcmenassi.offline.studioone;

/**
 * Shows the track info dialog with only the item's title and description. The fields are filled
 * before the views are refreshed.
 */
final class TrackInfoFallbackTask implements Runnable {
    final Audio322759 audio;
    final AudioItem item;

    TrackInfoFallbackTask(Audio322759 feedContentActivity, AudioItem audioItem) {
        this.audio = feedContentActivity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.cancelTrackInfoTask();
        this.audio.prepareTrackInfoDialog();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.refreshTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
