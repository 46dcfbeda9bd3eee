/*
 * Keeps an in-memory index of cached audio items (an AudioCacheMap tied to a named cache file) and
 * drives separate services that download files, load and save the index, and write download
 * results into other cache files. Their results come back as local broadcasts to four receivers,
 * which update item status, re-broadcast events for the UI and settle a counter of active
 * downloads. download() raises that counter and shows a foreground notification, and
 * finishDownload() lowers it. When the counter reaches zero, the index is saved if anything
 * changed since the last confirmed save. currentFile, loadingFile, savingFile, queuedFiles and the
 * static filename-to-map registry are shared by all these paths. onCreate must have run first,
 * because it sets the broadcast manager used by every notify method.
 */
package com.mivorio.lagubrazil.mcmenassi.offline.studioone;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings({"WeakerAccess", "UnusedReturnValue"})
public class AudioCacheService extends Service implements AudioCacheApi
{
    // onStartCommand compares each incoming action with these. START and SET_ITEM lead to no work
    // there, so starting the service with them only creates it.
    private static final String ACTION_START       = "com.mivorio.lagubrazil.mcmenassi.offline.studioone.AudioCache.action.START";
    private static final String ACTION_SAVE_CACHE  = "com.mivorio.lagubrazil.mcmenassi.offline.studioone.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_LOAD_CACHE  = "com.mivorio.lagubrazil.mcmenassi.offline.studioone.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_SET_ITEM    = "com.mivorio.lagubrazil.mcmenassi.offline.studioone.AudioCache.action.SET_ITEM";
    private static final String ACTION_DOWNLOAD    = "com.mivorio.lagubrazil.mcmenassi.offline.studioone.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE      = "com.mivorio.lagubrazil.mcmenassi.offline.studioone.AudioCache.action.DELETE";

    // Each of these is sent through LocalBroadcastManager with CATEGORY_DEFAULT, so it reaches
    // only receivers in this process.
    public static final String BROADCAST_STATUS_CHANGE    = "com.mivorio.lagubrazil.mcmenassi.offline.studioone.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_ERROR            = "com.mivorio.lagubrazil.mcmenassi.offline.studioone.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_DOWNLOADED       = "com.mivorio.lagubrazil.mcmenassi.offline.studioone.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING      = "com.mivorio.lagubrazil.mcmenassi.offline.studioone.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.mivorio.lagubrazil.mcmenassi.offline.studioone.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_DELETED          = "com.mivorio.lagubrazil.mcmenassi.offline.studioone.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_LOADED           = "com.mivorio.lagubrazil.mcmenassi.offline.studioone.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_CANCELLED        = "com.mivorio.lagubrazil.mcmenassi.offline.studioone.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_SAVED            = "com.mivorio.lagubrazil.mcmenassi.offline.studioone.AudioCache.broadcast.SAVED";

    // Keys shared with the helper services. AUDIO_CACHE_FILENAME stamps a download with the cache
    // file that was current when it was requested, so results can later be matched to the right
    // index after a switchTo.
    public static final String EXTRA_FROM_URI      = "com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.FROM_URI";
    public static final String EXTRA_FILENAME      = "com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.FILENAME";
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.ACCEPT_HEADER";
    public static final String EXTRA_OVERWRITE     = "com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.OVERWRITE";
    public static final String EXTRA_AUTOPLAY      = "com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_TO_PATH       = "com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.TO_PATH";
    public static final String EXTRA_FILE          = "com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.FILE";
    public static final String EXTRA_STATUS        = "com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.STATUS";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.ERROR_MESSAGE";
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_TIMESTAMP     = "com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.TIMESTAMP";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.MERGE_AND_DELETE";
    public static final String EXTRA_KEY           = "com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.KEY";
    public static final String EXTRA_PATH          = "com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.PATH";
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES   = "com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.TOTAL_BYTES";

