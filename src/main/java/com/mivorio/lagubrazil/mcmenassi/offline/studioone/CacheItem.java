package com.mivorio.lagubrazil.mcmenassi.offline.studioone;

/**
 * The cache's record of one track, keyed by the track's URI: whether it is cached, the path of
 * the cached file, its status, how far a download has got and where playback was left.
 */
public class CacheItem {
    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR,
        NONE, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * The defaults describe a track the cache has never seen: not cached, no file name, status
     * NONE, no progress and position zero.
     */
    public boolean cached;
    public String fileName = "";
    public Status status = Status.NONE;
    public int progress;
    /** Where playback was left, in milliseconds. */
    public int position;

    /** A record for a track the cache does not know. */
    public static CacheItem empty() {
        // Each call builds a new record, so a caller may change its fields without touching
        // another caller's copy.
        return new CacheItem();
    }
}
