/*
 * Shows a list of audio tracks, controls their playback through a bound AudioService, and tracks
 * cached copies through a bound AudioCacheService. The playlist is either built directly from
 * resource arrays in onCreate or requested from Audio322749_PlaylistManager, which replies with
 * local broadcasts and hands over the built list through its static current playlist. onStart
 * binds both services and registers three local receivers, and onStop undoes all of that. When the
 * playback service connects, its playlist and the activity's `playlist` field are reconciled so
 * they can share one instance. Almost every control update first checks isCurrentPlaylistPlaying,
 * so playback of some other list never drives these controls. Long-pressing a row leads to
 * sharing, a track-info dialog filled by background loaders, or a chain of permission steps that
 * ends in SetRingtoneService.
 */
package com.mivorio.lagubrazil.mcmenassi.offline.studioone;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own listener for row clicks, for the control buttons and for building each
 * row's context menu. Fields that hold views are looked up lazily, and some of them are dropped in
 * onStop so they are found again after a restart.
 */
public class Audio322749 extends MivorioActivity implements TrackListAdapter.OnItemClickListener, View.OnClickListener, TrackListAdapter.OnItemContextMenuListener {
    /**
     * The list of tracks. Its adapter is a TrackListAdapter that refreshList creates once and then
     * reuses, passing it each new playlist.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Obtained in onCreate. The three receivers are registered through it in onStart and
     * unregistered in onStop, so they only receive local broadcasts while the activity is started.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing. Several
     * handlers compare it with the no_track string to decide whether to blank the title or
     * overwrite it. It is saved and restored across recreation.
     */
    private String statusText;
    private TextView titleView, currentTimeView, totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means the name resource has not been looked up yet. onCreate fills it once through
     * AppInfo, and both share paths use it for their fallback text.
     */
    int appNameResId = -1;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info ScrollView. onSaveInstanceState captures it,
     * onCreate restores it, onPrepareDialog applies it, and showTrackInfo resets it to 0 for each
     * new result.
     */
    int trackInfoScrollY;
    private int toolbarColor;
    /**
     * Set in onCreate from the track type and file arrays. When true, the list goes through the
     * playlist manager (load, expand, save), and onStop and onRestart act on it. When false, the
     * list is built in place from resources.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next refreshList or service connection starts track 0 once and then clears
     * the flag. onCreate resets it to false.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    /**
     * -1 means nothing is pending. Together with pendingTrackIndex it carries a sound request
     * across the write-settings screen and the storage permission prompt, and it is reset to -1
     * once the request is handled or declined.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * refreshProgressPending remembers a spinner requested before the menu item existed.
     * needRefresh decides whether the refresh menu item is kept at all. Both are saved across
     * recreation.
     */
    private boolean refreshProgressPending, needRefresh;
    /**
     * The refresh action item, found in onCreateOptionsMenu. It is null when needRefresh is false
     * or before the menu has been built.
     */
    private MenuItem refreshMenuItem;
    /**
     * The running cache reconciliation, started each time the cache service connects and cancelled
     * in onStop.
     */
    private CacheSyncTask cacheTask;
    private Toast toast = null;
    /**
     * Both colors start at the same constant. applyToolbarColors replaces them at the end of
     * onCreate and again from onToolbarSwatchReady, and the indicator updates then read them.
     */
    private int activeIconColor = -536870913;
    private int inactiveIconColor = -536870913;
    /**
     * serviceStarting is set as soon as a bind is requested, before any connection arrives.
     * onStart only binds when neither flag is set, and onStop unbinds when either one is set.
     */
    private boolean serviceStarting = false;
    private boolean serviceBound = false;
    /**
     * These four flags gate both the context-menu entries and the handlers behind them. Each one
     * starts as true.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * Refreshed in onStart from PodcastPreferences.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    private static boolean enabled = true;
    /**
     * Shared by every instance, and consulted only by isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Codes 1 to 3 serve both as storage-permission request codes and as the choice of sound.
     * setSoundWithPermission and onRequestPermissionsResult map them to ringtone types 1, 2 and 4.
     */
    private static final int REQUEST_CODE_SET_RINGTONE = 1;
    private static final int REQUEST_CODE_SET_NOTIFICATION = 2;
    private static final int REQUEST_CODE_SET_ALARM = 3;
    /**
     * Result code for the system write-settings screen, which is handled in onActivityResult.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService. It
     * matches both actions but takes no action for either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.lagubrazil.mcmenassi.offline.studioone.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.lagubrazil.mcmenassi.offline.studioone.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the outcome of the load, expand, save and error requests sent to
     * Audio322749_PlaylistManager. The built playlist itself is read through the manager's static
     * getCurrentPlaylist, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322749.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before `playlist` is replaced, so it compares the service's list with
                // the activity's old list. It is also true when the service holds no list at all.
                // The service is handed the new list below only in that case.
                boolean bInSync = (service != null) && ((service.getPlaylist() == null) || service.getPlaylist().isSamePlaylist(playlist));
                // The saved repeat and shuffle modes are read first, so the user's preferences
                // override whatever modes the loaded playlist carries.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist pl = Audio322749_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // Carries the service's current index and player state over to the new list
                    // when both describe the same playlist.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // Writes the freshly loaded list back through the manager, to the same JSON
                    // file that onStop saves.
                    savePlaylist();
                    if (bInSync) {
                        service.setPlaylist(playlist);
                        service.startPosition = 0;
                    }
                    updatePlaybackUi();
                    // When the service is paused on this list, the time display resumes blinking,
                    // the same as after a service reconnect.
                    if ((service != null) && isCurrentPlaylistPlaying() && (service.getState() == AudioService.State.Paused)) {
                        startTextBlinking();
                    }
                }
            } else if ("com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322749.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list was found, so the list is rebuilt from the resource arrays.
                // The result arrives later as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322749.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as the loaded case, except the list is not saved here and the play
                // controls are not refreshed. expandPlaylist already asked the manager to save
                // after expanding.
                boolean bInSync = (service != null) && ((service.getPlaylist() == null) || service.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist pl = Audio322749_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (bInSync) {
                        service.setPlaylist(playlist);
                        service.startPosition = 0;
                    }
                }
                // Runs even when the manager had no playlist, so the spinner never stays on after
                // an expand finishes.
                stopRefreshProgress();
            } else if ("com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322749.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322749.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING changes anything here. It stops the spinner that
                // expandPlaylist started. PlaylistStatus.valueOf throws if the extra is not a
                // valid status name.
                String strStatus = intent.getStringExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.STATUS");
                if (strStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(strStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors the playback service's broadcasts into the controls and the list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service holds this activity's playlist, so
            // playback started from another list never moves these controls.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.lagubrazil.mcmenassi.offline.studioone.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must be present and hold a valid AudioService.State name, or
                // valueOf below throws.
                String stateStr = intent.getStringExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.STATE");
                intent.getIntExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.PLAYER_TYPE", 0);
                AudioService.State state = AudioService.State.valueOf(stateStr);
                switch (state) {
                    // Shows the play button and blinks the elapsed time, which marks the paused
                    // state.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTextBlinking();
                        break;
                    // The full refresh re-reads duration and position and starts the one-second
                    // progress polling.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTextBlinking();
                        break;
                    // The position is not known yet, so the seek bar and elapsed time are reset to
                    // zero while the pause button is shown.
                    case Preparing:
                        if (service != null) {
                            setTrackTitle(service.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTextBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // The title is blanked unless it already shows the no_track text.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTextBlinking();
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Redraws every row, so the highlight and state of the current row follow the new
                // playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.lagubrazil.mcmenassi.offline.studioone.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the same units as the seek bar's maximum, which
                    // updatePlaybackUi sets from service.getDuration().
                    int pos = intent.getIntExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.lagubrazil.mcmenassi.offline.studioone.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. While the service is stopped, and the title
                // already shows something other than no_track, the title is cleared instead, which
                // matches the Stopped case above.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else if ((service != null) && (service.getState() == AudioService.State.Stopped)) {
                    boolean skipTextChange = false;
                    if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        skipTextChange = true;
                    }
                    if (skipTextChange) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.lagubrazil.mcmenassi.offline.studioone.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.lagubrazil.mcmenassi.offline.studioone.broadcast.ERROR".equals(action)) {
                // The service's error message replaces the track title until the next title
                // change.
                String error = intent.getStringExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Posted when the progress dialog is prepared with no item to fetch. It drops any stale
     * pending item and removes dialog 3.
     */
    static class ClearPendingTrackInfo implements Runnable {
        Audio322749 activity;

