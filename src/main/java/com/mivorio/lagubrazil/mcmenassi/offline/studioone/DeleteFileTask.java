package com.mivorio.lagubrazil.mcmenassi.offline.studioone;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file off the main thread, then tells its callback on the main thread. */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onDeleted(boolean success);
    }

    private final DeleteCallback callback;

    public DeleteFileTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used. The result is false when the file is missing or can't be
        // removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // Runs on the main thread. The callback is given at construction and must not be null.
        callback.onDeleted(success);
    }
}
