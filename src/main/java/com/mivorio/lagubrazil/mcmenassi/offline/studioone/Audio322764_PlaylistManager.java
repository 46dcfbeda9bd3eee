/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A LOAD request reads a playlist file and checks
 * its age; EXPAND turns the current playlist plus four string-array resources into a built
 * playlist; SAVE writes the current playlist to a file. Every step records a PlaylistStatus both
 * in a field and in private SharedPreferences, so the static query methods can read it without an
 * instance. The static currentPlaylist is the playlist that later EXPAND and SAVE requests work
 * on, and a successful LOAD or EXPAND replaces it. A CANCEL request is acted on in onStartCommand
 * on the main thread, which flags the service and cancels the running tasks.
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

public class Audio322764_PlaylistManager extends IntentService {
	
	/**
	 * Shared by every action and broadcast name below, so a receiver can match all of them through
	 * getActionPrefix.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322764.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";

	// Посылается при загрузке плейлиста
	private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";
	/**
	 * Sent when LOAD finishes without a playlist, carrying the status that explains why, such as
	 * STALE, NOT_FOUND or ERROR_LOADING.
	 */
	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
	// Посылается при формировании плейлиста
	private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";
	// Посылается при сохранении плейлиста
	private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";
	// Посылается, когда при загрузке, формировании или сохранении плейлиста возникает ошибка
    private static final String ACTION_ERROR = ACTION_PREFIX+"broadcast.ERROR";
    
    /**
     * Extra keys are public so that callers can fill request intents and read broadcasts; they use
     * a different prefix from the action names.
     */
    public static final String EXTRA_FILENAME = "com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.STATUS";
	
    /**
     * The file and key under which setStatus persists the last status name.
     */
    private static final String PREFS_NAME = "com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322764.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    
    /**
     * Returns UNKNOWN when nothing has been stored; otherwise it maps the stored name back to the
     * enum, so the stored string must be a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS) ) {
			result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
    }
    
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    
    // Плейлист, который сейчас активен
	private static Playlist currentPlaylist;
	
	// Текущие выполняемые задачи
	private volatile Playlist.PlaylistFile loadTask;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread, and each side reads what the other writes.
	 */
	private volatile Playlist.PlaylistExpander expandTask;
	
 	// Текущий статус сервиса
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set only by a CANCEL request. Nothing in this class clears it, so it stays set for the rest
	 * of this instance's life.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Assigned in onCreate, so every broadcast helper depends on onCreate having run.
	 */
	private LocalBroadcastManager broadcastManager;
    
    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio322764_PlaylistManager() {
        super("Audio322764_PlaylistManager");
    }
    