    // Used both for the channel that onCreate creates on API 26+ and for the notification builder;
    // the two must match or notifications are not shown on those versions.
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    // Counts downloads that passed every check in download() and started the foreground
    // notification. finishDownload lowers it and never lets it go below zero.
    private int activeDownloads;
    // Name of the cache file the in-memory cache belongs to. An empty string means the entries
    // have no file yet, and switchTo then merges them into the next file instead of saving them.
    private String currentFile = "";
    // When non-empty at the end of a save, the saver receiver starts its loader and then clears
    // it. startLoader and a matching LOADED also clear it.
    private String nextFile = "";
    // Name of the file whose loader is running. startLoader refuses a second loader for the same
    // name, and the loader receiver clears it on a result for that name. It is null until onCreate
    // registers the loader receiver.
    private String loadingFile;
    // Name of the file being saved. Saver broadcasts for any other name are ignored, and each
    // accepted result resets it to "".
    private String savingFile;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    // Static, so the maps outlive this service instance. The public static lookup lets other code
    // in the process reach a map by its file name. It is created on the first register call.
    private static Map<String, AudioCacheMap> cacheRegistry;
    // Together with the two fields below, decides whether a save is needed. For example, a change
    // at 100, a save started at 150, a change at 170 and SAVED at 200 give lastSavedTime 150,
    // which is below 170, so the index still counts as changed.
    private long lastSavedTime;
    private long saveStartTime;
    private long lastChangeTime;
    private AudioCacheApi.StatusCallback statusListener;

    // Called for status changes, playback positions and loaded or merged indexes. Any of these
    // makes the next saveIfChanged start a save.
    private void markChanged() {
        lastChangeTime = System.currentTimeMillis();
    }

    // A save starts only when a status change has happened after the last confirmed save.
    // lastSavedTime is set when the saver's SAVED broadcast arrives, to the time that saver
    // started, so a change made while it ran counts as unsaved.
    private void saveIfChanged() {
        if (!hasChangedSinceSave()) { return; }
        startSaver(currentFile, cache);
    }

