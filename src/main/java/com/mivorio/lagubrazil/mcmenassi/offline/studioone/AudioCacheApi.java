package com.mivorio.lagubrazil.mcmenassi.offline.studioone;

/**
 * What the cache service offers its clients: the records of the active cache index, and which
 * index file is active.
 */
public interface AudioCacheApi {
    /**
     * AudioCacheMap calls this after the new status is stored, outside the map's lock.
     */
    interface StatusCallback {
        void onStatusChanged(String fromUri, CacheItem.Status status);
    }

    boolean hasItem(String fromUri);

    boolean isCached(String fromUri);

    String getFilePath(String fromUri);

    void setStatus(String fromUri, CacheItem.Status status);

    void setProgress(String fromUri, int progress);

    void setDownloaded(String fromUri, boolean isDownloaded);

    /** Makes the named index file the active one. */
    void switchTo(String filename);

    /** Merges the named index file into the active one, then deletes it. */
    void requestLoad(String filename);
}
