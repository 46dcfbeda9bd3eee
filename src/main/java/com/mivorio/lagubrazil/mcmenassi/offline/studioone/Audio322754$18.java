package com.mivorio.lagubrazil.mcmenassi.offline.studioone;

final class Audio322754$18 implements Runnable {
  final Audio322754 this$0;
  
  final AudioItem paramItem;
  
  Audio322754$18(Audio322754 paramAudio322754, AudioItem paramItem) {
    this.this$0 = paramAudio322754;
    this.paramItem = paramItem;
  }
  
  @Override
  public final void run() {
    // Fallback that shows only the item's title and description, with every other field empty.
    Audio322754 audio = this$0;
    audio.removeDialog(3);
    audio.clearTrackInfo();
    audio.prepareTrackInfoDialog();
    audio.trackTitle = this.paramItem.title;
    audio.trackArtist = "";
    this$0.trackAlbum = "";
    this$0.trackGenre = "";
    this$0.trackComment = "";
    audio.trackDescription = this.paramItem.description;
    audio.updateTrackInfo();
    this$0.trackInfoReady = true;
    this$0.showDialog(2);
  }
}
