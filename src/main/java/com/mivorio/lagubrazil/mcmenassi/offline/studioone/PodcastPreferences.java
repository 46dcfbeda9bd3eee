package com.mivorio.lagubrazil.mcmenassi.offline.studioone;

import android.content.Context;

/**
 * The player's settings.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** Tracks are streamed: from the assets, or from the web as they play. */
    public static PlayerType getPlayerType(Context context) {
        // Always STREAM: the context is not read, so no setting changes the type.
        return PlayerType.STREAM;
    }
}
