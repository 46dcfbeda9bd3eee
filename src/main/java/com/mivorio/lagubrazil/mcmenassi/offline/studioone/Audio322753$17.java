package com.mivorio.lagubrazil.mcmenassi.offline.studioone;

final class Audio322753$17 implements TrackInfoListener {
    final /* synthetic */ Audio322753 this$0;
    final /* synthetic */ AudioItem val$currentItem;

    Audio322753$17(Audio322753 audio322753, AudioItem audioItem) {
        this.this$0 = audio322753;
        this.val$currentItem = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        // Dialog 3 is removed first, then the fields are filled and dialog 2 is prepared and shown
        // with the new values.
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        this.this$0.trackInfoTitle = this.val$currentItem.title;
        // A null trackInfo still opens the dialog, showing the item's own title and description
        // with empty artist, album and year.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$currentItem.description;
        this.this$0.refreshTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showDialog(2);
    }
}
