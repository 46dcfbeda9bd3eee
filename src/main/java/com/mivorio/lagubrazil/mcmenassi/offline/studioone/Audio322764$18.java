package com.mivorio.lagubrazil.mcmenassi.offline.studioone;

final class Audio322764$18 implements Runnable {

    final Audio322764 activity;

    final AudioItem item;

    Audio322764$18(Audio322764 this$0, AudioItem audioItem) {
        this.activity = this$0;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio322764.access$5300(this.activity);
        Audio322764.access$5500(this.activity);
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoGenre = "";
        this.activity.infoComment = "";
        this.activity.infoDescription = this.item.description;
        Audio322764.access$5100(this.activity);
        this.activity.trackInfoChanged = true;
        this.activity.showDialog(2);
    }
}
