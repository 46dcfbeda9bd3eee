/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread as action intents
 * arrive, and reports each outcome as a local broadcast. Every step records a PlaylistStatus both
 * in a volatile field and in shared preferences, so the static helpers such as getStatus and
 * isLoadingOrExpanding can read progress from any context. The working playlist lives in a static
 * field shared by all instances: a successful load or setCurrentPlaylist fills it, expand reads
 * and replaces it, and save writes it out, so expand and save fail without it. Cancel intents are
 * handled in onStartCommand on the main thread, which flags the live PlaylistFile or
 * PlaylistExpander and stops the service.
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

public class Audio322749_PlaylistManager extends IntentService {

	/**
	 * Actions and broadcasts use this prefix, but the extras use EXTRA_PREFIX, which lacks the
	 * Audio322749 segment, so receivers must use the extra constants rather than build keys from
	 * getActionPrefix.
	 */
	private static final String PREFIX = "com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322749.PlaylistManager.";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	
	/**
	 * Set on the main thread by onStartCommand and read on the worker thread in onHandleIntent; it
	 * is never reset for the life of this instance.
	 */
	private volatile boolean cancelled;

	public static final String ERROR_BROADCAST = PREFIX + "broadcast.ERROR";
	public static final String PLAYLIST_EXPANDED_BROADCAST = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_LOADED_BROADCAST = PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED_BROADCAST = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_SAVED_BROADCAST = PREFIX + "broadcast.PLAYLIST_SAVED";
	
	public static final String EXTRA_PREFIX = "com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	
	private static final String SHARED_PREFS_NAME = "com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322749.PlaylistManager";
	private static final String SHARED_PREFS_STATUS = "STATUS";

