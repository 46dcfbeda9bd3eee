/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, reporting each
 * result through local broadcasts. Each phase is recorded by setStatus, both in a volatile field
 * and under "STATUS" in private SharedPreferences, so other components can poll it through
 * readStatus and the is* helpers. onHandleIntent dispatches LOAD, EXPAND and SAVE actions. EXPAND
 * and SAVE both work on the static currentPlaylist, which a successful load, expansion or
 * setCurrentPlaylist fills in, so one of those must come first. CANCEL is acted on in
 * onStartCommand on the main thread, which sets a flag and cancels the active loader or expander
 * that the worker checks afterwards.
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

public class Audio322762_PlaylistManager extends IntentService
{
	/**
	 * Last value passed to setStatus. broadcastError and the PLAYLIST_NOT_LOADED message read it,
	 * so they report whatever phase was set most recently. It is volatile because onStartCommand
	 * and onDestroy run on the main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Loader or saver of the latest load or save. onStartCommand and onDestroy reach it from the
	 * main thread to set its cancel mode.
	 */
	private volatile Playlist.PlaylistFile playlistLoader;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Static, so it is shared by every instance of the service. It is replaced by a successful
	 * load, a successful expansion or setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	
	public Audio322762_PlaylistManager()
	{
		super("Audio322762_PlaylistManager");
	}
	
