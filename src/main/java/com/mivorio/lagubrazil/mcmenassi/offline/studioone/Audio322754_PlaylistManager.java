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

/**
 * Background service that loads, expands and saves a single in-memory playlist, one request at a
 * time on the IntentService worker thread. Progress is reported as LocalBroadcastManager
 * broadcasts and mirrored into shared preferences so other components can poll it.
 */
public class Audio322754_PlaylistManager extends IntentService {
    /**
     * Extra keys use a different prefix from broadcasts and actions, so getKeyPrefix does not
     * cover them.
     */
    private static final String EXTRA_KEY_PREFIX =
            "com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.";

    private static final String BROADCAST_KEY_PREFIX =
            "com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322754.PlaylistManager.";

    /**
     * Returns the prefix for PlaylistManager broadcasts and actions.
     *
     * @return Prefix for broadcasts and actions
     */
    public static String getKeyPrefix() {
        return BROADCAST_KEY_PREFIX;
    }

    /**
     * Broadcast when a playlist has been successfully loaded.
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_KEY_PREFIX + "broadcast.PLAYLIST_LOADED";

    /**
     * Broadcast when a playlist could not be successfully loaded.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_KEY_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Broadcast when a playlist has been successfully expanded.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_KEY_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Broadcast when a playlist has been successfully saved.
     */
    public static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_KEY_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Broadcast when an error occurred while loading, expanding or saving a playlist.
     */
    public static final String BROADCAST_ERROR =
            BROADCAST_KEY_PREFIX + "broadcast.ERROR";

    /**
     * Extra key for the file name or resource name associated with a LOAD request
     * or the file name the playlist was last saved as.
     */
    public static final String EXTRA_FILENAME =
            EXTRA_KEY_PREFIX + "FILENAME";

    /**
     * Extra key for the PlaylistStatus value associated with a request.
     */
    public static final String EXTRA_STATUS =
            EXTRA_KEY_PREFIX + "STATUS";

    /**
     * Extra key for the playlist ID associated with a request.
     */
    public static final String EXTRA_PLAYLIST_ID =
            EXTRA_KEY_PREFIX + "PLAYLIST_ID";

    /**
     * Extra key for the max age, in milliseconds, allowed for the data of a loaded playlist.
     * If the playlist was created more than this many milliseconds ago the load will fail and
     * the status will be set to STALE.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_KEY_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * Extra key for indicating if the playlist should be saved once expansion has finished.
     * The playlist will be saved using the filename specified by EXTRA_FILENAME.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_KEY_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Extra key for the resource ID of the string array containing the track file names
     * used to expand the playlist.
     */
    public static final String EXTRA_FILES_RES_ID =
            EXTRA_KEY_PREFIX + "FILES_RES_ID";

    /**
     * Extra key for the resource ID of the string array containing the track titles
     * used to expand the playlist.
     */
    public static final String EXTRA_TITLES_RES_ID =
            EXTRA_KEY_PREFIX + "TITLES_RES_ID";

    /**
     * Extra key for the resource ID of the string array containing the track descriptions
     * used to expand the playlist.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_KEY_PREFIX + "DESCRIPTIONS_RES_ID";

    /**
     * Extra key for the resource ID of the string array containing the track types
     * used to expand the playlist.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_KEY_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * Action used to instruct the PlayistManager service to load a playlist.
     */
    public static final String ACTION_LOAD =
            BROADCAST_KEY_PREFIX + "action.LOAD";

    /**
     * Action used to instruct the PlayistManager service to asynchronously expand the
     * playlist currently stored in memory.
     */
    public static final String ACTION_EXPAND =
            BROADCAST_KEY_PREFIX + "action.EXPAND";

    /**
     * Action used to instruct the PlayistManager service to asynchronously save the
     * playlist currently stored in memory.
     */
    public static final String ACTION_SAVE =
            BROADCAST_KEY_PREFIX + "action.SAVE";

    /**
     * Action used to cancel any current operation.
     */
    public static final String ACTION_CANCEL =
            BROADCAST_KEY_PREFIX + "action.CANCEL";

    /**
     * Static so the playlist outlives each service instance; IntentService stops itself once its
     * queue is empty.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcastManager;

    // Ensure that changes to status are not cached even if the service is called from multiple threads
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
     * hence volatile.
     */
    private volatile Playlist.PlaylistFile loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Once set it is never reset on this instance, so every later request queued to the same
     * instance is treated as cancelled.
     */
    private volatile boolean cancelled = false;

    /**
     * Checks whether the playlist is being expanded.
     *
     * @param context Calling context
     *
     * @return Whether the playlist is being expanded
     */
    static boolean isExpanding(ContextWrapper context) {
        return PlaylistStatus.EXPANDING == readStatus(context);
    }