    /**
     * A max age of 0 turns off the freshness check in loadPlaylist. When the extra is absent,
     * onHandleIntent uses a one-day default instead.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio322764_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
	/**
	 * Returns the playlist only when the file was read, was not cancelled or failed, and passed
	 * any age check. Otherwise it returns null and leaves the reason in status. A cancelled read
	 * leaves status at LOADING, and onHandleIntent handles that case.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		
		// Загружаем плейлист из файла
		this.loadTask = new Playlist.PlaylistFile();
		if (loadTask != null) {
			try {
				// Если указан файл, пытаемся его прочитать для начала
				long timestamp = System.currentTimeMillis();
				loadTask.load(this, filename);
				
				if( !loadTask.isCancelled() && !loadTask.hasFailed() ) { // Чтение прошло успешно
					// Предикат возраста плейлиста - свежий или устарел
					boolean isFresh;
					
					if (maxAgeMillisecs > 0) {
						long age = timestamp - loadTask.lastModified;
						// Example: with a max age of 86,400,000 ms and a file modified 90,000,000
						// ms earlier, age exceeds the limit and the result is STALE. A negative
						// age, meaning a modification time in the future, also counts as not
						// fresh.
						isFresh = age >= 0 && age <= maxAgeMillisecs;
						// Если возраст неизвестен или превосходит максимально допустимый и при этом
						// указано, что плейлист должен загрузиться только в случае, если он свежий,
						// считаем, что он недоступен
						if (!isFresh) {
							setStatus(PlaylistStatus.STALE);
							return null;
						}
					}
					
					// Считываем плейлист
					result = loadTask.createPlaylist(this);
					// FRESH is also set when maxAgeMillisecs is 0 or less and no age check ran.
					setStatus(PlaylistStatus.FRESH);
					// The audio service is told about the playlist before onHandleIntent sends the
					// LOADED broadcast.
					AudioService.onPlaylistLoaded(result);
				} else if (loadTask.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Файл плейлиста не найден
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// Ошибка ввода-вывода
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}

	static void setCurrentPlaylist(Playlist playlist) {
	    currentPlaylist = playlist;
	}

    /**
     * A null playlist, a null or empty filename, or an IOException all reach the shared error path
     * at the end: ERROR_SAVING and an error broadcast. Only a completed save returns early with
     * SAVED and a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null 
                && !"".equals(filename) ) 
        {
            // SAVING makes onDestroy leave this task running rather than cancel it.
            setStatus(PlaylistStatus.SAVING);
            loadTask = new Playlist.PlaylistFile(playlist);
            if (loadTask == null) {
                return;
            }
            try {
                // Если указан файл, пытаемся его сохранить
                loadTask.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                
                Intent intent = new Intent();
                intent.setAction(ACTION_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                // Ошибка ввода-вывода
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the field and the stored preference in step. commit() writes synchronously, so
     * readStatus sees the new value before any following broadcast is sent.
     */
    private void setStatus(PlaylistStatus aStatus) {
        status = aStatus;
        
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(PREF_STATUS, aStatus.name() );
                ed.commit();
            }
        }
    }

    /**
     * Puts the current status field into the intent, so callers must call setStatus before calling
     * this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent result = new Intent();
        result.setAction(ACTION_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        
        result.putExtra(EXTRA_STATUS, status.name() );
        if (filename != null) {
        	result.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(result);
    }
    
    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
    /**
     * The static checks read the persisted status, not the field, so they work from any Context
     * without a service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading here and also as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING 
				|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING 
				|| status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancels a load or save in progress unless the status is SAVING, so a save is allowed to
	 * finish. A running or pending expansion is always cancelled.
	 */
	@Override
    public void onDestroy() {
    	// Нужно выполнить каскадную отмену
		
		if (status != PlaylistStatus.SAVING
            && loadTask != null
            && (loadTask.isLoading() || loadTask.isSaving()) )
    	{
	    	loadTask.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
    	}
    	
    	if (expandTask != null ) {
    	    if (expandTask.isRunning() || expandTask.isPending()) {
    	        expandTask.cancel();
    	    }
    	}
    	
    	super.onDestroy();
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
		    // Действие, которое нужно выполнить
		    String action = intent.getAction();
		    if (ACTION_LOAD.equals(action)) {
		        setStatus(PlaylistStatus.LOADING);
		        final String filename = intent.getStringExtra(EXTRA_FILENAME);
		        // The literal works out to 86,400,000 ms, one day. It applies only when the intent
		        // has no max-age extra.
		        final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000 /* 1 day */ );
		        if (filename == null || "".equals(filename)) {
		            setStatus(PlaylistStatus.ERROR_LOADING);
		            broadcastError(filename, null);
		            return;
		        }
		        // The cancellation check that follows takes priority over the load outcome, even
		        // when a playlist was read.
		        final Playlist loaded = loadPlaylist(filename, maxAgeMillisecs);
		        if(cancelled 
		                || loadTask != null && loadTask.isCancelled()
		                || expandTask != null && expandTask.isCancelled()) 
		        {
		            setStatus(PlaylistStatus.CANCELLED_LOADING);
		            broadcastError(filename, null);
		            return;
		        }
		        if (loaded != null) {
			        Playlist playlist = loaded; 
		        	if (playlist != null) {
				    	// По завершении работы над плейлистом отправляем 
				    	// широковещательное намерение с уведомлением о его завершении
				    	Intent result = new Intent();
				    	result.setAction(ACTION_PLAYLIST_LOADED);
				    	result.addCategory(Intent.CATEGORY_DEFAULT);
				    	
				    	// A successful load replaces the shared playlist before the broadcast goes
				    	// out, so receivers can call getCurrentPlaylist at once.
				    	currentPlaylist = playlist;
				    	result.putExtra(EXTRA_FILENAME, filename);
				    	result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				    	broadcastManager.sendBroadcast(result);
		        	}
		        } else {
			    	Intent result = new Intent();
			    	result.setAction(ACTION_PLAYLIST_NOT_LOADED);
			    	result.addCategory(Intent.CATEGORY_DEFAULT);
			    	
			    	// The status here is whatever loadPlaylist left, which tells receivers why no
			    	// playlist came back.
			    	result.putExtra(EXTRA_STATUS, status.name() );
			    	result.putExtra(EXTRA_FILENAME, filename);
			    	
			    	broadcastManager.sendBroadcast(result);
		        }
		    } else if (ACTION_EXPAND.equals(action)) {
		    	setStatus(PlaylistStatus.EXPANDING);
		        Playlist result = null;
		        
		        String playlistId = null;
		        // Expansion starts from the shared playlist. Without one, the request ends with
		        // ERROR_EXPANDING and a null playlist id.
		        Playlist playlist = currentPlaylist;
		        if (playlist != null) {
		        	playlistId = playlist.id;
			        
				    final Resources resources = getResources();
				    // A missing extra defaults to 0, and getStringArray then throws
				    // Resources.NotFoundException, which is not caught here.
				    final int filesResId = 
				    		intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				    final int titleResId = 
				    		intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				    final int descriptionsResId = 
				    		intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				    final int trackTypesResId = 
				    		intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				    final String filename = 
				    		intent.getStringExtra(EXTRA_FILENAME);
				    // A null filename still makes this true when the flag is set. savePlaylist
				    // then rejects it with ERROR_SAVING.
				    final boolean saveAfterExpanding = !"".equals(filename) &&
				    		intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				    
			    	if (cancelled) {
			    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			            broadcastError(null, playlist.id);
			            return;
			    	} else if (playlist != null && resources != null) {
			    		// Id, title, author, artwork, album and genre are carried over, and the
			    		// tracks come from the four resource arrays.
			    		expandTask = new Playlist.PlaylistExpander(
				        		playlist.id, playlist.title);
			    		if (expandTask != null) {
					        // Переносим свойства плейлиста в задачу формирования
			    			expandTask.author = playlist.author;
			    			expandTask.artwork = playlist.artwork;
			    			expandTask.album = playlist.album;
			    			expandTask.genre = playlist.genre;

	    					String[] files = 
    							resources.getStringArray(filesResId); 
	    					String[] titles = 
    							resources.getStringArray(titleResId); 
	    					String[] descriptions = 
		        					resources.getStringArray(descriptionsResId); 
					    	String[] trackTypesAbbr = 
		    						resources.getStringArray(trackTypesResId); 
					        
				        	result = expandTask.expand(files, titles, descriptions, trackTypesAbbr ).build();
			    		}
			    	}

			        // A cancelled expander turns any result into CANCELLED_EXPANDING. A null
			        // expander or one that was not cancelled falls through to the result check.
			        if (this.expandTask == null || !this.expandTask.isCancelled()) {
				    	if (result != null) {
				    		setStatus(PlaylistStatus.EXPANDED);
				    		
				    		// Сообщаем аудио-сервису, что плейлист сформирован
				    		AudioService.onPlaylistExpanded(result);
				    		
				    		if (result != null) {
						    	// По завершении работы над плейлистом отправляем 
						    	// широковещательное намерение с уведомлением о его завершении
						    	Intent resultIntent = new Intent();
						    	resultIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						    	resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    	
				    	        currentPlaylist = result;
				    	        resultIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
				    	        broadcastManager.sendBroadcast(resultIntent);
				    		}
				    		// Если запрошено, делаем автосохранение
				    		if (saveAfterExpanding) {
				    			savePlaylist(result, filename);
				    		}
				    	} else {
				    		setStatus(PlaylistStatus.ERROR_EXPANDING);
				            broadcastError(null, playlistId);
				    	}
			        } else {
			    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			            broadcastError(null, playlistId);
			        }
		    	} else {
		    		setStatus(PlaylistStatus.ERROR_EXPANDING);
		            broadcastError(null, playlistId);
		        }
		    } else if (ACTION_SAVE.equals(action) ) {
		    	setStatus(PlaylistStatus.SAVING);
		    	Playlist playlist = currentPlaylist;
		    	String filename = intent.getStringExtra(EXTRA_FILENAME);
			    savePlaylist(playlist, filename);
		    } else {
		        // CANCEL also reaches this method, because onStartCommand passes every intent on
		        // to the superclass queue. By then it has already been acted on.
		        if (ACTION_CANCEL.equals(action) ) {
		        	// Обработка в методе onStartCommand
		        }
		    }
	    }
	}
	
    /**
     * This runs on the main thread before the intent is queued, so a CANCEL can reach tasks that
     * the worker thread is running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
		    String action = intent.getAction();
		    if (ACTION_CANCEL.equals(action)) {
		    	// При отмене помечаем сервис отменённым и прерываем текущие задачи
		    	cancelled = true;
		    	
		    	if (loadTask != null) {
		    		loadTask.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
		    	}
		    	if ( expandTask != null ) 
		    	{
		    		expandTask.cancel();
		    	}
				
				// stopSelf leads to onDestroy, which cancels the tasks again on its own terms.
				stopSelf();
		    }
		}
    	// Queues the intent for onHandleIntent, CANCEL included.
    	return super.onStartCommand(intent, flags, startId);
    }
	
}
