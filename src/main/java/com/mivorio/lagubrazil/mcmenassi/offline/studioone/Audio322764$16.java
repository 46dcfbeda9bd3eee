package com.mivorio.lagubrazil.mcmenassi.offline.studioone;

final class Audio322764$16 implements AudioDownloader.DownloadListener {

    final Audio322764 activity;

    final AudioItem item;

    Audio322764$16(Audio322764 this$0, AudioItem audioItem) {
        this.activity = this$0;
        this.item = audioItem;
    }

    @Override
    public final void onComplete(DownloadResult downloadResult) {
        Audio322764.access$3300(this.activity, this.item, downloadResult);
    }

    @Override
    public final void onProgress(String message, int progress) {
        // Only progress codes -3 and -1 carry a message worth keeping; other values are dropped.
        switch (progress) {
            case -3:
            case -1:
                this.activity.downloadMessage = message;
                return;
            default:
                return;
        }
    }
}
