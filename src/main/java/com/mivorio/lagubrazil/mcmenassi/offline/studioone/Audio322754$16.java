package com.mivorio.lagubrazil.mcmenassi.offline.studioone;

final class Audio322754$16 implements TrackDownloader.DownloadListener {
  final Audio322754 this$0;
  final AudioItem paramItem;
  
  Audio322754$16(Audio322754 paramAudio322754, AudioItem paramItem) {
    this.this$0 = paramAudio322754;
    this.paramItem = paramItem;
  }
  
  @Override
  public final void onDownloadComplete(DownloadResult paramDownloadResult) {
    this.this$0.handleDownloadResult(this.paramItem, paramDownloadResult);
  }
  
  @Override
  public final void onDownloadStatus(String paramString, int paramInt) {
    // only the codes -3 and -1 keep their message
    if (paramInt != -3 && paramInt != -1)
      return;
    this$0.downloadMessage = paramString;
  }
}
