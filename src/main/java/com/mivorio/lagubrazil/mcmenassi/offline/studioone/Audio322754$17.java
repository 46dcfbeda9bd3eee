package com.mivorio.lagubrazil.mcmenassi.offline.studioone;

final class Audio322754$17 implements TrackInfoListener {
  final Audio322754 this$0;
  
  final AudioItem paramItem;
  
  Audio322754$17(Audio322754 paramAudio322754, AudioItem paramItem) {
    this.this$0 = paramAudio322754;
    this.paramItem = paramItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo) {
    // Closes dialog 3 before showing dialog 2 filled with the track details.
    this$0.removeDialog(3);
    Audio322754 audio = this$0;
    audio.clearTrackInfo();
    audio.trackTitle = this.paramItem.title;
    if (paramTrackInfo != null) {
      this$0.trackArtist = paramTrackInfo.artist;
      this$0.trackAlbum = paramTrackInfo.album;
      this$0.trackGenre = paramTrackInfo.genre;
    } else {
      this$0.trackArtist = "";
      this$0.trackAlbum = "";
      this$0.trackGenre = "";
    }
    this$0.trackComment = "";
    Audio322754 audio1 = this$0;
    audio1.trackDescription = this.paramItem.description;
    audio1.updateTrackInfo();
    // Set after updateTrackInfo so the dialog is prepared only once the fields are complete.
    this$0.trackInfoReady = true;
    audio.prepareTrackInfoDialog();
    this$0.showDialog(2);
  }
}
