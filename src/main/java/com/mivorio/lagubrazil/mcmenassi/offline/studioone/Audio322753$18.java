package com.mivorio.lagubrazil.mcmenassi.offline.studioone;

final class Audio322753$18 implements Runnable {
    final /* synthetic */ Audio322753 this$0;
    final /* synthetic */ AudioItem val$currentItem;

    Audio322753$18(Audio322753 audio322753, AudioItem audioItem) {
        this.this$0 = audio322753;
        this.val$currentItem = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        this.this$0.prepareTrackInfoDialog();
        this.this$0.trackInfoTitle = this.val$currentItem.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$currentItem.description;
        this.this$0.refreshTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
