/*
 * Holds an ordered list of tracks, a current index and a separate play order, which previous and
 * next walk either straight through or through a shuffled list of indices. PlaylistExpander builds
 * a playlist from four parallel string arrays, and PlaylistFile writes one to a private JSON file
 * and reads it back. The expander's and the file's flags are volatile, so another thread can
 * cancel them or poll their state while they work.
 */
package com.mivorio.lagubrazil.mcmenassi.offline.studioone;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen, the current track, and the order they play in. The id is the
 * playlist's asset path, whose folder holds its asset tracks.
 */
public class Playlist {
    /**
     * SHUFFLE makes previous and next follow the order list; SEQUENTIAL uses item indices as play
     * positions directly.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * Only ALL_TRACKS changes how previous and next move, by letting them wrap at either end;
     * ONE_TRACK is not read by either.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    public enum AdvanceMode { MANUAL }

    private static final String TAG = "Playlist";

    public String id;
    public String title;
    public String folder;
    public String author;
    public String album;
    public String artwork;
    public String genre;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.State playerState = AudioService.State.Stopped;

    /**
     * Stored as given, without a copy, so a caller that keeps the list shares it; build hands over
     * its own copy.
     */
    private final List<AudioItem> items;
    /** The play order: the item indices in the order SHUFFLE plays them. */
    private final List<Integer> order = new ArrayList<>();
    /**
     * -1 means no current track: getCurrentItem then returns null and playPosition returns -1.
     */
    private int currentIndex = -1;

    Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.items = items;
        // The folder is everything before the last slash, so "music/rock/list.json" gives
        // "music/rock"; a null id or one without a slash gives "".
        int slash = (id == null) ? -1 : id.lastIndexOf('/');
        folder = (slash < 0) ? "" : id.substring(0, slash);
        // The order starts as 0..n-1, so SHUFFLE mode plays in item order until shuffle is called.
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
    }

    /**
     * A playlist with tracks on the web goes through its manager, which loads it from its saved
     * file, expands it from the arrays and saves it; one of asset tracks only is built at once.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        // Only pairs present in both arrays are checked: with 3 types and 2 files, just the first
        // 2 types count.
        int count = Math.min(types.length, resources.getStringArray(filesRes).length);
        for (int i = 0; i < count; i++) {
            // A single non-asset type is enough; empty arrays, or all-asset ones, give false.
            if (AudioItem.Type.parse(types[i]) != AudioItem.Type.ASSET) {
                return true;
            }
        }
        return false;
    }

    public static void logState() {
        Log.d(TAG, "synchronizing the service's playlist");
    }

    public boolean isSamePlaylist(Playlist other) {
        // A null id never matches, not even the same object.
        return (other != null) && (id != null) && id.equals(other.id);
    }

    /** The same playlist in the same state: the same tracks in the same order, at the same track. */
    public boolean matches(Object o) {
        if (!(o instanceof Playlist) || !isSamePlaylist((Playlist) o)) {
            return false;
        }
        Playlist other = (Playlist) o;
        // Current indices are compared raw, so two playlists with no current track (-1) still pass
        // this step.
        if ((other.size() != size()) || (other.currentIndex != currentIndex)) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            // Compares tracks by item index and ignores play order; hasSameOrder does the opposite
            // and ignores the current index.
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** The same tracks in the same play order. */
    public boolean hasSameOrder(Playlist other) {
        if ((other == null) || (other.size() != size())) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            // Each playlist's own order list is used whatever its shuffle mode.
            if (!items.get(order.get(i)).isSameAs(other.items.get(other.order.get(i)))) {
                return false;
            }
        }
        return true;
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // No range check; an invalid index makes getCurrentItem return null and sends previous and
        // next down their no-current-track paths.
        currentIndex = index;
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && (index == currentIndex);
    }

    /** Steps back in play order; from the first track it wraps only when repeating all. */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        // With no current track the position is -1, so this moves to the last track when repeating
        // all and to the first track otherwise.
        int position = playPosition();
        if (position > 0) {
            currentIndex = playIndex(position - 1);
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = playIndex(items.size() - 1);
        } else {
            // At the first track without repeat-all, the current track stays the first one.
            currentIndex = playIndex(0);
        }
    }

    /**
     * Steps on in play order; after the last track it wraps only when repeating all. Returns
     * whether there was a next track.
     */
    public boolean next(AdvanceMode mode) {
        // With no current track the position is -1, so a non-empty playlist moves to play position
        // 0; an empty one falls through both checks and returns false.
        int position = playPosition();
        if (position + 1 < items.size()) {
            currentIndex = playIndex(position + 1);
            return true;
        }
        // With 3 tracks at position 2, position 3 is out of range, so this wraps to play position
        // 0.
        if ((repeatMode == RepeatMode.ALL_TRACKS) && !items.isEmpty()) {
            currentIndex = playIndex(0);
            return true;
        }
        return false;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return (item == null) ? null : item.uri;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // The first track with that URI wins; -1 when none has it.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** A new random play order that starts with the current track. */
    public void shuffle() {
        // The shuffle is applied to the order list only; the items keep their places.
        Collections.shuffle(order);
        if (isValidIndex(currentIndex)) {
            // Integer.valueOf makes this remove by value rather than by position; order [2,0,1]
            // with current 0 becomes [2,1], then [0,2,1].
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
    }

    private int playIndex(int position) {
        return (shuffleMode == ShuffleMode.SHUFFLE) ? order.get(position) : position;
    }

    private int playPosition() {
        if (!isValidIndex(currentIndex)) {
            return -1;
        }
        // In SHUFFLE mode the position is where the current index sits in the order list.
        return (shuffleMode == ShuffleMode.SHUFFLE) ? order.indexOf(currentIndex) : currentIndex;
    }

    /**
     * Builds a playlist from the four parallel track arrays: from resources on a screen, or from
     * the arrays a manager reads while expanding. The cancel and state flags let a manager stop it
     * from another thread.
     */
    public static class PlaylistExpander {
        public String path;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public String author;
        public String album;
        public String artwork;
        public String genre;

        private final String title;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile, so a thread polling isPending or isRunning sees expand's changes.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;

        public PlaylistExpander(Context context) {
            // Leaves path and title null.
            this(null, null);
        }

        public PlaylistExpander(String id, String title) {
            this.path = id;
            this.title = title;
        }

        public PlaylistExpander fromResources(Context context, int files, int titles, int descriptions, int types) {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(files), resources.getStringArray(titles),
                    resources.getStringArray(descriptions), resources.getStringArray(types));
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            started = true;
            running = true;
            // Stops early once cancelled, keeping the items added so far; the titles, descriptions
            // and types arrays must be at least as long as files.
            for (int i = 0; (i < files.length) && !cancelled; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.parse(types[i])));
            }
            running = false;
            return this;
        }

        public Playlist build() {
            // Copied, so a later expand on this expander doesn't change a playlist already built.
            Playlist playlist = new Playlist(path, title, new ArrayList<>(items));
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.author = author;
            playlist.album = album;
            playlist.artwork = artwork;
            playlist.genre = genre;
            return playlist;
        }

        public boolean isPending() {
            // True until expand begins; a cancel beforehand makes it false too.
            return !started && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            cancelled = true;
        }
    }

    /**
     * A playlist saved as JSON in the app's private files. A file that is missing throws
     * FileNotFoundException and one that can't be read IOException; one that reads but isn't a
     * playlist leaves hasFailed() true.
     */
    public static class PlaylistFile {
        public enum CancelMode { CANCEL }

        /**
         * Set from another thread; load checks it before each read and before parsing.
         */
        public volatile CancelMode cancelMode;
        /** When the file was last written, in milliseconds since the epoch. */
        public long lastModified;

        private final Playlist playlist;
        private Playlist loaded;
        private volatile boolean loading;
        private volatile boolean saving;
        private volatile boolean failed;

        public PlaylistFile() {
            this(null);
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public void load(Context context, String filename) throws IOException {
            loading = true;
            try (InputStream in = context.openFileInput(filename)) {
                // The timestamp comes from the file on disk before its contents are read.
                lastModified = context.getFileStreamPath(filename).lastModified();
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                // A cancel leaves loaded as it was and does not set failed.
                while (!isCancelled() && ((count = in.read(buffer)) != -1)) {
                    text.write(buffer, 0, count);
                }
                if (!isCancelled()) {
                    // Decoded as UTF-8, the charset save writes with.
                    loaded = parse(new JSONObject(text.toString("UTF-8")));
                }
            } catch (JSONException | IllegalArgumentException e) {
                // JSONException covers malformed text or a missing required key;
                // IllegalArgumentException comes from valueOf given an unknown enum name.
                failed = true;
            } finally {
                loading = false;
            }
        }

        private static Playlist parse(JSONObject json) throws JSONException {
            List<AudioItem> items = new ArrayList<>();
            JSONArray array = json.getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.getJSONObject(i);
                // uri and type are required and throw when absent; optString gives "" for a
                // missing title, description, artist, album or year.
                AudioItem item = new AudioItem(entry.getString("uri"), entry.optString("title"),
                        entry.optString("description"), AudioItem.Type.valueOf(entry.getString("type")));
                item.artist = entry.optString("artist");
                item.album = entry.optString("album");
                item.year = entry.optString("year");
                items.add(item);
            }
            // id is required; the optional playlist fields become null when absent.
            Playlist result = new Playlist(json.getString("id"), json.optString("title", null), items);
            result.author = json.optString("author", null);
            result.album = json.optString("album", null);
            result.artwork = json.optString("artwork", null);
            result.genre = json.optString("genre", null);
            // Enum values are read by name, so renaming a ShuffleMode or RepeatMode constant makes
            // files saved before it fail to load.
            result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            // Restored as saved without a range check; a playlist saved with no current track
            // comes back with -1.
            result.currentIndex = json.getInt("currentIndex");
            return result;
        }

        /** The playlist the last load read, or null. */
        public Playlist createPlaylist(Context context) {
            // Null before any load, and after a load that was cancelled or failed unless an
            // earlier one succeeded.
            return loaded;
        }

        public void save(Context context, String filename) throws IOException {
            saving = true;
            try {
                JSONObject out = new JSONObject();
                out.put("id", playlist.id);
                out.put("title", playlist.title);
                out.put("author", playlist.author);
                out.put("album", playlist.album);
                out.put("artwork", playlist.artwork);
                out.put("genre", playlist.genre);
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("repeatMode", playlist.repeatMode.name());
                // Saved as a raw item index, which parse restores unchecked.
                out.put("currentIndex", playlist.currentIndex);
                JSONArray array = new JSONArray();
                // Items are written in index order; the order list isn't saved, so a loaded
                // playlist starts with order 0..n-1.
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                out.put("items", array);
                // MODE_PRIVATE replaces any earlier contents of the file.
                try (OutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    stream.write(out.toString().getBytes(StandardCharsets.UTF_8));
                }
            } catch (JSONException e) {
                // Wrapped so callers handle one exception type for every save failure.
                throw new IOException(e);
            } finally {
                saving = false;
            }
        }

        public boolean isCancelled() {
            return cancelMode == CancelMode.CANCEL;
        }

        public boolean hasFailed() {
            return failed;
        }

        public boolean isLoading() {
            return loading;
        }

        public boolean isSaving() {
            return saving;
        }
    }
}