    /**
     * Checks whether the playlist is being loaded.
     *
     * @param context Calling context
     *
     * @return Whether the playlist is being loaded
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        // EXPANDING counts as loading because a load is only complete once the playlist has been
        // expanded.
        return PlaylistStatus.LOADING == status ||
                PlaylistStatus.EXPANDING == status;
    }

    /**
     * Checks whether the playlist is being saved.
     *
     * @param context Calling context
     *
     * @return Whether the playlist is being saved
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        // EXPANDING also counts as saving because an expansion may end with a save when
        // EXTRA_SAVE_AFTER_EXPANDING is set.
        return PlaylistStatus.SAVING == status ||
                PlaylistStatus.EXPANDING == status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Intent createLoadIntent(Context context, String resFileOrUri) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio322754_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, resFileOrUri);

        // A max age of zero disables the staleness check
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Reads the status from shared preferences rather than the service field, so callers get a
     * value without holding a service instance. Returns UNKNOWN if nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(
                "com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322754.PlaylistManager",
                Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws if the stored string no longer names a PlaylistStatus constant.
            ret = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }

        return ret;
    }

    public Audio322754_PlaylistManager() {
        super("Audio322754_PlaylistManager");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // Cancel is handled here on the main thread because onHandleIntent runs requests in
            // sequence, and a queued CANCEL would only run after the work it is meant to stop.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stopping the service triggers onDestroy, which cancels any loader or expander
                // that is still running.
                stopSelf();
            }
        }

        // The intent is still passed on to be queued, so onHandleIntent also receives CANCEL and
        // ignores it there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Save operations are not cancelled when the service is destroyed
        if (PlaylistStatus.SAVING != status) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is missing, the maximum age defaults to one day: 24 × 60 × 60 ×
                // 1000 = 86,400,000 ms.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        24L * 60L * 60L * 1000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);

                    // Any of the three cancellation flags turns a finished load into
                    // CANCELLED_LOADING, even if a playlist was returned.
                    if (!cancelled && !(loader != null && loader.isCancelled()) &&
                            !(expander != null && expander.isCancelled())) {

                        if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = loadedPlaylist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

                                broadcastManager.sendBroadcast(broadcast);
                            }
                        } else {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // status here is whatever loadPlaylist set, such as STALE, NOT_FOUND
                            // or ERROR_LOADING, so receivers can tell apart the reasons for
                            // failure.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);

                            // Report the status and file name of the playlist that is not available
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes a local copy so that a replacement of the static field during expansion
                // does not change the playlist being worked on.
                Playlist targetPlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                String playlistId = null;

                if (targetPlaylist != null) {
                    playlistId = targetPlaylist.id;
                    // A missing resource ID defaults to 0, and getStringArray throws
                    // Resources.NotFoundException for it, so all four extras must be supplied.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving is skipped only for an empty filename. A null filename still allows
                    // the save, which then fails in savePlaylist with ERROR_SAVING.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, targetPlaylist.id);
                        return;
                    } else {
                        if (targetPlaylist != null) {
                            Resources res = getResources();

                            if (res != null) {
                                expander = new Playlist.PlaylistExpander(targetPlaylist.id,
                                        targetPlaylist.title);

                                if (expander != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descs = res.getStringArray(descsResId);
                                    String[] types = res.getStringArray(typesResId);

                                    expander.album = targetPlaylist.album;
                                    expander.author = targetPlaylist.author;
                                    expander.artwork = targetPlaylist.artwork;
                                    expander.genre = targetPlaylist.genre;

                                    expandedPlaylist = expander.expand(files, titles,
                                            descs, types).build();
                                }
                            }
                        }
                    }

                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The audio service is notified with the expanded result.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced only after a successful,
                            // uncancelled expansion.
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                            broadcastManager.sendBroadcast(broadcast);
                        }

                        if (save) {
                            // The expanded playlist is saved only after the EXPANDED broadcast has
                            // been sent, so receivers see the expansion first and SAVED or an
                            // error afterwards.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist targetPlaylist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(targetPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Attempts to load the playlist with the specified file name or URI.
     *
     * @param fileOrUri        File or URI to load
     * @param maxAgeMilliSecs  Maximum allowed age of the playlist data, zero for no limit
     *
     * @return The loaded playlist or null
     */
    private Playlist loadPlaylist(String fileOrUri, long maxAgeMilliSecs) {
        Playlist ret = null;

        loader = new Playlist.PlaylistFile();

        if (loader != null) {
            try {
                // The time is taken before the load, so a slow load does not make the data look
                // older than it is.
                long currentTime = System.currentTimeMillis();

                loader.load(this, fileOrUri);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = currentTime - loader.lastModified;

                    // Zero or a negative value disables the age check. A timestamp in the future
                    // (age < 0) is treated as stale. For example, with the default one-day limit,
                    // data written 25 hours ago gives an age of 90,000,000 ms, which exceeds
                    // 86,400,000 ms and results in STALE.
                    if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        ret = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(ret);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // This catch must stay ahead of the IOException catch, because
                // FileNotFoundException is a subclass of IOException; a missing file is reported
                // as NOT_FOUND instead of a general load error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return ret;
    }

    /**
     * Attempts to save the playlist passed as a parameter to the given file. When done
     * saving the playlist manager broadcasts a message using BROADCAST_PLAYLIST_SAVED set as
     * the action for the broadcast intent.
     *
     * @param playlistToSave    Playlist to be saved
     * @param filename          Filename to use for saving the playlist
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        if (playlistToSave == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Reusing the loader field lets onStartCommand's cancel reach the save. onDestroy
            // leaves it alone while the status is SAVING.
            loader = new Playlist.PlaylistFile(playlistToSave);

            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(broadcast);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Sets the status of the PlaylistManager and stores it under the "STATUS" key
     * in shared preferences, where it can be read using readStatus.
     *
     * @param status Status to set
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set before the preferences write, so broadcastError always reports this
        // status.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322754.PlaylistManager",
                Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();

            if (edit != null) {
                edit.putString("STATUS", status.name());
                // commit writes synchronously, so readStatus called from another component
                // immediately after sees the new value.
                edit.commit();
            }
        }
    }

    /**
     * Broadcasts an error corresponding to the status being broadcast with
     * an action set to BROADCAST_ERROR.
     *
     * @param filename Name of the file associated with the error or null
     *
     * @param playlistId ID of the playlist associated with the error or null
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers have to call setStatus before this, because the broadcast carries the current
        // status field.
        broadcast.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcast);
    }
}
