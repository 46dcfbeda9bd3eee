package com.mivorio.lagubrazil.mcmenassi.offline.studioone;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache index other than the active one (SET_DOWNLOADED): the
 * map registered under the file's name, or else the file's, gets the URI (KEY) marked downloaded
 * at PATH and is saved to the file. It then tells the cache service: SAVED, CANCELLED when there
 * is no such index, or ERROR. It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PREFIX = "com.mivorio.lagubrazil.mcmenassi.offline.studioone.AudioCacheUpdater.";
    private static final String ACTION_SET_DOWNLOADED = PREFIX + "action.SET_DOWNLOADED";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Uses the saver's notification, with the same id, channel and text.
        AudioCacheSaver.enterForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if ((request == null) || !ACTION_SET_DOWNLOADED.equals(request.getAction())) {
            return;
        }
        String filename = request.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = request.getStringExtra(AudioCacheService.EXTRA_KEY);
        String path = request.getStringExtra(AudioCacheService.EXTRA_PATH);
        Intent intent;
        try {
            // A registered map is updated in place, so its in-memory records and the file agree.
            // Only when none is registered is the file read, and a missing file gives CANCELLED.
            AudioCacheMap map = AudioCacheService.lookup(filename);
            if (map == null) {
                map = AudioCacheMap.read(this, filename);
            }
            // Both setters create the key's record when the index has none.
            map.setPath(key, path);
            map.setDownloaded(key, true);
            map.write(this, filename);
            // Only SAVED carries the path and autoplay extras. CANCELLED and ERROR carry just the
            // key.
            intent = new Intent(PREFIX + "broadcast.SAVED");
            intent.putExtra(AudioCacheService.EXTRA_PATH, path);
            intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, request.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
            // The cast selects the Parcelable overload of putExtra. A missing extra is passed on
            // as null.
            intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT,
                    (PendingIntent) request.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT));
        } catch (FileNotFoundException e) {
            intent = new Intent(PREFIX + "broadcast.CANCELLED");
        } catch (IOException e) {
            intent = new Intent(PREFIX + "broadcast.ERROR");
        }
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_KEY, key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
