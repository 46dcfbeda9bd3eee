package com.mivorio.lagubrazil.mcmenassi.offline.studioone;

/**
 * Hands downloaded track metadata to the activity and keeps the raw text for error codes -3 and
 * -1.
 */
final class TrackInfoDownloadListener implements DownloadCallback.DownloadListener {
    final Audio322759 audio;
    final AudioItem item;

    TrackInfoDownloadListener(Audio322759 feedContentActivity, AudioItem audioItem) {
        this.audio = feedContentActivity;
        this.item = audioItem;
    }

    @Override
    public final void onDownloaded(TrackMetadata trackMetadata) {
        this.audio.showTrackInfo(this.item, trackMetadata);
    }

    @Override
    public final void onError(String str, int i) {
        // Other error codes leave lastBadHtml as it was.
        if (i == -3 || i == -1) {
            this.audio.lastBadHtml = str;
        }
    }
}
