package com.mivorio.lagubrazil.mcmenassi.offline.studioone;

/**
 * A track's details: a live stream's status (online, listeners, bitrate, song) or a file's tags.
 */
public class DownloadResult {
    /**
     * Every caller of empty() shares this one instance, so writing to its public fields would
     * change every empty result.
     */
    private static final DownloadResult EMPTY = new DownloadResult();

    public int streamStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    /**
     * The tag fields start as empty strings and can only be set from within this package.
     */
    String songTitle = "";
    String artist = "";
    String album = "";
    String year = "";

    /** The one "nothing found" result; callers compare with it by reference. */
    public static DownloadResult empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getYear() {
        return year;
    }
}
