package com.mivorio.lagubrazil.mcmenassi.offline.studioone;

import android.os.AsyncTask;

/**
 * A track-info task: it finds a track's details off the main thread and hands them to its
 * callback, or reports that it found none.
 */
public abstract class ShuffleTask<P> extends AsyncTask<P, Void, DownloadResult> {
    private final ICallback<DownloadResult> callback;

    protected ShuffleTask(ICallback<DownloadResult> callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        // Null means nothing found; an empty result still goes to handleResult.
        if (result == null) {
            callback.trackInfoError();
        } else {
            callback.handleResult(result);
        }
    }

    @Override
    protected void onCancelled() {
        callback.onCancelled();
    }
}