	/**
	 * Sets a maximum age of 0, which loadPlaylist treats as "no age limit". Without this extra,
	 * onHandleIntent falls back to one day.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent result;
		
		result = new Intent("com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322762.PlaylistManager.action.LOAD", null, context, Audio322762_PlaylistManager.class);
		result.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.FILENAME", filename);
		result.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
		
		return result;
	}
	
	/**
	 * Returns a playlist only when the loader finished without being cancelled or failing, and the
	 * file's age is within the bound. Otherwise it returns null and sets NOT_FOUND, ERROR_LOADING
	 * or STALE. Example: with a maximum age of 86400000 and a file modified 90000000 ms before the
	 * call, age exceeds the maximum, so the result is STALE and null. A lastModified in the future
	 * gives a negative age, which is also STALE unless the maximum is 0 or less.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist result;
		long versionDate;
		PlaylistStatus problem;
		
		result = null;
		problem = null;
		
		playlistLoader = new Playlist.PlaylistFile();
		
		if (playlistLoader != null)
		{
			try
			{
				// Taken before the load, so the time spent loading does not count toward the
				// file's age.
				long time = System.currentTimeMillis();
				
				playlistLoader.load(this, filename);
				
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
				{
					versionDate = playlistLoader.lastModified;
					
					long age = time - versionDate;
					
					if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs))
					{
						result = playlistLoader.createPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService is told of the playlist before onHandleIntent stores it as
						// current and broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(result);
					}
					else
					{
						problem = PlaylistStatus.STALE;
					}
				}
				else if (playlistLoader.hasFailed())
				{
					problem = PlaylistStatus.ERROR_LOADING;
				}
			}
			catch (FileNotFoundException e)
			{
				problem = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				problem = PlaylistStatus.ERROR_LOADING;
			}
			
			// Leaves status at LOADING when the loader reports cancelled without throwing.
			if (problem != null)
			{
				setStatus(problem);
			}
		}
		
		return result;
	}
	
	/**
	 * Reads the persisted status so that callers outside the service can see it. It returns
	 * UNKNOWN when no status has ever been stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result;
		SharedPreferences sp;
		
		result = PlaylistStatus.UNKNOWN;
		
		sp = context.getSharedPreferences("com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322762.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null)
		{
			if (sp.contains("STATUS"))
			{
				// The stored text is the enum constant name written by setStatus, converted back
				// with valueOf.
				result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return result;
	}
	
	public static String getActionPrefix()
	{
		return "com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322762.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename skips the save and goes straight to ERROR_SAVING
	 * plus an ERROR broadcast. On success the status becomes SAVED and PLAYLIST_SAVED is broadcast
	 * with the filename. An IOException also ends in ERROR_SAVING and an ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		PlaylistStatus problem;
		Intent message;
		
		problem = null;
		
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			
			playlistLoader = new Playlist.PlaylistFile(playlist);
			
			if (playlistLoader != null)
			{
				try
				{
					playlistLoader.save(this, filename);
					
					setStatus(PlaylistStatus.SAVED);
					
					message = new Intent();
					message.setAction("com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322762.PlaylistManager.broadcast.PLAYLIST_SAVED");
					message.addCategory(Intent.CATEGORY_DEFAULT);
					message.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.FILENAME", filename);
					
					broadcastManager.sendBroadcast(message);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					problem = PlaylistStatus.ERROR_SAVING;
				}
			}
		}
		else
		{
			problem = PlaylistStatus.ERROR_SAVING;
		}
		
		if (problem != null)
		{
			setStatus(problem);
			
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Uses commit rather than apply, so the new status is written synchronously and readStatus
	 * sees it as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		SharedPreferences sp;
		SharedPreferences.Editor editor;
		
		this.status = status;
		
		sp = getSharedPreferences("com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322762.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null)
		{
			editor = sp.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The broadcast carries the current status name, so each caller sets the specific failure
	 * status before calling this. The filename and playlist id extras are added only when they are
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent result;
		
		result = new Intent();
		result.setAction("com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322762.PlaylistManager.broadcast.ERROR");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null)
		{
			result.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.FILENAME", filename);
		}
		
		if (playlistId != null)
		{
			result.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		broadcastManager.sendBroadcast(result);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status;
		
		status = readStatus(context);
		
		// EXPANDING counts as loading here.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status;
		
		status = readStatus(context);
		
		// EXPANDING counts as saving here as well.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// onCreate runs before any intent is handled, so every method that broadcasts depends on
		// this assignment.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// The loader is cancelled only when the status is not SAVING, so a save that is in
		// progress is not cancelled here. A pending or running expander is always cancelled.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving()))
		{
			playlistLoader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
		}
		
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		String action;
		Intent message;
		String filename;
		String playlistId;
		long maxAgeMillisecs;
		Playlist playlist;
		Playlist sourcePlaylist;
		int filesResId, titlesResId, descriptionsResId, trackTypesResId;
		String[] files, titles, descriptions, trackTypes;
		Resources resources;
		
		if (intent != null)
		{
			action = intent.getAction();
			
			if ("com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322762.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				filename = intent.getStringExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.FILENAME");
				
				// Defaults to 86400000 ms (24 × 60 × 60 × 1000, one day) when the intent carries
				// no maximum age.
				maxAgeMillisecs = intent.getLongExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				if (filename != null && !"".equals(filename))
				{
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					
					// The loaded result is discarded and CANCELLED_LOADING is reported if the
					// CANCEL flag was set, or if the loader or expander reports that it was
					// cancelled.
					if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled()))
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								message = new Intent();
								message.setAction("com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322762.PlaylistManager.broadcast.PLAYLIST_LOADED");
								message.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								
								message.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.FILENAME", filename);
								message.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								
								broadcastManager.sendBroadcast(message);
							}
						}
						else
						{
							message = new Intent();
							message.setAction("com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322762.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							message.addCategory(Intent.CATEGORY_DEFAULT);
							// Here the status is the problem loadPlaylist recorded: NOT_FOUND,
							// STALE or ERROR_LOADING.
							message.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.STATUS", status.name());
							message.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.FILENAME", filename);
							
							broadcastManager.sendBroadcast(message);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						broadcastError(filename, null);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					broadcastError(filename, null);
				}
			}
			else if ("com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322762.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				playlist = currentPlaylist;
				// Keeps the pre-expansion playlist.
				sourcePlaylist = playlist;
				
				if (playlist != null)
				{
					filesResId = intent.getIntExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResId = intent.getIntExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResId = intent.getIntExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesResId = intent.getIntExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					filename = intent.getStringExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.FILENAME");
					playlistId = playlist.id;
					
					// An empty filename turns the save off. A null filename still reads the extra,
					// and savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpand = "".equals(filename) ? false : intent.getBooleanExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					// A CANCEL that arrived before expansion starts ends the request here, without
					// building an expander.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, playlist.id);
						playlist = null;
						return;
					}
					else if (playlist != null)
					{
						resources = getResources();
						
						if (resources != null)
						{
							// The expander takes the id and title from the current playlist, then
							// its album, author, artwork and genre. The four string arrays named
							// by resource ids in the intent are passed to expand, and build
							// produces the new playlist.
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							
							if (playlistExpander != null)
							{
								files = resources.getStringArray(filesResId);
								titles = resources.getStringArray(titlesResId);
								descriptions = resources.getStringArray(descriptionsResId);
								trackTypes = resources.getStringArray(trackTypesResId);
								
								playlistExpander.album = playlist.album;
								playlistExpander.author = playlist.author;
								playlistExpander.artwork = playlist.artwork;
								playlistExpander.genre = playlist.genre;
								
								playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
							else
							{
								playlist = null;
							}
						}
						else
						{
							playlist = null;
						}
					}
					else
					{
						playlist = null;
					}
					
					// Cancellation is checked before success, so a cancelled expander reports
					// CANCELLED_EXPANDING even if build returned a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, playlistId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService is told of the expanded playlist before currentPlaylist is
						// replaced and PLAYLIST_EXPANDED is broadcast.
						AudioService.onPlaylistExpanded(playlist);
						
						if (playlist != null)
						{
							message = new Intent();
							message.setAction("com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322762.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							message.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							
							message.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							
							broadcastManager.sendBroadcast(message);
						}
						
						// The save runs on the same worker thread, so the status moves on from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpand)
						{
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, null);
				}
			}
			else if ("com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322762.PlaylistManager.action.SAVE".equals(action))
			{
				// Redundant with the status set inside savePlaylist, but it marks SAVING before
				// the extra is read.
				setStatus(PlaylistStatus.SAVING);
				
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322762.PlaylistManager.action.CANCEL".equals(action))
			{
				// The cancelling is done in onStartCommand()
			}
		}
	}
	
	/**
	 * This runs on the main thread as each intent arrives, so CANCEL takes effect at once instead
	 * of waiting in the queue behind the work it cancels. The CANCEL intent is still passed to
	 * super, which queues it, and onHandleIntent then ignores it. stopSelf leads to onDestroy,
	 * which repeats the cancel checks.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			if ("com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322762.PlaylistManager.action.CANCEL".equals(intent.getAction()))
			{
				cancelled = true;
				if (playlistLoader != null)
				{
					playlistLoader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
				}
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
