package com.mivorio.lagubrazil.mcmenassi.offline.studioone;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache index file on its worker thread and registers the map it read with the cache
 * service under the file's name, then tells the service: LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX = "com.mivorio.lagubrazil.mcmenassi.offline.studioone.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null) {
            return;
        }
        String filename = request.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result;
        try {
            // A missing index file is reported as FILE_NOT_FOUND, apart from other read failures.
            // On any failure nothing is registered.
            AudioCacheService.register(filename, AudioCacheMap.read(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        // The result is the action's suffix, so receivers match PREFIX plus LOADED, FILE_NOT_FOUND
        // or ERROR.
        Intent intent = new Intent(PREFIX + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        // The merge flag is passed back unchanged, false when the request had none, so the
        // receiver can act on it without keeping the request.
        intent.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,
                request.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
