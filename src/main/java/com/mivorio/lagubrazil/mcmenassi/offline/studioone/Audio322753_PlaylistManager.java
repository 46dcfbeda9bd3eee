/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Progress is written to a SharedPreferences
 * status key, so other components can poll it through readStatus and the isLoading, isExpanding
 * and isSaving checks. The static currentPlaylist is shared across requests. Load or
 * setCurrentPlaylist must fill it before an expand or save has anything to work on. A cancel
 * request is caught in onStartCommand on the main thread, which flags the volatile fields that the
 * worker thread checks.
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

public class Audio322753_PlaylistManager extends IntentService {
  /**
   * Preferences file that holds the single "STATUS" key written by setStatus and read by
   * readStatus.
   */
  private static final String PREFS_NAME="com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322753.PlaylistManager";

  private static final String ACTION_LOAD="com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322753.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND="com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322753.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE="com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322753.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL="com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322753.PlaylistManager.action.CANCEL";

  private static final String ACTION_PLAYLIST_LOADED="com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322753.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String ACTION_PLAYLIST_NOT_LOADED="com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322753.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String ACTION_PLAYLIST_EXPANDED="com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322753.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String ACTION_PLAYLIST_SAVED="com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322753.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String ACTION_ERROR="com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322753.PlaylistManager.broadcast.ERROR";

  private static final String EXTRA_FILENAME="com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS="com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS="com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID="com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID="com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID="com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID="com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID="com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING="com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * Static, so it outlives a single service instance; it is replaced after a successful load or
   * expand, or through setCurrentPlaylist.
   */
  private static Playlist currentPlaylist=null;
  
  /**
   * Set only by onStartCommand when a cancel arrives and never reset here, so it affects every
   * later request handled by this instance.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  /**
   * Volatile so the main thread, in onStartCommand or onDestroy, sees whichever loader or expander
   * the worker thread is currently using.
   */
  private volatile Playlist.PlaylistFile loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Mirrors the last value persisted by setStatus; broadcasts read their EXTRA_STATUS from here.
   */
  private volatile PlaylistStatus status=PlaylistStatus.UNKNOWN;
  
  public Audio322753_PlaylistManager() {
    super("Audio322753_PlaylistManager");
  }