        ClearPendingTrackInfo(Audio322749 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            // The activity reference may be null, in which case nothing is done.
            if (activity != null) {
                activity.pendingItem = null;
                activity.removeDialog(3);
            }
        }
    }

    /**
     * Receives tag results for files and assets, from the TrackInfoLoader or AssetMetadataTask
     * that onPrepareDialog starts with it.
     */
    static class TrackInfoCallback implements ICallback {
        Audio322749 activity;
        AudioItem item;

        TrackInfoCallback(Audio322749 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        /**
         * A file's tags fill artist, album and year; a file has no stream status to show.
         */
        @Override
        public void handleResult(Object result) {
            if (activity != null) {
                // A null result becomes empty tags, so the dialog still opens with the title and
                // description.
                DownloadResult tags = (result == null) ? DownloadResult.empty() : (DownloadResult) result;
                // Dialog 2 is removed before it is shown again, so onCreateDialog inflates a new
                // view and onPrepareDialog fills it from the fields set below.
                activity.removeDialog(3);
                activity.removeDialog(2);
                activity.pendingTask = null;
                activity.pendingItem = null;
                activity.trackInfoTitle = item.title;
                activity.trackInfoArtist = tags.getArtist();
                activity.trackInfoAlbum = tags.getAlbum();
                activity.trackInfoYear = tags.getYear();
                activity.trackInfoShoutcast = "";
                activity.trackInfoDescription = item.description;
                activity.showingTrackInfo = true;
                activity.showDialog(2);
            }
        }
    }

    /**
     * Posted when an asset cannot be opened. It shows the dialog with only the title and
     * description.
     */
    static class TrackInfoFallback implements Runnable {
        Audio322749 activity;
        AudioItem item;

        TrackInfoFallback(Audio322749 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void run() {
            if (activity != null) {
                // An empty result makes showTrackInfo take its plain branch, which has no stream
                // status block.
                activity.showTrackInfo(item, DownloadResult.empty());
            }
        }
    }

    /**
     * Runs on a background thread and reconciles each cache record for the list's items with the
     * files on disk and with the service's playback state. It reads the owner's fields directly.
     * onPostExecute redraws the list only if some record changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio322749 owner;

        @Override
        protected Object doInBackground(Object[] args) {
            boolean changed = false;

            // Both the playlist and the cache service are needed. The task is started from the
            // cache connection, after cacheService has been set.
            if ((owner.playlist != null) && (owner.cacheService != null)) {
                boolean cacheEnabled = CachePrefs.isStorageAvailable();
                boolean asQueue = CachePrefs.isAutoDownloadEnabled();
                if (owner.service != null) {
                    // The service's current item only counts when the service is playing this same
                    // list. Otherwise an empty item is used, and inCurrentItem is only acted on
                    // together with inCurrentPlaylist.
                    boolean inCurrentPlaylist = owner.playlist.isSamePlaylist(owner.service.getPlaylist());
                    AudioItem currentItem = inCurrentPlaylist ? owner.service.getCurrentItem() : AudioItem.empty();
                    int n = owner.playlist.size();
                    // The loop also stops once the task is cancelled, which onStop does.
                    for (int i = 0; (i < n) && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String path = item.uri;
                        boolean inCurrentItem = item.isSameAs(currentItem);
                        if (owner.cacheService.hasItem(path)) {
                            CacheItem cacheItem = owner.cacheService.getCacheItem(path);
                            // A record marked cached whose file is gone, or whose storage is
                            // unavailable, is flagged as not downloaded.
                            if (cacheItem.cached) {
                                boolean cacheFileFound = cacheEnabled && owner.hasCachedFile(cacheItem.fileName);
                                if (!cacheFileFound) {
                                    owner.cacheService.setDownloaded(path, false);
                                    changed = true;
                                }
                            } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                boolean cacheFileFound = cacheEnabled && owner.hasCachedFile(cacheItem.fileName);
                                if (cacheFileFound) {
                                    owner.cacheService.setDownloaded(path, true);
                                } else {
                                    owner.cacheService.setStatus(path, CacheItem.Status.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.Status cacheState = cacheItem.status;
                            // With auto-download on, queued items are enqueued again. Live streams
                            // and items that cannot be cached are skipped.
                            if (asQueue && (cacheState == CacheItem.Status.QUEUED)) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    owner.cacheService.enqueue(item.uri);
                                }
                            } else if ((cacheState == CacheItem.Status.PLAYING) || (cacheState == CacheItem.Status.STREAMING)) {
                                if (!inCurrentPlaylist || !inCurrentItem) {
                                    owner.cacheService.setStatus(path, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The current item's record mirrors the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused.
                        if (inCurrentPlaylist && inCurrentItem) {
                            if (owner.service.isPlaying()) {
                                if (owner.service.isStreaming()) {
                                    owner.cacheService.setStatus(path, CacheItem.Status.STREAMING);
                                } else {
                                    owner.cacheService.setStatus(path, CacheItem.Status.PLAYING);
                                }
                            } else {
                                if (owner.service.isPaused()) {
                                    owner.cacheService.setStatus(path, CacheItem.Status.PAUSED);
                                } else {
                                    // Neither playing nor paused, so the record is left alone and
                                    // changed is not set for this item.
                                    continue;
                                }
                            }
                            changed = true;
                        }
                    }
                } else {
                    int n = owner.playlist.size();
                    for (int i = 0; (i < n) && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String path = item.uri;
                        if (!owner.cacheService.hasItem(path)) {
                            continue;
                        }
                        CacheItem cacheItem = owner.cacheService.getCacheItem(path);
                        // A cached record with its file present needs nothing, so the loop moves
                        // on.
                        if (cacheItem.cached) {
                            boolean cacheFileFound = cacheEnabled && owner.hasCachedFile(cacheItem.fileName);
                            if (cacheFileFound) {
                                continue;
                            }
                            owner.cacheService.setDownloaded(path, false);
                        } else {
                            // Only records in the DOWNLOADED status are considered further here.
                            if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                continue;
                            }
                            boolean cacheFileFound = cacheEnabled && owner.hasCachedFile(cacheItem.fileName);
                            if (cacheFileFound) {
                                owner.cacheService.setDownloaded(path, true);
                            } else {
                                owner.cacheService.setStatus(path, CacheItem.Status.NONE);
                            }
                        }
                        changed = true;
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService cacheService = owner.cacheService;
            }
            // Boxed so that onPostExecute can unbox it as the task's result.
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // A cancelled task leaves the list alone, even if the background pass changed records.
            if (!isCancelled()) {
                boolean changed = (Boolean) result;
                if ((changed) && (owner.recyclerView != null)) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Set from the binder when the connection arrives and cleared in onDestroy. Every use checks
     * it for null first.
     */
    private AudioService service;
    /**
     * Adopts the playback service and reconciles playlists on connection. onServiceDisconnected
     * only clears the bound flag.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference to the service, and the service is read back through
            // it. The result can be null, which the checks below allow for.
            ServiceBinder binder = (ServiceBinder) service;
            Audio322749.this.service = (AudioService) binder.serviceRef.get();
            Audio322749.this.serviceBound = true;
            updatePlaybackUi();
            if ((Audio322749.this.service != null) && isCurrentPlaylistPlaying() && (Audio322749.this.service.getState() == AudioService.State.Paused)) {
                startTextBlinking();
            }

            // If the service already holds a non-empty copy of the same playlist, the activity
            // adopts the service's instance so that both share index and state. If the service
            // holds a different list, both lists are left as they are.
            if ((playlist != null) && (Audio322749.this.service != null)) {
                Playlist current = Audio322749.this.service.getPlaylist();
                if ((current != null) && (current.size() != 0)) {
                    // Switching to the service's instance and giving it to the adapter keeps the
                    // rows showing the service's current index.
                    if (playlist.isSamePlaylist(current)) {
                        playlist = current;
                        Audio322749.this.service.startPosition = 0;
                        Audio322749.this.service.setAutoPlay(false);
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(current);
                        }
                    }
                } else {
                    // The service has no list, or an empty one, so it is given the activity's list
                    // without starting playback.
                    Audio322749.this.service.setPlaylist(playlist);
                    Audio322749.this.service.startPosition = 0;
                    Audio322749.this.service.setAutoPlay(false);
                }
                // A track index from the launch intent is played once. Otherwise a pending
                // autoplay starts track 0. Either way the request is then cleared.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared, and `service` keeps its last reference.
            Audio322749.this.serviceBound = false;
        }
    };

    /**
     * Receives the live-stream status fetched by AudioDownloader for the track-info dialog.
     */
    final static class AudioDownloadListener implements ICallback {
        Audio322749 activity;
        AudioItem item;

