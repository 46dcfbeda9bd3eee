/*
 * Reads an asset track's tags in the background through a MediaMetadataRetriever. The descriptor
 * passed in is closed on every path, and the retriever is released whether or not reading
 * succeeds.
 */
package com.mivorio.lagubrazil.mcmenassi.offline.studioone;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset track's tags. Gives the empty result when the file has none it can read.
 */
public class AssetMetadataTask extends ShuffleTask<AssetFileDescriptor> {
    public AssetMetadataTask(ICallback<DownloadResult> callback) {
        super(callback);
    }

    @Override
    protected DownloadResult doInBackground(AssetFileDescriptor... files) {
        try (AssetFileDescriptor fd = files[0]) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // The offset and length are needed because an asset descriptor covers one region
                // of the app's package file, not a file of its own.
                retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                return TrackInfoLoader.readTags(retriever);
            } finally {
                retriever.release();
            }
        } catch (IOException | RuntimeException e) {
            return DownloadResult.empty();
        }
    }
}
