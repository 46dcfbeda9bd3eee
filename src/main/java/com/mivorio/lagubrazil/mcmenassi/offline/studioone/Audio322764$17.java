package com.mivorio.lagubrazil.mcmenassi.offline.studioone;

final class Audio322764$17 implements TrackInfoListener {

    final Audio322764 activity;

    final AudioItem item;

    Audio322764$17(Audio322764 this$0, AudioItem audioItem) {
        this.activity = this$0;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Closes dialog 3 before dialog 2 is shown with the fetched info.
        this.activity.removeDialog(3);
        Audio322764.access$5300(this.activity);
        this.activity.infoTitle = this.item.title;
        if (info != null) {
            this.activity.infoArtist = info.artist;
            this.activity.infoAlbum = info.album;
            this.activity.infoGenre = info.genre;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
        }
        this.activity.infoComment = "";
        this.activity.infoDescription = this.item.description;
        Audio322764.access$5100(this.activity);
        // Set before access$5500 and showDialog(2), which run afterwards and may depend on it.
        this.activity.trackInfoChanged = true;
        Audio322764.access$5500(this.activity);
        this.activity.showDialog(2);
    }
}
