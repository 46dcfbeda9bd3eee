package com.mivorio.lagubrazil.mcmenassi.offline.studioone;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. Its type, from the playlist's track-type array, says where the audio
 * comes from: an asset file under the playlist's folder, a file on the web, or a live stream.
 */
public class AudioItem implements Parcelable {
    public enum Type {
        ASSET, URL, STREAM;

        /** Reads a track-type array value: "asset", "url" or "stream". */
        static Type parse(String name) {
            // Case and surrounding spaces don't matter: " Stream " gives STREAM. Any other word
            // throws IllegalArgumentException.
            return valueOf(name.trim().toUpperCase(Locale.ROOT));
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    /**
     * One shared instance, so changing its public fields changes what every empty() returns.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    public String uri;
    public String title;
    public String description;
    public String artist = "";
    public String album = "";
    public String year = "";
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The "no item" stand-in, which is the same as no real track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Null matches only null. Otherwise the type and URI must match, and titles and tags are
        // ignored.
        return (a == b) || ((a != null) && a.isSameAs(b));
    }

    public boolean isSameAs(AudioItem other) {
        return (other != null) && (type == other.type) && uri.equals(other.uri);
    }

    /** Only files on the web can be downloaded into the cache. */
    public boolean isCacheable() {
        return type == Type.URL;
    }

    public boolean isRemote() {
        // True for STREAM as well as URL.
        return type != Type.ASSET;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the reads in createFromParcel. type must not be null, since
        // its name is written.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The type is read last, matching the write order, so the constructor gets null for it
            // first.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
