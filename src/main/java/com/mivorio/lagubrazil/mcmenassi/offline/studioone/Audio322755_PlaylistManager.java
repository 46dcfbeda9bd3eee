/*
 * Runs playlist loading, expansion and saving on a background worker thread, one queued request at
 * a time, and reports each outcome through local broadcasts. onHandleIntent picks the branch by
 * intent action. Load reads a PlaylistFile and accepts it only within an age limit. Expand builds
 * a larger playlist from four string-array resources, and save writes the current playlist to a
 * file. Every state change goes through setStatus, which keeps the volatile field and commits it
 * to shared preferences for readStatus and the is* helpers. Cancel requests are acted on in
 * onStartCommand on the main thread, so they can reach work already running.
 */
package com.mivorio.lagubrazil.mcmenassi.offline.studioone;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.lagubrazil.mcmenassi.offline.studioone.Playlist.PlaylistExpander;
import com.mivorio.lagubrazil.mcmenassi.offline.studioone.Playlist.PlaylistFile;
import com.mivorio.lagubrazil.mcmenassi.offline.studioone.Playlist.PlaylistFile.CancelMode;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio322755_PlaylistManager extends IntentService
{
   /**
    * Actions and broadcasts share this prefix, but extra keys use EXTRA_PREFIX, which differs from
    * it, so receivers should use these constants rather than build the strings themselves.
    */
   static final String ACTION_PREFIX = "com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322755.PlaylistManager.";
   static final String EXTRA_PREFIX = "com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.";
   /**
    * The preferences file holds a single key, "STATUS", with the name of the last PlaylistStatus
    * set.
    */
   static final String SHARED_PREFS_NAME = "com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322755.PlaylistManager";
   public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
   public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
   public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
   public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
   public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
   public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
   public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
   public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
   public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
   public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
   public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
   public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
   public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
   public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
   public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
   public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
   public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
   /**
    * When this extra is absent, a load uses a 24-hour limit (86400000 ms); a value of 0 or less
    * turns the age check off.
    */
   public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
   /**
    * Static, so it is shared with the static accessors and outlives service instances; expand and
    * save both read it, and only successful, uncancelled load and expand requests replace it.
    */
   private static Playlist currentPlaylist = null;
   /**
    * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Held in a field rather than a local so that onStartCommand and onDestroy can set its
    * cancelMode while a load or save is in progress.
    */
   private volatile PlaylistFile playlistFile;
   private volatile PlaylistExpander expander;
   /**
    * Set by a cancel request on the main thread and checked by the worker between steps.
    */
   private volatile boolean cancelled;
   private LocalBroadcastManager broadcaster;
   
   public Audio322755_PlaylistManager()
   {
      // The name given to IntentService is used for its worker thread.
      super("Audio322755_PlaylistManager");
   }
   
   /**
    * Функция createLoadIntent(Context, String) — фабрика, производящая {@link Intent},
    * который запускает загрузку плейлиста из файла. 
    * 
    * @param context {@link Context}
    * @param fileName {@link String} — имя файла плейлиста
    */
   static Intent createLoadIntent(Context context, String fileName)
   {
      // An explicit intent addressed to this service, with the load action and no data URI.
      final Intent intent = new Intent(ACTION_LOAD, null, context, Audio322755_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, fileName);
      // 0 — возраст плейлиста не ограничен
      intent.putExtra(Audio322755_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
      return intent;
   }

   /**
    * Функция loadPlaylist(String, long) загружает плейлист из файла <code>filePath</code>,
    * при условии, что его возраст не превышает <code>maxAgeMillisecs</code>.
    * 
    * @param filePath {@link String} — файл, хранящий плейлист.
    * @param maxAgeMillisecs {@link Long} — максимально допустимый возраст плейлиста в
    * миллисекундах; 0 и меньше — без ограничения. Более старые плейлисты не загружаются.
    * @return {@link Playlist}
    */
   private Playlist loadPlaylist(String filePath, long maxAgeMillisecs)
   {
      // A new PlaylistFile for each load, published in the field so a cancel can reach it during
      // load().
      playlistFile = new PlaylistFile();
      Playlist playlist = null;
      if (playlistFile != null)
      {
         try
         {
            // The time is taken before loading, so the time spent reading the file does not count
            // towards its age.
            final long now = System.currentTimeMillis();
            playlistFile.load(this, filePath);
            // A cancelled open returns null without changing the status, so the caller's LOADING
            // status stays in place; a failed one reports ERROR_LOADING.
            if (playlistFile.isCancelled() || playlistFile.hasFailed())
            {
               if (playlistFile.hasFailed())
                  setStatus(PlaylistStatus.ERROR_LOADING);
               return playlist;
            }
            // Example: a file modified 10 hours before now gives age 36000000, which is within the
            // default 86400000, so it loads. A lastModified in the future gives a negative age,
            // which counts as stale whenever a limit is set.
            final long age = now - playlistFile.lastModified;
            if ((maxAgeMillisecs <= 0) || ((age >= 0) && (age <= maxAgeMillisecs)))
            {
               playlist = playlistFile.createPlaylist(this);
               setStatus(PlaylistStatus.FRESH);
               // currentPlaylist is not set here; onHandleIntent sets it only if no cancel is seen
               // after this returns.
               AudioService.onPlaylistLoaded(playlist);
            }
            else
            {
               setStatus(PlaylistStatus.STALE);
            }
         }
         catch (FileNotFoundException e)
         {
            // FileNotFoundException is caught before IOException, so a missing file reports
            // NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException e)
         {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return playlist;
   }
   
   /**
    * Функция-обёртка getCurrentPlaylist() возвращает текущий плейлист, предварительно загруженный этим сервисом.
    * 
    * @return {@link Playlist}
    */
   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }
   
   /**
    * @return {@link PlaylistStatus}, возвращаемый из SharedPrefs
    */
   static PlaylistStatus readStatus(ContextWrapper contextWrapper)
   {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      // Mode 0 is MODE_PRIVATE; this is the same preferences file setStatus commits to, so other
      // components can poll the worker's progress.
      final SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, 0);
      if ((prefs != null) && prefs.contains("STATUS"))
      {
         // The stored string must be a PlaylistStatus constant name, as setStatus writes it; any
         // other value makes valueOf throw IllegalArgumentException.
         status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
      return status;
   }
   
   static boolean isExpanding(ContextWrapper contextWrapper)
   {
      return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
   }
   
   static boolean isLoading(ContextWrapper contextWrapper)
   {
      final PlaylistStatus status = readStatus(contextWrapper);
      // Expansion also counts as loading here.
      return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
   }
   
   static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
   {
      final PlaylistStatus status = readStatus(contextWrapper);
      return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
   }
   
   public static String getActionPrefix()
   {
      return ACTION_PREFIX;
   }
   
   /**
    * Lets other code replace the playlist that later expand and save requests operate on.
    */
   static void setCurrentPlaylist(Playlist playlist)
   {
      currentPlaylist = playlist;
   }
   
   @Override
   public void onCreate()
   {
      super.onCreate();
      // Every broadcast goes through this instance, which onCreate sets up before any intent is
      // handled.
      broadcaster = LocalBroadcastManager.getInstance(this);
   }
   
   @Override
   public int onStartCommand(final Intent intent, final int flags, final int startId)
   {
      // Runs on the main thread before the intent is queued, and the intent may be null when the
      // system restarts the service.
      if (intent != null)
      {
         String action = intent.getAction();
         if (ACTION_CANCEL.equals(action))
         {
            // отметить флаг отмены
            cancelled = true;
            if (playlistFile != null)
            {
               // Asks an open load or save to stop; loadPlaylist then sees isCancelled() and
               // returns null.
               playlistFile.cancelMode = CancelMode.CANCEL;
            }
            if (expander != null)
            {
               expander.cancel();
            }
            // The cancel intent is still passed to super below and queued; onHandleIntent takes no
            // action for it.
            stopSelf();
         }
      }
      // IntentService queues the intent here for onHandleIntent on the worker thread.
      return super.onStartCommand(intent, flags, startId);
   }
   
   @Override
   public void onDestroy()
   {
      // идущее сохранение не прерывается
      if ((status != PlaylistStatus.SAVING) && (playlistFile != null) && (playlistFile.isLoading() || playlistFile.isSaving()))
      {
         playlistFile.cancelMode = CancelMode.CANCEL;
      }
      // Only an expander that has not finished is cancelled, so a completed expansion is left as
      // it is.
      if ((expander != null) && (expander.isPending() || expander.isRunning()))
      {
         expander.cancel();
      }
      super.onDestroy();
   }
   
   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (intent != null)
      {
         final String action = intent.getAction();
         if (ACTION_LOAD.equals(action))
         {
            // LOADING is set first, so isLoading reports true during the read, even if the file
            // name turns out to be missing.
            setStatus(PlaylistStatus.LOADING);
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // createLoadIntent always supplies 0 here, so the 24-hour default applies only to
            // intents built elsewhere.
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            Playlist playlist = null;
            if (fileName != null && !"".equals(fileName))
            {
               playlist = loadPlaylist(fileName, maxAgeMillisecs);
               // A result is broadcast only if no cancel was seen: not the service flag, not the
               // file's own flag, and not an expander kept from an earlier expansion. Otherwise
               // the status becomes CANCELLED_LOADING and an error is broadcast.
               if (!cancelled && ((playlistFile == null) || !playlistFile.isCancelled()) &&
                  ((expander == null) || !expander.isCancelled()))
               {
                  // успешная загрузка плейлиста?
                  if (playlist != null)
                  {
                     // получил плейлист, отослать информационный бродкаст
                     if (playlist != null)
                     {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced only after the cancel checks above have
                        // passed.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, fileName);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcast);
                     }
                  }
                  else
                  {
                     final Intent broadcast = new Intent();
                     broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                     broadcast.addCategory(Intent. CATEGORY_DEFAULT);
                     // Carries the reason set by loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
                     broadcast.putExtra(EXTRA_STATUS, status.name());
                     broadcast.putExtra(EXTRA_FILENAME, fileName);
                     broadcaster.sendBroadcast(broadcast);
                  }
                  return;
               }
               setStatus(PlaylistStatus.CANCELLED_LOADING);
            }
            else
            {
               // A null or empty file name is reported as a loading error, broadcast below without
               // a file name when null.
               setStatus(PlaylistStatus.ERROR_LOADING);
            }
            broadcastError(fileName, null);
         }
         else if (ACTION_EXPAND.equals(action))
         {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion starts from the playlist left by an earlier load or setCurrentPlaylist;
            // without one, ERROR_EXPANDING is broadcast with neither file name nor id.
            final Playlist playlist = Audio322755_PlaylistManager.currentPlaylist;
            Playlist expandedPlaylist = null;
            if (playlist != null)
            {
               final String playlistId = playlist.id;
               // Each id should name a string-array resource; the four arrays are read below with
               // getStringArray and passed together to expand.
               final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               final String fileName = intent.getStringExtra(EXTRA_FILENAME);
               // A null file name passes this test, since it is not equal to "", and savePlaylist
               // then rejects it with ERROR_SAVING. An empty name skips the save.
               final boolean saveAfterExpanding = !"".equals(fileName) && 
                  intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
               if (!cancelled)
               {
                  if (playlist != null)
                  {
                     final Resources res = getResources();
                     if (res != null)
                     {
                        // Published in the field before expand runs, so a cancel on the main
                        // thread can call cancel() on it mid-expansion.
                        if ((expander = new PlaylistExpander(playlist.id, playlist.title)) != null)
                        {
                           final String[] files = res.getStringArray(filesResId);
                           final String[] titles = res.getStringArray(titlesResId);
                           final String[] descriptions = res.getStringArray(descriptionsResId);
                           final String[] trackTypes = res.getStringArray(trackTypesResId);
                           // The constructor takes only id and title, so the remaining metadata is
                           // copied across from the source playlist.
                           expander.author = playlist.author;
                           expander.album = playlist.album;
                           expander.artwork = playlist.artwork;
                           expander.genre = playlist.genre;
                           expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                     }
                  }
               }
               else
               {
                  // Cancelled before expansion began: the error broadcast carries the source
                  // playlist's id.
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlist.id);
                  return;
               }
               // Catches a cancel() that arrived while expand was running, which the earlier
               // cancelled check could not see.
               if (!((expander != null) && expander.isCancelled()))
               {
                  if (expandedPlaylist != null)
                  {
                     // The order matters: status EXPANDED, then AudioService is told, then
                     // currentPlaylist is replaced and the broadcast sent, then the optional save,
                     // which moves the status on to SAVING and SAVED or ERROR_SAVING.
                     setStatus(PlaylistStatus.EXPANDED);
                     // This receives the expanded playlist, which currentPlaylist below becomes.
                     AudioService.onPlaylistExpanded(expandedPlaylist);
                     // отправить сообщение об окончании расширения плейлиста
                     if (expandedPlaylist != null)
                     {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(broadcast);
                     }
                     if (saveAfterExpanding)
                     {
                        savePlaylist(expandedPlaylist, fileName);
                     }
                     return;
                  }
                  // expand returned no playlist without being cancelled.
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
               }
               else
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               }
               broadcastError(null, playlistId);
               return;
            }
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
         }
         else if (ACTION_SAVE.equals(action))
         {
            // SAVING is set before savePlaylist, so onDestroy leaves this save running even if the
            // service is stopped meanwhile.
            setStatus(PlaylistStatus.SAVING);
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(Audio322755_PlaylistManager.currentPlaylist, fileName);
         }
         else if (ACTION_CANCEL.equals(action))
         {
            // отмена обрабатывается в onStartCommand
         }
      }
   }
   
   private void savePlaylist(Playlist playlist, String fileName)
   {
      // Requires a playlist and a non-empty file name; otherwise ERROR_SAVING is broadcast, with
      // the file name when it is not null.
      if ((playlist != null) && (fileName != null && !"".equals(fileName)))
      {
         setStatus(PlaylistStatus.SAVING);
         // Replaces any file object left from a load, so later cancels target this save.
         playlistFile = new PlaylistFile(playlist);
         if (playlistFile == null)
         {
            return;
         }
         try
         {
            playlistFile.save(this, fileName);
            // Reached only if save() returned without throwing; an IOException falls through to
            // the ERROR_SAVING lines at the end.
            setStatus(PlaylistStatus.SAVED);
            final Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, fileName);
            broadcaster.sendBroadcast(broadcast);
            return;
         }
         catch (IOException e)
         {
            e.printStackTrace();
         }
      }
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
   }
   
   private void setStatus(PlaylistStatus status)
   {
      // The field is set first, so broadcastError, which reads it, reports this status.
      this.status = status;
      final SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, 0);
      if (prefs != null)
      {
         final SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString("STATUS", status.name());
            // commit() writes synchronously, so once setStatus returns, readStatus in another
            // component sees the new value.
            editor.commit();
         }
      }
   }
   
   private void broadcastError(String fileName, String playlistId)
   {
      final Intent broadcast = new Intent();
      broadcast.setAction(BROADCAST_ERROR);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      // Carries the status as it is now, so each caller sets the failure status first; the file
      // name and playlist id are added only when not null.
      broadcast.putExtra(EXTRA_STATUS, status.name());
      if (fileName != null)
      {
         broadcast.putExtra(EXTRA_FILENAME, fileName);
      }
      if (playlistId != null)
      {
         broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }
      broadcaster.sendBroadcast(broadcast);
   }
}