        AudioDownloadListener(Audio322749 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void handleResult(Object result) {
            if (activity != null) {
                // A stream that gave no status is not asked again.
                if (result == null) {
                    activity.lastBadHtml = item.uri;
                }
                // A null result is passed through. showTrackInfo treats it like an empty result
                // and shows no status block.
                activity.showTrackInfo(item, (DownloadResult) result);
            }
        }
    }

    /**
     * On connection, the cache service is pointed at its data files, and then a fresh
     * CacheSyncTask is started for the current list.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            Audio322749.this.cacheService = (AudioCacheService) binder.serviceRef.get();
            Audio322749.this.cacheBound = true;
            Audio322749.this.cacheService.switchTo("audio_cache.dat");
            Audio322749.this.cacheService.requestLoad("Audio322749_cache.dat");
            // A new task is created for each connection, because an AsyncTask can only be executed
            // once.
            cacheTask = new CacheSyncTask();
            cacheTask.owner = Audio322749.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Audio322749.this.cacheBound = false;
            // The session is dropped together with the bound flag.
            Audio322749.this.playbackSession = null;
        }
    };
    /**
     * Each tick flips the elapsed-time view between visible and invisible. startTextBlinking and
     * stopTextBlinking drive it on pause and resume.
     */
    private TextBlinker textBlinker = new TextBlinker(new Runnable() {
        public void run() {
            if (Audio322749.this.currentTimeView != null) {
                // blinkState is flipped after each tick, so the view alternates. Example: false
                // hides the view, then true shows it.
                if (blinkState) {
                    Audio322749.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio322749.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });
    private boolean blinkState = false;
    /**
     * Created together with the activity, so it posts to the main thread. showTrackInfo and the
     * track-info fallbacks run through it.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service once per second while it plays. It reschedules itself on the seek bar only
     * while isPlaying is true, so polling stops on its own after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (Audio322749.this.service != null) {
                if (seekBar != null) {
                    int pos = Audio322749.this.service.getCurrentPosition();
                    // -1 means the position is unknown, so the text shows 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        // Passing -1 leaves the bar at zero, because a progress bar clamps values
                        // below its minimum.
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    if (Audio322749.this.service.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Set when the cache service connects. onStop unbinds only when it is true.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private AudioCacheApi playbackSession;
    /**
     * The values shown in the track-info dialog. They are filled by TrackInfoCallback or
     * showTrackInfo, read in onPrepareDialog, and saved across recreation.
     */
    private String trackInfoTitle;
    private String trackInfoAlbum;
    private String trackInfoArtist;
    private String trackInfoYear;
    private String trackInfoShoutcast;
    private String trackInfoDescription;
    /**
     * The list shown by the adapter. It may be replaced by the service's instance or by the
     * manager's result, and it is null until one of the onCreate paths or a broadcast sets it.
     */
    private Playlist playlist;
    /**
     * The item whose info is being fetched while dialog 3 shows. It is saved as a parcelable, so a
     * recreated activity prepares dialog 3 again and restarts the fetch.
     */
    private AudioItem pendingItem;
    /**
     * The loader currently fetching track info. It is cancelled when dialog 3 is cancelled and in
     * onDestroy, and it is cleared once a result is shown.
     */
    ShuffleTask pendingTask;
    /**
     * URI of the last stream whose status fetch gave no result. Marked volatile, so a write from
     * any thread is seen by the main thread.
     */
    private volatile String lastBadHtml;
    /**
     * Track index from the launch intent's AutoPlayTrack extra. -1 means there is nothing to
     * autoplay.
     */
    int autoPlayTrack = -1;
    private boolean showingTrackInfo;
    /**
     * Display rotation captured at the end of onCreate.
     */
    int lastRotation = -1;

    @Override
    protected String getActivityTypeForAnalytics () {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics () {
        return getString(R.string.Audio322749_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Builds a lowercase key from a fixed prefix: "Audio" + "_event" gives "audio_event".
     */
    private static String getEventName () {
        return ("Audio" + "_event").toLowerCase();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class runs first, and the music controls are inflated before any control button
        // is looked up below.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio322749_activity_title);

        // The controls layout is inflated from a ViewStub. If inflation returns nothing, the stub
        // is hidden instead.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated root keeps the id from its own layout. onToolbarSwatchReady
            // later looks up R.id.music_controls as a LinearLayout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are kept in fields, because updatePlayPauseButtons toggles
        // them. The other buttons only need the click listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        // The recycler view is used without a null check here and in several handlers, so the
        // layout must provide it. Its adapter is only set later, by refreshList.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The lookup runs only while the id is still -1.
        if (appNameResId == -1) {
            this.appNameResId = AppInfo.getNameResId(this);
        }
        // true when track info was showing or being fetched before recreation
        boolean restoringTrackInfo;
        // Restores the dialog, title and spinner state that onSaveInstanceState wrote. The keys
        // must match the ones written there.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A fetch that was still running before recreation also counts as restoring track
            // info, because preparing dialog 3 again will resume it.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // The restored spinner flag lets onCreateOptionsMenu start the spinner once the
            // refresh item exists.
            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        // The launch extras are read only on a first creation, so a rotation does not replay the
        // autoplay.
        if ((intent != null) && (savedInstanceState == null)) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // onCreate always starts with no pending autoplay.
        autoPlayPending = false;
        // When the manager is idle, the list source is decided here. When it is already loading or
        // expanding, its result arrives by broadcast and only the flags are set up.
        if (!Audio322749_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio322749_track_types, R.array.Audio322749_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // 86400000 ms is 24 hours, passed as the maximum age of the saved playlist. While
                // track info is showing or being restored, 0 is passed instead.
                long delay = 86400000L;
                if (showingTrackInfo || restoringTrackInfo) {
                    delay = 0L;
                }
                startLoadPlaylist(delay);
            } else {
                // A list that cannot be expanded is built synchronously from the four resource
                // arrays and shown right away, with no manager round trip.
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.path = "Audio322749/playlist_804284_647135_322749";
                pe = pe.fromResources(this, R.array.Audio322749_track_files, R.array.Audio322749_track_titles, R.array.Audio322749_track_descriptions, R.array.Audio322749_track_types);
                pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
                pe.shuffleMode = getShuffleMode();
                pe.repeatMode = getRepeatMode();
                pe.ownerClassName = this.getClass().getName();
                playlist = pe.build();
                refreshList();
            }
        } else {
            // After recreation the restored flags are kept. On a fresh start they are recomputed
            // from the arrays.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio322749_track_types, R.array.Audio322749_track_files);
                needRefresh = playlistExpandable;
            }
            // An expansion that is already running shows the spinner until PLAYLIST_EXPANDED or
            // ERROR arrives.
            if (Audio322749_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // The volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
        // The display can be null, in which case lastRotation stays -1.
        Display d = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            lastRotation = d.getRotation();
        }
        // -1 means no toolbar color is known yet, so the theme's foreground color is used.
        applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (service != null) {
                    // The service is given this activity's list before play is sent, so it plays
                    // the selected index (0 without a list) from the list shown here.
                    service.setPlaylist(playlist);
                    service.startPosition = 0;
                    intent = new Intent(service.getPlayAction(), null, this,  service.getClass());
                    // With no playlist the index stays 0.
                    int idx = 0;
                    if (playlist != null) {
                        idx = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.TRACK_INDEX", idx);
                    intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Pause and stop only send intents. The controls change when the service's
                // STATE_CHANGED broadcast comes back.
                if (service != null) {
                    intent = new Intent(service.getPauseAction(), null, this, service.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (service != null) {
                    intent = new Intent(service.getStopAction(), null, this, service.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service is on this list, it moves to the previous track. Otherwise only
                // the local selection moves and the rows are redrawn.
                if (isCurrentPlaylistPlaying()) {
                    intent = new Intent(service.getPreviousAction(), null, this, service.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // The local list steps back while nothing of this list is playing.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    intent = new Intent(service.getNextAction(), null, this, service.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, and shows a toast naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                }
            }
        }
    }

    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        AudioItem item;
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    // The info entry is only offered when the row has an item.
                    menu.add(MENU_GROUP_ID_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneAllowed) {
                    // The ringtone entry needs a phone-capable device.
                    if (hasTelephony()) {
                        menu.add(MENU_GROUP_ID_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationAllowed) {
                    menu.add(MENU_GROUP_ID_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(MENU_GROUP_ID_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(MENU_GROUP_ID_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids carry row positions, so -1 cannot come from these rows and goes to the base
        // class.
        int idx = item.getItemId();
        if (idx == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent;
        AudioItem trackItem;
        // Dispatches on the group id, which names the action.
        switch (item.getGroupId()) {
            case MENU_GROUP_ID_RINGTONE:
                if (ringtoneAllowed) {
                    // With write-settings permission the request goes straight to the storage
                    // step. Otherwise the settings screen is requested first, and onActivityResult
                    // resumes from there.
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_CODE_SET_RINGTONE, idx);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_SET_RINGTONE, idx);
                    }
                    return true;
                }
                break;
            case MENU_GROUP_ID_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_CODE_SET_NOTIFICATION, idx);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_SET_NOTIFICATION, idx);
                    }
                    return true;
                }
                break;
            case MENU_GROUP_ID_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_CODE_SET_ALARM, idx);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_SET_ALARM, idx);
                    }
                    return true;
                }
                break;
            // Shares a text label for the chosen row through any app that accepts plain text.
            case MENU_GROUP_ID_SHARE:
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(idx);
                        if (audioItem != null) {
                            String s = buildTrackLabel(audioItem);
                            // An empty label falls back to a listening_to line naming the app.
                            if (s.length() == 0) {
                                s = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, s);
                        } else {
                            intent = null;
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        intent = null;
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            // Remembers the item, then shows the progress dialog. onPrepareDialog for dialog 3
            // starts the actual fetch.
            case MENU_GROUP_ID_TRACK_INFO:
                if (playlist != null) {
                    trackItem = playlist.getItem(idx);
                    if (trackItem != null) {
                        trackItem.type.isLiveStream();
                        pendingItem = trackItem;
                        showDialog(3);
                    }
                }
                return true;
            // Downloads a cacheable file and has it played once the download completes. The play
            // request travels as a PendingIntent that also carries a reload request for the saved
            // playlist JSON.
            case 11:
                if (playlist != null) {
                    trackItem = playlist.getItem(idx);
                    if ((trackItem != null) && trackItem.isCacheable() && (!trackItem.type.isLiveStream())) {
                        // Each PendingIntent.getService call gets its own code from
                        // IdGenerator.next(), since PendingIntents with equal intents and equal
                        // codes are shared.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = trackItem.title;
                        Intent playIntent = new Intent("com.mivorio.lagubrazil.mcmenassi.offline.studioone.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.TRACK_INDEX", idx);
                        playIntent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.PLAYLIST_MANAGER_PREFIX", Audio322749_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.TITLE", title);
                        }
                        // The load request is wrapped as its own PendingIntent, so the audio
                        // service can reload this list from the saved JSON.
                        Intent loadIntent = Audio322749_PlaylistManager.createLoadIntent(this, "Audio322749_playlist.json");
                        playIntent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingPlay == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly. Otherwise the download is
                        // requested by starting the service with a DOWNLOAD intent.
                        if (cacheService != null) {
                            cacheService.download(trackItem.uri, false, true, pendingPlay);
                        } else {
                            intent = new Intent("com.mivorio.lagubrazil.mcmenassi.offline.studioone.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.AUTOPLAY_INTENT", pendingPlay);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            // Queues a download without autoplay, through the same direct-or-intent choice.
            case 12:
                if (playlist != null) {
                    trackItem = playlist.getItem(idx);
                    if ((trackItem != null) && trackItem.isCacheable() && (!trackItem.type.isLiveStream())) {
                        if (cacheService != null) {
                            cacheService.enqueue(trackItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.lagubrazil.mcmenassi.offline.studioone.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            // Cancelling a download needs the bound cache service.
            case 13:
                if ((playlist != null) && (cacheService != null)) {
                    trackItem = playlist.getItem(idx);
                    if (trackItem != null) {
                        cacheService.cancelDownload(trackItem.uri);
                        return true;
                    }
                }
                break;
            // Both groups play the chosen row.
            case 14:
            case 15:
                playTrackAt(idx);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop only apply when the row is the current index of the list the service
            // holds.
            case 16:
                if ((service != null) && (playlist != null)) {
                    if (playlist.isSamePlaylist(service.getPlaylist()) && playlist.isCurrentIndex(idx)) {
                        service.startPosition = 0;
                        service.setAutoPlay(false);
                        intent = new Intent(service.getPauseAction(), null, this, service.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            case 17:
                if ((service != null) && (playlist != null)) {
                    if (playlist.isSamePlaylist(service.getPlaylist()) && playlist.isCurrentIndex(idx)) {
                        service.startPosition = 0;
                        service.setAutoPlay(false);
                        intent = new Intent(service.getStopAction(), null, this, service.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            // Rewinds the chosen row to the start. The current track is seeked to 0, and the
            // cache's stored position for the row's URI is reset in either case.
            case 18:
                if ((service != null) && (playlist != null)) {
                    boolean updated = false;
                    if (playlist.isSamePlaylist(service.getPlaylist()) && playlist.isCurrentIndex(idx)) {
                        service.startPosition = 0;
                        service.setAutoPlay(false);
                        // The saved position in the cache service is zeroed as well, so a later
                        // resume also starts from 0.
                        service.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPosition(playlist.getItemUri(idx), 0);
                        }
                        updated = true;
                    } else if (cacheService != null) {
                        cacheService.setPosition(playlist.getItemUri(idx), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Deletes the cached copy of the row's file, directly when the cache service is bound
            // and otherwise through a DELETE intent.
            case 19:
                if (playlist != null) {
                    trackItem = playlist.getItem(idx);
                    if (trackItem != null) {
                        if (cacheService != null) {
                            cacheService.delete(trackItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.lagubrazil.mcmenassi.offline.studioone.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.FROM_URI", trackItem.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Groups whose conditions failed still end here and count as handled.
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is forced into the action bar, or removed entirely.
        if (shareMenuVisible) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshProgressPending records a spinner requested before the menu existed. It is started
        // once the refresh item is found here.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class gets the inflater and the menu through its own three-argument variant.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info, and dialog 3 is the progress shown while that info is
        // fetched.
        switch (id) {
            case 2:
                // The view is kept in a field, so onPrepareDialog and onSaveInstanceState can
                // reach its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear the flag, so a later recreation does
                                // not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            // An indeterminate spinner. Cancelling it stops the running loader.
            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The cleanup only happens when a loader is running.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progress;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed;
        // processed false hands the item on to the base class, which decides the return value.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Scrolling to the current track needs the service to be on this list and the list
                // to have a current index.
                if (isCurrentPlaylistPlaying() && (playlist.getCurrentIndex() != -1)) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                processed = true;
                break;
            case R.id.refresh:
                processed = true;
                // The scroll position is saved first, because refreshList restores it after the
                // re-expanded list arrives.
                savePreferences();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                processed = true;
                if (service != null) {
                    Intent intent = new Intent(service.getStopAction(), null, this, service.getClass());
                    startService(intent);
                }
                break;
            case R.id.share:
                processed = true;
                StringBuilder sb = new StringBuilder();
                sb.append("");
                // While the service is prepared, its now-playing text and a remote stream URI are
                // shared, even if it plays another list. Example: text "Intro" and a remote item
                // give the listening_to line for "Intro", a space, then the URI.
                if ((service != null) && service.isPrepared()) {
                    String trackName = service.getNowPlayingText();
                    if ((trackName != null) && (trackName.length() > 0) && !trackName.equals(getString(R.string.no_track))) {
                        sb.append(getString(R.string.listening_to, trackName));
                    }
                    AudioItem streamingItem = service.getCurrentItem();
                    // Only remote items add their URI.
                    if ((streamingItem != null) && streamingItem.isRemote()) {
                        if (sb.length() > 0) {
                            sb.append(" ");
                        }
                        sb.append(streamingItem.uri);
                    }
                } else {
                    // Without a prepared service, the current row of this list is used instead.
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        String s = buildTrackLabel(playlist.getCurrentItem());
                        if (s.length() > 0) {
                            sb.append(s);
                        }
                    }
                }

                String s = sb.toString();
                // Nothing to describe, so the text falls back to naming the app.
                if (s.length() == 0) {
                    s = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, s);
                startActivity(intent);
                break;
            case R.id.shuffle_mode_off:
                // The shuffle items apply the mode but still pass the item on to the base class.
                processed = false;
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                processed = false;
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat items only count as handled when a playlist exists.
                processed = playlist != null;
                if (processed) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.repeat_mode_single:
                processed = playlist != null;
                if (processed) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_all:
                processed = playlist != null;
                if (processed) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            default:
                processed = false;
                break;
        }
        // Unhandled items return whatever the base class returns.
        if (!processed) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu subMenu;
        MenuItem item;
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the on entry.
                int idx = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(idx);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // Starts at the off entry in case the mode matches no case.
                int idx = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        idx = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        idx = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        idx = R.id.repeat_mode_all;
                        break;
                }
                item = subMenu.findItem(idx);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Stores the text even when the view is missing. The view reference is dropped in onStop and
     * playTrackAt, so it is looked up again here.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Lazily finds and caches the elapsed-time view, which the blinker also toggles.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Zeroes the bar and the elapsed time, looking the bar up if it is not cached.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. The bar is looked up
     * fresh on every call, because onStop drops it.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Only the service's own list drives these controls. Any other case resets them to an
            // idle state.
            if ((service != null) && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (service.isPrepared()) {
                    // The bar's maximum is the duration, so all progress values use the service's
                    // position units.
                    seekBar.setMax(service.getDuration());
                    // The title is only replaced when nothing is set yet or it shows no_track, so
                    // an error message or a blank title from a stop stays in place.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(service.getNowPlayingText());
                    }
                    // -1 from the service means the position is unknown and is shown as 0:00.
                    int pos = service.getCurrentPosition();
                    String posText;
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        posText = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        posText = "0:00";
                    }
                    setCurrentTimeText(posText);
                    int duration = service.getDuration();
                    posText = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    setTotalTimeText(posText);
                    // Starts the one-second polling while playing.
                    if (Audio322749.this.service.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on each refresh. Only user drags seek, and only when
                // the service is on this list.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Progress set by code is ignored, so the polling and the position
                        // broadcasts never trigger a seek.
                        if (fromUser) {
                            if (service != null) {
                                if (isCurrentPlaylistPlaying()) {
                                    service.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                // The button state follows the service's actual playing flag.
                updatePlayPauseButtons(service.isPlaying());
            } else {
                // Idle state: disabled bar, zero times, the no_track title, no blinking, and
                // redrawn rows.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTextBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Shows exactly one of play or pause. Pause shows only while playing this activity's list.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // A playing flag for some other list still shows the play button.
        playing = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Starts blinking the elapsed-time view.
     */
    private void startTextBlinking() {
        if (textBlinker != null) {
            textBlinker.start();
        }
    }

    /**
     * Blinking stops only once the time view has been found, and then forces the view visible, so
     * it never stays hidden mid-blink.
     */
    private void stopTextBlinking() {
        if ((textBlinker != null) && (currentTimeView != null)) {
            textBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Repaints both indicators from the saved modes.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * True whenever the service holds this same list, whether it is playing, paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (service != null) && (playlist != null) && playlist.isSamePlaylist(service.getPlaylist());
    }

    /**
     * False for a missing service or an empty name. Otherwise it checks that the file exists at
     * the path the cache service gives for that name.
     */
    private boolean hasCachedFile(String fileName) {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Hands newPlaylist to the service, first moving its current index onto the item the service
     * is playing. Both callers assign the field `playlist` before calling, so the field and
     * newPlaylist are the same object here.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((service != null) && (newPlaylist != null)) {
            Playlist current = service.getPlaylist();
            // A service without a list simply receives the new one.
            if (current != null) {
                Playlist.logState();
                // When the service's list already matches, no index work is needed.
                if (!current.matches(playlist)) {
                    // When the service plays a different list, nothing is handed over.
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service list's own index is trusted only if it points at the service's
                    // current item. Otherwise the item is looked up in the new list, first as the
                    // same item and then by URI. Example: an item at index 3 of the old list found
                    // at 5 in the new one sets index 5.
                    int idx = current.getCurrentIndex();
                    if ((idx == -1) || !AudioItem.areSame(current.getItem(idx), service.getCurrentItem())) {
                        AudioItem item = service.getCurrentItem();
                        if (item != null) {
                            idx = newPlaylist.indexOf(item);
                            if (idx == -1) {
                                idx = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            idx = -1;
                        }
                    }
                    // An index not found, -1, leaves the new list's index as it was.
                    if (newPlaylist.isValidIndex(idx)) {
                        newPlaylist.setCurrentIndex(idx);
                    }
                }
                // The new list takes the service's state, which savePreferences later stores.
                newPlaylist.playerState = service.getState();
            }
            service.setPlaylist(newPlaylist);
            service.startPosition = 0;
        }
    }

    /**
     * Persists the list scroll position and the playback state into the activity's own
     * preferences. It only runs once the layout manager exists.
     */
    private void savePreferences() {
        int pos = 0;
        if (layoutManager != null) {
            // NO_POSITION, for example on an empty list, is stored as 0.
            pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }
            // These are this activity's private preferences, separate from the shared file
            // returned by getPrefs. refreshList reads listIndex back.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks the manager to rebuild the list from the resource arrays. The manager receives an empty
     * playlist shell carrying the path, modes and owner class, and fills it. The result arrives as
     * PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322749.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio322749_PlaylistManager.class);
        // The same path and owner settings as the direct build in onCreate, but without the
        // arrays, which travel as extras instead.
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.path = "Audio322749/playlist_804284_647135_322749";
        pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = getRepeatMode();
        pe.ownerClassName = this.getClass().getName();
        // The shell is handed over through the manager's static slot before the service starts.
        Audio322749_PlaylistManager.setCurrentPlaylist(pe.build());
        intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.FILES_RES_ID", R.array.Audio322749_track_files);
        intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio322749_track_titles);
        intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio322749_track_descriptions);
        intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio322749_track_types);
        intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.FILENAME", "Audio322749_playlist.json");
        // The manager saves the expanded list itself, which is why the EXPANDED handler does not
        // call savePlaylist.
        intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows the spinner until the EXPANDED or ERROR broadcast stops it.
        startRefreshProgress();
    }

    /**
     * Writes the activity's list to the JSON file through the manager.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322749.PlaylistManager.action.SAVE",
                null,
                this,
                Audio322749_PlaylistManager.class);
        intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.FILENAME", "Audio322749_playlist.json");
        // The list travels through the manager's static slot, so it is placed there before the
        // service starts.
        Audio322749_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows the current list and restores the scroll position, then handles any pending autoplay
     * once the service is bound.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once, with this activity as its click and context-menu listener,
        // and is reused afterwards.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio322749));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restores the scroll position that savePreferences stored.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
        // Autoplay waits for both the list and the service. If either is missing, the request
        // survives until onServiceConnected.
        if ((playlist != null) && (service != null)) {
            if (autoPlayTrack >= 0) {
                boolean inSync = playlist.isSamePlaylist(service.getPlaylist());
                // Autoplay never interrupts playback. It starts only when the service is stopped,
                // or paused on another list. Example: paused on this list leaves the track paused.
                if (service.isStopped() || (service.isPaused() && !inSync)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending request there is nothing to clear, so the method returns
                // early.
                if (!autoPlayPending) {
                    return;
                }
                boolean inSync = playlist.isSamePlaylist(service.getPlaylist());
                if (service.isStopped() || (service.isPaused() && !inSync)) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Selects a row and asks the service to play it.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // The adapter must already be set, because the item is taken from it. Without an item
        // nothing is started, but the list index has already moved.
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        if (item == null) {
            return;
        }
        // With no service bound yet, only the selection changes.
        if (service != null) {
            service.setPlaylist(playlist);
            service.startPosition = 0;
            service.setAutoPlay(false);

            Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
            intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Forces setTrackTitle to look the title view up again.
            titleView = null;

            // If the service is not bound yet, it is bound with the play intent, and the controls
            // refresh on connection. Otherwise they refresh now.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Builds the text for sharing a track, always wrapped in the listening_to string. Example:
     * title "Intro", artist "Band", album "Live" gives "Intro (Band, Live)", followed by the URI
     * for remote items.
     */
    private String buildTrackLabel(AudioItem item) {
        StringBuilder sb = new StringBuilder();
        if ((item != null) && (item.title != null) && (item.title.length() > 0)) {
            String title = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;

            boolean hasArtist = (artist != null) && (artist.length() > 0);
            boolean hasAlbum = (album != null) && (album.length() > 0);
            boolean hasYear = (year != null) && (year.length() > 0);
            // The parentheses only appear when at least one of artist, album or year is present,
            // joined with commas in that order.
            if (hasArtist || hasAlbum || hasYear) {
                sb.append(title).append(" (");
                if (hasArtist) {
                    sb.append(artist);
                    if (hasAlbum) {
                        sb.append(", ").append(album);
                    }
                    if (hasYear) {
                        sb.append(", ").append(year);
                    }
                } else if (hasAlbum) {
                    sb.append(album);
                    if (hasYear) {
                        sb.append(", ").append(year);
                    }
                } else if (hasYear) {
                    sb.append(year);
                }
                sb.append(")");
            } else {
                sb.append(title);
            }
            // Remote items also carry their URI, separated by a space.
            if (item.isRemote()) {
                if (sb.length() > 0) {
                    sb.append(" ");
                }
                sb.append(item.uri);
            }
        } else {
            // An untitled item falls back to its URI alone, or to an empty label.
            if ((item != null) && (item.uri != null) && (item.uri.length() > 0)) {
                sb.append(item.uri);
            }
        }

        // The wrapping runs even for an empty label, so the result always holds the listening_to
        // text.
        return getString(R.string.listening_to, sb.toString());
    }

    /**
     * Decides whether the ringtone option applies.
     */
    private boolean hasTelephony() {
        TelephonyManager tman = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as phone-capable. Only PHONE_TYPE_NONE returns false.
        return (tman == null) || (tman.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Reads the saved shuffle mode from the shared preferences file.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        String name = null;
        if (prefs != null) {
            // The default means a fresh install starts in SEQUENTIAL.
            name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
        }
        // name is only null when the preferences are unavailable. Then the list's mode, the
        // service's mode, or SEQUENTIAL is used, in that order.
        if (name == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            } else if (Audio322749.this.service != null) {
                return Audio322749.this.service.getShuffleMode();
            } else {
                return Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        // valueOf throws if the stored name is not a ShuffleMode constant.
        return Playlist.ShuffleMode.valueOf(name);
    }

    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        String name = null;
        if (prefs != null) {
            name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
        }
        if (name == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            } else if (service != null) {
                return service.getRepeatMode();
            } else {
                return Playlist.RepeatMode.OFF;
            }
        }
        return Playlist.RepeatMode.valueOf(name);
    }

    /**
     * Applies the mode to both lists, repaints the indicator, saves the mode, and optionally shows
     * a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // The local list is reshuffled every time SHUFFLE is chosen.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist other = null;
        if (service != null) {
            other = service.getPlaylist();
        }
        // The service's list gets the same mode.
        if (other != null) {
            other.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is only reshuffled when its order differs from the local
                // list.
                boolean bSameList = (playlist != null) && other.hasSameOrder(playlist);
                if (!bSameList) {
                    other.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // Saved under PLAYLIST_MODE, which getShuffleMode reads back.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Sets the repeat mode on the service and on the local list, repaints the indicator, and saves
     * the mode under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (service != null) {
            service.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * Recolors the shuffle indicator with the active or inactive color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveIconColor;
                    indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                // SHUFFLE keeps the current drawable and only switches to the active color.
                case SHUFFLE:
                    color = activeIconColor;
                    indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Shows the repeat or repeat-one icon, in the active color when repeat is on and the inactive
     * color when it is off.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveIconColor;
                    indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeIconColor;
                    indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                // Repeating one track uses its own icon.
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeIconColor;
                    indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Fills the dialog fields for a track and shows dialog 2. The work is posted to the handler,
     * so callers on any thread end up on the main thread.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult result) {
        pendingTask = null;
        pendingItem = null;
        // The pending loader and item are cleared right away, so the progress dialog's cancel path
        // finds nothing left to cancel.
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    String metadata;
                    removeDialog(3);
                    removeDialog(2);
                    // Null and the shared empty result are both compared by reference and give a
                    // plain title with no status block.
                    if ((result == null) || (result == DownloadResult.empty())) {
                        trackInfoTitle = item.title;
                        metadata = "";
                    } else {
                        // Example: item title "Radio" and song title "Now" give "Radio", two line
                        // breaks, then "Now".
                        String sep = System.getProperty("line.separator");
                        trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + sep + sep + result.getSongTitle() : item.title;
                        StringBuilder sb = new StringBuilder();
                        // The status block has five lines: online or offline, current and unique
                        // listeners, peak, maximum, and bitrate.
                        sb.append(getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(sep).
                                append(getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(sep).
                                append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))).append(sep).
                                append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))).append(sep).
                                append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate)));
                        metadata = sb.toString();
                    }
                    trackInfoShoutcast = metadata;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result starts the description at the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null URI that differs from lastBadHtml. Dialog 3 uses it to skip streams
     * whose last fetch gave nothing.
     */
    private boolean hasNewBadHtml(String uri) {
        boolean isNew;
        isNew = false;
        if (uri != null) {
            isNew = !uri.equals(lastBadHtml);
        }
        return isNew;
    }

    /**
     * Checks the preconditions, then hands the item, the list folder and the type (1, 2 or 4) to
     * SetRingtoneService. Each failed check shows a toast instead.
     */
    private void setRingtone(int idx, int type) {
        AudioItem item = null;
        String state = Environment.getExternalStorageState();
        // External storage must be mounted.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                if (playlist.isValidIndex(idx)) {
                    item = playlist.getItem(idx);
                }
                if (item != null) {
                    // Live streams cannot become a sound.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Type 1, the ringtone, is refused on devices without telephony.
                    if (!hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The result comes back as a RINGTONE_SET or ERROR broadcast to
                    // SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps sound type 1, 2 or 4 to its display name. Any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int name;
        switch (type) {
            case 1:
                name = R.string.ringtone;
                break;
            case 2:
                name = R.string.notification_sound;
                break;
            case 4:
                name = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(name);
    }

    /**
     * Group ids name the context action, while item ids hold the row position.
     */
    final int MENU_GROUP_ID_RINGTONE = 1;
    final int MENU_GROUP_ID_NOTIFICATION = 2;
    final int MENU_GROUP_ID_ALARM = 3;
    final int MENU_GROUP_ID_SHARE = 4;
    final int MENU_GROUP_ID_TRACK_INFO = 6;

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section's heading, divider and text are shown together when its value is
            // non-empty, and are all hidden otherwise.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView txtTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (txtTitle != null) {
                    String title = trackInfoTitle;
                    // A missing title shows the track_has_no_title text.
                    if ((title == null) || (title.length() == 0)) {
                        title = getString(R.string.track_has_no_title);
                    }
                    txtTitle.setText(title);
                }

                View childView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView txtArtist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (childView != null) {
                        childView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (txtArtist != null) {
                        txtArtist.setText(trackInfoArtist);
                        txtArtist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (childView != null) {
                        childView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (txtArtist != null) {
                        txtArtist.setVisibility(View.GONE);
                    }
                }
                childView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                TextView txtAlbum = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (childView != null) {
                        childView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (txtAlbum != null) {
                        txtAlbum.setText(trackInfoAlbum);
                        txtAlbum.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (childView != null) {
                        childView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (txtAlbum != null) {
                        txtAlbum.setVisibility(View.GONE);
                    }
                }

                childView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                TextView txtYear = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (childView != null) {
                        childView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (txtYear != null) {
                        txtYear.setText(trackInfoYear);
                        txtYear.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (childView != null) {
                        childView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (txtYear != null) {
                        txtYear.setVisibility(View.GONE);
                    }
                }

                childView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView txtShoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (childView != null) {
                        childView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (txtShoutcast != null) {
                        txtShoutcast.setText(trackInfoShoutcast);
                        txtShoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (childView != null) {
                        childView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (txtShoutcast != null) {
                        txtShoutcast.setVisibility(View.GONE);
                    }
                }
                childView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                TextView txtDescription = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (childView != null) {
                        childView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (txtDescription != null) {
                        txtDescription.setText(trackInfoDescription);
                        txtDescription.setVisibility(View.VISIBLE);
                        // The scroll is posted, so it runs after the text has been laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (childView != null) {
                        childView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (txtDescription != null) {
                        txtDescription.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Picks a loader by item type, keeps it as pendingTask so cancelling the dialog can
            // stop it, and starts it.
            AudioItem item = pendingItem;
            if (item != null) {
                // Live streams fetch stream status. Everything else reads file tags.
                boolean needsDownload = item.type.isLiveStream();
                if (needsDownload) {
                    // A stream whose last fetch gave no result is not asked again and shows plain
                    // info at once.
                    if (hasNewBadHtml(item.uri)) {
                        pendingItem = item;
                        AudioDownloader tfr = new AudioDownloader(new AudioDownloadListener(this, item));
                        pendingTask = tfr;
                        tfr.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, DownloadResult.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoCallback cb = new TrackInfoCallback(this, item);
                    // Assets are opened through the asset manager. Other files go to
                    // TrackInfoLoader by URI.
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(cb);
                        pendingTask = task;
                        try {
                            String path = item.uri;
                            // The list folder prefixes the path. Example: folder "tracks" and URI
                            // "a.mp3" open "tracks/a.mp3".
                            String assetDir = (playlist != null) ? playlist.folder : null;
                            if ((assetDir != null) && !"".equals(assetDir)) {
                                path = assetDir + "/" + path;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(path);
                            task.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException exc) {
                            // When the asset cannot be opened, the pending state is cleared and a
                            // fallback shows the title and description only.
                            exc.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoFallback(this, item));
                            }
                        }
                    } else {
                        TrackInfoLoader tfl = new TrackInfoLoader(cb);
                        pendingTask = tfl;
                        tfl.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no item pending, the clear is posted, which removes dialog 3.
                if (handler != null) {
                    handler.post(new ClearPendingTrackInfo(this));
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is read from preferences on each start.
        playbackMode = PodcastPreferences.getPlayerType(this);
        // serviceStarting guards against a second bind while the first connection is still on its
        // way.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.mivorio.lagubrazil.mcmenassi.offline.studioone.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start. Its connection starts a new CacheSyncTask.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        // The receivers are created only when null. onStop nulls them after unregistering, so each
        // start registers exactly one of each.
        if (serviceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.lagubrazil.mcmenassi.offline.studioone.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.lagubrazil.mcmenassi.offline.studioone.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.lagubrazil.mcmenassi.offline.studioone.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.lagubrazil.mcmenassi.offline.studioone.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.lagubrazil.mcmenassi.offline.studioone.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                broadcastManager.registerReceiver(serviceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.lagubrazil.mcmenassi.offline.studioone.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.lagubrazil.mcmenassi.offline.studioone.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322749.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322749.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322749.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322749.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322749.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes at once, even before the service connects, showing the idle state until it
        // does.
        updatePlaybackUi();
    }

    @Override
    protected void onToolbarSwatchReady(int background, int foreground) {
        // -1 means no background color was found, so the controls keep their current background.
        if (background != -1) {
            toolbarColor = background;
            int controlsColor = toolbarColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(controlsColor);
            }
        }
        // -1 as foreground falls back to the theme's color.
        applyToolbarColors(foreground);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code picks the sound type, and pendingTrackIndex supplies the row.
        switch (requestCode) {
            case REQUEST_CODE_SET_RINGTONE: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, 1);
                }
                break;
            }
            case REQUEST_CODE_SET_NOTIFICATION: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, 2);
                }
                break;
            }
            case REQUEST_CODE_SET_ALARM: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending pair is cleared whether or not permission was granted.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // When the permission was granted, the stored pair continues into the
                // storage-permission step. When it was not, the pair is dropped.
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The list is saved only when it came through the manager and the manager is not already
        // saving or expanding.
        if (playlistExpandable && !Audio322749_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling lets the background loop exit early, and onPostExecute then skips the redraw.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // A bind that is still pending is unbound too, because serviceStarting is set before the
        // connection arrives.
        if (serviceBound || serviceStarting) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (serviceReceiver != null) {
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The views are looked up again after the next start.
        titleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A fetch still in flight is saved, so the recreated activity restarts it.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is showing.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The stored listIndex is what refreshList scrolls back to.
        savePreferences();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only lists that go through the manager are refreshed here.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio322749_PlaylistManager.getStatus(this);
            // EXPANDED triggers a new expansion. SAVED reloads the file with a maximum age of
            // 86400000 ms, which is 24 hours. Any other status does nothing.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    long delay = 86400000L;
                    startLoadPlaylist(delay);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        service = null;
        super.onDestroy();
    }

    /**
     * Computes the active and inactive icon colors, then tints the controls with them.
     */
    private void applyToolbarColors(int foreground) {
        // -1 takes the foreground from the toolbar theme. If the theme attribute is missing, the
        // previous color is kept.
        if (foreground == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeIconColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemeAttributes(this, themeId));
            }
        } else {
            activeIconColor = foreground;
        }
        // The inactive color starts equal to the active one and is derived from it when the
        // toolbar theme exists.
        inactiveIconColor = activeIconColor;
        // The toolbar theme is looked up again here, so the inactive color follows it even when a
        // foreground was passed in.
        int colorTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (colorTheme != 0) {
            inactiveIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeAttributes(this, colorTheme), activeIconColor);
        }

        // Buttons and times take the active color.
        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeIconColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeIconColor);
        }
        view = (ImageView)findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        // The mode indicators start in the inactive color, and updateShuffleIndicator and
        // updateRepeatIndicator recolor them by mode.
        view = (ImageView)findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeIconColor);
        }
    }

    private boolean canWriteSettings() {
        // Below API 23 no special permission exists, so the check returns true.
        boolean ret = true;
        if (Build.VERSION.SDK_INT >= 23) {
            ret = Settings.System.canWrite(this);
        }
        return ret;
    }

    /**
     * The position is kept in pendingTrackIndex until the settings screen returns to
     * onActivityResult. Any other button or cancelling clears the pending pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        String text = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The same listener handles OK and Cancel, and `which` tells them apart. Only OK
                // opens the settings screen.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // Opens the write-settings page for this package. The answer returns
                        // through onActivityResult with REQUEST_CODE_WRITE_SETTINGS.
                        intent.setData(Uri.parse("package:com.mivorio.lagubrazil.mcmenassi.offline.studioone"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        // Dismissing the dialog, for example with back, clears the pair, the same as Cancel.
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(text, listener, cancelListener);
    }

    /**
     * Both values are stored first because the permission result arrives later in
     * onRequestPermissionsResult. There the request code picks the sound type and pendingTrackIndex
     * supplies the list position.
     */
    private void setSoundWithPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        // Without storage permission, a rationale dialog or the system prompt comes first. With
        // it, the sound is set immediately.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String text = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored request code is used, so onRequestPermissionsResult
                                // maps it back to the sound type.
                                ActivityCompat.requestPermissions(Audio322749.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(text, listener, cancelListener);
            } else {
                // With no rationale needed, the system prompt is shown at once.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission is already held, so the sound type follows from the request code: 1 gives
            // ringtone type 1, 2 gives type 2, and 3 gives type 4.
            switch (requestCode) {
                case REQUEST_CODE_SET_RINGTONE:
                    setRingtone(position, 1);
                    break;
                case REQUEST_CODE_SET_NOTIFICATION:
                    setRingtone(position, 2);
                    break;
                case REQUEST_CODE_SET_ALARM:
                    setRingtone(position, 4);
                    break;
                default:
                    break;
            }
            // Cleared after the request is sent, so a later result cannot act on it twice.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Shows an OK and Cancel dialog that routes both buttons to one listener, with a separate
     * listener for dismissal.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(text)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Reuses one Toast, so quick toggles replace its text instead of queueing new toasts. Empty or
     * null text is ignored.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The shared, named preferences file that holds the shuffle and repeat modes. It is separate
     * from getPreferences, which stores the scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.lagubrazil.mcmenassi.offline.studioone.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Asks the manager to load the saved JSON list. The reply is PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void startLoadPlaylist(long maxAge) {
        Intent intent = new Intent(
                "com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322749.PlaylistManager.action.LOAD",
                null,
                this,
                Audio322749_PlaylistManager.class);
        intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.FILENAME", "Audio322749_playlist.json");
        // The age limit travels as MAX_AGE_MILLISECS. onCreate passes 0 while track info is
        // showing or being restored.
        intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Without a menu item yet, refreshProgressPending stays true so onCreateOptionsMenu can start
     * the spinner later.
     */
    private void startRefreshProgress() {
        // Expands the refresh item's action view when the item exists.
        boolean needNew = false;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            needNew = true;
        }
        refreshProgressPending = needNew;
    }

    /**
     * Collapses the spinner and clears the pending flag, so the next menu creation does not
     * restart it.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressPending = false;
    }
}
