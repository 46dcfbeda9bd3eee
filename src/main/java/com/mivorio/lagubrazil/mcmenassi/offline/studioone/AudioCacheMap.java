package com.mivorio.lagubrazil.mcmenassi.offline.studioone;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * A cache index: one record for each track URI the cache knows. It is saved as JSON in the
 * app's private files; the cached audio files lie in the app's folder on external storage.
 * The loader, saver and updater services use it on their worker threads, hence the locking.
 */
public class AudioCacheMap {
    public interface MapCallback {
        void onDeleteResult(String fromUri, String filePath, boolean success);
    }

    /** A map that belongs to no service; nothing is recorded in it. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private static final String CACHE_FOLDER =
            "Android/data/com.mivorio.lagubrazil.mcmenassi.offline.studioone/cache/audio";

    /** The owning service's; each service that takes the map over sets its own. */
    public MapCallback mapCallback;
    /** Told of every status set with setStatus. */
    public AudioCacheApi.StatusCallback statusCallback;

    /**
     * LinkedHashMap keeps insertion order, so write saves records in the order they were first
     * added. A merge that replaces a URI's record keeps that URI's place.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(MapCallback mapCallback) {
        this.mapCallback = mapCallback;
    }

    /** Reads an index file from the app's private files; a missing one throws FileNotFoundException. */
    public static AudioCacheMap read(Context context, String filename) throws IOException {
        // The new map has no callbacks until a service sets them.
        AudioCacheMap map = new AudioCacheMap(null);
        try (InputStream in = context.openFileInput(filename)) {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) != -1; ) {
                text.write(buffer, 0, count);
            }
            // The file is read whole before parsing and decoded as UTF-8, the charset write uses.
            JSONObject json = new JSONObject(text.toString("UTF-8"));
            for (Iterator<String> uris = json.keys(); uris.hasNext(); ) {
                String uri = uris.next();
                // Every field must be present and of its type. One bad record, or a status name
                // Status lacks, fails the whole read as an IOException.
                JSONObject entry = json.getJSONObject(uri);
                CacheItem item = new CacheItem();
                item.cached = entry.getBoolean("cached");
                item.fileName = entry.getString("fileName");
                item.status = CacheItem.Status.valueOf(entry.getString("status"));
                item.progress = entry.getInt("progress");
                item.position = entry.getInt("position");
                map.items.put(uri, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }

    /** Writes the index to a file in the app's private files. */
    public synchronized void write(Context context, String filename) throws IOException {
        // This runs under the map's lock, so no other thread can change items during the loop.
        try {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject().put("cached", item.cached)
                        .put("fileName", item.fileName).put("status", item.status.name())
                        .put("progress", item.progress).put("position", item.position));
            }
            // MODE_PRIVATE truncates any earlier file of that name before writing.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** Takes in the other map's records; where both have a URI, the other's record wins. */
    public synchronized void mergeFrom(AudioCacheMap other) {
        // This map's lock is taken before the other's, so two maps must not be merged into each
        // other at once on different threads. putAll copies references, so afterwards both maps
        // hold the same CacheItem objects, and a change through one shows in the other.
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    public synchronized boolean contains(String fromUri) {
        return items.containsKey(fromUri);
    }

    /** The URI's record, or an empty one when the map has none. */
    public synchronized CacheItem getItem(String fromUri) {
        // Never null, so callers can read fields directly.
        CacheItem item = items.get(fromUri);
        return (item != null) ? item : CacheItem.empty();
    }

    /** The record for the URI, made when there is none. */
    private CacheItem item(String fromUri) {
        // Not synchronized itself: callers must already hold the map's lock.
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    public synchronized boolean isCached(String fromUri) {
        return getItem(fromUri).cached;
    }

    /** The URI's cached file; a file name that a record holds answers that record's path. */
    public synchronized String getFilePath(String fromUri) {
        if (!items.containsKey(fromUri)) {
            for (CacheItem item : items.values()) {
                if (item.fileName.equals(fromUri)) {
                    return item.fileName;
                }
            }
        }
        // For an unknown URI this is the empty record's fileName.
        return getItem(fromUri).fileName;
    }

    public synchronized void setPath(String fromUri, String path) {
        item(fromUri).fileName = path;
    }

    public synchronized CacheItem.Status getStatus(String fromUri) {
        return getItem(fromUri).status;
    }

    public void setStatus(String fromUri, CacheItem.Status status) {
        synchronized (this) {
            item(fromUri).status = status;
        }
        // statusCallback is read once, so clearing it on another thread can't null it between the
        // check and the call. The call runs outside the lock, so it may call back into this map.
        AudioCacheApi.StatusCallback callback = statusCallback;
        if (callback != null) {
            callback.onStatusChanged(fromUri, status);
        }
    }

    public synchronized void setDownloaded(String fromUri, boolean downloaded) {
        item(fromUri).cached = downloaded;
    }

    public synchronized void setProgress(String fromUri, int progress) {
        item(fromUri).progress = progress;
    }

    public synchronized void setPosition(String fromUri, int positionMs) {
        item(fromUri).position = positionMs;
    }

    /** The folder the cached files go in. */
    public String cacheDir() {
        return new File(Environment.getExternalStorageDirectory(), CACHE_FOLDER).getPath();
    }

    /**
     * The path a URI's file is cached at: a name made from the whole URI, so that each URI has
     * its own, ending in the extension of the URI's last segment.
     */
    public String makePath(String fromUri) {
        String name = UUID.nameUUIDFromBytes(fromUri.getBytes(StandardCharsets.UTF_8)).toString();
        String segment = Uri.parse(fromUri).getLastPathSegment();
        int dot = (segment == null) ? -1 : segment.lastIndexOf('.');
        return new File(cacheDir(), (dot < 0) ? name : name + segment.substring(dot)).getPath();
    }
}