  static Intent createLoadIntent(Context context, String filename) {
    Intent intent=new Intent(ACTION_LOAD, null, context, Audio322753_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 turns off the staleness check in loadPlaylist, unlike the 24-hour default
    // used when this extra is missing.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }
  
  /**
   * Returns null when the file is stale, missing, failed or cancelled, and sets the matching
   * status in each case except cancellation. Example: with maxAgeMillis 86,400,000 and a file last
   * modified 25 hours earlier, age is 90,000,000, so the status becomes STALE and null is
   * returned.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist result=null;
    loader=new Playlist.PlaylistFile();
    if (loader!=null) {
      PlaylistStatus newStatus;
      try {
        // Taken before load, so the age is measured from the start of the request.
        long now=System.currentTimeMillis();
        loader.load(this, filename);
        // A cancelled load leaves the status at LOADING and returns null; onHandleIntent then
        // records CANCELLED_LOADING.
        if (!loader.isCancelled() && !loader.hasFailed()) {
          long age=now-loader.lastModified;
          // A negative age, meaning a modification time in the future, is also treated as stale.
          if (maxAgeMillis>0 && (age<0 || age>maxAgeMillis) ) {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          result=loader.createPlaylist(this);
          setStatus(PlaylistStatus.FRESH);

          // AudioService gets the playlist before onHandleIntent stores it in currentPlaylist.
          AudioService.onPlaylistLoaded(result);
        } else if (loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
      }
      catch (FileNotFoundException e) {
        newStatus=PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e) {
        e.printStackTrace();
        newStatus=PlaylistStatus.ERROR_LOADING;
      }
      // Reached only through one of the catch blocks above.
      setStatus(newStatus);
    }
    return result;
  }

  /**
   * The stored string always comes from status.name() in setStatus. If the key is absent, the
   * result is UNKNOWN.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status=PlaylistStatus.UNKNOWN;
    SharedPreferences preferences=context.getSharedPreferences(PREFS_NAME, 0);
    if (preferences!=null && preferences.contains("STATUS")) {
      status=PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  public static String getActionPrefix() {
    // Shared prefix of the action and broadcast constants; the extra keys use a different prefix.
    return "com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322753.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist=playlist;
  }

  /**
   * A null playlist, or a null or empty filename, skips the write and goes straight to
   * ERROR_SAVING plus an error broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist!=null && filename!=null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      loader=new Playlist.PlaylistFile(playlist);
      if (loader==null) return;
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        
        Intent intent=new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
        // Returning here keeps a successful save from reaching the error path below.
        return;
      }
      catch (IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Uses commit rather than apply, so the new value is already stored when readStatus is called
   * from elsewhere after this returns.
   */
  private void setStatus(PlaylistStatus status) {
    this.status=status;
    SharedPreferences preferences=getSharedPreferences(PREFS_NAME, 0);
    if (preferences!=null) {
      SharedPreferences.Editor editor=preferences.edit();
      if (editor!=null) {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }

  /**
   * Sends the status field as it stands, so callers must call setStatus before this.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent=new Intent();
    intent.setAction(ACTION_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename!=null) intent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId!=null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper context) {
    return (readStatus(context)==PlaylistStatus.EXPANDING);
  }

  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status=readStatus(context);
    // EXPANDING counts as loading here and also as saving in isSaving, since an expand can be
    // followed by a save.
    return (status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper context) {
    PlaylistStatus status=readStatus(context);
    return (status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager=LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A loader that is saving is left to finish its write; only loads, or a loader whose service
    // status is not SAVING, are cancelled. The expander is cancelled in any case.
    if (status!=PlaylistStatus.SAVING) {
      if (loader!=null && (loader.isLoading() || loader.isSaving())) loader.cancelMode=Playlist.PlaylistFile.CancelMode.CANCEL;
    }
    if (expander!=null && (expander.isPending() || expander.isRunning())) expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String filename;
    if (intent!=null) {
      String action=intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        filename=intent.getStringExtra(EXTRA_FILENAME);
        // The 24-hour default applies only when the extra is missing; createLoadIntent always sets
        // 0.
        long maxAgeMillis=intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24l * 60 * 60 * 1000);
        if (filename==null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else {
          Playlist newPlaylist=loadPlaylist(filename, maxAgeMillis);
          // Cancellation wins over a returned playlist, so a playlist loaded just before a cancel
          // is not broadcast as loaded.
          if (cancelled || (loader!=null && loader.isCancelled()) || (expander!=null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (newPlaylist!=null) {
            Intent broadcastIntent=new Intent();
            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist=newPlaylist;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
          else {
            // The status sent here was set by loadPlaylist, for example STALE, NOT_FOUND or
            // ERROR_LOADING.
            Intent broadcastIntent=new Intent();
            broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
        }
      }
      else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Works from a snapshot of the shared playlist, so a concurrent setCurrentPlaylist does
        // not change the source mid-expand.
        Playlist oldPlaylist=currentPlaylist;
        if (oldPlaylist==null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String oldPlaylistId=oldPlaylist.id;
        // The four array resource IDs default to 0 and are passed straight to getStringArray, so
        // callers must supply all of them.
        int filesResId=intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesResId=intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descriptionsResId=intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResId=intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        filename=intent.getStringExtra(EXTRA_FILENAME);
        // An empty filename turns off the save. A null filename passes this check but is then
        // rejected by savePlaylist with ERROR_SAVING.
        boolean saveAfterExpanding=(!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

        Playlist newPlaylist=null;
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, oldPlaylistId);
          return;
        }
        else if (oldPlaylist!=null) {
          Resources resources=getResources();
          if (resources!=null) {
            expander=new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
            if (expander!=null) {
              String[] filenames=resources.getStringArray(filesResId);
              String[] titles=resources.getStringArray(titlesResId);
              String[] descriptions=resources.getStringArray(descriptionsResId);
              String[] types=resources.getStringArray(trackTypesResId);
              // The new playlist keeps the old playlist's metadata.
              expander.author=oldPlaylist.author;
              expander.album=oldPlaylist.album;
              expander.artwork=oldPlaylist.artwork;
              expander.genre=oldPlaylist.genre;
              newPlaylist=expander.expand(filenames, titles, descriptions, types).build();
            }
          }
        }
        // A cancelled expander is reported as cancelled even if build produced a playlist.
        if (expander!=null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, oldPlaylistId);
        }
        else if (newPlaylist!=null) {
          setStatus(PlaylistStatus.EXPANDED);

          // Given the new playlist, before currentPlaylist is replaced below.
          AudioService.onPlaylistExpanded(newPlaylist);

          if (newPlaylist!=null) {
            Intent broadcastIntent=new Intent();
            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist=newPlaylist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
          }

          // Runs after the EXPANDED broadcast, so listeners first receive PLAYLIST_EXPANDED and
          // then PLAYLIST_SAVED or ERROR, while the status moves on to SAVING.
          if (saveAfterExpanding) savePlaylist(newPlaylist, filename);
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, oldPlaylistId);
        }
      }
      else if (ACTION_SAVE.equals(action)) {
        // Saves whatever currentPlaylist holds; if nothing has been loaded, savePlaylist reports
        // ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        filename=intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(currentPlaylist, filename);
      }
      else if (ACTION_CANCEL.equals(action)) {
        // cancelling is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread while onHandleIntent may be busy, so cancellation takes effect
    // mid-request through the volatile fields. stopSelf then leads to onDestroy, which cancels
    // again. super still queues the intent, which onHandleIntent ignores.
    if (intent!=null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled=true;
      if (loader!=null) loader.cancelMode=Playlist.PlaylistFile.CancelMode.CANCEL;
      if (expander!=null) expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

}
