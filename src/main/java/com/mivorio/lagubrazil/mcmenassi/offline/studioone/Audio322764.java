/*
 * Shows a track list for one audio collection and controls playback by sending intents to a bound
 * AudioService, while a bound AudioCacheService tracks downloaded copies of each track. The
 * playlist comes either straight from resource arrays or, when it can be expanded, from a playlist
 * manager service that loads, expands and saves it and reports back through local broadcasts.
 * Broadcasts from the player drive the play and pause buttons, seek bar, elapsed time and title.
 * Shuffle and repeat modes are stored in shared preferences and copied to both the local and the
 * service playlist. Context-menu actions set a track as ringtone, notification or alarm after
 * runtime permission checks, share it, manage its cache entry, or show a track-info dialog filled
 * by background tasks.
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
import android.text.format.DateUtils;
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
 * Acts as its own click listener for the control bar and as the adapter's row-click and
 * row-context-menu listener, so every row and control action arrives at methods of this class.
 */
public class Audio322764 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.OnItemClickListener, TrackListAdapter.OnItemContextMenuListener {
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private static boolean firstRun = true;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * about the "material" parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * -1 means not yet resolved; onCreate fills it from AppInfo.getNameResId, and it names the app
     * in share text when no track can be described.
     */
    int defaultLabel = -1;
    private Playlist currentPlaylist;
    /**
     * Operation code (1 ringtone, 2 notification, 3 alarm) kept while a permission prompt or the
     * write-settings screen is open; -1 means nothing is pending.
     */
    private int pendingRequest = -1;
    /**
     * Playlist index that goes with pendingRequest; both are reset to -1 together whenever a
     * request finishes, is refused or is cancelled.
     */
    private int pendingIndex = -1;
    /**
     * Overwritten on every onStart from PodcastPreferences.getPlayerType.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private Toast toast = null;
    private TextView trackTitleView;
    private String statusText;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Both colours start as the same opaque-ish white and are replaced by applyTheme, which runs
     * at the end of onCreate and again when the toolbar swatch arrives.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    private int barColor;
    /**
     * serviceBound is set only once onServiceConnected runs; serviceBinding marks a bindService
     * call that may still be waiting, so onStart does not bind twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Gates for the context-menu entries and the share action; each is checked both when the menu
     * is built and again when an item is chosen.
     */
    private boolean ringtoneEnabled = true, notificationEnabled = true,
            alarmEnabled = true, shareEnabled = true, shareMenuEnabled = true;
    /**
     * Visibility that the next blinker tick will apply to the elapsed-time text; each tick flips
     * it.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();

    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;

    private AudioService audioService;
    private AudioCacheService cacheService;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean cacheBound;
    private AudioCacheApi cacheListener;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none. Whichever of
     * updateList or onServiceConnected first has both playlist and service consumes it and sets it
     * back to -1.
     */
    private int autoPlayTrack = -1;
    private CacheSyncTask cacheSyncTask;
    /**
     * Request to start track 0 once both playlist and service are ready; onCreate clears it, and
     * updateList and onServiceConnected consume it.
     */
    private boolean resumePending;
    private boolean retainingInstance;
    /**
     * Set when the refresh spinner is wanted before the options menu exists; onCreateOptionsMenu
     * starts the spinner once refreshItem is found. Saved across recreation.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshItem;
    /**
     * True when the track arrays can be expanded by the playlist manager; decides whether onStop
     * saves and onRestart reloads the playlist.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh menu item; when false onCreateOptionsMenu removes it.
     */
    private boolean needRefresh;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio322764_activity_title);

        // The control bar lives in a stub; with an inflated id of NO_ID the inflated view keeps
        // the id from its own layout instead of taking one from the stub.
        ViewStub musicControlsHolder = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsHolder != null) {
            musicControlsHolder.setLayoutResource(R.layout.music_controls);
            musicControlsHolder.setInflatedId(View.NO_ID);
            View musicControlsView = musicControlsHolder.inflate();
            if (musicControlsView == null) {
                musicControlsHolder.setVisibility(View.GONE);
            }
        }
        // Buttons are cached in fields and looked up only when still null; every layout lookup is
        // null-checked because the control bar may be missing.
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
        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // recyclerView is used without a null check, so the layout must provide R.id.recycler.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultLabel == -1) {
            defaultLabel = AppInfo.getNameResId(this);
        }

        // Becomes true when the restored state shows a track-info dialog was open or loading; it
        // then forces a maximum age of 0 on the playlist load below instead of one day.
        boolean fetchInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            fetchInfo = showingTrackInfo;

            // The key must match the one written in onSaveInstanceState; it holds the stream URI
            // whose status lookup last returned nothing.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A non-null item means a track-info fetch was running when the state was saved.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                fetchInfo = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            album = savedInstanceState.getString("TrackInfoAlbum");
            artist = savedInstanceState.getString("TrackInfoArtist");
            year = savedInstanceState.getString("TrackInfoYear");
            shoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            description = savedInstanceState.getString("TrackInfoDescription");
            scrollPosition = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restores the control-bar title before any service broadcast arrives, so a rotation
            // does not blank it.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        // Only a fresh launch reads the auto-play extra, so recreating the screen after rotation
        // does not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        resumePending = false;

        // When the playlist manager is not already busy, either ask it to load the saved playlist
        // file (expandable case) or build the list synchronously from the four resource arrays and
        // show it at once. When it is busy, only the flags are set and the spinner is shown if it
        // is expanding; the result then arrives through PlaylistManagerReceiver.
        if (!Audio322764_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio322764_track_types, R.array.Audio322764_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Example: a normal launch passes DateUtils.DAY_IN_MILLIS (86400000 ms); a restore
                // with an open track-info dialog passes 0.
                loadPlaylistFile(!showingTrackInfo && !fetchInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio322764/playlist_804284_647135_322764";
                // The four arrays are parallel: entry n of each describes track n.
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio322764_track_files, R.array.Audio322764_track_titles, R.array.Audio322764_track_descriptions, R.array.Audio322764_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getSavedShuffleMode();
                resourceExpander.repeatMode = getSavedRepeatMode();
                resourceExpander.ownerClassName = this.getClass().getName();
                // Shuffle and repeat modes come from shared preferences so a rebuilt list keeps
                // the user's last choice.
                currentPlaylist = resourceExpander.build();

                updateList();
            }
        } else {
            // On a restore the flags already came from the saved state, so they are recomputed
            // only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio322764_track_types, R.array.Audio322764_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio322764_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Makes the hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyTheme to take its colour from the toolbar theme rather than from a swatch.
        applyTheme(-1);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onClick(View view) {
        // Play hands the local playlist to the service and starts it at the playlist's current
        // index (0 when there is no playlist); prev and next go to the service only when it is
        // playing this same playlist, otherwise they just move the local cursor and redraw the
        // list.
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    // Resetting startPosition makes the service start the track from the
                    // beginning.
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.TRACK_INDEX",
                            currentPlaylist != null ?
                                    currentPlaylist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    eventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (currentPlaylist != null) {
                        currentPlaylist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (currentPlaylist != null) {
                        currentPlaylist.next(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between its two modes, with a toast naming the new state.
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; for example a
                // saved ONE_TRACK becomes ALL_TRACKS and shows the repeating-all toast.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        eventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio322764_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The menu is the first point where refreshItem exists, so a spinner requested earlier by
        // startRefreshProgress is started here.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the radio item that matches the saved modes, reading shared preferences so the menu
     * agrees with the control-bar indicators.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu subMenu = shuffleModeMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode currentMode = getSavedShuffleMode();
                MenuItem modeMenuItem = subMenu.findItem(currentMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeMenuItem != null) {
                    modeMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu subMenu = repeatModeMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode currentMode = getSavedRepeatMode();
                // Defaults to the off item, so a mode without a matching case still checks
                // something.
                int id = R.id.repeat_mode_off;
                switch (currentMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                }
                MenuItem modeMenuItem = subMenu.findItem(id);
                if (modeMenuItem != null) {
                    modeMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Tracks whether this method consumed the item; anything left unhandled is passed to the
        // base class.
        boolean handled = false;
        switch (item.getItemId()) {

            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }

            case R.id.goto_current_track: {
                // Scrolls only when the service is playing this playlist and a current index
                // exists; otherwise a toast explains there is no current track.
                if (isPlayingPlaylist() && currentPlaylist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(currentPlaylist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            }

            // Menu choices pass a null message, so no toast is shown.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            // The repeat items count as handled only when a playlist exists; otherwise they fall
            // through to the base class.
            case R.id.repeat_mode_off: {
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.share: {
                // Share text is built in three tiers: the service's now-playing text plus the
                // item's URI for a remote item, else a description of the local current item, else
                // a sentence naming the app.
                String shareStatement = "";

                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();

                    // The placeholder no_track text is not worth sharing, so it counts the same as
                    // an empty title.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareStatement = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem playingItem = audioService.getCurrentItem();
                    // Example: now-playing "Song A" for a remote item yields the listening_to text
                    // for "Song A" followed by a space and the item's URI.
                    if (playingItem != null && playingItem.isRemote()) {
                        if (shareStatement.length() > 0) {
                            shareStatement += " ";
                        }
                        shareStatement += playingItem.uri;
                    }

                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    shareStatement = describeItem(currentPlaylist.getCurrentItem());
                }

                if (shareStatement.length() == 0) {
                    shareStatement = getString(R.string.listening_to, AppInfo.getAppName(this, defaultLabel));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareStatement);
                startActivity(sendIntent);
                handled = true;
                break;
            }

            case R.id.refresh: {
                // The scroll position is saved first so updateList can restore it once the
                // expanded playlist arrives.
                savePosition();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }

            return false;
        } else {
            return true;
        }
    }

    /**
     * True only when the player is bound, a local playlist exists and the service's playlist is
     * the same playlist by isSamePlaylist; most control actions depend on this.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Applies the mode to the local list and to the service's list, reshuffles as needed, repaints
     * the indicator, stores the mode under PLAYLIST_MODE and shows a toast when a message is
     * given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }

        Playlist serviceList = null;

        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }

        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            // The service list is reshuffled only when its order differs from the local one (or
            // there is no local list); when the orders already match no second shuffle is done.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (currentPlaylist != null ? !serviceList.hasSameOrder(currentPlaylist) : true)) {
                serviceList.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a following getSavedShuffleMode already sees the
                // new value.
                ed.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it active; SEQUENTIAL restores the shuffle icon
     * tinted inactive; any other mode restores the icon, tints it inactive and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int colour;
            switch (mode) {
                case SHUFFLE:
                    colour = activeColor;
                    break;
                case SEQUENTIAL:
                    colour = inactiveColor;
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleIndicator.setColorFilter(colour, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ALL_TRACKS and ONE_TRACK end tinted with activeColor, ONE_TRACK with the repeat-one icon;
     * OFF shows the plain repeat icon tinted inactive.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int colour;

            switch (mode) {
                case ALL_TRACKS:
                    colour = activeColor;
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this,
                            R.attr.colorPrimary));
                    break;
                case ONE_TRACK:
                    colour = activeColor;
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                case OFF:
                    colour = inactiveColor;
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(colour, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service is updated first so the player uses the new mode even when the local list is
     * absent; the mode is then kept under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One listener handles both buttons and tells them apart by the which argument; the cancel
     * listener covers back press or an outside tap.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog alert = builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create();
        alert.show();
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible or the list is empty), the
     * playlist's player state and its current index in this activity's own preferences, separate
     * from the file used by getPrefs.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (pos == -1) {
                pos = 0;
            }

            SharedPreferences prefs = getPreferences(0);

            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();

                if (ed != null) {
                    ed.putInt("listIndex", pos);
                    if (currentPlaylist != null) {
                        ed.putString("playerState", currentPlaylist.playerState.name());
                        ed.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * The op code doubles as the permission request code, so onRequestPermissionsResult can map 1,
     * 2 and 3 back to ringtone, notification and alarm; pendingIndex carries the track across the
     * asynchronous prompt.
     */
    private void applyWithPermission(final int op, final int itemIndex) {
        pendingRequest = op;
        pendingIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, a confirm dialog explains first
            // and its OK button triggers the real request; cancel or any other button clears the
            // pending op.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequest = -1;
                        pendingIndex = -1;
                    }
                };
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio322764.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequest = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        listener, cancelListener);
                return;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, op);
                return;
            }
        }

        // Reached only when storage permission is already held, so the sound is set at once and
        // the pending state is cleared.
        switch (op) {
            case 1:
                setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingRequest = -1;
        pendingIndex = -1;
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist; a file older than maxAgeMillis is
     * judged by the manager, and the outcome comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322764.PlaylistManager.action.LOAD",
                null, this, Audio322764_PlaylistManager.class);
        intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.FILENAME", "Audio322764_playlist.json");
        intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * The intent carries only the file name, so the playlist is handed over through the manager's
     * static setter before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322764.PlaylistManager.action.SAVE",
                null, this, Audio322764_PlaylistManager.class);
        intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.FILENAME", "Audio322764_playlist.json");
        Audio322764_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * Receives playlist manager results for this screen; registered in onStart and unregistered in
     * onStop.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322764.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is swapped: true when the service is bound and either
                // has no playlist or holds the same playlist as the old local one. A bound service
                // playing a different playlist, or no service at all, gives false, so the new list
                // is not forced on the player.
                boolean replacingPlaylist = true;
                if (audioService == null || audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSamePlaylist(currentPlaylist)) {
                    replacingPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist p = Audio322764_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    // Saved modes override whatever the loaded file contained, so the user's last
                    // shuffle and repeat choices always win.
                    currentPlaylist = p;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncWithService(currentPlaylist);
                    updateList();
                    updateModeIndicators();
                    // Saving right after loading keeps the file matching the list with its updated
                    // modes.
                    savePlaylist();

                    if (replacingPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }

                    updateControls();

                    // A paused player on this playlist starts the elapsed-time blink straight
                    // away.
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.State.Paused) {
                        if (textBlinker != null) {
                            textBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322764.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is rebuilt from the resource arrays instead.
                expandPlaylist();
            } else if ("com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322764.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same replacement rule as for a loaded list; this branch does not save itself
                // because expandPlaylist asked the manager to save after expanding.
                boolean replacingPlaylist = true;
                if (audioService == null || audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSamePlaylist(currentPlaylist)) {
                    replacingPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist p = Audio322764_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    currentPlaylist = p;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncWithService(currentPlaylist);
                    updateList();
                    updateModeIndicators();

                    if (replacingPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when the manager returned no playlist.
                stopRefreshProgress();
            } else if ("com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322764.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322764.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for a status string that names no PlaylistStatus constant;
                    // only ERROR_EXPANDING changes anything here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.lagubrazil.mcmenassi.offline.studioone.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.lagubrazil.mcmenassi.offline.studioone.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * One Toast is created and reused, so a rapid series of messages replaces the text shown
     * instead of queuing several toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Shows currentPlaylist in the list, creating the adapter on first use, restores the saved
     * scroll row, and then consumes any pending auto-play or resume request once the service is
     * bound.
     */
    private void updateList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio322764));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }

        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (currentPlaylist != null && audioService != null) {
            boolean samePlaylist;
            if (autoPlayTrack >= 0) {
                samePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                // The auto-play track is started only when the player is stopped, or paused on
                // another playlist; for example, a player paused on this same playlist keeps its
                // state and the request is simply dropped.
                if (!audioService.isStopped() && (!audioService.isPaused() || samePlaylist)) {
                    autoPlayTrack = -1;
                } else {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                }
            } else if (resumePending) {
                samePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                // A resume starts track 0 under the same conditions; a player that is busy with
                // this playlist is left alone.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // Neither request is pending, so resumePending is left as it is.
                return;
            }
            resumePending = false;
        }
    }

    /**
     * One private preferences file holds both PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.lagubrazil.mcmenassi.offline.studioone.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE with OFF as the default; valueOf throws if the stored text names no
     * RepeatMode. The fallbacks to the playlist, the service and OFF are reached only when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same pattern as the repeat mode, with SEQUENTIAL as the default stored name.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Before API 23 there is no separate write-settings grant, so the result is true there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= 23) {
            if (!Settings.System.canWrite(this)) {
                canWrite = false;
            }
        }

        return canWrite;
    }

    /**
     * Explains the need, then opens the system write-settings screen for this package; the answer
     * returns to onActivityResult with request code 50, which continues with the storage step.
     */
    private void requestWriteSettingsPermission(final int op, final int itemIndex) {
        pendingRequest = op;
        pendingIndex = itemIndex;

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequest = -1;
                pendingIndex = -1;
            }
        };
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.lagubrazil.mcmenassi.offline.studioone"));
                        startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequest = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                listener, cancelListener);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (currentPlaylist == null || !currentPlaylist.isValidIndex(position)) {
            return;
        }

        AudioItem item = currentPlaylist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry needs telephony hardware; notification and alarm entries do not.
        if (ringtoneEnabled && hasPhone()) {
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set when the menu was built; -1 is passed to the base
        // class untouched.
        final int mediaIndex = item.getItemId();
        if (mediaIndex == -1) {
            return super.onContextItemSelected(item);
        }

        final int groupId = item.getGroupId();
        switch (groupId) {
            case 6:
                if (currentPlaylist != null) {
                    AudioItem trackItem = currentPlaylist.getItem(mediaIndex);
                    if (trackItem != null) {
                        trackItem.type.isLiveStream();
                        // The item is stored and the progress dialog shown; onPrepareDialog for
                        // that dialog starts the actual fetch.
                        pendingItem = trackItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case 1:
                // Writing system sound settings needs the write-settings grant first; only then
                // does applyWithPermission check storage permission and set the sound.
                if (ringtoneEnabled)
                    if (canWriteSettings()) {
                        applyWithPermission(1, mediaIndex);
                    } else {
                        requestWriteSettingsPermission(1, mediaIndex);
                    }
                break;
            case 2:
                if (notificationEnabled)
                    if (canWriteSettings()) {
                        applyWithPermission(2, mediaIndex);
                    } else {
                        requestWriteSettingsPermission(2, mediaIndex);
                    }
                break;
            case 3:
                if (alarmEnabled)
                    if (canWriteSettings()) {
                        applyWithPermission(3, mediaIndex);
                    } else {
                        requestWriteSettingsPermission(3, mediaIndex);
                    }
                break;
            case 4: {
                if (shareEnabled) {
                    Intent intent = null;
                    String stmt = "";

                    if (currentPlaylist != null) {
                        AudioItem shareItem = currentPlaylist.getItem(mediaIndex);
                        if (shareItem != null) {
                            // describeItem wraps its text in the listening_to string, so a found
                            // item always produces share text.
                            stmt = describeItem(shareItem);

                            if (stmt.length() == 0) {
                                stmt = getString(R.string.listening_to, AppInfo.getAppName(this, defaultLabel));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, stmt);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            // Queues a background download without playing: directly through the bound cache
            // service, or by starting it with AUTOPLAY false when not bound.
            case 12: {
                if (currentPlaylist != null) {
                    AudioItem trackItem = currentPlaylist.getItem(mediaIndex);
                    if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.enqueue(trackItem.uri);
                        } else {
                            Intent queueIntent = new Intent("com.mivorio.lagubrazil.mcmenassi.offline.studioone.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            queueIntent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.FROM_URI", trackItem.uri);
                            queueIntent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.AUTOPLAY", false);

                            startService(queueIntent);
                        }
                    }
                }
                break;
            }

            // Downloads the track and plays it afterwards: a play PendingIntent carries the track
            // index, playlist id, manager prefix and title, plus a nested PendingIntent that
            // reloads the playlist file so the player can rebuild the list.
            case 11: {
                if (currentPlaylist != null) {
                    AudioItem trackItem = currentPlaylist.getItem(mediaIndex);
                    if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator; with flag
                        // 0 the platform would otherwise hand back an earlier PendingIntent whose
                        // intent matches and keep its old extras.
                        int notificationId = IdGenerator.next();
                        Playlist cacheList = currentPlaylist;
                        String title = trackItem.title;
                        Intent playIntent = new Intent("com.mivorio.lagubrazil.mcmenassi.offline.studioone.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.TRACK_INDEX", mediaIndex);
                        playIntent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.PLAYER_TYPE", 0);

                        if (cacheList != null) {
                            playIntent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.PLAYLIST_ID", cacheList.id);
                        }

                        playIntent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio322764_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio322764_PlaylistManager.buildLoadIntent(this, "Audio322764_playlist.json");

                        playIntent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, notificationId, playIntent, 0);
                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        if (cacheService != null) {
                            cacheService.download(trackItem.uri, false, true, pendingIntent);
                        } else {
                            Intent startCacheIntent = new Intent("com.mivorio.lagubrazil.mcmenassi.offline.studioone.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            startCacheIntent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.FROM_URI", trackItem.uri);
                            startCacheIntent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.AUTOPLAY", true);
                            startCacheIntent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.AUTOPLAY_INTENT", pendingIntent);

                            startService(startCacheIntent);
                        }
                        eventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            }

            // Cancelling needs the bound cache service; without it nothing happens.
            case 13: {
                if (cacheService != null && currentPlaylist != null) {
                    AudioItem trackItem = currentPlaylist.getItem(mediaIndex);
                    if (trackItem != null) {
                        cacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;
            }

            // Resets the saved play position to 0; for the service's current track this also seeks
            // the player to 0 and turns off auto-play.
            case 18: {
                if (audioService != null && currentPlaylist != null) {

                    boolean isCurrentTrack = currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && (currentPlaylist.isCurrentIndex(mediaIndex));
                    boolean reset = false;

                    if (isCurrentTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPosition(currentPlaylist.getItemUri(mediaIndex), 0);
                        }
                        reset = true;
                    } else if (cacheService != null) {
                        cacheService.setPosition(currentPlaylist.getItemUri(mediaIndex), 0);
                        reset = true;
                    }

                    // Rows show saved positions, so the list is redrawn only when something was
                    // reset.
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case 19: {
                if (currentPlaylist != null) {
                    AudioItem trackItem = currentPlaylist.getItem(mediaIndex);
                    if (trackItem != null) {
                        if (cacheService != null) {
                            cacheService.delete(trackItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.lagubrazil.mcmenassi.offline.studioone.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.FROM_URI", trackItem.uri);

                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }
            case 14:
            case 15: {
                playTrack(mediaIndex);
                eventName();
                getActivityTitleForAnalytics();
                break;
            }

            case 16: {
                if (audioService != null) {
                    // Pause and stop act only when the chosen row is the service's current track
                    // on this playlist; any other row is ignored.
                    if (currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(mediaIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            }

            case 17: {
                if (audioService != null) {
                    if (currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(mediaIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Marks the track current, then plays it through the service; nothing plays when the adapter
     * has no item there or the service is not bound yet.
     */
    private void playTrack(final int position) {

        int itemIndex = position;
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(itemIndex);
        }

        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(itemIndex) : null;

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);

                // startService delivers the play command, and binding when not yet bound makes
                // onServiceConnected refresh the controls; when already bound the controls are
                // refreshed directly.
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.TRACK_INDEX",
                        itemIndex);
                startService(playIntent);
                // Clearing the cached title view makes the next setTrackTitle look it up again.
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    /**
     * Without a TelephonyManager the device is treated as having a phone, so the ringtone entry
     * stays available.
     */
    private boolean hasPhone() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            return manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        } else {
            return true;
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label for error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
        int id;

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
     * Setting a sound needs external storage in the "mounted" state, a valid index, a non-live
     * item and, for ringtones, a phone; each failed check shows its own toast. On success
     * SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setAsSound(int itemIndex, int type) {
        boolean canSave = "mounted".equals(Environment.getExternalStorageState());

        if (!canSave) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getTypeLabel(type)), Toast.LENGTH_LONG).show();
        } else {
            if (currentPlaylist != null) {
                AudioItem item = currentPlaylist.isValidIndex(itemIndex) ?
                        currentPlaylist.getItem(itemIndex) : null;
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (hasPhone() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.SetRingtoneService.AUDIO_ITEM", item);
                            ringtoneIntent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);

                            ringtoneIntent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(ringtoneIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Seeds the manager with an empty playlist carrying this screen's path and saved modes, then
     * asks it to expand the four resource arrays and save the result; the reply arrives as
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322764.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio322764_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio322764/playlist_804284_647135_322764";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio322764_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio322764_track_files);
        intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio322764_track_titles);
        intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio322764_track_descriptions);
        intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio322764_track_types);
        intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.FILENAME",
                "Audio322764_playlist.json");
        intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshProgress();
    }

    /**
     * The spinner is the refresh item's action view; without the menu item the request is
     * remembered and started from onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapsing also clears the deferred request, so a later menu build does not restart the
     * spinner.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    // Carries the service's current track and player state over to a newly loaded playlist.
    private void syncWithService(Playlist playlist) {
        // The caller has already set currentPlaylist to the new list, so this compares the
        // service's list with it; a different playlist makes the method return without handing
        // anything to the service.
        if (audioService != null && playlist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.logState();
                if (!serviceList.matches(currentPlaylist)) {
                    if (!serviceList.isSamePlaylist(playlist)) {
                        return;
                    }
                    // The service's own index is kept when it still points at the item the service
                    // is playing; otherwise the playing item is looked up in the new list by
                    // equality and then by URI. Example: a playing item at index 5 that moved to
                    // index 2 after expansion gives index 2.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = playlist.indexOf(current);
                            if (index == -1) {
                                index = playlist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one beyond the new list leaves the list's current index as
                    // it was.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The new list shows the player's state (playing, paused and so on) so rows render
                // correctly.
                playlist.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getSavedShuffleMode());
        updateRepeatIndicator(getSavedRepeatMode());
    }

    /**
     * Background pass over the playlist that reconciles cache records with files on disk and with
     * the player's status; it reads the activity's fields from the worker thread and returns
     * whether any record changed.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by the creator before execute is called.
         */
        Audio322764 activity;

        @Override
        protected Object doInBackground(Object[] objects) {
            boolean changed = false;

            if (activity.currentPlaylist != null && activity.cacheService != null) {
                boolean storageAvailable = CachePrefs.isStorageAvailable();
                boolean autoDownloadEnabled = CachePrefs.isAutoDownloadEnabled();
                int counter;
                AudioItem playItem;

                if (activity.audioService != null) {
                    boolean samePlaylist = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist an empty placeholder item is used,
                    // so no row counts as the playing one.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int count = activity.currentPlaylist.size();

                    for (counter = 0; counter < count && !isCancelled(); counter++) {
                        playItem = activity.currentPlaylist.getItem(counter);
                        if (playItem != null) {
                            String uri = playItem.uri;
                            boolean samePlayItem = playItem.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheState = activity.cacheService.getCacheItem(uri);

                                // A record marked cached whose file is absent (or storage is
                                // unavailable) is marked not downloaded.
                                if (cacheState.cached) {
                                    boolean validFile = false;

                                    if (storageAvailable &&
                                            activity.cacheService != null &&
                                            cacheState.fileName != null &&
                                            cacheState.fileName.length() > 0) {
                                        File cacheFile = new File(activity.cacheService.getFilePath(
                                                cacheState.fileName));
                                        validFile = cacheFile.exists();
                                    }
                                    if (!validFile) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }

                                } else if (cacheState.status == CacheItem.Status.DOWNLOADED) {

                                    boolean validFile = false;

                                    if (storageAvailable &&
                                            activity.cacheService != null &&
                                            cacheState.fileName != null &&
                                            cacheState.fileName.length() > 0) {
                                        File cacheFile = new File(activity.cacheService.getFilePath(
                                                cacheState.fileName));
                                        validFile = cacheFile.exists();
                                    }
                                    if (validFile) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }

                                // Read from the snapshot taken before the updates above, so a
                                // status set a moment earlier in this loop is not seen here.
                                CacheItem.Status cacheCurrentState = cacheState.status;

                                // With auto-download on, a QUEUED cacheable non-live item is
                                // enqueued again.
                                if (autoDownloadEnabled && cacheCurrentState == CacheItem.Status.QUEUED) {
                                    if (playItem.isCacheable() && !playItem.type.isLiveStream()) {
                                        activity.cacheService.enqueue(playItem.uri);
                                    }
                                } else if (cacheCurrentState == CacheItem.Status.PLAYING ||
                                        cacheCurrentState == CacheItem.Status.STREAMING) {
                                    // A record still marked PLAYING or STREAMING that is not the
                                    // service's current item is marked STOPPED.
                                    if (!samePlaylist || !samePlayItem) {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current item gets STREAMING or PLAYING while it plays
                            // and PAUSED while paused.
                            if (samePlaylist && samePlayItem) {
                                if (activity.audioService.isPlaying()) {
                                    AudioCacheService audioCacheService = activity.cacheService;
                                    CacheItem.Status playState = activity.audioService.isStreaming() ?
                                            CacheItem.Status.STREAMING : CacheItem.Status.PLAYING;
                                    audioCacheService.setStatus(uri, playState);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player only the file checks run; playback status is left as
                    // stored.
                    int count = activity.currentPlaylist.size();
                    for (counter = 0; counter < count && !isCancelled(); counter++) {
                        playItem = activity.currentPlaylist.getItem(counter);
                        if (playItem != null) {
                            String uri = playItem.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheState = activity.cacheService.getCacheItem(uri);
                                if (cacheState.cached) {
                                    boolean validFile = false;
                                    if (storageAvailable &&
                                            activity.cacheService != null &&
                                            cacheState.fileName != null &&
                                            cacheState.fileName.length() > 0) {
                                        File cacheFile = new File(activity.cacheService.getFilePath(
                                                cacheState.fileName));
                                        validFile = cacheFile.exists();
                                    }
                                    if (!validFile) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheState.status == CacheItem.Status.DOWNLOADED) {

                                    boolean validFile = false;

                                    if (storageAvailable &&
                                            activity.cacheService != null &&
                                            cacheState.fileName != null &&
                                            cacheState.fileName.length() > 0) {
                                        File cacheFile = new File(activity.cacheService.getFilePath(
                                                cacheState.fileName));
                                        validFile = cacheFile.exists();
                                    }
                                    if (validFile) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.currentPlaylist != null) {
                AudioCacheService audioCacheService = activity.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object object) {
            // A cancelled task, which onStop produces, never touches the list.
            boolean changed = ((Boolean) object).booleanValue();

            if (!isCancelled() && changed &&
                    activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        // Takes the service from the binder's serviceRef, then refreshes the controls and
        // reconciles playlists: an empty service gets the local list, and a service holding the
        // same playlist has its instance adopted so the rows show its live state.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updateControls();

            if (audioService != null && isPlayingPlaylist() && audioService.getState() ==
                    AudioService.State.Paused &&
                    textBlinker != null) {
                textBlinker.start();
            }
            if (currentPlaylist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (currentPlaylist.isSamePlaylist(serviceList)) {
                    currentPlaylist = serviceList;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        TrackListAdapter trackListAdapter = (TrackListAdapter) adapter;
                        trackListAdapter.setPlaylist(currentPlaylist);
                    }
                }

                // A pending auto-play track takes priority over a pending resume; both are cleared
                // so neither runs twice.
                if (autoPlayTrack >= 0) {
                    Audio322764.this.playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    resumePending = false;
                } else if (resumePending) {
                    Audio322764.this.playTrack(0);
                    resumePending = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Each bind switches the cache service to its data file, requests this screen's cache file
        // and starts a fresh CacheSyncTask, which onStop cancels.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            cacheService.switchTo("audio_cache.dat");
            cacheService.requestLoad("Audio322764_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio322764.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheListener = null;
        }
    };

    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Text shown in the track-info dialog; it is kept in fields so onPrepareDialog can fill the
     * dialog and onSaveInstanceState can save it.
     */
    boolean showingTrackInfo;
    String trackTitle;
    String album;
    String artist;
    String shoutcast;
    String description;
    String year;
    private View trackInfoView;
    /**
     * Track whose info is being fetched; non-null while the progress dialog is up, and saved so a
     * recreated screen can fetch again.
     */
    AudioItem pendingItem;
    ShuffleTask infoTask;
    /**
     * volatile because it is written from a fetch callback and read when the next fetch starts.
     */
    volatile String lastBadHtml;
    int scrollPosition;

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this screen's playlist, so
            // another screen's playback does not change these controls.
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.lagubrazil.mcmenassi.offline.studioone.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.STATE");
                intent.getIntExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.PLAYER_TYPE", 0);

                // valueOf throws when the state extra is missing or names no State constant.
                AudioService.State state = AudioService.State.valueOf(stateString);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            Audio322764.this.setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Preparing already shows the pause button and resets progress to 0:00
                        // while the track loads.
                        Audio322764.this.updatePlayButtons(true);
                        Audio322764.this.stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        Audio322764.this.setCurrentTimeText("0:00");

                        break;
                    case Playing:
                        Audio322764.this.updateControls();
                        Audio322764.this.updatePlayButtons(true);
                        Audio322764.this.stopBlink();
                        break;
                    case Paused:
                        Audio322764.this.updatePlayButtons(false);
                        // Paused makes the elapsed time blink; Playing and Preparing stop the
                        // blink and leave the text visible.
                        if (textBlinker != null) {
                            textBlinker.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) Audio322764.this.findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        Audio322764.this.setCurrentTimeText("0:00");
                        Audio322764.this.updatePlayButtons(false);
                        Audio322764.this.stopBlink();
                        // Stopped clears the title unless it already shows the no_track
                        // placeholder.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            Audio322764.this.setTrackTitle("");
                        }
                        break;
                }
                // Rows reflect the player state, so the whole list is redrawn after every state
                // change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.lagubrazil.mcmenassi.offline.studioone.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    Audio322764.this.setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.lagubrazil.mcmenassi.offline.studioone.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows the no_track placeholder; a stopped player with
                // a real title shows blank instead.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
                    if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                Audio322764.this.setTrackTitle(nowPlaying);
            } else if ("com.mivorio.lagubrazil.mcmenassi.offline.studioone.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.lagubrazil.mcmenassi.offline.studioone.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.ERROR_MESSAGE");
                if (message != null) {
                    Audio322764.this.setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    private void setTrackTitle(String title) {
        // The text is also kept in statusText so it survives recreation and can be compared
        // against the no_track placeholder.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Exactly one of play or pause is visible; "playing" is forced false when the service is not
     * on this playlist.
     */
    private void updatePlayButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The blinker may have left the time text invisible, so it is made visible again when blinking
     * stops.
     */
    private void stopBlink() {
        if (textBlinker != null && currentTimeView != null) {
            textBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The seek bar is looked up again on each call because onStop clears it. With the service
     * playing this playlist the bar is enabled and filled from the player; otherwise everything
     * resets to zeros and the no_track title.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is refilled from the player only when it is missing or still the
                    // placeholder, so an error message set earlier is kept.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        Audio322764.this.setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        Audio322764.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        Audio322764.this.setCurrentTimeText("0:00");
                    }
                    position = audioService.getDuration();
                    Audio322764.this.setTotalTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                    if (audioService.isPlaying()) {
                        // Starts the once-per-second progress loop only while audio is actually
                        // playing.
                        seekBar.postDelayed(progressUpdater, UPDATE_PERIOD);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each call; only drags by the user seek, and only while
                // the service is on this playlist.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar arg0) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar arg0) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar arg0, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            Audio322764.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });

                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                Audio322764.this.setCurrentTimeText("0:00");
                Audio322764.this.setTotalTimeText("0:00");
                Audio322764.this.setTrackTitle(getString(R.string.no_track));
                Audio322764.this.stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Each tick flips the elapsed-time visibility, giving the blink used while paused.
     */
    private TextBlinker textBlinker = new TextBlinker(new Runnable() {
        @Override
        public void run() {
            if (Audio322764.this.currentTimeView != null) {
                Audio322764.this.currentTimeView.setVisibility(Audio322764.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Audio322764.this.blinkVisible = !Audio322764.this.blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and elapsed time from the player's position and reposts itself every
     * UPDATE_PERIOD while playing, so the loop ends by itself once playback stops.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    Audio322764.this.setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    Audio322764.this.setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, UPDATE_PERIOD);
                }
            }
        }
    };

    /**
     * -1 takes the foreground colour from the toolbar theme; any other value is used directly. The
     * inactive colour is derived from the theme and the active colour, and stays equal to it when
     * no toolbar theme is set.
     */
    private void applyTheme(int colour) {
        if (colour == -1) {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            // A missing theme attribute leaves activeColor at its previous value.
            if (themeResId != 0) {
                colour = ThemeUtils.getForegroundColor(ThemeUtils.getThemeAttributes(this, themeResId));
                activeColor = colour;
            }
        } else {
            activeColor = colour;
        }

        inactiveColor = activeColor;

        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeAttributes(this, themeResId), activeColor);
        }

        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Mode indicators start inactive here; updateModeIndicators later tints each one for its
        // mode.
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    /**
     * Posts to the main handler because fetch callbacks may arrive off the UI thread; both dialogs
     * are removed so the info dialog is rebuilt with the new text.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult result) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio322764.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    Audio322764.this.removeDialog(DIALOG_TRACK_INFO);

                    String temp;

                    // With no stream status only the item title is shown; otherwise the title gets
                    // a blank line and the song title, and the status section lists online state,
                    // current and unique listeners, peak, maximum and bitrate, one per line.
                    if (result == null || result == DownloadResult.empty()) {
                        trackTitle = item.title;
                        temp = "";
                    } else {
                        String sep = System.getProperty("line.separator");
                        trackTitle = (result.getSongTitle().length() > 0 ? item.title + sep + sep +
                                result.getSongTitle() : item.title);
                        temp = Audio322764.this.getString(result.streamStatus != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline) + sep +
                                Audio322764.this.getString(R.string.metadata_current_listeners,
                                        result.currentListeners, result.uniqueListeners) + sep +
                                Audio322764.this.getString(R.string.metadata_peak_listeners,
                                        result.peakListeners) + sep +
                                Audio322764.this.getString(R.string.metadata_max_listeners,
                                        result.maxListeners) + sep +
                                Audio322764.this.getString(R.string.metadata_bitrate,
                                        result.bitrate);
                    }
                    shoutcast = temp;
                    temp = "";
                    // A stream or a fallback has no artist, album or year, so their sections
                    // are hidden.
                    artist = temp;
                    album = temp;
                    year = temp;
                    temp = item.description;
                    description = temp;
                    // A new dialog starts scrolled to the top.
                    Audio322764.this.scrollPosition = 0;
                    showingTrackInfo = true;
                    Audio322764.this.showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * False for a null URI and for the URI whose last lookup returned nothing, so that stream is
     * not queried again.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Builds "title (artist, album, year)" with only the parts present; for example artist "A" and
     * year "Y" give "T (A, Y)", album only gives "T (B)". A remote item appends its URI; an item
     * without a title uses its URI alone. The result is wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                if (haveArtist || haveAlbum || haveYear) {
                    String data = title + " (";
                    if (haveArtist) {
                        data += artist;
                        if (haveAlbum) {
                            data += ", " + album;
                        }
                        if (haveYear) {
                            data += ", " + year;
                        }
                    } else if (!haveAlbum) {
                        if (haveYear) {
                            data += year;
                        }
                    } else {
                        data += album;
                        if (haveYear) {
                            data += ", " + year;
                        }
                    }

                    title = data + ")";
                }

                if (item.isRemote()) {
                    description = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    description = title;
                }
            } else {
                String data = item.uri;

                if (data != null && data.length() > 0) {
                    description = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, description);

    }

    @Override
    protected void onDestroy() {
        // Cancelling the running info task keeps its callback from touching a destroyed screen.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Binding the player once per start cycle is guarded by both flags; the cache service is
        // bound on every start and unbound in onStop.
        playbackMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent playerIntent = new Intent("com.mivorio.lagubrazil.mcmenassi.offline.studioone.audio.action.START", null, this, AudioService.class);
            playerIntent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.PLAYER_TYPE", 0);
            bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Receivers are registered with the local broadcast manager only when not already present;
        // onStop unregisters them and sets them back to null.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.lagubrazil.mcmenassi.offline.studioone.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.lagubrazil.mcmenassi.offline.studioone.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.lagubrazil.mcmenassi.offline.studioone.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.lagubrazil.mcmenassi.offline.studioone.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.lagubrazil.mcmenassi.offline.studioone.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver,
                        intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.lagubrazil.mcmenassi.offline.studioone.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.lagubrazil.mcmenassi.offline.studioone.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver,
                        intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322764.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322764.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322764.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322764.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322764.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver,
                        intentFilter);
            }
        }

        // Shows the disabled control state straight away; onServiceConnected refreshes it once the
        // player is bound.
        updateControls();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Keeps the scroll row so returning to the screen opens at the same place.
        savePosition();

        retainingInstance = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved when the screen stops, unless the manager is already
        // saving.
        if (playlistExpandable && !Audio322764_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // Cancelled so its onPostExecute does not redraw a list that is no longer shown.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding clears both flags so that onStart binds again. A bind still in progress is
        // undone too.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped and looked up again on the next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is under way; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Back from the write-settings screen: if the grant is now held and an op is pending,
        // continue with the storage check; otherwise drop the pending op.
        if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequest != -1 && pendingIndex != -1) {
                    applyWithPermission(pendingRequest, pendingIndex);
                }
            } else {
                pendingRequest = -1;
                pendingIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The request code is the op code from applyWithPermission, and the track comes from
        // pendingIndex; the pending state is cleared whatever the outcome.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequest = -1;
        pendingIndex = -1;
    }

    /**
     * Managed-dialog ids, the write-settings request code and the progress refresh period of 1000
     * ms.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;
    private static final long UPDATE_PERIOD = 1000L;

    @Override
    protected Dialog onCreateDialog(int id) {
        // The info dialog's view is kept in trackInfoView so onPrepareDialog can fill it; OK or
        // cancel clears showingTrackInfo so it is not shown again after a restore.
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and forgets the pending
                // item.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            Audio322764.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

                });
                return pd;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Nothing is filled when the dialog is not meant to be showing.
                if (!showingTrackInfo) {
                    break;
                }
                if (trackInfoView != null) {
                    TextView t = (TextView) trackInfoView
                            .findViewById(R.id.title_text);
                    if (t != null) {
                        t.setText(trackTitle == null || trackTitle
                                .length() == 0 ? Audio322764.this
                                .getString(R.string.track_has_no_title)
                                : trackTitle);
                    }
                    View heading, line;
                    TextView text;

                    final ScrollView scroller = (ScrollView) trackInfoView
                            .findViewById(R.id.scrollview);
                    heading = trackInfoView
                            .findViewById(R.id.artist_heading);
                    line = trackInfoView
                            .findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView
                            .findViewById(R.id.artist_text);

                    if (artist != null && artist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(artist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView
                            .findViewById(R.id.album_heading);
                    line = trackInfoView
                            .findViewById(R.id.album_line);
                    text = (TextView) trackInfoView
                            .findViewById(R.id.album_text);

                    if (album != null && album.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(album);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView
                            .findViewById(R.id.year_heading);
                    line = trackInfoView
                            .findViewById(R.id.year_line);
                    text = (TextView) trackInfoView
                            .findViewById(R.id.year_text);

                    if (year != null && year.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(year);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView
                            .findViewById(R.id.shoutcast_heading);
                    line = trackInfoView
                            .findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView
                            .findViewById(R.id.shoutcast_text);

                    if (shoutcast != null && shoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(shoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView
                            .findViewById(R.id.description_heading);
                    line = trackInfoView
                            .findViewById(R.id.description_line);
                    text = (TextView) trackInfoView
                            .findViewById(R.id.description_text);

                    if (description != null && description.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(description);
                            text.setVisibility(View.VISIBLE);
                            if (scroller != null) {
                                // The scroll is applied after layout by posting, since scrollTo
                                // before layout would have nothing to scroll.
                                scroller.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroller.scrollTo(0, scrollPosition);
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
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem item = pendingItem;
                // Without a pending item there is nothing to fetch; removal is posted because the
                // dialog is still being prepared.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                Audio322764.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }

                        });
                    }
                    break;
                }

                // A live stream's status is fetched with AudioDownloader unless its URI previously
                // returned nothing, in which case the dialog opens without status.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        ICallback callback = new ICallback() {

                            @Override
                            public void handleResult(Object object) {
                                // A stream that gave no status is not asked again.
                                if (object == null) {
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, (DownloadResult) object);
                            }

                            @Override
                            public void onCancelled() {
                            }
                        };
                        AudioDownloader downloader = new AudioDownloader(callback);
                        infoTask = downloader;
                        downloader.execute(new String[]{item.uri});
                        break;
                    }
                    showTrackInfo(item, DownloadResult.empty());
                    break;
                }

                pendingItem = item;
                ICallback callback = new ICallback() {

                    @Override
                    public void handleResult(Object object) {
                        // A file's tags fill artist, album and year; a file has no stream status.
                        DownloadResult tags = (object == null) ? DownloadResult.empty() : (DownloadResult) object;
                        Audio322764.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        Audio322764.this.removeDialog(DIALOG_TRACK_INFO);
                        infoTask = null;
                        pendingItem = null;
                        trackTitle = item.title;
                        artist = tags.getArtist();
                        album = tags.getAlbum();
                        year = tags.getYear();
                        shoutcast = "";
                        description = item.description;
                        Audio322764.this.scrollPosition = 0;
                        showingTrackInfo = true;
                        Audio322764.this.showDialog(DIALOG_TRACK_INFO);
                    }

                    @Override
                    public void onCancelled() {
                    }
                };
                // Asset tracks are read through an asset file descriptor; the URI is prefixed by
                // the playlist folder, so folder "music" and URI "a.mp3" open "music/a.mp3".
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                    infoTask = assetTask;
                    try {
                        String assetPath = item.uri;
                        String path = (currentPlaylist != null) ? currentPlaylist.folder : null;

                        if (path != null && !"".equals(path)) {
                            assetPath = path + "/" + assetPath;
                        }
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                    } catch (IOException e) {
                        e.printStackTrace();

                        infoTask = null;
                        pendingItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    showTrackInfo(item, DownloadResult.empty());
                                }

                            });
                        }
                    }
                    break;
                }
                // Other tracks are read by TrackInfoLoader from their URI.
                TrackInfoLoader loader = new TrackInfoLoader(callback);
                infoTask = loader;
                loader.execute(new String[]{item.uri});
                break;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scroller = trackInfoView
                    .findViewById(R.id.scrollview);
            if (scroller != null) {
                scrollPosition = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", scrollPosition);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", album);
        outState.putString("TrackInfoArtist", artist);
        outState.putString("TrackInfoYear", year);
        outState.putString("TrackInfoShoutcast", shoutcast);
        outState.putString("TrackInfoDescription", description);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio322764_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColour, int swatchTextColour) {
        if (swatchColour != -1) {
            barColor = swatchColour;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(barColor);
            }
        }
        applyTheme(swatchTextColour);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
