package com.mivorio.lagubrazil.mcmenassi.offline.studioone;

final class Audio322753$16 implements AudioDownloader.DownloadListener {
    final /* synthetic */ Audio322753 this$0;
    final /* synthetic */ AudioItem val$currentItem;

    Audio322753$16(Audio322753 audio322753, AudioItem audioItem) {
        this.this$0 = audio322753;
        this.val$currentItem = audioItem;
    }

    @Override
    public final void onDownloadFinished(DownloadResult downloadResult) {
        this.this$0.showTrackInfo(this.val$currentItem, downloadResult);
    }

    @Override
    public final void onDownloadFailed(String str, int i) {
        // Only codes -3 and -1 keep the returned text as lastBadHtml; other failure codes are
        // ignored.
        if (i == -3 || i == -1) {
            this.this$0.lastBadHtml = str;
        }
    }
}