    // Ignores an empty or null name. A null map removes the entry, and a second call for the same
    // name replaces the map.
    public static void register(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() == 0) { return; }
        if (cacheRegistry == null) { cacheRegistry = new ConcurrentHashMap<>(); }
        if (cacheRegistry == null) { return; }
        if (cache == null) {
            cacheRegistry.remove(filename);
            return;
        }
        cacheRegistry.put(filename, cache);
    }

    // Returns null for an empty name, or when nothing has been registered yet in this process.
    public static AudioCacheMap lookup(String filename) {
        if (filename == null || filename.length() == 0) { return null; }
        if (cacheRegistry == null) { return null; }
        return cacheRegistry.get(filename);
    }

    // The loader's answer arrives as a LOADED broadcast. The receiver adopts the result only if
    // the name is still currentFile; otherwise it just clears loadingFile. Clearing nextFile here
    // keeps the saver receiver from starting the same loader again.
    final void startLoader(String filename) {
        if (filename == null || filename.length() <= 0) { return; }
        if (filename.equals(loadingFile)) {
            // do not start another loader if one is active
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        loadingFile = filename;
        startService(intent);
        if (filename.equals(nextFile)) {
            nextFile = "";
        }
    }

    // Folds the current in-memory entries into the map loaded for another file, then adopts that
    // map as the current index under currentFile. Afterwards it deletes the other file, marks it
    // as not found and drops its registry entry. It returns false, changing nothing, when the name
    // is empty, is the current file, or has no registered map.
    private boolean mergeAndDelete(String filename) {
        if (filename == null || filename.length() <= 0) { return false; }
        if (filename.equals(currentFile)) { return false; }
        final AudioCacheMap map = lookup(filename);
        if (map == null) { return false; }
        if (map != null) {
            map.mapCallback = mapCallback;
            map.statusCallback = statusCallback;
            // mergeFrom is called on the loaded map with the current cache as its argument. If the
            // two are the same object, the merge is skipped.
            if (map != cache && cache != null) {
                map.mergeFrom(cache);
            }
            cache = map;
            // Registering under the current name lets lookup(currentFile) and a later save find
            // the adopted map. When currentFile is empty, register returns without doing anything.
            register(currentFile, cache);
        }
        // getFileStreamPath resolves the name inside the app's private files directory. The delete
        // runs asynchronously, and its outcome is not awaited before the entry is marked not
        // found.
        final File file = getFileStreamPath(filename);
        final String filePath = file.getAbsolutePath();
        if (file.exists()) {
            new DeleteFileTask(new DeleteFileTask.DeleteCallback()
            {
                @Override
                public void onDeleted(boolean success) {
                    // the result is not used
                }
            }).execute(filePath);
        }
        // From now on requestLoad skips this name, so an index already merged and deleted is not
        // asked for again.
        markNotFound(this, filename);
        register(filename, null);
        return true;
    }

    // Stores a "notfound_" + filename flag in the private "AudioCacheService" preferences, which
    // requestLoad reads. apply() writes to disk in the background.
    private static void markNotFound(Context context, String filename)
    {
        if (filename == null || filename.length() == 0) { return; }
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null) { return; }
        SharedPreferences.Editor prefsEditor = prefs.edit();
        if (prefsEditor == null) { return; }
        prefsEditor.putBoolean("notfound_"+filename,true);
        prefsEditor.apply();
    }

    // A strict comparison, so a change stamped at the very millisecond a save started counts as
    // saved. Both times start at zero, so a fresh instance has nothing to save.
    private boolean hasChangedSinceSave() {
        return (lastChangeTime > lastSavedTime);
    }

    // Only the file name goes into the intent, so the map is registered first to make
    // lookup(filename) return it while the save runs. saveStartTime is kept for markSaved. Because
    // startForegroundService is used, the saver must call startForeground promptly on API 26+.
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0) { return; }
        if (map == null) { return; }
        if (filename.equals(savingFile)) {
            // do not start another saver if one is active
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        register(filename, map);
        intent.putExtra(EXTRA_FILENAME, filename);
        savingFile = filename;
        saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intent);
    }

    // Reports the outcome of deletes done by the map. It is attached again to every map this
    // service adopts, so events from any adopted map come here.
    private AudioCacheMap.MapCallback mapCallback = new AudioCacheMap.MapCallback() {
        @Override
        public void onDeleteResult(String fromUri, String filePath, boolean success) {
            if (success) {
                notifyDeleted(fromUri, filePath);
            } else {
                notifyError(fromUri, getString(R.string.unable_to_delete_file, filePath));
            }

        }
    };

    // The index currently in use. switchCache and mergeAndDelete replace it, and onDestroy sets it
    // to null, which is why the public methods check for null first.
    AudioCacheMap cache = new AudioCacheMap(mapCallback);

    // If no map is registered for the name, it starts with a fresh empty map, registers it and
    // starts a loader, without merging the old entries. When that loader reports LOADED for the
    // still-current name, the receiver calls this again with merge true. currentFile changes in
    // both branches.
    private void switchCache(String filename, boolean merge) {
        AudioCacheMap newCache = lookup(filename);
        if (newCache == null) {
            cache = new AudioCacheMap(mapCallback);
            cache.statusCallback = statusCallback;
            register(filename, cache);
            startLoader(filename);
        } else {
            newCache.mapCallback = mapCallback;
            newCache.statusCallback = statusCallback;
            if (merge) {
                if (cache != null && newCache != cache) {
                    newCache.mergeFrom(cache);
                }
            }
            cache = newCache;
        }
        currentFile = filename;
    }

    private void saveCache(String filename) {
        startSaver(filename, cache);
    }

    // URIs whose download is in flight. It is created lazily and set back to null when its last
    // entry is removed.
    private Set<String> queuedFiles;

    // Sends an ERROR with an empty EXTRA_FILE and no message, for failures that have no item or
    // text to report.
    final void notifyGenericError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    final void notifyError(String filename, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(EXTRA_FILE, filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void notifyDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI,fromUri);
        intent.putExtra(EXTRA_TO_PATH,toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void notifyLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void notifyDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI,fromUri);
        intent.putExtra(EXTRA_TO_PATH,toPath);
        broadcastManager.sendBroadcast(intent);
    }


    final void notifyCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    // Built once and reused, so progress updates modify the same notification. setOnlyAlertOnce
    // keeps each update from alerting again, and setOngoing stops the user from dismissing it
    // while downloads run.
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    // Null-safe both for a URI that is null and for an empty set, which is stored as null.
    final boolean isQueued(String fromUri) {
        return (queuedFiles != null && fromUri != null && queuedFiles.contains(fromUri));
    }

    private void addQueued(String fromUri) {
        if (queuedFiles == null) {
            queuedFiles = new ArraySet<>();
        }
        queuedFiles.add(fromUri);
    }

    private void removeQueued(String fromUri) {
        if (queuedFiles == null) { return; }
        queuedFiles.remove(fromUri);
        if (queuedFiles.isEmpty()) {
            queuedFiles = null;
        }
    }

    // When two downloads run, the counter goes 2, then 1, then 0, and only the step to zero saves
    // the index and removes the foreground notification. stopForeground(true) removes that
    // notification as well.
    private void finishDownload() {
        activeDownloads -= 1;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    // A plain request: the download does not overwrite an existing file and does not autoplay.
    public boolean enqueue(String fromUri) {
        return download(fromUri, false, false, null);
    }

    // The foreground notification starts and the counter rises only once the checks have passed,
    // so that each rise is matched by a finishDownload. A URI that is already queued returns true
    // without touching the counter.
    public boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isQueued(fromUri)) { return true; }

        // Returns false without touching the counter or the notification when the service has been
        // destroyed or the URI is empty.
        if (cache == null || fromUri == null || fromUri.length() <= 0) { return false; }

        // When not overwriting, an item whose file still exists is set to READY and reported as
        // ALREADY_IN_CACHE instead of being downloaded again. If the recorded file is missing, the
        // request falls through to a new download.
        if (!overwrite) {
            if (cache.isCached(fromUri)) {
                String path = cache.getFilePath(fromUri);
                File file = new File(path);
                if (file.exists()) {
                    cache.setStatus(fromUri, CacheItem.Status.READY);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_ALREADY_IN_CACHE);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FROM_URI,fromUri);
                    intent.putExtra(EXTRA_TO_PATH,path);
                    broadcastManager.sendBroadcast(intent);
                    return true;
                }
            }
        }

        // The disabled check comes after the cache check, so files already present are still
        // reported while caching is switched off.
        if (!CachePrefs.isEnabled()) {
            return false;
        }
        // The text is cleared because the shared builder may still carry the file name from an
        // earlier progress update.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        activeDownloads += 1;
        // Calling startForeground again with the same id replaces the notification, so only one is
        // shown however many downloads are running.
        startForeground(R.id.audio_download_notification, notification);

        cache.setStatus(fromUri, CacheItem.Status.QUEUED);
        // mkdirs's result is ignored; if the directory can't be made, the downloader is left to
        // fail and report ERROR.
        File file = new File(cache.cacheDir());
        file.mkdirs();
        // The destination is stored in the item, so the getFilePath call below and later lookups
        // return the same path.
        String path = cache.makePath(fromUri);
        cache.setPath(fromUri, path);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra(EXTRA_FROM_URI,fromUri);
        intent.putExtra(EXTRA_TO_PATH,cache.getFilePath(fromUri));
        intent.putExtra(EXTRA_ACCEPT_HEADER,"audio/*");
        intent.putExtra(EXTRA_AUTOPLAY,autoplay);
        // This stamp lets the receivers tell whether a result belongs to the index that is current
        // when it arrives.
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
        intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
        if (autoplayIntent != null) {
            intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        }
        intent.putExtra(EXTRA_OVERWRITE,overwrite);
        // Only text/html is refused, so a URL that answers with an HTML page is reported as an
        // error rather than cached as audio.
        ArrayList<String> unacceptable = new ArrayList<>();
        unacceptable.add("text/html");  // do not accept URLs that return HTML
        intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptable);
        startService(intent);
        // Marking the URI queued makes a second download call for it return true at the top
        // without raising the counter again.
        addQueued(fromUri);

        return true;
    }

    // Acts only on QUEUED or DOWNLOADING items. The counter and the queued set are settled later,
    // when the downloader's CANCELLED broadcast arrives, not here.
    public void cancelDownload(String fromUri) {
        if (cache == null || fromUri == null || fromUri.length() <= 0) { return; }
        CacheItem.Status status = cache.getStatus(fromUri);
        if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
            Intent intent = new Intent("com.mivorio.lagubrazil.mcmenassi.offline.studioone.FileDownloader.action.CANCEL",
                    null, getApplicationContext(), FileDownloader.class);
            intent.putExtra(EXTRA_FROM_URI,fromUri);
            intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
            intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
            startService(intent);
        }
    }

    // Returns false when caching is disabled or the item is not cached. true means the item was
    // already gone, has an empty path, or its delete has started. The async outcome is announced
    // as DELETED or ERROR.
    public boolean delete(final String fromUri) {
        if (cache == null || fromUri == null || fromUri.length() <= 0 ||
                !CachePrefs.isEnabled() ||
                !cache.isCached(fromUri)) {
            return false;
        }
        final String path = cache.getFilePath(fromUri);
        if (path == null || path.length() <= 0) { return true; }
        File file = new File(path);
        // The file vanished outside this code. The item is reset to not downloaded and READY
        // without sending a DELETED broadcast.
        if (!file.exists()) {
            // file is already deleted
            cache.setDownloaded(fromUri, false);
            cache.setStatus(fromUri, CacheItem.Status.READY);
            return true;
        }

        // The callback runs after the background delete and updates whatever map cache refers to
        // at that time.
        new DeleteFileTask(new DeleteFileTask.DeleteCallback()
        {
            @Override
            public void onDeleted(boolean success) {
                if (success) {
                    cache.setDownloaded(fromUri, false);
                    cache.setStatus(fromUri, CacheItem.Status.READY);
                    notifyDeleted(fromUri, path);
                } else {
                    notifyError(fromUri, getString(R.string.unable_to_delete_file, path));
                }
            }
        }).execute(path);
        return true;
    }



    // broadcastManager is set before anything else, because every notify method and receiver
    // registration uses it. The channel has IMPORTANCE_LOW with lights, vibration and badge off,
    // so download notifications stay silent.
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a missing cache or the EMPTY instance with a fresh map, so the callbacks below
        // are attached to a map owned by this service.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(mapCallback);
        }
        cache.statusCallback = statusCallback;

        // One receiver takes all five downloader results. Each receiver is registered only once
        // per instance, and onDestroy unregisters it.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.lagubrazil.mcmenassi.offline.studioone.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.lagubrazil.mcmenassi.offline.studioone.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.lagubrazil.mcmenassi.offline.studioone.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.lagubrazil.mcmenassi.offline.studioone.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.lagubrazil.mcmenassi.offline.studioone.FileDownloader.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.lagubrazil.mcmenassi.offline.studioone.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.lagubrazil.mcmenassi.offline.studioone.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.lagubrazil.mcmenassi.offline.studioone.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // No save can be pending for a receiver that has just been registered, so the
                // guard name starts empty.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.lagubrazil.mcmenassi.offline.studioone.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.lagubrazil.mcmenassi.offline.studioone.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.mivorio.lagubrazil.mcmenassi.offline.studioone.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.lagubrazil.mcmenassi.offline.studioone.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.lagubrazil.mcmenassi.offline.studioone.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.lagubrazil.mcmenassi.offline.studioone.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.lagubrazil.mcmenassi.offline.studioone.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new ServiceBinder holding this service is handed to each bind.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the platform to call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    // Receivers are removed first so no result arrives mid-teardown. The save check runs while
    // cache is still set, because startSaver needs the map. The callbacks are cleared so maps that
    // stay in the static registry no longer reach this destroyed instance.
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cache != null) {
            cache.statusCallback = null;
            cache.mapCallback = null;
        }
        cache = null;
        super.onDestroy();
    }

    // START_NOT_STICKY: if the process is killed, the system does not restart the service for
    // these commands.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (ACTION_START.equals(action)) {

        } else if (ACTION_SAVE_CACHE.equals(action)) {
            // An empty name falls back to currentFile. If both are empty, startSaver returns
            // without saving.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename == null || filename.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
            }
            // With ONLY_IF_CHANGED set, the save is skipped unless something changed after the
            // last confirmed save.
            if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || hasChangedSinceSave()) {
                saveCache(filename);
            }
        } else if (ACTION_LOAD_CACHE.equals(action)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename == null || filename.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
            }
            startLoader(filename);
        } else if (ACTION_SET_ITEM.equals(action)) {

        } else if (ACTION_DOWNLOAD.equals(action)) {
            // Runs the same path as a bound client's download call; its boolean result is dropped
            // here.
            download(intent.getStringExtra(EXTRA_FROM_URI),
                    intent.getBooleanExtra(EXTRA_OVERWRITE,false),
                    intent.getBooleanExtra(EXTRA_AUTOPLAY,false),
                    (PendingIntent)intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        } else if (ACTION_DELETE.equals(action)) {
            delete(intent.getStringExtra(EXTRA_FROM_URI));
        }
        return Service.START_NOT_STICKY;
    }

    // ==============================================================
    // =   Implement API
    // ==============================================================

    public CacheItem getCacheItem(String fromUri) {
        if (cache != null) {
            return cache.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    @Override
    public boolean hasItem(String fromUri) {
        return (cache != null) && cache.contains(fromUri);
    }

    @Override
    public boolean isCached(String fromUri) {
        return (cache != null) && cache.isCached(fromUri);
    }

    @Override
    public String getFilePath(String fromUri) {
        // "" after onDestroy, when cache is null.
        return (cache != null) ? cache.getFilePath(fromUri) : "";
    }

    @Override
    public void setStatus(String fromUri, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(fromUri, status);
        }
    }

    @Override
    public void setProgress(String fromUri, int progress) {
        if (cache != null) {
            cache.setProgress(fromUri, progress);
        }
    }

    @Override
    public void setDownloaded(String fromUri, boolean isDownloaded) {
        if (cache != null) {
            cache.setDownloaded(fromUri, isDownloaded);
        }
    }

    // Keeps where playback of the URI was left in its record, which is saved with the index.
    public void setPosition(String fromUri, int positionMs) {
        if (cache != null) {
            cache.setPosition(fromUri, positionMs);
            // Marking the change makes the next finishDownload, onDestroy or ONLY_IF_CHANGED save
            // write the new position.
            markChanged();
        }
    }

    // When leaving a named cache, it is registered and saved before the switch, and no merge
    // happens; one whose loader has not reported yet is left unsaved, so its file keeps its
    // entries. When there is no current name, the unnamed entries are merged into the target
    // instead of being saved. A null filename throws here.
    @Override
    public void switchTo(String filename) {
        // An empty name is ignored. If cache is null, the switch happens without saving or merging
        // anything.
        if (filename.length() <= 0) { return; }
        if (cache == null) {
            switchCache(filename, false);
        } else if (!filename.equals(currentFile)) {
            if (currentFile != null && currentFile.length() > 0) {
                if (!currentFile.equals(loadingFile)) {
                    register(currentFile, cache);
                    saveCache(currentFile);   // save the current cache
                }
                switchCache(filename, false);
            } else {
                // do not save an empty file
                switchCache(filename, true);
            }
        }
    }


    @Override
    public void requestLoad(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_"+filename,false);

                }
            }
            if (!notFound && !filename.equals(currentFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, filename);
                intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                startService(intent);
            }
        }
    }

    // =============================================================
    // =   Private methods
    // =============================================================
    private StatusCallback statusCallback = new StatusCallback() {
        @Override
        public void onStatusChanged(String fromUri, CacheItem.Status status) {
            markChanged();
            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Receivers get the enum constant's name, which CacheItem.Status.valueOf turns back
            // into the status.
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, fromUri);
            broadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(fromUri, status);
            }
        }
    };

    private void markSaved() {
        // Uses the time the save started rather than now, so changes made while the saver ran
        // still count as unsaved.
        lastSavedTime = saveStartTime;
    }

    // "/music/a/song.mp3" gives "song.mp3". A backslash is looked for only when there is no slash,
    // and null gives "".
    private static String baseName(String path) {
        String result = (path != null) ? path : "";
        int i = result.lastIndexOf('/');
        if (i < 0) {
            i = result.lastIndexOf('\\');
        }
        if (i >= 0) {
            result = result.substring(i + 1);
        }
        return result;
    }

    // =============================================================
    // =   Receivers
    // =============================================================

    LocalBroadcastManager broadcastManager;

    // filenameOK is true when the download was stamped with the current index's name. A result
    // that neither matches the name nor names a URI in the current cache is ignored, except
    // DOWNLOADED, which is still handed to the updater for its own file.
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            boolean filenameOK = (filename != null && filename.equals(currentFile));
            if ("com.mivorio.lagubrazil.mcmenassi.offline.studioone.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (filenameOK || cache.contains(fromUri)) {
                        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        // Marks the URI queued, so its later DOWNLOADED, CANCELLED or ERROR passes
                        // the isQueued checks and settles the counter.
                        addQueued(fromUri);
                        Intent notifyIntent = new Intent();
                        notifyIntent.setAction(BROADCAST_DOWNLOADING);
                        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notifyIntent.putExtra(EXTRA_FROM_URI, fromUri);
                        notifyIntent.putExtra(EXTRA_TO_PATH, toPath);
                        broadcastManager.sendBroadcast(notifyIntent);
                    }
                }
            }
            if ("com.mivorio.lagubrazil.mcmenassi.offline.studioone.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    // The updater that records a result for another cache file announces it (and
                    // autoplays) when it has saved, so that is not done here as well.
                    boolean updaterAnnounces = !filenameOK && (filename != null) && (filename.length() > 0);
                    if (filenameOK || cache.contains(fromUri)) {
                        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // The downloaded flag is set before the status, so anything reacting to
                        // the DOWNLOADED status already sees the file as downloaded.
                        cache.setDownloaded(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        if (!updaterAnnounces && intent.getBooleanExtra(EXTRA_AUTOPLAY,false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch(PendingIntent.CanceledException exc) {
                                    // the autoplay intent was cancelled
                                }
                            }
                        }
                        // queued is read before removeQueued, because the removal would make
                        // isQueued false. The counter is lowered only when this download counted
                        // toward it.
                        boolean queued = filenameOK || isQueued(fromUri);
                        removeQueued(fromUri);
                        if (!updaterAnnounces) {
                            notifyDownloaded(fromUri, toPath);
                        }
                        if (queued) {
                            finishDownload();
                        }
                    }
                    // A null or empty stamp also reaches this point, but startUpdater returns at
                    // once for an empty name, so nothing happens for those.
                    if (!filenameOK) {
                        // the download belongs to another cache file, so update that file
                        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        startUpdater(filename,fromUri, toPath, intent);
                    }
                }
                return;
            }
            if ("com.mivorio.lagubrazil.mcmenassi.offline.studioone.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (!filenameOK && !cache.contains(fromUri)) { return; }
                    // setProgress receives (max = total bytes, progress = bytes so far). The int
                    // casts truncate lengths above about 2 GB.
                    long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES,0);
                    long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES,0);
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    // Only the file name, not the full path, is shown as the notification text.
                    String filePart = (toPath != null) ? baseName(toPath) : "";
                    Notification notification = getNotificationBuilder()
                            .setContentText(filePart)
                            .setProgress((int)totalBytes, (int)progressBytes, false)
                            .build();
                    // Uses the foreground notification's id, so the progress bar updates that
                    // notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }
            if ("com.mivorio.lagubrazil.mcmenassi.offline.studioone.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (!filenameOK && !cache.contains(fromUri)) { return; }
                    // Status becomes CANCELLED; the counter is settled only when the download was
                    // stamped for the current index or is still queued.
                    cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    if (filenameOK || isQueued(fromUri)) {
                        removeQueued(fromUri);
                        finishDownload();
                    }
                }
                return;
            }
            if ("com.mivorio.lagubrazil.mcmenassi.offline.studioone.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (!filenameOK && !cache.contains(fromUri)) { return; }
                    // The downloader's message is passed on when there is one; otherwise the
                    // generic error with an empty EXTRA_FILE is sent.
                    cache.setStatus(fromUri, CacheItem.Status.ERROR);
                    final String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (message != null && message.length() > 0) {
                        Intent notifyIntent = new Intent();
                        notifyIntent.setAction(BROADCAST_ERROR);
                        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notifyIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
                        notifyIntent.putExtra(EXTRA_FILE, fromUri);
                        broadcastManager.sendBroadcast(notifyIntent);
                    } else {
                        notifyGenericError();
                    }
                    if (filenameOK || isQueued(fromUri)) {
                        removeQueued(fromUri);
                        finishDownload();
                    }
                }
                return;
            }
        }
    }

    // Only results for savingFile are honoured. Every accepted result clears savingFile and starts
    // the loader for nextFile if one is pending. CANCELLED and ERROR do not mark the index saved,
    // so the change stays pending and a later saveIfChanged retries.
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.lagubrazil.mcmenassi.offline.studioone.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename == null || !filename.equals(savingFile)) { return; }
                markSaved();
                Intent notifyIntent = new Intent();
                notifyIntent.setAction(BROADCAST_SAVED);
                notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notifyIntent.putExtra(EXTRA_FILENAME,filename);
                broadcastManager.sendBroadcast(notifyIntent);
                savingFile = "";
                if (nextFile != null && nextFile.length() > 0) {
                    startLoader(nextFile);
                    nextFile = "";
                }
                return;
            }
            if ("com.mivorio.lagubrazil.mcmenassi.offline.studioone.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename == null || !filename.equals(savingFile)) { return; }
                notifyCancelled(filename);
                savingFile = "";
                if (nextFile != null && nextFile.length() > 0) {
                    startLoader(nextFile);
                    nextFile = "";
                }
                return;
            }
            if ("com.mivorio.lagubrazil.mcmenassi.offline.studioone.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename == null || !filename.equals(savingFile)) { return; }
                // The failure is reported without the file name, as a generic error.
                notifyGenericError();
                savingFile = "";
                if (nextFile != null && nextFile.length() > 0) {
                    startLoader(nextFile);
                    nextFile = "";
                }
            }
        }
    }

    // Handles results both of plain loads started by startLoader and of merge loads started by
    // requestLoad. The MERGE_AND_DELETE extra on each broadcast tells the two kinds apart.
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.lagubrazil.mcmenassi.offline.studioone.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename == null || filename.length() <= 0) { return; }
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // A merge-and-delete LOADED does not check or clear loadingFile. A plain LOADED is
                // ignored unless the file is still the current one; it only ends that file's load.
                if (mergeAndDelete) {
                    if (mergeAndDelete(filename)) {
                        // A successful merge changes the current index, so the change is stamped
                        // to have the merged result saved later.
                        markChanged();
                        notifyLoaded(filename);
                    }
                } else {
                    if (!filename.equals(currentFile)) {
                        if (filename.equals(loadingFile)) {
                            loadingFile = "";
                        }
                        return;
                    }
                    // The name is current, so lookup finds the registered map. Callbacks are
                    // attached and the current entries are merged in when it is a different
                    // object.
                    switchCache(filename, true);
                    if (filename.equals(nextFile)) {
                        nextFile = "";
                    }
                    markChanged();
                    notifyLoaded(filename);
                    loadingFile = "";
                }
                return;
            }
            if ("com.mivorio.lagubrazil.mcmenassi.offline.studioone.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename == null || !filename.equals(loadingFile)) { return; }
                notifyCancelled(filename);
                loadingFile = "";
                return;
            }
            if ("com.mivorio.lagubrazil.mcmenassi.offline.studioone.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // For a merge load, a missing file is recorded so requestLoad does not ask for it
                // again, whatever loadingFile holds.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }

                if (filename == null || !filename.equals(loadingFile)) {
                    return;
                }
                // A plain load of a missing file leaves the current cache as it is, with only a
                // generic error sent.
                notifyGenericError();
                loadingFile = "";
                return;
            }
            if ("com.mivorio.lagubrazil.mcmenassi.offline.studioone.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // A failed merge load is dropped silently and not marked not found, so a later
                // requestLoad may try the same file again.
                if (mergeAndDelete) {
                    return;
                }

                if (filename == null || !filename.equals(loadingFile)) { return; }
                notifyGenericError();
                loadingFile = "";
            }
        }
    }

    // Each of the three names must be non-empty. All extras of the download broadcast, including
    // the autoplay ones, are copied so the updater's SAVED carries them back. Then the file name,
    // key and path are set on top of them. It is started as a foreground service, with the same
    // API 26+ rule as the saver.
    private void startUpdater(String filename, String fromUri, String toPath, Intent downloadIntent) {
        if (filename == null || filename.isEmpty()) { return; }
        if (fromUri == null || fromUri.isEmpty()) { return; }
        if (toPath == null || toPath.isEmpty()) { return; }

        Intent intent = new Intent("com.mivorio.lagubrazil.mcmenassi.offline.studioone.AudioCacheUpdater.action.SET_DOWNLOADED",
                null, getApplicationContext(), AudioCacheUpdater.class);
        if (downloadIntent != null) {
            intent.putExtras(downloadIntent.getExtras());
        }
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
        intent.putExtra(EXTRA_KEY, fromUri);
        intent.putExtra(EXTRA_PATH, toPath);
        ContextCompat.startForegroundService(this, intent);
    }

    // Results of recording a download in another cache file. Each result lowers the counter only
    // when its key is still queued.
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.lagubrazil.mcmenassi.offline.studioone.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra(EXTRA_KEY);
                if (key == null || key.length() <= 0) { return; }
                final String path = intent.getStringExtra(EXTRA_PATH);
                // Autoplay happens here rather than in the downloader receiver for downloads
                // stamped with another file, so playback starts only after the other index has
                // been saved.
                if (intent.getBooleanExtra(EXTRA_AUTOPLAY,false)) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch(PendingIntent.CanceledException exc) {
                            // the autoplay intent was cancelled
                        }
                    }
                }
                // DOWNLOADED is sent in both branches; only a queued key also leaves the queued
                // set and lowers the counter.
                if (isQueued(key)) {
                    removeQueued(key);
                    notifyDownloaded(key, path);
                    finishDownload();
                } else {
                    notifyDownloaded(key, path);
                }
                return;
            }
            if ("com.mivorio.lagubrazil.mcmenassi.offline.studioone.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra(EXTRA_KEY);
                if (key == null || key.length() <= 0) { return; }
                // CANCELLED and ERROR from the updater send no broadcast and only settle the
                // counter.
                if (isQueued(key)) {
                    removeQueued(key);
                    finishDownload();
                }
                return;
            }
            if ("com.mivorio.lagubrazil.mcmenassi.offline.studioone.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra(EXTRA_KEY);
                if (key == null || key.length() <= 0) { return; }
                if (isQueued(key)) {
                    removeQueued(key);
                    finishDownload();
                }
            }
        }
    }

}
