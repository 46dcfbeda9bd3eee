package com.mivorio.lagubrazil.mcmenassi.offline.studioone;

/**
 * Fills the track info fields from the loaded info and shows dialog 2 in place of dialog 3.
 */
final class TrackInfoLoadedCallback implements InfoCallback {
    final Audio322759 audio;
    final AudioItem item;

    TrackInfoLoadedCallback(Audio322759 feedContentActivity, AudioItem audioItem) {
        this.audio = feedContentActivity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.audio.removeDialog(3);
        this.audio.cancelTrackInfoTask();
        this.audio.trackInfoTitle = this.item.title;
        // A null info still opens the dialog, with empty artist, album and year fields.
        if (info != null) {
            this.audio.trackInfoArtist = info.artist;
            this.audio.trackInfoAlbum = info.album;
            this.audio.trackInfoYear = info.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.refreshTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.prepareTrackInfoDialog();
        this.audio.showDialog(2);
    }
}
