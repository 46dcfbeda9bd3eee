package com.mivorio.lagubrazil.mcmenassi.offline.studioone;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map the cache service registered under a file name into that file, on its
 * worker thread, then tells the service: SAVED, CANCELLED when no map is registered under the
 * name any more, or ERROR. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PREFIX = "com.mivorio.lagubrazil.mcmenassi.offline.studioone.AudioCacheSaver.broadcast.";
    /** The cache service's notification channel. */
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";
    /** Another id than the download notification's, so that each goes away with its own service. */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** What a service started with startForegroundService must do at once: show a notification. */
    static void enterForeground(Service service) {
        // The channel must already exist on Android 8 and later, or startForeground fails.
        service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, NOTIFICATION_CHANNEL_ID)
                .setContentTitle(service.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on every start, before the intent is queued for the worker. The notification
        // is then shown in time even when earlier intents are still waiting.
        enterForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null) {
            return;
        }
        String filename = request.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // The lookup happens at save time. A name unregistered since the request was sent gives
        // CANCELLED and leaves the file as it is.
        AudioCacheMap map = AudioCacheService.lookup(filename);
        String result = "CANCELLED";
        if (map != null) {
            try {
                // write holds the map's lock, so changes made during the save wait until it ends.
                map.write(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent intent = new Intent(PREFIX + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
