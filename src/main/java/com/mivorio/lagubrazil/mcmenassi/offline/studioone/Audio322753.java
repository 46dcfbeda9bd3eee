/*
 * Shows one fixed list of audio tracks in a RecyclerView with a control bar (play, pause,
 * previous, next, shuffle, repeat, seek bar) and drives playback through a bound AudioService,
 * while a bound AudioCacheService keeps per-track download records. onStart binds both services
 * and registers three local broadcast receivers. Player state, position and title broadcasts
 * change the controls only while the service holds the same playlist as this screen. The playlist
 * is built straight from resource arrays, or, when expandable, comes from
 * Audio322753_PlaylistManager, which loads a saved JSON file or expands the arrays and answers by
 * broadcast. Shuffle and repeat modes live in shared preferences and are applied to both the local
 * and the service playlist. Row context menu items set a track as a ringtone, notification or
 * alarm sound after permission checks, share it, show a track info dialog, or control caching.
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
import android.media.RingtoneManager;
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
 * Acts as the click listener for its own control buttons and as the adapter's item-click and
 * context-menu listener; refreshAdapter passes this activity into TrackListAdapter in all three
 * roles.
 */
public class Audio322753 extends MivorioActivity
    implements View.OnClickListener, TrackListAdapter.OnItemClickListener,
        TrackListAdapter.OnItemContextMenuListener {

    /**
     * Static, so every instance of this activity shares one checker; only isParentReachable uses
     * it.
     */
    private static MivorioActivity.ParentChecker navHelper =
        new MivorioActivity.ParentChecker();

    /**
     * -1 means not looked up yet; onCreate fills it once from AppInfo, and the share actions use
     * it to name the app when there is no track text.
     */
    int appNameResId = -1;
    private static boolean enabled = true;
    /**
     * Request code for the system write-settings screen; its value differs from 1-3, so
     * onActivityResult can tell this return apart.
     */
    private static final int CHANGE_WRITE_SETTINGS_REQUEST = 50;
    /**
     * The three sound-target codes go both into pendingRequestCode and into requestPermissions, so
     * onRequestPermissionsResult can map the answer back to a RingtoneManager type.
     */
    private static final int RINGTONE_REQUEST = 1;
    private static final int NOTIFICATION_REQUEST = 2;
    private static final int ALARM_REQUEST = 3;
    /**
     * Managed dialog ids for showDialog and onCreateDialog. They live in a separate id space from
     * the permission request codes, so sharing the value 2 with NOTIFICATION_REQUEST causes no
     * clash.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Holds the sound request across a permission dialog or a trip to the settings screen; -1
     * means nothing is pending. Every decline, cancel and completed request resets both fields.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so each new message replaces the text of the previous one
     * instead of building up a queue.
     */
    private Toast toast = null;
    /**
     * Actions broadcast by the audio service; onStart registers AudioServiceReceiver for all five.
     */
    private static final String STATE_CHANGED_ACTION =
        "com.mivorio.lagubrazil.mcmenassi.offline.studioone.broadcast.STATE_CHANGED";
    private static final String POSITION_CHANGED_ACTION =
        "com.mivorio.lagubrazil.mcmenassi.offline.studioone.broadcast.POSITION_CHANGED";
    private static final String NOW_PLAYING_TEXT_CHANGED_ACTION =
        "com.mivorio.lagubrazil.mcmenassi.offline.studioone.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String TRACK_CHANGED_ACTION =
        "com.mivorio.lagubrazil.mcmenassi.offline.studioone.broadcast.TRACK_CHANGED";
    private static final String ERROR_ACTION =
        "com.mivorio.lagubrazil.mcmenassi.offline.studioone.broadcast.ERROR";
    /**
     * Sent to the playlist manager by expandPlaylist.
     */
    private static final String EXPAND_ACTION =
        "com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322753.PlaylistManager.action.EXPAND";
    /**
     * Replies from the playlist manager that PlaylistManagerReceiver handles; NOT_LOADED leads to
     * expandPlaylist, and LOADED or EXPANDED swap in the manager's current playlist.
     */
    private static final String P_PLAYLIST_LOADED_ACTION =
        "com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322753.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String P_PLAYLIST_NOT_LOADED_ACTION =
        "com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322753.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String P_PLAYLIST_SAVED_ACTION =
        "com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322753.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String P_PLAYLIST_EXPANDED_ACTION =
        "com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322753.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String P_ERROR_ACTION =
        "com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322753.PlaylistManager.broadcast.ERROR";
    /**
     * Result and error actions from SetRingtoneService, which setAsAudio starts.
     */
    private static final String SET_RINGTONE_ACTION =
        "com.mivorio.lagubrazil.mcmenassi.offline.studioone.SetRingtoneService.RINGTONE_SET";
    private static final String SET_RINGTONE_ERROR_ACTION =
        "com.mivorio.lagubrazil.mcmenassi.offline.studioone.SetRingtoneService.ERROR";
    /**
     * Both colours start at the same fixed value until applyThemeColors replaces them. Accent
     * marks active controls and states, and icon marks inactive ones.
     */
    private int accentColor = 0xDFFFFFFF;
    private int iconColor = 0xDFFFFFFF;
    private int toolbarColor;
    /**
     * The screen's own playlist. When the service already holds the same playlist, the connection
     * callback replaces it with the service's instance, so both refer to one object.
     */
    private Playlist playlist;
    /**
     * Taken from the binder on connect. A null here makes most controls do nothing.
     */
    private AudioService audioService;
    /**
     * audioBound turns true only in onServiceConnected. audioBindRequested is set before each
     * bindService call, so onStart does not bind twice and onStop still unbinds a bind whose
     * connection has not arrived.
     */
    private boolean audioBound = false;
    private boolean audioBindRequested = false;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. The connection
     * callback or refreshAdapter consumes it once.
     */
    private int autoPlayTrack = -1;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * Flipped on every blink tick; it decides whether the next tick shows or hides the time.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted from
     * background callbacks run on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Each tick toggles the visibility of currentTimeView, not the title view. It is started while
     * this playlist is paused, and stopTitleBlink stops it and leaves the view visible.
     */
    private TextBlinker titleBlinker = new TextBlinker(new Runnable() {
            @Override
            public final void run() {
                // The time view is looked up lazily, so a tick can arrive before it exists; such a
                // tick is skipped without flipping blinkVisible.
                if (currentTimeView != null) {
                    if (blinkVisible)
                        currentTimeView.setVisibility(View.VISIBLE);
                    else
                        currentTimeView.setVisibility(View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });
    /**
     * Connection for the audio service. It picks up the service, syncs the controls, reconciles
     * the service playlist with this screen's playlist and then runs any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // The binder carries a reference to the service object, and get() yields it.
                // audioService can still be null after this, which is why the uses below check it.
                ServiceBinder binder = (ServiceBinder)iBinder;
                audioService = (AudioService)binder.serviceRef.get();
                audioBound = true;

                // The controls are refreshed before reconciliation, so the seek bar and buttons
                // reflect whatever the service was already doing.
                refreshPlayerControls();
                if (audioService != null) {
                    // A service that is paused on this playlist makes the elapsed time blink, the
                    // same as a Paused broadcast would.
                    if (isCurrentPlaylistPlaying() && audioService.getState() == AudioService.State.Paused && titleBlinker != null) {
                        titleBlinker.start();
                    }
                }

                // Two cases. A service with no playlist, or an empty one, is given this screen's
                // list without auto-play. A service that already holds the same playlist has its
                // instance adopted here, so its current index and order win over the local copy.
                if (playlist != null) {
                    if (audioService != null) {
                        Playlist sp = audioService.getPlaylist();
                        if (sp == null || sp.size() == 0) {
                            audioService.setPlaylist(playlist);
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                        } else if (playlist.isSamePlaylist(sp)) {
                            playlist = sp;
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            // The adapter is pointed at the adopted instance, so row highlights
                            // follow the service's current index.
                            TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.setPlaylist(sp);
                        }
                        // A track index passed in by the launching intent takes priority over a
                        // pending auto-play. Both flags are cleared so the play request runs only
                        // once per bind.
                        if (autoPlayTrack >= 0) {
                            playTrack(autoPlayTrack);
                            autoPlayTrack = -1;
                            autoPlayPending = false;
                        } else if (autoPlayPending) {
                            playTrack(0);
                            autoPlayPending = false;
                        }
                    }
                }
                // The indicators come from the saved preferences, not from either playlist, so
                // they show the mode the user last chose.
                updateShuffleIndicator(getSavedShuffleMode());
                updateRepeatIndicator(getSavedRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                // Only the flag is cleared here; audioService keeps its last reference until
                // onDestroy clears it.
                audioBound = false;
            }

    };
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private AudioCacheApi cacheObserver;
    /**
     * Connection for the cache service. It selects the cache file, asks for a saved cache file to
     * be loaded, then starts a fresh PlaylistCacheTask to reconcile each track's cache record.
     * onStop cancels that task.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // The two file names are passed exactly as written; switchTo comes before requestLoad.
            cacheService.switchTo("audio_cache.dat");
            cacheService.requestLoad("Audio322753_cache.dat");
            // The task gets the activity through a field, not through the constructor, and reads
            // its playlist and services from that field.
            playlistCacheTask = new PlaylistCacheTask();
            playlistCacheTask.activity = Audio322753.this;
            playlistCacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheObserver = null;
        }
    };
    /**
     * playlistExpandable means the playlist comes through the playlist manager.
     * refreshActionNeeded keeps the refresh item in the options menu. refreshProgressPending holds
     * a show-progress request until that menu item exists. autoPlayPending asks the next bind or
     * refresh to play the first track, and every consumer clears it.
     */
    private boolean playlistExpandable;
    private boolean refreshActionNeeded;
    private boolean refreshProgressPending;
    private boolean autoPlayPending;
    private MenuItem refreshMenuItem;

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing maxAgeInMillis as the
     * max-age extra. The answer arrives as a LOADED or NOT_LOADED broadcast, and NOT_LOADED falls
     * through to expandPlaylist. For example, onCreate passes 0 when a track info dialog was open
     * and 86,400,000 ms (one day) otherwise.
     */
    private void startLoadPlaylist(long maxAgeInMillis) {
        Intent i = new Intent("com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322753.PlaylistManager.action.LOAD",
            null, this, Audio322753_PlaylistManager.class);

        i.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.FILENAME",
            "Audio322753_playlist.json");
        i.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeInMillis);
        startService(i);
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager, which is also told to
     * save the result. The refresh spinner shown at the end stays until an EXPANDED broadcast or
     * an ERROR_EXPANDING error hides it.
     */
    private void expandPlaylist() {
        Intent i = new Intent(EXPAND_ACTION, null, getApplicationContext(), Audio322753_PlaylistManager.class);

        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.path = "Audio322753/playlist_804284_647135_322753";
        pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
        pe.shuffleMode = getSavedShuffleMode();
        pe.repeatMode = getSavedRepeatMode();
        pe.ownerClassName = getClass().getName();
        // The new playlist is handed to the manager before startService, so it is already in place
        // when the manager handles the expand intent.
        Audio322753_PlaylistManager.setCurrentPlaylist(pe.build());

        // Only resource ids travel in the intent; the manager reads the four parallel arrays
        // (files, titles, descriptions, types) itself.
        i.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio322753_track_files);
        i.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio322753_track_titles);
        i.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio322753_track_descriptions);
        i.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio322753_track_types);

        i.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.FILENAME",
            "Audio322753_playlist.json");
        i.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);
        startService(i);

        showRefreshProgress();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist. It then
     * restores the saved scroll row and consumes a queued auto-play request. The method returns
     * early while the RecyclerView does not exist.
     */
    private void refreshAdapter() {
        if (recyclerView == null) return;

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio322753);
            recyclerView.setAdapter(adapter);
        }
        else {
            TrackListAdapter ta = (TrackListAdapter)adapter;
            if (ta != null)
                ta.setPlaylist(playlist);
        }

        // "listIndex" is the first fully visible row written by savePlaybackState; it defaults to
        // row 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int i = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(i);
        }

        if (playlist != null) {
            if (audioService != null) {
                // The launch track plays only if the service is preparing, or is paused on a
                // different playlist; && binds tighter than ||. For example, a service paused on
                // this same playlist leaves own true, so nothing restarts, but autoPlayTrack is
                // still cleared.
                if (autoPlayTrack >= 0) {
                    boolean own = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isPreparing() || audioService.isPaused() && !own)
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                }
                else if (autoPlayPending) {
                    boolean own = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isPreparing() || audioService.isPaused() && !own)
                        playTrack(0);
                }
                else {
                    // With nothing queued, the method returns here so autoPlayPending is left
                    // untouched.
                    return;
                }
                // Reached only when one of the two requests was examined, so a request is dropped
                // after one look whether it played or not.
                autoPlayPending = false;
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingTrackInfoItem;
    ShuffleTask trackInfoTask;
    volatile String lastBadHtml;
    int trackInfoScrollY;
    /**
     * Uses a fixed preference file name, unlike getPreferences in savePlaybackState, which is tied
     * to this activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.lagubrazil.mcmenassi.offline.studioone.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored name defaults to OFF, so whenever prefs exist the fallback chain below is
     * skipped. The local playlist, then the service, then OFF are consulted only when getPrefs
     * returns null. A stored name that matches no constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String s = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(s);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same scheme as getSavedRepeatMode, under the "PLAYLIST_MODE" key with SEQUENTIAL as the
     * default.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String s = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(s);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the scroll row, the player state and the current track index.
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for example
     * in an empty list or when one row is taller than the screen; that case is stored as row 0.
     * commit writes synchronously, which suits its use from onPause.
     */
    private void savePlaybackState() {
        if (layoutManager != null)
        {
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (i == -1)
                i = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor e = prefs.edit();
                if (e != null) {
                    e.putInt("listIndex", i);
                    if (playlist != null) {
                        e.putString("playerState", playlist.playerState.name());
                        e.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    e.commit();
                }
            }
        }
    }

    /**
     * Depends only on isSamePlaylist, not on the player state, so it is true while the service is
     * paused or stopped on this playlist too. Every broadcast update and every seek is gated on
     * it.
     */
    private boolean isCurrentPlaylistPlaying() {
        if (audioService != null && playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylist()))
                return true;
        }
        return false;
    }
    /**
     * SHUFFLE keeps whatever drawable is showing and tints it with the accent colour. SEQUENTIAL
     * and any other value reset the drawable and use the inactive icon colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton iv = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (iv != null) {
    		switch(mode) {
	    		case SEQUENTIAL:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
	    			break;
                case SHUFFLE:
                    iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
        	}
        }
    }

    /**
     * The local playlist always takes the mode and is shuffled when switching to SHUFFLE. The
     * service copy is shuffled only if its order differs from the local one. For example, when
     * both fields hold the same instance, the first shuffle already reorders it, hasSameOrder is
     * then true and a second shuffle is skipped. Switching to SEQUENTIAL only sets the mode field.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist sp = null;
        if (audioService != null) {
            sp = audioService.getPlaylist();
        }
        if (sp != null) {
            sp.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !sp.hasSameOrder(playlist))) {
                sp.shuffle();
            }
        }
        // The indicator and the stored preference change even when neither playlist exists, so the
        // choice applies to the next playlist that is built.
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("PLAYLIST_MODE", mode.name());
                e.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * ONE_TRACK has its own repeat-one drawable. ONE_TRACK and ALL_TRACKS are tinted with the
     * accent colour, and OFF uses the inactive icon colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null) {
            switch(mode) {
            case OFF:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                iv.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }
    /**
     * The service goes through its setter while the local playlist's field is written directly;
     * the mode is then shown and stored the same way as in setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("REPEAT_MODE", mode.name());
                e.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Reports a phone radio. It also returns true when TelephonyManager is unavailable, so only a
     * device that reports PHONE_TYPE_NONE counts as having no phone. The result hides the ringtone
     * menu entry and blocks ringtone setting in setAsAudio.
     */
    private boolean isCellularPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            return false;
        return true;
    }

    /**
     * Below API 23 the write-settings permission is granted at install, so true is returned; from
     * API 23 Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean b = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            b = Settings.System.canWrite(this);
        }
        return b;
    }
    /**
     * Stores the request, then asks for confirmation before opening the system write-settings
     * screen. On return, onActivityResult checks the permission again and continues with
     * checkStoragePermissionAndSet. Negative, any other button and cancel all drop the request.
     */
    private void requestWriteSettingsPermission(final int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String s = getString(R.string.write_settings_permission_request);
        showConfirmDialog(s,
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The package URI tells the settings screen which app's toggle to
                                // show.
                                intent.setData(Uri.parse("package:com.mivorio.lagubrazil.mcmenassi.offline.studioone"));
                                startActivityForResult(intent, CHANGE_WRITE_SETTINGS_REQUEST);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                    }

                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }
    /**
     * With storage write already granted it sets the sound immediately and clears the pending
     * request. Otherwise it shows a rationale dialog first when Android asks for one, or requests
     * the permission directly. The grant arrives in onRequestPermissionsResult under the same
     * request code.
     */
    private void checkStoragePermissionAndSet(final int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        int writePermission =
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (writePermission == PackageManager.PERMISSION_GRANTED) {
            int t = RingtoneManager.TYPE_RINGTONE;
            switch (requestCode) {
            case RINGTONE_REQUEST:
                t = RingtoneManager.TYPE_RINGTONE;
                setAsAudio(trackIndex, t);
                break;
            case NOTIFICATION_REQUEST:
                t = RingtoneManager.TYPE_NOTIFICATION;
                setAsAudio(trackIndex, t);
                break;
            case ALARM_REQUEST:
                t = RingtoneManager.TYPE_ALARM;
                setAsAudio(trackIndex, t);
                break;
            // An unknown request code does nothing, but the pending fields are still cleared
            // below.
            default:
                break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
        else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String s = getString(R.string.file_save_permission_request);
                showConfirmDialog(s,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    ActivityCompat.requestPermissions(Audio322753.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                    break;
                                }
                                case DialogInterface.BUTTON_NEGATIVE: {
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                                default: {
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                }
                            }
                        }

                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
    }

    /**
     * Runs these checks in order, each failure showing its own toast: external storage mounted, a
     * playlist present, a valid index, not a live stream, and, for ringtones only, a phone radio.
     * Passing all of them starts SetRingtoneService with the item, the playlist folder and the
     * type. For example, on a device without a phone radio, TYPE_NOTIFICATION goes through but
     * TYPE_RINGTONE shows the unable-to-set message.
     */
    private void setAsAudio(int index, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (isCellularPhone() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent i = new Intent(this, SetRingtoneService.class);
                            i.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.SetRingtoneService.AUDIO_ITEM", item);
                            i.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            i.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(i);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names. Any other int throws
     * IllegalArgumentException, and every caller passes one of the three constants.
     */
    private String getRingtoneTypeName(int type) {
        int id = R.string.ringtone;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            id = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            id = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            id = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * Forces the time view back to visible, so stopping mid-blink never leaves it hidden. Nothing
     * happens while either the blinker or the view is null.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Mirrors the last text set as the track title. It is saved across recreation and compared
     * with the no_track string to decide whether a later update may overwrite it.
     */
    private String statusText;
    /**
     * The view is looked up on first use; playTrack and onStop clear the cached reference so the
     * next call finds the current view.
     */
    private void setTrackTitle(String s) {
        statusText = s;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
            trackTitleView.setText(s);
    }

    /**
     * Lazily finds the elapsed-time view; setText is skipped while the layout has no such view.
     */
    private void setCurrentTimeText(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
            currentTimeView.setText(s);
    }
    /**
     * Same lazy lookup for the total-duration view.
     */
    private void setTotalTimeText(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
            totalTimeView.setText(s);
    }

    /**
     * Lowercasing "Audio" makes this always return "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Created in onCreate; later code such as playTrack and the broadcast handlers uses it without
     * a null check.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True while the track info dialog is up; it is saved across recreation and makes onCreate
     * force a fresh playlist load.
     */
    boolean showingTrackInfo;

    /**
     * Builds the share text from the item's title, album, artist and year, wrapped in the
     * listening_to format. For example, title "Song", no album, artist "Band" and year "1999" give
     * "Song (Band, 1999)". A remote item appends a space and its uri. With no title, the uri alone
     * is used. A null item wraps an empty string.
     */
    private String listeningToText(AudioItem item) {
        String s = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                // Each of the three fields is normalized to "" when null or empty, so the checks
                // below only need to test length.
                if (album != null && album.length() > 0) {
                    album = item.album;
                }
                else {
                    album = "";
                }
                if (artist != null && artist.length() > 0) {
                    artist = item.artist;
                }
                else {
                    artist = "";
                }
                if (year != null && year.length() > 0) {
                    year = item.year;
                }
                else {
                    year = "";
                }
                // The parentheses appear only if at least one field is present. The first present
                // field opens the list, and the ones after it get ", " separators.
                if (album.length() > 0 || artist.length() > 0 || year.length() > 0) {
                    s = title + " (";
                    if (album.length() > 0) {
                        s += album;
                        if (artist.length() > 0) {
                            s += ", " + artist;
                        }
                        if (year.length() > 0) {
                            s += ", " + year;
                        }
                    }
                    else if (artist.length() > 0) {
                        s += artist;
                        if (year.length() > 0) {
                            s += ", " + year;
                        }
                    }
                    else if (year.length() > 0) {
                        s += year;
                    }
                    s += ")";
                } else {
                    s = title;
                }
                // Remote items get their uri added even when a title exists, so a shared message
                // carries the link.
                if (item.isRemote()) {
                    if (s.length() > 0)
                        s += " ";
                    s += item.uri;
                }
            }
            else {
                String link = item.uri;
                if (link != null && link.length() > 0) {
                    s = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, s);
    }

    /**
     * Null or empty messages are ignored; otherwise the shared toast is created once and reused.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Set in onCreate. Every receiver in this activity registers through it, so only broadcasts
     * from inside this app are delivered.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Resolves a cache record's file name through the cache service. It returns false while the
     * service is unbound or the name is null or empty.
     */
    private boolean cachedFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * Runs off the UI thread, bringing each track's cache record into line with the files on disk
     * and, when the audio service is bound, with the player state. It returns whether any record
     * changed, and onPostExecute then refreshes the list.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio322753 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist list = activity.playlist;
            boolean changed = false;
            if (list != null && activity.cacheService != null) {
                // autoCache holds whether storage is available and gates every file-exists check.
                // fileCacheEnabled holds the auto-download setting and gates re-enqueuing of
                // queued items.
                boolean autoCache = CachePrefs.isStorageAvailable();
                boolean fileCacheEnabled = CachePrefs.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // When the service plays a different playlist, the comparison uses
                    // AudioItem.empty() instead of a real current track.
                    boolean playlistIsSame = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = (playlistIsSame) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            // A record marked cached whose file is missing, or whose storage is
                            // unavailable, is marked not downloaded. A record whose status is
                            // DOWNLOADED without the cached flag is either confirmed as downloaded
                            // or reset to NONE, depending on whether its file exists.
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    if (!(autoCache && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (autoCache && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(url, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(url, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                // With auto-download on, QUEUED items that can be cached and are
                                // not live streams are queued again. A PLAYING or STREAMING record
                                // on any row other than the service's current track is downgraded
                                // to STOPPED.
                                CacheItem.Status state = cacheItem.status;
                                if (fileCacheEnabled && state == CacheItem.Status.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.enqueue(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.Status.PLAYING ||
                                        state == CacheItem.Status.STREAMING) && (!playlistIsSame || !isCurrent)) {
                                    activity.cacheService.setStatus(url, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // Lies outside the hasItem check, so the current track's status is set
                            // even without an existing record. Playing gives STREAMING or PLAYING,
                            // paused gives PAUSED, and any other state skips the row through
                            // continue.
                            if (playlistIsSame && isCurrent) {
                                CacheItem.Status newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.Status.STREAMING;
                                    }
                                    else {
                                        newState = CacheItem.Status.PLAYING;
                                    }
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.Status.PAUSED;
                                }
                                activity.cacheService.setStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without the audio service, only the file checks run. Each continue skips a
                    // row that needs no change, so changed is set only after a real update. For
                    // example, a cached record whose file still exists is left alone, while one
                    // whose file is gone is marked not downloaded.
                    int itemCount = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    if (autoCache && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(url, false);
                                }
                                else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (autoCache && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(url, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(url, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(changed);
        }
        @Override
        protected final void onPostExecute(Object result) {
            Boolean hasChanged = (Boolean) result;
            // A task that was cancelled, for example by onStop, leaves the list as it is even if
            // records changed.
            if (!isCancelled() && hasChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * The task and both receivers are created in onStart or on cache connect and are released in
     * onStop.
     */
    private PlaylistCacheTask playlistCacheTask;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Gives the service the new playlist while keeping its current track. The service copy's
     * current index is used when it still points at the playing item; otherwise the playing item
     * is searched in the new list, first by item and then by uri. Both callers set playlist to
     * newPlaylist first, so the matches test compares against the new list. A service playlist
     * that is unrelated to the new one is left untouched.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist sp = audioService.getPlaylist();
            if (sp != null) {
                Playlist.logState();
                if (!sp.matches(playlist)) {
                    if (!sp.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = sp.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(sp.getItem(index), audioService.getCurrentItem())) {
                        AudioItem ci = audioService.getCurrentItem();
                        if (ci != null) {
                            index = newPlaylist.indexOf(ci);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(ci.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // A -1, or an index the new list does not contain, leaves the new list's own
                    // current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the player state, so rows and controls built from this playlist show what
                // the service is doing.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Registered in onStart for the ringtone service's result and error actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (SET_RINGTONE_ACTION.equals(action)) {
                }
                else if (SET_RINGTONE_ERROR_ACTION.equals(action)) {
                }
            }
        }

        /**
         * Handles the playlist manager's replies. LOADED and EXPANDED adopt the manager's current
         * playlist, NOT_LOADED starts expansion, and errors may hide the refresh spinner.
         */
        public class PlaylistManagerReceiver extends BroadcastReceiver {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (P_PLAYLIST_LOADED_ACTION.equals(action)) {
                    // autoPlay is true when the service has no playlist or already holds this same
                    // one; in that case the service is then handed the new instance directly.
                    boolean autoPlay = false;
                    if (audioService != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                            autoPlay = true;
                        }
                    }
                    // The saved modes are read before the new list is adopted and override
                    // whatever modes the loaded file carried.
                    Playlist.RepeatMode mode = getSavedRepeatMode();
                    Playlist.ShuffleMode shuffle = getSavedShuffleMode();
                    Playlist newPlaylist = Audio322753_PlaylistManager.getCurrentPlaylist();
                    if (newPlaylist != null) {
                        playlist = newPlaylist;
                        playlist.repeatMode = mode;
                        playlist.shuffleMode = shuffle;
                        syncServicePlaylist(playlist);
                        refreshAdapter();
                        updateShuffleIndicator(getSavedShuffleMode());
                        updateRepeatIndicator(getSavedRepeatMode());
                        // Only the LOADED branch writes the list back; expansion already asked the
                        // manager to save after expanding.
                        savePlaylist();
                        if (autoPlay) {
                            // autoPlay is set only inside the audioService null check above, so
                            // the service exists here.
                            audioService.setPlaylist(playlist);
                            audioService.startPosition = 0;
                        }
                        refreshPlayerControls();
                        if (audioService != null) {
                            if (isCurrentPlaylistPlaying() && audioService.getState() == AudioService.State.Paused && titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
                else if (P_PLAYLIST_NOT_LOADED_ACTION.equals(action)) {
                    // With no usable saved file, the playlist is rebuilt from resources.
                    expandPlaylist();
                }
                else if (P_PLAYLIST_EXPANDED_ACTION.equals(action)) {
                    boolean autoPlay = false;
                    if (audioService != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                            autoPlay = true;
                        }
                    }
                    Playlist.RepeatMode mode = getSavedRepeatMode();
                    Playlist.ShuffleMode shuffle = getSavedShuffleMode();
                    Playlist newPlaylist = Audio322753_PlaylistManager.getCurrentPlaylist();
                    if (newPlaylist != null) {
                        playlist = newPlaylist;
                        playlist.repeatMode = mode;
                        playlist.shuffleMode = shuffle;
                        syncServicePlaylist(playlist);
                        refreshAdapter();
                        updateShuffleIndicator(getSavedShuffleMode());
                        updateRepeatIndicator(getSavedRepeatMode());
                        if (autoPlay) {
                            audioService.setPlaylist(playlist);
                            audioService.startPosition = 0;
                        }
                    }
                    // The spinner is hidden whether or not the manager returned a playlist.
                    hideRefreshProgress();
                }
                else if (P_PLAYLIST_SAVED_ACTION.equals(action)) {
                }
                else if (P_ERROR_ACTION.equals(action)) {
                    String ps = intent.getStringExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.STATUS");
                    if (ps != null) {
                        // Only ERROR_EXPANDING changes the screen, by hiding the spinner that
                        // expandPlaylist showed. A status name matching no constant makes valueOf
                        // throw.
                        PlaylistStatus status = PlaylistStatus.valueOf(ps);
                        switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                        }
                    }
                }
            }
        }

    /**
     * Fills the content ad area again once the base class reports the delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout ad = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, ad);
    }

    /**
     * Applies the audio service's broadcasts to the controls. Everything is ignored unless the
     * service holds this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying())
                return;
            if (STATE_CHANGED_ACTION.equals(action)) {
                // A missing or unknown state name makes valueOf throw, so each STATE_CHANGED
                // broadcast has to carry a valid state.
                String stateName = intent.getStringExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.STATE");
                int type = intent.getIntExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.PLAYER_TYPE", 0);
                AudioService.State state = AudioService.State.valueOf(stateName);
                switch (state) {
                    case Stopped:
                        // Stopped resets the seek bar and time, shows the play button and stops
                        // blinking. The title is cleared unless it already reads no_track.
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing already shows the pause button and takes the title from the
                    // service.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Playing does a full refresh, which also sets the duration and schedules
                    // seekBarUpdater.
                    case Playing:
                        refreshPlayerControls();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    // Paused shows the play button and starts blinking the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Each state change redraws the rows, so per-row state markers follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if (POSITION_CHANGED_ACTION.equals(action)) {
                // Position updates apply only once the seek bar has been found.
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if (NOW_PLAYING_TEXT_CHANGED_ACTION.equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                        "com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. When the service is stopped, non-empty text is
                // replaced by "" unless the title already reads no_track. For example, "Song"
                // arriving while stopped with title "Song" clears the title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.State.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if (TRACK_CHANGED_ACTION.equals(action)) {
            }
            else if (ERROR_ACTION.equals(action)) {
                String msg = intent.getStringExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Exactly one of play and pause is visible. A playing flag is overridden to false when the
     * service holds another playlist, so this screen never shows pause for someone else's
     * playback.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying && isCurrentPlaylistPlaying())
            isPlaying = true;
        else
            isPlaying = false;
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * If the menu item does not exist yet, the request is remembered in refreshProgressPending.
     * onCreateOptionsMenu shows it once the item is there.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgressPending = false;
        }
        else {
            refreshProgressPending = true;
        }
    }
    /**
     * Clears the pending flag even when the menu item is missing, so a later onCreateOptionsMenu
     * does not bring the spinner back.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressPending = false;
    }

    /**
     * A primary of -1 takes the accent from the toolbar theme's foreground; any other value is
     * used as the accent directly. The icon colour is then derived as the theme's inactive colour
     * for that accent. Play, pause, previous, next and time texts get the accent, and shuffle and
     * repeat get the icon colour.
     */
    private void applyThemeColors(int primary) {
        if (primary == -1) {
            int id = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (id != 0) {
                accentColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemeAttributes(this, id));
            }
        }
        else {
            accentColor = primary;
        }
        iconColor = accentColor;
        int id = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (id != 0) {
            iconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeAttributes(this, id), accentColor);
        }
        ImageView iv = (ImageView)findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
        iv = (ImageView)findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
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
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio322753_activity_title);
    }

    /**
     * Class names of possible parent screens, read from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Asks the shared checker with the "material" key whether the parent screen can be reached.
     */
    @Override
    protected boolean isParentReachable() {
        return navHelper.isReachable(this, "material");
    }

    /**
     * The base class calls this to set the layout instead of onCreate setting it directly.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the control bar and list, restores saved dialog and title state, then starts or
     * builds the playlist depending on whether it is expandable and whether the manager is already
     * busy.
     */
    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio322753_activity_title);

        // The control bar is inflated from a stub. An inflated id of -1 (View.NO_ID) leaves the
        // inflated layout's own id in place.
        ViewStub vs = (ViewStub)findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            vs.setInflatedId(-1);
            if (vs.inflate() == null) {
                vs.setVisibility(View.GONE);
            }
        }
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

        ImageButton ib = (ImageButton) findViewById(R.id.prev);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton) findViewById(R.id.next);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton) findViewById(R.id.indicator_repeat);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        // The list and its layout manager must exist; later code calls recyclerView without
        // checks.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1)
            appNameResId = AppInfo.getNameResId(this);

        boolean gettingTrackInfo = false;
        // Restores the dialog and title state that onSaveInstanceState wrote. A showing dialog or
        // a pending fetch marks gettingTrackInfo.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                gettingTrackInfo = true;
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
            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        // The launch track is read only on a fresh start, so recreation after rotation does not
        // start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // If the manager is not busy, an expandable playlist is loaded through it with the refresh
        // action enabled; otherwise the list is built from the resource arrays at once and shown.
        if (!Audio322753_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio322753_track_types,
                    R.array.Audio322753_track_files);
            if (playlistExpandable) {
                refreshActionNeeded = true;
                boolean force = false;
                if (showingTrackInfo || gettingTrackInfo) {
                    force = true;
                }
                // A forced load passes 0 ms. Otherwise 1000 × 60 × 60 × 24 = 86,400,000 ms, one
                // day, is passed.
                startLoadPlaylist((force) ? 0 : 1000 * 60 * 60 * 24);
            }
            else {
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.path = "Audio322753/playlist_804284_647135_322753";
                pe = pe.fromResources(this,
                    R.array.Audio322753_track_files,
                    R.array.Audio322753_track_titles,
                    R.array.Audio322753_track_descriptions,
                    R.array.Audio322753_track_types);
                pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
                pe.shuffleMode = getSavedShuffleMode();
                pe.repeatMode = getSavedRepeatMode();
                pe.ownerClassName = getClass().getName();
                playlist = pe.build();
                refreshAdapter();
            }
        }
        else {
            // While the manager is still busy, a fresh start works out expandability again; after
            // recreation those flags already came from the bundle. An expansion in progress shows
            // the spinner right away.
            if (savedInstanceState == null)
                refreshActionNeeded = playlistExpandable =
                    Playlist.isExpandable(this,
                        R.array.Audio322753_track_types,
                        R.array.Audio322753_track_files);
            if (Audio322753_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        // Keeps the current rotation in lastRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        applyThemeColors(-1); // apply defaults now, may be replaced after toolbar loads
    }

    /**
     * Copies the service position into the seek bar and elapsed time, and posts itself again after
     * 1000 ms only while the service is playing. It stops once the service or the seek bar
     * reference is gone.
     */
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };
    /**
     * Makes the controls match the service. The seek bar is looked up again on every call. For
     * this screen's playlist with a prepared track, it sets max, progress, times and title, and
     * starts the updater while playing. Otherwise the controls are disabled and reset and the
     * title reads no_track.
     */
    private void refreshPlayerControls() {
        // refresh seekbar
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                int duration;
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // Set totalDuration on seekbar
                    seekBar.setMax(audioService.getDuration());

                    // update title
                    if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // Listener to change the timer, when user
                // changes the position of the SeekBar
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        // Only user drags seek the player, and only on this screen's playlist; the
                        // programmatic setProgress calls above do not.
                        if (fromTouch && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {

                    }

                });
                // Reached only in the branch where audioService was checked as non-null.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes before the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(android.view.Menu menu) {

        MenuItem mi = menu.findItem(R.id.shuffle_mode);
        if (mi != null) {
            Playlist.ShuffleMode mode;
            SubMenu sub = mi.getSubMenu();
            if (sub != null) {
                mode = getSavedShuffleMode();
                // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
                MenuItem m = sub.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (m != null)
                    m.setChecked(true);
            }
        }
        mi = menu.findItem(R.id.repeat_mode);
        if (mi != null) {
            Playlist.RepeatMode mode;
            SubMenu sub = mi.getSubMenu();
            if (sub != null) {
                mode = getSavedRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem m = sub.findItem(id);
                if (m != null)
                    m.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; the cancel
     * listener covers back and outside taps.
     */
    private void showConfirmDialog(String prompt, final DialogInterface.OnClickListener clickListener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(prompt)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Builds the two managed dialogs. The track info dialog inflates a new view each time it is
     * created, which is why callers remove it before showing it again. Cancelling the progress
     * dialog cancels the running fetch and forgets the pending item.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * For the info dialog, fills the title and shows each of the five sections only when its text
     * is non-empty. For the progress dialog, starts the metadata fetch for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, android.app.Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        String msg;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Nothing is filled while the dialog is not meant to be showing or its view was
                // never inflated.
                if (!showingTrackInfo ||
                    trackInfoView == null) {
                    break;
                }
                else {
                    // do UI update on the various sections
                    // title
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                            msg = getString(R.string.track_has_no_title);
                        } else {
                            msg = trackInfoTitle;
                        }
                        tv.setText(msg);
                    }
                    // artist or creator
                    boolean show = false;
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        show = true;
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (show) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    // album
                    show = false;
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        show = true;
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (show) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    // year
                    show = false;
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        show = true;
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (show) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    // shoutcast
                    show = false;
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        show = true;
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (show) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    // description
                    show = false;
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        show = true;
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (show) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after layout, restoring
                            // trackInfoScrollY once the description has its height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    break;
                }

            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem loadingItem = pendingTrackInfoItem;
                // Removal is posted instead of done directly, because this runs while the dialog
                // is still being prepared.
                if (loadingItem == null) { // if none then just close the progress dialog
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                    break;
                }
                // A live stream whose uri last returned no status is shown at once without a
                // request; any other stream is fetched with AudioDownloader.
                if (loadingItem.type.isLiveStream()) {
                    if (!hasNewHtml(loadingItem.uri)) {
                        showTrackInfo(loadingItem, DownloadResult.empty());
                        break;
                    }
                    else {
                        pendingTrackInfoItem = loadingItem;
                        ICallback<DownloadResult> streamCallback = new ICallback<DownloadResult>() {
                            @Override
                            public void handleResult(DownloadResult result) {
                                // A stream that gave no status is not asked again.
                                if (result == null) {
                                    lastBadHtml = loadingItem.uri;
                                }
                                showTrackInfo(loadingItem, result);
                            }
                        };
                        AudioDownloader streamTask = new AudioDownloader(streamCallback);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{loadingItem.uri});
                    }
                }
                else {
                    // Files are read for tags: assets through AssetMetadataTask and anything else
                    // through TrackInfoLoader. Both share the callback above, which rebuilds the
                    // info dialog.
                    pendingTrackInfoItem = loadingItem;
                    ICallback<DownloadResult> fileCallback = new ICallback<DownloadResult>() {
                        @Override
                        public void handleResult(DownloadResult result) {
                            // A file's tags fill artist, album and year; a file has no stream
                            // status to show.
                            DownloadResult tags = (result == null) ? DownloadResult.empty() : result;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            removeDialog(DIALOG_TRACK_INFO);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            trackInfoTitle = loadingItem.title;
                            trackInfoArtist = tags.getArtist();
                            trackInfoAlbum = tags.getAlbum();
                            trackInfoYear = tags.getYear();
                            trackInfoShoutcast = "";
                            trackInfoDescription = loadingItem.description;
                            trackScrollReset();
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };

                    if (loadingItem.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(fileCallback);
                        trackInfoTask = assetTask;
                        try {
                            String url = loadingItem.uri;
                            String folder  = (playlist != null) ? playlist.folder : null;
                            // A non-empty playlist folder is prefixed. For example, folder "music"
                            // and uri "a.mp3" open "music/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                url = folder + "/" + url;
                            }
                            // openFd throws IOException when the asset cannot be opened, for
                            // example when it is missing; the catch then shows the dialog without
                            // tags.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(loadingItem, DownloadResult.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        TrackInfoLoader loader = new TrackInfoLoader(fileCallback);
                        trackInfoTask = loader;
                        loader.execute(new String[]{loadingItem.uri});
                    }
                }
                break;
        }
    }

    private View trackInfoView;
    /**
     * Forgets the fetch at once, then posts the dialog rebuild to the UI thread. A non-empty
     * result adds the song title under the track title and builds status lines; artist, album and
     * year are always cleared for streams.
     */
    private void showTrackInfo(AudioItem item, DownloadResult metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (uiHandler != null) {
            final AudioItem tempItem = item;
            final DownloadResult userMetaData = metadata;
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    removeDialog(DIALOG_TRACK_INFO);
                    String shoutcastText = "";
                    String info = "";
                    // The result is compared with DownloadResult.empty() by reference, so only
                    // that exact object counts as having no data.
                    if (userMetaData != null && userMetaData != DownloadResult.empty()) {
                        String delimiter = System.getProperty("line.separator");
                        if (userMetaData.getSongTitle().length() > 0) {
                            info = tempItem.title +
                                    delimiter + delimiter +
                                    userMetaData.getSongTitle();
                        }
                        else {
                            info = tempItem.title;
                        }

                        // Any non-zero stream status reads as online.
                        String online = (userMetaData.streamStatus != 0) ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline);
                        String listeners = getString(
                                R.string.metadata_current_listeners,
                                userMetaData.currentListeners,
                                userMetaData.uniqueListeners);
                        String peakListeners = getString(
                                R.string.metadata_peak_listeners,
                                userMetaData.peakListeners);
                        String maxListeners = getString(
                                R.string.metadata_max_listeners,
                                userMetaData.maxListeners
                        );

                        String bitrate = getString(
                                R.string.metadata_bitrate,
                                userMetaData.bitrate);


                        shoutcastText = online +
                                delimiter +
                                listeners + delimiter +
                                peakListeners +
                                delimiter +
                                maxListeners +
                                delimiter +
                                bitrate;
                    }
                    else {
                        info = tempItem.title;
                    }
                    trackInfoTitle = info;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = shoutcastText;
                    trackInfoDescription = tempItem.description;
                    trackScrollReset();

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    hasNewHtml(tempItem.uri);
                }
            });
        }
    }

    /**
     * Share is shown as an always-visible icon when enabled. The refresh item is kept only when
     * refreshActionNeeded, and a spinner request that arrived before the menu existed is applied
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        MenuItem item;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (refreshActionNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending) {
                showRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * True for any non-null uri other than the last one that gave no stream status. For example,
     * after a failed fetch of uri A, A returns false while B returns true.
     */
    private boolean hasNewHtml(String newHtml) {
        if (newHtml != null && !newHtml.equals(this.lastBadHtml))
            return true;
        return false;
    }

    /**
     * A grant sets the pending track for the matching type. An empty results array, as Android
     * gives when the request was interrupted, does nothing. The pending fields are cleared in
     * every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
        case RINGTONE_REQUEST: {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsAudio(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        }
        case NOTIFICATION_REQUEST: {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsAudio(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        }
        case ALARM_REQUEST: {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsAudio(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        }
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The result code is not used; the write-settings permission is checked again directly. Work
     * continues only when both a request and a track are pending.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {

        switch(requestCode) {
        case CHANGE_WRITE_SETTINGS_REQUEST: {
            boolean granted = canWriteSettings();
            if (granted) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    checkStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
            break;
        }
        default:
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void trackScrollReset() {
        trackInfoScrollY = 0;
    }

    /**
     * These flags gate the context menu entries and their handlers.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * The group id picks the action and the item id is the row index, as onCreateItemContextMenu
     * adds them. An item id of -1 goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        AudioItem audioItem;
        int group = item.getGroupId();
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (group) {
            // Sound targets first make sure of the write-settings permission, then of the storage
            // permission, before setAsAudio runs.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(RINGTONE_REQUEST, index);
                    }
                    else {
                        requestWriteSettingsPermission(RINGTONE_REQUEST, index);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(NOTIFICATION_REQUEST, index);
                    }
                    else {
                        requestWriteSettingsPermission(NOTIFICATION_REQUEST, index);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(ALARM_REQUEST, index);
                    }
                    else {
                        requestWriteSettingsPermission(ALARM_REQUEST, index);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    String text = "";
                    Intent sharingIntent = null;
                    if (playlist != null) {
                        // Shares the listening_to text for the row, falling back to the app name
                        // when it is empty.
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            text = listeningToText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                            }
                            sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            sharingIntent = null;
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        sharingIntent = null;
                    }
                    if (sharingIntent != null) {
                        startActivity(sharingIntent);
                        return true;
                    }
                }
                break;
            // Stores the row and shows the progress dialog; onPrepareDialog then starts the actual
            // fetch.
            case 6:
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a new request code from IdGenerator, so the play
                        // and load intents do not replace each other or earlier ones.
                        int requestCode = IdGenerator.next();
                        Playlist sp = playlist;
                        String title = audioItem.title;
                        Intent playIntent =
                                new Intent("com.mivorio.lagubrazil.mcmenassi.offline.studioone.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.PLAYER_TYPE", 0);
                        if (sp != null) {
                            playIntent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.PLAYLIST_ID", sp.id);
                        }
                        playIntent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio322753_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.TITLE", title);
                        }
                        // Packing a load intent lets the service reload this playlist when the
                        // download finishes and playback starts.
                        Intent loadIntent = Audio322753_PlaylistManager.createLoadIntent(this, "Audio322753_playlist.json");
                        playIntent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingPlayIntent =
                                PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingPlayIntent != null) {
                            // With the cache service bound, the download is requested directly;
                            // otherwise a DOWNLOAD intent starts the service with the autoplay
                            // extras.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, pendingPlayIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.mivorio.lagubrazil.mcmenassi.offline.studioone.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    // Queues the download without playing, for cacheable tracks that are not live
                    // streams.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.enqueue(audioItem.uri);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.mivorio.lagubrazil.mcmenassi.offline.studioone.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        return true;
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it the item is ignored.
                if (playlist != null && cacheService != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            case 14:
                // Play
            case 15:
                // Group 14 falls through to 15, so both start playback of the row.
                playTrack(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    // Pause and stop act only on the row that is current in the service's copy of
                    // this playlist.
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent pintent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pintent);
                    return true;
                }
                break;
            case 17:
                // Stop
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent sintent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(sintent);
                    return true;
                }
                break;
            case 18:
                // Reset
                if (audioService != null && playlist != null) {
                    // On the row that is playing, the player seeks to 0 and the cache position is
                    // reset; on any other row only the stored cache position is reset.
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPosition(playlist.getItemUri(index), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setPosition(playlist.getItemUri(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Deletes the cached copy, directly or through a DELETE intent when the
                        // cache service is unbound.
                        if (cacheService != null) {
                            cacheService.delete(audioItem.uri);
                        }
                        else {
                            Intent deleteIntent =
                                    new Intent("com.mivorio.lagubrazil.mcmenassi.offline.studioone.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group ends here as consumed, including ones whose checks stopped them from
        // doing anything.
        return true;
    }

    /**
     * Marks the row current and, if the adapter has an item at that index, gives the service this
     * playlist and asks it to play the row. With no service, only the index changes. When not yet
     * bound, it binds using the same play intent; otherwise it refreshes the controls.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem ai = null;
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            ai = adapter.getItem(index);
        }
        if (ai != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent pintent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                pintent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.TRACK_INDEX", index);
                startService(pintent);
                // Clearing the cached title view makes the next setTrackTitle look it up again.
                trackTitleView = null;
                if (!audioBound) {
                    audioBindRequested = true;
                    bindService(pintent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    refreshPlayerControls();
                }
            }
        }
    }

    /**
     * Play resumes at the playlist's current index, or at 0 with no playlist. Previous and next go
     * to the service when it holds this playlist; otherwise they only move the local index and
     * redraw the rows.
     */
    @Override
    public void onClick(android.view.View view) {

        if (view == null)
            return;
        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent pintent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = 0;
                if (playlist != null) {
                    index = playlist.getCurrentIndex();
                }
                pintent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.TRACK_INDEX", index);
                pintent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.PLAYER_TYPE", 0);
                startService(pintent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent pintent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pintent);
            }
        }
        else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent pintent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(pintent);
            }
        }
        else if (viewId == R.id.prev) {
            if (isCurrentPlaylistPlaying()) {
                Intent pintent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(pintent);
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent pintent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(pintent);
                return;
            }
            if (playlist != null) {
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE, based on the saved mode.
            Playlist.ShuffleMode mode = getSavedShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (viewId == R.id.indicator_repeat) {
            // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step.
            Playlist.RepeatMode mode = getSavedRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * lastRotation is set in onCreate; retainingInstance is set when a non-config instance is
     * retained and cleared on pause.
     */
    private int lastRotation = -1;
    private boolean retainingInstance;

    /**
     * Hands the current playlist to the manager, then asks it to write the JSON file.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322753.PlaylistManager.action.SAVE",
            null, this, Audio322753_PlaylistManager.class);

        i.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.FILENAME",
            "Audio322753_playlist.json");
        Audio322753_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    /**
     * Binds the audio service unless a bind is already bound or requested, binds the cache
     * service, registers any missing receivers and syncs the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent intent = new Intent("com.mivorio.lagubrazil.mcmenassi.offline.studioone.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on each start; its connection callback starts the cache
        // reconciliation.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(STATE_CHANGED_ACTION);
            filter.addAction(NOW_PLAYING_TEXT_CHANGED_ACTION);
            filter.addAction(POSITION_CHANGED_ACTION);
            filter.addAction(TRACK_CHANGED_ACTION);
            filter.addAction(ERROR_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(SET_RINGTONE_ACTION);
            filter.addAction(SET_RINGTONE_ERROR_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(P_PLAYLIST_LOADED_ACTION);
            filter.addAction(P_PLAYLIST_NOT_LOADED_ACTION);
            filter.addAction(P_PLAYLIST_SAVED_ACTION);
            filter.addAction(P_PLAYLIST_EXPANDED_ACTION);
            filter.addAction(P_ERROR_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        refreshPlayerControls();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, stops the cache task,
     * unbinds both services and unregisters the receivers. View references are dropped so onStart
     * looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio322753_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (playlistCacheTask != null) {
            playlistCacheTask.cancel(true);
            playlistCacheTask = null;
        }
        // audioBindRequested also covers a bind whose connection has not arrived yet.
        if (audioBound || audioBindRequested) {
            unbindService(audioServiceConnection);
            audioBound = false;
            audioBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * When coming back to an expandable playlist, refreshes the ads and acts on the manager's
     * stored status: EXPANDED expands again, and SAVED loads the file with a one-day age limit of
     * 86,400,000 ms.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio322753_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startLoadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onPause() {
        // Saving here means the scroll row and current track survive even if the process is ended
        // while in the background.
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * A background of -1 leaves the control bar's colour alone. A text colour of -1 makes
     * applyThemeColors fall back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onDestroy() {
        // Cancels any running track info fetch, so its callback does not reach a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The keys here must match those read in onCreate, including "LastBad7Html" as spelled. The
     * scroll position is captured only while the info dialog is up, and onCreate uses 0 when it is
     * absent.
     */
    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);

        if (pendingTrackInfoItem != null) {
            savedState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedState.putString("LastBad7Html", lastBadHtml);
        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);
        savedState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        savedState.putBoolean("NeedRefreshAction", refreshActionNeeded);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

    	boolean consumed = false;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
    	switch(item.getItemId()) {
    	// Scrolls to the playing track's row, or says there is none.
    	case R.id.goto_current_track:
            // Needs both this playlist in the service and a current index.
            if (isCurrentPlaylistPlaying() && playlist.getCurrentIndex() != -1)
                layoutManager.scrollToPosition(playlist.getCurrentIndex());
            else
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
    		consumed = true;
            break;
    	case R.id.stop:
            if (audioService != null) {
                Intent sintent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(sintent);
            }
            consumed = true;
            break;
    	// The repeat entries apply only when a playlist exists.
    	case R.id.repeat_mode_single:
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                consumed = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
                consumed = true;
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                consumed = true;
            }
            break;
    	// The shuffle entries leave consumed false, so super.onOptionsItemSelected also receives
    	// them.
    	case R.id.shuffle_mode_on:
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);
            break;
    	case R.id.shuffle_mode_off:
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);
            break;
        // With a prepared service, shares the now-playing text plus a remote track's uri.
        // Otherwise it uses the local current item, and the app name when the text is empty.
        case R.id.share:
            String text = "";
            if (audioService != null && audioService.isPrepared()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 &&
                    !title.equals(getString(R.string.no_track))) {
                    text = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null) {
                    if (currentItem.isRemote()) {
                        if (text.length() > 0)
                            text += " ";
                        text += currentItem.uri;
                    }
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                text = listeningToText(playlist.getCurrentItem());
            }
            if (text.length() == 0) {
                text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
            }
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(sharingIntent);
            consumed = true;
            break;
        // Stores the scroll row before expanding, so the list can return to it when the rebuilt
        // playlist is shown.
        case R.id.refresh:
            savePlaybackState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            consumed = true;
            break;
    	default:
    		consumed = false;
    		break;
    	}
    	if (!consumed) {
        	boolean b = super.onOptionsItemSelected(item);
        	if (b)
        		return true;
    	}
        return consumed;
    }

    /**
     * Negative positions are ignored; any other row is played through playTrack.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) return;

        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the row position, which onContextItemSelected reads back. The info
     * entry appears only when the row has an item, and the ringtone entry only on a device with a
     * phone radio.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem ai = playlist.getItem(position);
                if (ai != null) {
                    menu.setHeaderTitle(ai.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                }
                else
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                if (ringtoneEnabled && isCellularPhone()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

}
