package com.mivorio.lagubrazil.mcmenassi.offline.studioone;

/**
 * Relays the outcome of an audio download back to the owning activity.
 */
final class Audio322755DownloadListener
implements AudioDownloader.DownloadListener {
    final Audio322755 outer;
    final AudioItem item;

    Audio322755DownloadListener(Audio322755 activity, AudioItem item) {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void onDownloadComplete(DownloadResult result) {
        outer.handleDownloadResult(item, result);
    }

    @Override
    public final void onDownloadError(String url, int errorCode) {
        // Only the error codes -3 and -1 record the URL
        if (errorCode == -3 || errorCode == -1) {
            outer.failedDownloadUrl = url;
        }
    }
}
