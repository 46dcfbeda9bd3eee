/*
 * Runs playlist loading, expanding and saving as queued background work in an IntentService,
 * reports each outcome as a local broadcast, and stores a status in shared preferences. A LOAD
 * request reads a file through Playlist.PlaylistFile, rejects it as stale past a maximum age, and
 * keeps the result in the static currentPlaylist. EXPAND and SAVE then act on that stored
 * playlist, so a playlist must be loaded or set first. Expansion builds a new playlist from four
 * string-array resources with Playlist.PlaylistExpander and can save it afterwards. CANCEL is
 * caught in onStartCommand and flags the running loader and expander.
 */
package com.mivorio.lagubrazil.mcmenassi.offline.studioone;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio322756_PlaylistManager extends IntentService {

    /**
     * Last value given to setStatus; broadcastError sends it as the STATUS extra and onDestroy
     * checks it. It is volatile because onDestroy runs on the main thread while the handlers run
     * on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL in onStartCommand on the main thread and read by the worker thread after a
     * load and before an expansion.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * File object of the current load or save, replaced on each loadPlaylist and savePlaylist
     * call; onStartCommand and onDestroy reach it from the main thread to request cancellation.
     */
    private volatile Playlist.PlaylistFile loader;
    /**
     * Expander of the current EXPAND request, kept in a field so a cancel arriving on the main
     * thread can stop it.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static, so the loaded or expanded playlist outlives each short-lived service instance within
     * the process; set by a successful load, a successful expand and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    public Audio322756_PlaylistManager() {
        // The name is passed to IntentService, which uses it for its worker thread.
        super("Audio322756_PlaylistManager");
    }

    /**
     * The action and broadcast names in this class start with this prefix; the extra keys use a
     * different prefix.
     */
    public static String getPrefix() {
        return "com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322756.PlaylistManager.";
    }


    /**
     * Reads the same preferences file that setStatus writes, so other components can query
     * progress without binding to the service; it returns UNKNOWN until a status has been stored.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                "com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322756.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }


    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so an expansion reports true
     * from both.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, whereas a LOAD intent without
     * this extra gets the one-day default.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(
                "com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322756.PlaylistManager.action.LOAD",
                null, context, Audio322756_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.FILENAME",
                filename);
        loadIntent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.MAX_AGE_MILLISECS",
                0L);
        return loadIntent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast in this class is sent through it,
        // so delivery stays within the app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is not asked to cancel while the status is SAVING, so a save under way can
        // finish when the service is destroyed; the expander is cancelled only if it is still
        // pending or running.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if ("com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322756.PlaylistManager.action.LOAD"
                .equals(action)) {
            // LOADING is stored before the filename is checked, so isLoading is true from this
            // point on.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(
                    "com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.FILENAME");
            long maxAgeMillisecs = intent.getLongExtra(
                    "com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    86400000L);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            // Cancellation is checked before the result. A cancelled load returns null without
            // changing the status, so without this check it would be reported as not loaded.
            if (cancelled || (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // The broadcast carries the status that loadPlaylist set: NOT_FOUND, STALE or
            // ERROR_LOADING.
            if (playlist == null) {
                Intent iStatus = new Intent();
                iStatus.setAction(
                        "com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322756.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                iStatus.addCategory(Intent.CATEGORY_DEFAULT);
                iStatus.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.STATUS",
                        status.name());
                iStatus.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.FILENAME",
                        filename);
                broadcastManager.sendBroadcast(iStatus);
            } else {
                if (playlist != null) {
                    Intent iLoad = new Intent();
                    iLoad.setAction(
                            "com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322756.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    iLoad.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is set before sending, so receivers that call
                    // getCurrentPlaylist get the new playlist.
                    currentPlaylist = playlist;
                    iLoad.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.FILENAME",
                            filename);
                    iLoad.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.PLAYLIST_ID",
                            playlist.id);
                    broadcastManager.sendBroadcast(iLoad);
                }
            }
        } else if ("com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322756.PlaylistManager.action.EXPAND"
                .equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Takes one snapshot of the static field, so the whole expansion works on the same
            // playlist even if setCurrentPlaylist runs meanwhile.
            final Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlistId = playlist.id;
            int filesResId = intent.getIntExtra(
                    "com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra(
                    "com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra(
                    "com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int typesResId = intent.getIntExtra(
                    "com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra(
                    "com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.FILENAME");
            // True when the flag is set and the filename is not the empty string; a null filename
            // passes this test, and savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename) &&
                    intent.getBooleanExtra(
                            "com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false);
            Playlist expandedPlaylist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else {
                Resources res = null;
                if (playlist == null ||
                        (res = getResources()) == null) {
                    expandedPlaylist = null;
                } else {
                    // The expander takes the id and title from the source playlist; its author,
                    // album, artwork and genre are copied below, and the four resource arrays
                    // supply the tracks.
                    expander = new Playlist.PlaylistExpander(playlist.id,
                            playlist.title);
                    if (expander != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] types = res.getStringArray(typesResId);
                        expander.author = playlist.author;
                        expander.album = playlist.album;
                        expander.artwork = playlist.artwork;
                        expander.genre = playlist.genre;
                        expandedPlaylist = expander.expand(files, titles, descriptions, types).build();
                    }
                }
            }
            // Cancellation is tested first, so a cancelled expansion reports CANCELLED_EXPANDING
            // even if expand still returned a playlist.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (expandedPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            } else {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the expanded playlist, which becomes currentPlaylist below.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null) {
                    Intent iExpand = new Intent();
                    iExpand.setAction(
                            "com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322756.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    iExpand.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    iExpand.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.PLAYLIST_ID",
                            expandedPlaylist.id);
                    broadcastManager.sendBroadcast(iExpand);
                }
                // Saving starts after the EXPANDED broadcast, so the status then moves on to
                // SAVING and ends at SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            }
        } else if ("com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322756.PlaylistManager.action.SAVE"
                .equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(
                    "com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.FILENAME");
            // Saves whatever currentPlaylist holds; with no playlist loaded, savePlaylist reports
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
        } else if ("com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322756.PlaylistManager.action.CANCEL"
                .equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as each intent arrives, while onHandleIntent
        // works through the queue one intent at a time on the worker thread. Handling CANCEL here
        // lets it reach work that is already running. The intent still goes to super, so it is
        // queued and later ignored by onHandleIntent.
        if (intent != null
                && "com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322756.PlaylistManager.action.CANCEL"
                .equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        long startTime;
        long age;
        // A new file object is made per load and kept in the field, so a cancel from
        // onStartCommand reaches this load.
        loader = new Playlist.PlaylistFile();
        if (loader == null) {
            return null;
        }
        try {
            startTime = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled load returns null without changing the status; onHandleIntent then sees
            // loader.isCancelled and sets CANCELLED_LOADING.
            if (loader.isCancelled() || loader.hasFailed()) {
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            // The check runs only when maxAgeMillisecs is above 0. Example: with a max of
            // 86400000, startTime 100000000 and lastModified 10000000, age is 90000000, which is
            // over the max, so the status is STALE. A negative age, meaning the file was modified
            // after startTime, is also stale.
            age = startTime - loader.lastModified;
            if (maxAgeMillisecs > 0L) {
                if (age < 0L || age > maxAgeMillisecs) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
            }
            // Only a fresh file becomes a playlist; AudioService is notified before the playlist
            // is returned to onHandleIntent.
            Playlist playlist = loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException e1) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips straight to the ERROR_SAVING
        // broadcast below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is replaced with a file that wraps the playlist, so a later cancel
            // from onStartCommand targets this save.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent iSave = new Intent();
                iSave.setAction(
                        "com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322756.PlaylistManager.broadcast.PLAYLIST_SAVED");
                iSave.addCategory(Intent.CATEGORY_DEFAULT);
                iSave.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.FILENAME",
                        filename);
                broadcastManager.sendBroadcast(iSave);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is updated first because broadcastError reads it, so callers must call setStatus
     * before broadcastError. commit writes synchronously, so a readStatus call that follows sees
     * the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322756.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("STATUS", newStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * The STATUS extra is always set from the current field; the filename and playlist id are
     * added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent iError = new Intent();
        iError.setAction(
                "com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322756.PlaylistManager.broadcast.ERROR");
        iError.addCategory(Intent.CATEGORY_DEFAULT);
        iError.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.STATUS",
                status.name());
        if (filename != null) {
            iError.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.FILENAME",
                    filename);
        }
        if (playlistId != null) {
            iError.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }
        broadcastManager.sendBroadcast(iError);
    }

}
