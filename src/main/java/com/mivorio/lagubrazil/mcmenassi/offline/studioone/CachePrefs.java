package com.mivorio.lagubrazil.mcmenassi.offline.studioone;

import android.os.Environment;

/**
 * When tracks may be cached: the cache lives on external storage, so caching, and downloading
 * queued tracks, need that storage mounted.
 */
public final class CachePrefs {
    private CachePrefs() {
    }

    /**
     * There is no separate setting here; the answer follows the storage state at the moment of
     * each call.
     */
    public static boolean isEnabled() {
        return isStorageAvailable();
    }

    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isAutoDownloadEnabled() {
        return isEnabled();
    }
}
