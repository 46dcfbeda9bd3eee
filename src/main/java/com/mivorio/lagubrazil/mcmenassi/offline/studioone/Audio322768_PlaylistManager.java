/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through app-local broadcasts. A successful load or expand becomes the
 * static current playlist, which later EXPAND and SAVE requests read. Each status change goes into
 * a field and into SharedPreferences, so other components can query it through the static helpers
 * without binding. A CANCEL intent is intercepted in onStartCommand on the main thread, before
 * queuing, and sets volatile flags that the worker checks after its long-running steps.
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

/**
 * This service loads, saves and expands playlists asynchronously
 */
public class Audio322768_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance and is shared with callers of
	 * getCurrentPlaylist; only a successful load or expand replaces it.
	 */
	private static Playlist playlist;
	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
	 * the main thread to cancel the file operation.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	/**
	 * Assigned on the worker just before expanding, so a CANCEL arriving mid-expansion can reach
	 * it.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only CANCEL sets this; nothing in this class resets it, so it stays true for the rest of
	 * this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last setStatus value; broadcastError and onDestroy read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Action and broadcast names are this prefix plus a suffix, for example prefix +
	 * "action.LOAD".
	 */
	public static String getActionPrefix() {
		return "com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322768.PlaylistManager.";
	}
	
	static Playlist getCurrentPlaylist() {
		return playlist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Audio322768_PlaylistManager.playlist = playlist;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
	 * the stored text names no constant.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322768.PlaylistManager", 0);
		if (prefs != null &&
				prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	/**
	 * Like the two helpers below, this reflects the latest setStatus call from any instance,
	 * because it reads the persisted value rather than the field.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStoredStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStoredStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStoredStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	public Audio322768_PlaylistManager() {
		// The name given to IntentService names its worker thread.
		super(Audio322768_PlaylistManager.class.getSimpleName());
	}
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	// Every broadcast this service sends goes through this manager, so only receivers inside
    	// the app get it.
    	broadcaster = LocalBroadcastManager.getInstance(this);
    }

	@Override
	public void onDestroy() {
		// A file operation is cancelled unless the status is SAVING, so a save still in progress
		// is left to finish.
		if (status != PlaylistStatus.SAVING && playlistFile != null &&
				(playlistFile.isLoading() || playlistFile.isSaving())) {
			playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
	    super.onDestroy();
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			// Actions other than LOAD, EXPAND and SAVE, CANCEL included, fall through and do
			// nothing here.
			if ((Audio322768_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				Playlist p;
				Intent broadcastIntent;
				String filename = intent.getStringExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.FILENAME");
				// With no extra the limit is 86,400,000 ms (24 hours); createLoadIntent passes 0,
				// which turns off the age check in loadPlaylist.
				long maxAgeMillis = intent.getLongExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);

				// A missing or empty filename skips loading and reports ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					p = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked only after loadPlaylist returns, so a load is
					// cancelled even if it produced a playlist.
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (p != null) {
							if (p != null) {
								broadcastIntent = new Intent();
								broadcastIntent.setAction(Audio322768_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before sending so receivers of PLAYLIST_LOADED can fetch
								// it through getCurrentPlaylist.
								Audio322768_PlaylistManager.setCurrentPlaylist(p);
								broadcastIntent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.FILENAME", filename);
								broadcastIntent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.PLAYLIST_ID", p.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
						} else {
							broadcastIntent = new Intent();
							broadcastIntent.setAction(Audio322768_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// status here is whatever loadPlaylist set: STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcastIntent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.FILENAME", filename);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ((Audio322768_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the shared playlist, so the whole expansion works on one object even
				// if another call replaces it.
				Playlist sourcePlaylist = playlist;
				Playlist expandedPlaylist = null;
				String pid = null;
				if (sourcePlaylist != null) {
					pid = sourcePlaylist.id;
					// A missing extra leaves 0, which is not a valid resource id, so
					// getStringArray below would throw.
					int filesResId = intent.getIntExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.FILENAME");
					// A null filename passes this test; savePlaylist later rejects it with
					// ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) &&
							intent.getBooleanExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					// A CANCEL received before expansion starts ends the request here, without
					// building the expander.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						expandedPlaylist = null;
						return;
					} else {
						if (sourcePlaylist != null) {
							Resources res = this.getResources();
							if (res != null) {
								expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
								if (expander != null) {
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);
									expander.author = sourcePlaylist.author;
									expander.album = sourcePlaylist.album;
									expander.artwork = sourcePlaylist.artwork;
									expander.genre = sourcePlaylist.genre;
									// Author, album, artwork and genre are copied from the source
									// before expanding, so the built playlist keeps them.
									expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// The expander's own flag records a cancel that arrived during expand; the
					// partial result is discarded.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pid);
					} else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// The service is told about expandedPlaylist, which also becomes the current playlist.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if (expandedPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(Audio322768_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								Audio322768_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
								broadcastIntent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
							// The save runs on the same worker thread after the EXPANDED
							// broadcast, so status moves on to SAVING and then to SAVED or
							// ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, pid);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, pid);
				}
			} else if ((Audio322768_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves the shared current playlist; when none exists, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(playlist, intent.getStringExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.FILENAME"));
			}
		}
	}
	
	/**
	 * commit writes synchronously, so getStoredStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322768.PlaylistManager", 0);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("STATUS", newStatus.name());
				ed.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra comes from the field, so each caller runs setStatus first to give the error
	 * its cause.
	 */
	private void broadcastError(String filename, String pid) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Audio322768_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.FILENAME", filename);
		}
		if (pid != null) {
			broadcastIntent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.PLAYLIST_ID", pid);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist p = null;
		// Kept in the field so CANCEL or onDestroy can set its cancelMode while load blocks.
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// The time is taken before loading, so a slow load does not make the file look
				// older.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
					long age = now - playlistFile.lastModified;
					// Example: limit 86,400,000 and lastModified 90,000,000 ms ago gives age above
					// the limit, so STALE and null. A negative age, meaning a modification time in
					// the future, is also STALE. A limit of 0 or less accepts any age.
					if ((maxAgeMillis > 0) && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// FRESH is set and AudioService notified only here; a cancel without
						// failure leaves status at LOADING for the caller to handle.
						p = playlistFile.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(p);
					}
				} else if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fne) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	private void savePlaylist(Playlist p, String filename) {
		Intent broadcastIntent;
		// A null playlist, or a null or empty filename, is reported as ERROR_SAVING without
		// touching any file.
		if (p == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Set to SAVING just before, so onDestroy leaves this file operation uncancelled.
			playlistFile = new Playlist.PlaylistFile(p);
			if (playlistFile != null) {
				try {
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastIntent = new Intent();
					broadcastIntent.setAction(Audio322768_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread while the worker may be busy, so CANCEL takes effect at once
		// instead of waiting in the queue behind the work it should stop.
		if ((intent != null) && (Audio322768_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still queued here, but onHandleIntent has no branch for it.
		return super.onStartCommand(intent, flags, startId);
	}

	/*
	 * Return an intent to load a playlist from a file
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(Audio322768_PlaylistManager.getActionPrefix() + "action.LOAD", null, context, Audio322768_PlaylistManager.class);
		i.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.FILENAME", filename);
		// A maximum age of 0 makes loadPlaylist accept the file however old it is.
		i.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return i;
	}

}