	/**
	 * Static, so it outlives onDestroy and is seen by later service instances.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Mirrors the last value written by setStatus; broadcastError and the not-loaded broadcast
	 * send its name as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Replaced on each load or save; volatile so onStartCommand and onDestroy on the main thread
	 * see the current one.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	
	private volatile Playlist.PlaylistExpander playlistExpander;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, whereas a load intent without
	 * this extra gets the one-day default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio322749_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns a playlist only when the file loaded, was not cancelled and is fresh enough;
	 * otherwise it returns null after setting STALE, NOT_FOUND or ERROR_LOADING, or sets nothing
	 * when cancelled and leaves that to the caller.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					long lastModified = playlistFile.lastModified; 
					long ageInMilliSecs = now - lastModified;
					// Example: with a max age of 86400000 and a file written two days ago, the age
					// is 172800000, so the status is STALE and null is returned. A negative age,
					// meaning a modification time ahead of the clock, is also stale.
					if ((maxAgeMilliSecs > 0L) && ((ageInMilliSecs < 0L) || (ageInMilliSecs > maxAgeMilliSecs))){
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistFile.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent stores the playlist in
						// currentPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the persisted status, giving UNKNOWN when none was stored; valueOf throws
	 * IllegalArgumentException if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFS_NAME, 0);
		if (preferences != null) {
			if (preferences.contains(SHARED_PREFS_STATUS)) {
				String savedStatus = preferences.getString(SHARED_PREFS_STATUS, PlaylistStatus.UNKNOWN.name());				
				status = PlaylistStatus.valueOf(savedStatus);
			}
		}
		return status;
	}

	public static String getActionPrefix() {
		return PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
	 * error broadcast; only a completed save gives SAVED and PLAYLIST_SAVED_BROADCAST.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean savedOK = false;
		
		if ((playlist != null) && (filename != null) && !("".equals(filename))) {

			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile == null) {
				return;
			} else {
				try {
					playlistFile.save(this, filename);
					// Playlist was saved successfully!
					savedOK = true;
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(PLAYLIST_SAVED_BROADCAST);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!savedOK) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read shared preferences, so a status written before the service stopped stays
	 * visible until the next setStatus.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	public Audio322749_PlaylistManager() {
		super("Audio322749_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, which the framework makes ready before any
		// onHandleIntent call.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the file is not told to cancel; in any other state a loading or saving
		// file is.
		if ((status != PlaylistStatus.SAVING) && (playlistFile != null)) {
			if (playlistFile.isLoading() || playlistFile.isSaving()) {
				playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is persisted before the filename is checked, so observers see it even when
			// the request is rejected at once.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// defaults to one day
			final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if ((filename == null) || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
			// Any cancel flag overrides whatever status loadPlaylist set; the expander checked
			// here may be left from an earlier expand in this instance.
			if (cancelled || ((playlistFile != null) && playlistFile.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// A null result covers STALE, NOT_FOUND and ERROR_LOADING, and EXTRA_STATUS tells
			// receivers which one applied.
			if (playlist == null) {

				Intent notLoadedIntent = new Intent();
				notLoadedIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
				notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(notLoadedIntent);

				return;
			}
			if (playlist != null) {
					
				Intent loadedIntent = new Intent();
				loadedIntent.setAction(PLAYLIST_LOADED_BROADCAST);
				loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = playlist;
				loadedIntent.putExtra(EXTRA_FILENAME, filename);
				loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				localBroadcastManager.sendBroadcast(loadedIntent);
			} 
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist rawPlaylist = currentPlaylist; 
			if (rawPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String rawPlaylistId = rawPlaylist.id;

			// The four extras are resource ids of string arrays read below; a missing extra gives
			// 0.
			int fileArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titleArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypeArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Only an empty filename disables saving here; a null filename with the flag true
			// passes, and savePlaylist then rejects it, ending in ERROR_SAVING.
			boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			Playlist expandedPlaylist = null;
			// Cancellation is checked before the resources are read so that a cancelled request
			// does no expansion work.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, rawPlaylist.id);
				expandedPlaylist = null;
				return;
			} else if (rawPlaylist != null) {
				Resources res = getResources();
				expandedPlaylist = null;
				if (res != null) {
					playlistExpander = new Playlist.PlaylistExpander(rawPlaylist.id, rawPlaylist.title);
					if (playlistExpander != null) {
						String[] files = res.getStringArray(fileArrayId);
						String[] titles = res.getStringArray(titleArrayId);
						String[] descriptions = res.getStringArray(descriptionArrayId);
						String[] trackTypes = res.getStringArray(trackTypeArrayId);
						
						// The expanded playlist carries the raw playlist's metadata, since the
						// expander is built only from its id and title.
						playlistExpander.author = rawPlaylist.author;
						playlistExpander.album = rawPlaylist.album;
						playlistExpander.artwork = rawPlaylist.artwork;
						playlistExpander.genre = rawPlaylist.genre;

						expandedPlaylist =
							playlistExpander
								.expand(files, titles, descriptions, trackTypes)
								.build();
					}
				}	
			}
			// A cancel that lands during expansion overrides any result, and the raw id goes into
			// the error broadcast.
			if ((playlistExpander != null) && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, rawPlaylistId);
				return;
			}
			// Order here: status EXPANDED, AudioService told, currentPlaylist replaced and
			// broadcast, then an optional save that moves the status on to SAVING and then SAVED
			// or ERROR_SAVING.
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// Passes the expanded playlist, which also replaces currentPlaylist just below.
				AudioService.onPlaylistExpanded(expandedPlaylist);

				if (expandedPlaylist != null) {
					Intent expandedIntent = new Intent();
					expandedIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					localBroadcastManager.sendBroadcast(expandedIntent);
				}
				
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, rawPlaylistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever is current; a null playlist becomes ERROR_SAVING inside savePlaylist.
			final Playlist playlist = currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);

			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}
	
	/**
	 * commit writes the preferences synchronously, so the new status is stored before any
	 * following broadcast and readable by the static helpers.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences preferences = getSharedPreferences(SHARED_PREFS_NAME, 0);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(SHARED_PREFS_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the name of the status field, so callers set the status first; filename and playlist
	 * id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Runs on the main thread while a load or expand may be running on the worker thread,
			// so it flags the shared file and expander directly instead of waiting in the intent
			// queue.
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (playlistFile != null) {
					playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
