/*
 * On the task's background thread it points a MediaMetadataRetriever at the first URL, reads
 * title, artist, album and year into a new result, and releases the retriever whether or not that
 * worked. The base task then hands the result to its callback.
 */
package com.mivorio.lagubrazil.mcmenassi.offline.studioone;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track at a URL. Gives the empty result when it can read none.
 */
public class TrackInfoLoader extends ShuffleTask<String> {
    public TrackInfoLoader(ICallback<DownloadResult> callback) {
        super(callback);
    }

    @Override
    protected DownloadResult doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uris[0], new HashMap<>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // A source the retriever cannot open throws a RuntimeException, which becomes the
            // empty result.
            return DownloadResult.empty();
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // nothing is left to free
            }
        }
    }

    static DownloadResult readTags(MediaMetadataRetriever retriever) {
        DownloadResult result = new DownloadResult();
        result.songTitle = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        result.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        result.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        result.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        return result;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // A missing tag becomes "", so these fields are never null.
        return (value == null) ? "" : value;
    }
}
