/*
 * Shows one fixed playlist of audio tracks in a RecyclerView and drives its playback through a
 * bound AudioService, while an AudioCacheService keeps track of downloaded copies. onCreate either
 * builds the playlist from resource arrays or asks Audio322762_PlaylistManager to load or expand
 * it, and the result comes back as a local broadcast to PlaylistManagerReceiver. onStart binds
 * both services and registers three receivers, and onStop saves, unbinds and unregisters them.
 * Playback commands go out as startService intents built from the service's action strings, and
 * state and position come back through AudioServiceReceiver. Shuffle and repeat modes live in
 * shared preferences and are copied onto the activity's playlist and the service's playlist.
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
import android.content.res.Resources;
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

public class Audio322762 extends MivorioActivity
        implements View.OnClickListener, TrackListAdapter.OnItemClickListener, TrackListAdapter.OnItemContextMenuListener
{
    /**
     * Bound player service, taken from the binder in playerConnection.onServiceConnected. It stays
     * null until then and is cleared in onDestroy, so every use checks it first. Commands still go
     * out through startService; this reference is used to read state and hand over the playlist.
     */
    private AudioService audioService;
    /**
     * Set only by playerConnection once the connection completes, and cleared by onStop or
     * onServiceDisconnected. playTrackAt uses it to choose between binding now and refreshing the
     * UI at once.
     */
    private boolean serviceBound = false;
    /**
     * True from the moment bindService is called for the player until onStop unbinds, so it covers
     * the gap before onServiceConnected arrives. onStart and onStop test it together with
     * serviceBound, so one binding is neither made twice nor left behind.
     */
    private boolean bindRequested = false;

    /**
     * Cache service reference set in cacheConnection. When it is present, the context menu
     * download, delete and restart actions call it directly. When it is null they fall back to
     * startService intents, or do nothing.
     */
    private AudioCacheService cacheService;
    /**
     * Decides whether onStop calls unbindService for cacheConnection; set on connect and cleared
     * on unbind or disconnect.
     */
    private boolean cacheBound;

    /**
     * Created in onCreate. savePlaylistState reads the first fully visible row from it, and
     * refreshAdapter scrolls it back to the stored row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Looked up in onCreate without a null check, and later code calls getAdapter on it directly,
     * so the layout must contain R.id.recycler.
     */
    protected RecyclerView recyclerView;

    /**
     * The options menu's refresh item. It is null until onCreateOptionsMenu finds it, and stays
     * null when needRefresh is false, in which case the spinner calls only record that a spinner
     * is owed.
     */
    private MenuItem refreshMenuItem;

    /**
     * -1 marks the application name resource as not yet looked up. onCreate fills it once, and
     * both share actions pass it to AppInfo.getAppName for the fallback text.
     */
    int appNameId = -1;
    /**
     * Last toolbar background colour from onToolbarSwatchReady, which also paints it onto the
     * music controls bar.
     */
    private int toolbarColor;

    /**
     * Both colours start as the same translucent white, alpha 0xdf. applyThemeColors recomputes
     * them. activeColor tints the transport buttons, the title and time texts and any indicator
     * whose mode is on; inactiveColor tints indicators whose mode is off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Feature switches. The first four decide which context menu entries onCreateItemContextMenu
     * adds, and onContextItemSelected checks them again before acting. shareMenuEnabled decides
     * whether onCreateOptionsMenu keeps the toolbar share item.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * The sound-setting request that waits on a permission: the context menu group and the
     * playlist position, with -1 in either meaning nothing is waiting. Every dialog path other
     * than approval resets both, and onRequestPermissionsResult resets them after use.
     * onActivityResult replays them only when both are set.
     */
    private int pendingRequestType = -1;
    private int pendingItemIndex = -1;

    /**
     * Menu group ids. A context menu item's group selects the action in onContextItemSelected,
     * while its item id carries the playlist position. The ringtone, notification and alarm groups
     * double as permission request codes, which onRequestPermissionsResult maps back to a
     * RingtoneManager type, so all values must stay distinct.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_ITEM_AND_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_ITEM = 12;
    private static final int CONTEXT_MENU_GROUP_STOP_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_RIGHT_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_RIGHT_RESUME = 15;
    private static final int CONTEXT_MENU_GROUP_RIGHT_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_RIGHT_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_RIGHT_RESTART = 18;
    private static final int CONTEXT_MENU_GROUP_RIGHT_DELETE = 19;

    /**
     * Managed dialog ids for showDialog and removeDialog. onCreateDialog builds each dialog.
     * onPrepareDialog fills the track info dialog and, for the progress dialog, starts the fetch
     * it waits on.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * The playlist the list shows. A loaded or expanded playlist broadcast by the manager replaces
     * it. It is also replaced by the service's own instance when the bound service already plays
     * the same playlist, and then both share one object.
     */
    private Playlist playlist;
    private AudioCacheApi cacheApi;
    /**
     * Found again by each refreshPlaybackUi and nulled in onStop. progressUpdater stops
     * rescheduling once it finds this field null.
     */
    private SeekBar seekBar;

    /**
     * Views are found lazily by their setters and cached. titleView is nulled in onStop and in
     * playTrackAt, so the next setTrackTitle looks it up again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Single Toast kept by showToast, so a new message replaces the last one instead of queueing
     * behind it.
     */
    private Toast toast = null;
    /**
     * Each receiver exists only between onStart, which creates and registers it when null, and
     * onStop, which unregisters and nulls it. The null test keeps a receiver from being registered
     * twice.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Background pass over the cache records. It starts when the cache service connects and is
     * cancelled in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * Set first in onCreate because onStart and onStop register and unregister every receiver
     * through it.
     */
    private LocalBroadcastManager broadcastManager;

    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Flipped by each blinker tick, so the current time alternates between visible and invisible
     * while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the main thread. showTrackInfo and the track info
     * error paths post through it so their dialog calls run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * True when the track resource arrays need the playlist manager, as decided by
     * Playlist.isExpandable. It chooses between loading and building in onCreate, makes onRestart
     * reload and onStop save, and is kept in the instance state.
     */
    private boolean playlistExpandable;

    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start; -1
     * means none. Whichever of refreshAdapter and onServiceConnected first sees both a playlist
     * and a bound service handles it and resets it to -1, so it is acted on at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * Asks those same two places to play track 0 when no explicit track is set; onCreate resets it
     * to false.
     */
    private boolean autoPlayPending;
    private boolean retaining;

    /**
     * Text last passed to setTrackTitle, kept even when the title view is missing. It is saved in
     * the instance state and compared with the no_track string to tell an idle title from a real
     * one.
     */
    private String statusText;

    /**
     * refreshSpinnerPending records that the refresh spinner is owed before the options menu
     * exists. needRefresh decides whether the refresh menu item is kept at all. Both are saved in
     * the instance state.
     */
    private boolean refreshSpinnerPending;
    private boolean needRefresh;
    private static boolean initialized = true;

    /**
     * One ParentChecker shared by every instance. isParentReachable asks it with the tag
     * "material".
     */
    private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();

    /**
     * Builds the share text for one item and always passes it through the listening_to format
     * string, even when the inner text is empty. The title comes first, then the metadata that is
     * present in parentheses, in the order album, artist, year, joined by ", ". A remote item's
     * uri follows. Example: title "Song", no album, artist "Band", no year and remote uri "u" give
     * "Song (Band) u". Without a title only the uri is used, and a null item leaves the inner text
     * empty.
     */
    private String formatNowPlaying(AudioItem item)
    {
        String text = "";

        if (item != null)
        {
            String title = item.title;

            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                if (haveAlbum || haveArtist || haveYear)
                {
                    title += " (";

                    if (haveAlbum)
                    {
                        title += album;

                        if (haveArtist)
                        {
                            title += ", " + artist;
                        }

                        if (haveYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (haveArtist)
                    {
                        title += artist;

                        if (haveYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (haveYear)
                    {
                        title += year;
                    }

                    title += ")";
                }

                if (item.isRemote())
                {
                    if (title.length() > 0)
                        title += " ";

                    title += item.uri;
                }

                text = title;
            }
            else
            {
                String url = item.uri;

                if (url != null && url.length() > 0)
                {
                    text = item.uri;
                }
            }
        }

        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * Stores the request first, because the rationale dialog and onRequestPermissionsResult finish
     * it later from pendingRequestType and pendingItemIndex. Without write-storage permission it
     * either explains and then asks, or asks at once, using the menu group as the request code.
     * With the permission it maps the group to a RingtoneManager type, starts the save through
     * sendRingtoneIntent and clears the stored request. An unknown group sends nothing but still
     * clears it.
     */
    private void saveRingtoneWithPermission(int requestType, int itemIndex)
    {
        this.pendingRequestType = requestType;
        this.pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // When the system advises a rationale, the confirm dialog comes before the system
            // prompt. OK asks again with the stored group as request code. Cancel, any other
            // button or dismissing the dialog drops the stored request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        // Retry the request
                                        ActivityCompat.requestPermissions(Audio322762.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    {
                                        // Do nothing.
                                        pendingRequestType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    }
                                    default:
                                    {
                                        // Do nothing.
                                        pendingRequestType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                // Do nothing.
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            }
            else
            {
                // The answer arrives in onRequestPermissionsResult, keyed by requestType.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        }
        else
        {
            // Permission has already been granted

            int soundType = 0;

            switch (requestType)
            {
                case CONTEXT_MENU_GROUP_RINGTONE:
                {
                    soundType = RingtoneManager.TYPE_RINGTONE;
                    sendRingtoneIntent(itemIndex, soundType);
                    break;
                }
                case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
                {
                    soundType = RingtoneManager.TYPE_NOTIFICATION;
                    sendRingtoneIntent(itemIndex, soundType);
                    break;
                }
                case CONTEXT_MENU_GROUP_ALARM_SOUND:
                {
                    soundType = RingtoneManager.TYPE_ALARM;
                    sendRingtoneIntent(itemIndex, soundType);
                    break;
                }
            }

            this.pendingRequestType = -1;
            this.pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the playlist saved in Audio322762_playlist.json
     * and forwards maxAgeMillisecs. onCreate passes 24 hours normally and 0 while track info is
     * being restored; onRestart passes 24 hours. The outcome returns as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and the latter makes PlaylistManagerReceiver expand the
     * playlist instead.
     */
    private void startPlaylistLoad(long maxAgeMillisecs)
    {
        Intent intent = new Intent("com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322762.PlaylistManager.action.LOAD", null,
                this, Audio322762_PlaylistManager.class);
        intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.FILENAME",
                "Audio322762_playlist.json");
        intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Scroll offset of the track info dialog's scroll view. onSaveInstanceState captures it and
     * onPrepareDialog reapplies it.
     */
    int trackInfoScrollY;
    /**
     * Item whose information the progress dialog is fetching; non-null only while a fetch is
     * pending. It is saved as a parcelable, so a recreated activity knows a fetch was under way.
     */
    AudioItem gettingTrackItem;
    /**
     * Uri of the last live stream whose information fetch failed. isNewHtml compares against it so
     * the same stream is not fetched again, and a successful fetch clears it. It is written from
     * the fetch callbacks, hence volatile.
     */
    volatile String lastBadHtml;
    /**
     * Running fetch task. It is cancelled with interruption when the progress dialog is cancelled
     * or the activity is destroyed.
     */
    ShuffleTask trackInfoTask;

    /**
     * Snapshot shown by the track info dialog. showTrackInfo or the file-tag callback writes it,
     * onPrepareDialog reads it, and the instance state carries it across recreation. A null or
     * empty section is hidden.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Ends a track info fetch. It clears the task and item at once, then posts the dialog work to
     * the handler, so that work runs on the main thread whichever thread called. Both dialogs are
     * removed first, so the next showDialog builds a fresh track info dialog for onPrepareDialog
     * to fill from the fields set here. A result other than null or the DownloadResult.empty()
     * object puts the song title under the item title, two line separators below it, and builds
     * the stream status text. Artist, album and year are set blank so those sections stay hidden.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult result)
    {
        trackInfoTask = null;
        gettingTrackItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    removeDialog(DIALOG_TRACK_INFO);

                    String space = "";
                    String shoutCastInfo = "";
                    String newLine = System.getProperty("line.separator");

                    if (result != null && result != DownloadResult.empty())
                    {
                        if (result.getSongTitle().length() > 0)
                        {
                            String text = item.title;
                            text += newLine + newLine;
                            text += result.getSongTitle();
                            trackInfoTitle = text;
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero streamStatus reads as online. The five status lines are
                        // joined with the line separator, with none after the bitrate line.
                        int statusID = result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        String text = getString(statusID);
                        shoutCastInfo += text;
                        shoutCastInfo += newLine;

                        text = getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners);
                        shoutCastInfo += text;
                        shoutCastInfo += newLine;

                        text = getString(R.string.metadata_peak_listeners, result.peakListeners);
                        shoutCastInfo += text;
                        shoutCastInfo += newLine;

                        text = getString(R.string.metadata_max_listeners, result.maxListeners);
                        shoutCastInfo += text;
                        shoutCastInfo += newLine;

                        text = getString(R.string.metadata_bitrate, result.bitrate);
                        shoutCastInfo += text;
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutCastInfo;
                    trackInfoArtist = space;
                    trackInfoAlbum = space;
                    trackInfoYear = space;
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Colours the shuffle indicator from the mode. SHUFFLE keeps the current drawable and uses
     * activeColor. SEQUENTIAL and any other value reset the shuffle drawable and use
     * inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (view != null)
        {
            Resources resources = getResources();
            int color;

            switch (mode)
            {
                case SEQUENTIAL:
                {
                    view.setImageDrawable(resources.getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                }
                case SHUFFLE:
                {
                    color = activeColor;
                    break;
                }
                default:
                {
                    view.setImageDrawable(resources.getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The PLAYLIST_MODE preference decides, defaulting to SEQUENTIAL when unset. The playlist,
     * then the service, then SEQUENTIAL are consulted only when getPrefs returns null. Stored text
     * that names no ShuffleMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            final String PLAYLIST_MODE = "PLAYLIST_MODE";
            String text = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(text);
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Applies the mode everywhere it is kept. The activity's playlist is shuffled when the mode is
     * SHUFFLE. The service's playlist is shuffled only when there is no activity playlist or
     * hasSameOrder reports that the two orders differ. The indicator and the PLAYLIST_MODE
     * preference follow, with commit writing synchronously, and a toast appears only for non-empty
     * text.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist audioServicePlaylist = null;
        if (audioService != null)
        {
            audioServicePlaylist = audioService.getPlaylist();
        }

        if (audioServicePlaylist != null)
        {
            audioServicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist == null || !audioServicePlaylist.hasSameOrder(playlist))
                    audioServicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                final String PLAYLIST_MODE = "PLAYLIST_MODE";
                edit.putString(PLAYLIST_MODE, mode.name());
                edit.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * OFF shows the plain repeat icon in inactiveColor, ONE_TRACK shows the repeat-one icon in
     * activeColor, and ALL_TRACKS shows the plain repeat icon in activeColor. Any other value
     * shows the plain icon in inactiveColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);

        if (view != null)
        {
            Resources resources = getResources();
            int color;

            switch (mode)
            {
                case OFF:
                {
                    view.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                }
                case ONE_TRACK:
                {
                    view.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                }
                case ALL_TRACKS:
                {
                    view.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                }
                default:
                {
                    view.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Uses the same lookup order as getShuffleMode with the REPEAT_MODE preference, defaulting to
     * OFF. An unrecognised stored name makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            final String REPEAT_MODE = "REPEAT_MODE";
            String modeText = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeText);
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Pushes the mode to the service through its setter and to the activity playlist's field. It
     * then updates the indicator, stores REPEAT_MODE with a synchronous commit and shows a toast
     * when text is given. The options menu entries pass null text, so they change the mode
     * silently.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                final String REPEAT_MODE = "REPEAT_MODE";
                edit.putString(REPEAT_MODE, mode.name());
                edit.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    boolean showingTrackInfo;
    private View trackInfoView;

    /**
     * One listener serves both buttons and tells them apart by the which argument, BUTTON_POSITIVE
     * or BUTTON_NEGATIVE. Dismissing with back or an outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of play and pause is visible: pause when active is true and the service is
     * playing this activity's playlist, play otherwise. Example: the service reports playing but
     * plays another playlist, so play stays visible here.
     */
    private void updatePlayPauseButtons(boolean active)
    {
        boolean play = active;

        if (play && !isPlayingCurrentPlaylist())
            play = false;

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (play)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }

        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (play)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }

        }
    }

    /**
     * True for a non-null uri other than the one that failed last. When lastBadHtml is null, every
     * non-null uri counts as new.
     */
    private boolean isNewHtml(String html)
    {
        boolean newHtml = html != null && !html.equals(lastBadHtml);
        return newHtml;
    }

    /**
     * Writing system settings is granted on a system settings screen, not through a runtime
     * prompt. The request is stored. OK opens ACTION_MANAGE_WRITE_SETTINGS with request code 50,
     * and onActivityResult matches that code to check again and replay the request. Cancel, other
     * buttons or dismissal drop it.
     */
    private void requestWriteSettingsPermission(int requestType, int itemIndex)
    {
        this.pendingRequestType = requestType;
        this.pendingItemIndex = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Let the user grant the permission in the system settings.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package part of this uri selects which application's switch
                                // the settings screen shows.
                                intent.setData(Uri.parse("package:com.mivorio.lagubrazil.mcmenassi.offline.studioone"));

                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                // Do nothing.
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                            default:
                            {
                                // Do nothing.
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Do nothing.
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Shows a toast with the given text.
     * Re-uses the Toast instance so that we don't queue up multiple toasts.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            // If we already have a Toast instance, re-use it so that we don't queue up multiple toasts.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                // Show the toast.
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Works out the two control colours and tints the controls. A swatchColor of -1 means no
     * swatch, so the toolbar theme's foreground colour becomes activeColor; without that theme
     * attribute activeColor keeps its old value. Because -1 is also 0xFFFFFFFF, an opaque white
     * swatch takes the theme path as well. inactiveColor is computed from the theme and
     * activeColor, or equals activeColor when there is no theme. Buttons and texts get
     * activeColor; the mode indicators get inactiveColor until their update methods recolour them.
     */
    private void applyThemeColors(int swatchColor)
    {
        int themeResourceID;

        if (swatchColor == -1)
        {
            themeResourceID = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResourceID != 0)
            {
                swatchColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemeAttributes(this, themeResourceID));
                activeColor = swatchColor;
            }
        }
        else
        {
            activeColor = swatchColor;
        }

        inactiveColor = activeColor;

        themeResourceID = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResourceID != 0)
        {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeAttributes(this, themeResourceID), activeColor);
        }

        // Now that we have the color scheme, apply it to sub controls.
        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null)
        {
            playImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null)
        {
            pauseImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }

        ImageView prevImageView = (ImageView) findViewById(R.id.prev);
        if (prevImageView != null)
        {
            prevImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImageView = (ImageView) findViewById(R.id.next);
        if (nextImageView != null)
        {
            nextImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null)
        {
            shuffleImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }


        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null)
        {
            repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Starts SetRingtoneService for one playlist position after checking, in order, that external
     * storage is mounted, a playlist exists, the position names an item, the item is not a live
     * stream and, for ringtones only, that the device has a phone radio. Each failed check shows a
     * long toast and stops. The service receives the item, the playlist folder and the
     * RingtoneManager type, and its outcome comes back as a broadcast to SetRingtoneReceiver.
     */
    private void sendRingtoneIntent(int position, int soundType)
    {
        // Get the storage state. Need to make sure it's mounted.
        final String MEDIA_MOUNTED = "mounted";
        String state = Environment.getExternalStorageState();

        // The literal compared here is the value that Environment.MEDIA_MOUNTED holds.
        if (MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem item = null;

                if (playlist.isValidIndex(position))
                {
                    item = playlist.getItem(position);
                }

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // Show an informative toast for streams and ignore.
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // All seems to be good. Set it asynchronously.
                        if (!hasCellularPhone() && soundType == RingtoneManager.TYPE_RINGTONE)
                        {
                            // No cellular radio. No point in trying to set a ringtone then. Just show a toast
                            // saying as much.
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.SetRingtoneService.AUDIO_ITEM",
                                    item);
                            intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.SetRingtoneService.RINGTONE_TYPE",
                                    soundType);

                            startService(intent);
                        }
                    }
                }
                else
                {
                    // Show an error toast.
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                // Show an error toast.
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            // Show an error toast.
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the total time view up once and caches it. The text is dropped when the layout has no
     * such view.
     */
    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * Selects and starts one track. The activity's playlist index moves first, then the item comes
     * from the adapter; without an item or a bound service nothing more happens. The service gets
     * this playlist, start position 0 and auto-play off, then the play action with TRACK_INDEX.
     */
    private void playTrackAt(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;

        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.TRACK_INDEX", position);

                startService(intent);
                // Nulled so the next setTrackTitle looks the title view up afresh.
                titleView = null;

                if (!serviceBound)
                {
                    // If service is not yet running this call makes it run. If it is already running it
                    // allows us to bind to it.
                    bindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    // We are bound and running so refresh immediately.
                    refreshPlaybackUi();
                }
            }
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name, and any other type throws
     * IllegalArgumentException. sendRingtoneIntent, its only caller, always receives one of the
     * three handled types.
     */
    private String getSoundTypeName(int type)
    {
        int res;

        switch (type)
        {
            case RingtoneManager.TYPE_ALARM:
            {
                res = R.string.alarm_sound;
                break;
            }
            case RingtoneManager.TYPE_RINGTONE:
            {
                res = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                res = R.string.notification_sound;
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return getString(res);
    }

    /**
     * statusText is recorded before the view lookup, so the text is kept even when no title view
     * exists yet.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

    /**
     * Runs on each blinker tick. It shows the current time when blinkVisible is true and hides it
     * otherwise, then flips the flag. Ticks do nothing while there is no current time view.
     */
    private TextBlinker blinker = new TextBlinker(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Starts a fresh expansion from the resource arrays. A playlist with this activity's asset
     * path, AUTOMATIC expand mode, the stored modes and this class's name goes into the manager's
     * static slot before the intent is sent. The intent carries the four array ids and the JSON
     * file name, with SAVE_AFTER_EXPANDING set. The spinner runs until PlaylistManagerReceiver
     * sees PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void startPlaylistExpand()
    {
        Intent intent = new Intent("com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322762.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio322762_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio322762/playlist_804284_647135_322762";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Playlist p = builder.build();

        Audio322762_PlaylistManager.setCurrentPlaylist(p);
        intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio322762_track_files);
        intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio322762_track_titles);
        intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio322762_track_descriptions);
        intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio322762_track_types);
        intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.FILENAME",
                "Audio322762_playlist.json");
        intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Attaches the playlist to the list. The adapter is created once and afterwards only handed
     * the new playlist. The list then scrolls to the row that savePlaylistState stored under
     * listIndex in the activity's own preferences, which are a different store from getPrefs.
     * Auto-play needs both a playlist and a bound service, and fires only when the service is
     * stopped, or paused on a different playlist.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio322762));
        }
        else
        {
            TrackListAdapter trackAdapter = (TrackListAdapter) recyclerView.getAdapter();

            if (trackAdapter != null)
            {
                trackAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        if (playlist != null && audioService != null)
        {
            // Example: launched with AutoPlayTrack 3 while the service is paused on this same
            // playlist, nothing starts. autoPlayTrack still drops to -1, so the request is not
            // retried.
            if (autoPlayTrack >= 0)
            {
                boolean isSamePlaylist = this.playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                    playTrackAt(autoPlayTrack);

                autoPlayTrack = -1;
            }
            else
            {
                // With no pending auto-play the method ends here.
                if (!autoPlayPending)
                    return;

                boolean isSamePlaylist = this.playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                    playTrackAt(0);
            }

            autoPlayPending = false;
        }
    }

    /**
     * Named preferences file that holds PLAYLIST_MODE and REPEAT_MODE. The list position and
     * player state go to getPreferences instead.
     */
    private SharedPreferences getPrefs()
    {
        final String PREFS_NAME = "com.mivorio.lagubrazil.mcmenassi.offline.studioone.AudioActivity";
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        return prefs;
    }

    /**
     * Stores the first fully visible row under listIndex, using 0 when the layout manager returns
     * -1 because no row is fully visible. It also stores the playlist's player state name and
     * current index. commit writes synchronously, so refresh's expansion starts only after the
     * position is on disk.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1)
                index = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor edit = prefs.edit();

                if (edit != null)
                {
                    edit.putInt("listIndex", index);

                    if (playlist != null)
                    {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    edit.commit();
                }

            }
        }
    }

    /**
     * True only with a bound service whose playlist isSamePlaylist as the activity's. Most UI
     * updates and the previous and next buttons depend on it.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Puts the activity's playlist in the manager's static slot and asks the manager to save it to
     * Audio322762_playlist.json. It is called after each load and from onStop.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322762.PlaylistManager.action.SAVE", null,
                this, Audio322762_PlaylistManager.class);
        intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.FILENAME",
                "Audio322762_playlist.json");
        Audio322762_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * From API level 23 the answer comes from Settings.System.canWrite. Earlier levels grant the
     * permission at install time, so the method returns true there.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = false;
        int deviceVersion = Build.VERSION.SDK_INT;

        if (deviceVersion >= 23) // Marshmallow
        {
            boolean mayQuery = Settings.System.canWrite(this);

            canWrite = mayQuery;
        }
        else
        {
            canWrite = true;
        }

        return canWrite;
    }

    private void startBlinking()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }

    /**
     * Also forces the time visible, so stopping on a tick that hid it leaves no blank.
     */
    private void stopBlinking()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads both modes through the preference-first getters and repaints the two indicators. It
     * runs after a playlist arrives and when the service connects.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current track selected.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.logState();

                // The track index is carried over only when the service's playlist does not match
                // the activity's previous one. When the service's list belongs to another playlist
                // altogether, the method returns here and the service keeps its own list.
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    int index = servicePlaylist.getCurrentIndex();

                    // The service playlist's index is trusted only when it is set and names the
                    // service's current item. Otherwise the current item is looked up in the new
                    // list with indexOf, then by uri. Example: index -1 and a current item whose
                    // uri sits at position 4 of the new list give index 4.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null)
                        {
                            index = newPlaylist.indexOf(item);

                            if (index == -1)
                                index = newPlaylist.indexOfUri(item.uri);
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index still -1 after both lookups leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                // The player state is copied whenever the service has a playlist, including when
                // matches() skipped the index transfer.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * A negative position, such as RecyclerView.NO_POSITION (-1), is ignored; any other tap plays
     * that track.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0)
            return;

        playTrackAt(position);

        String event = getEventName();
        String category = getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the playlist position and its group is the action, which
     * onContextItemSelected reads back. The track info entry needs an item. The ringtone entry
     * also needs a phone radio, which sendRingtoneIntent would otherwise refuse.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasCellularPhone())
            {
                menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled)
            {
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled)
            {
                menu.add(CONTEXT_MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled)
            {
                menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        String str = getString(R.string.Audio322762_activity_title);
        return str;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        String str = "Audio";
        return str;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        String[] array = getResources().getStringArray(R.array.activity_000_classes);
        return array;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Counts the device as having a phone when no TelephonyManager is returned or when the phone
     * type is anything but PHONE_TYPE_NONE.
     */
    private boolean hasCellularPhone()
    {
        boolean result = false;

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
            result = true;

        return result;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
     * resultCode is not consulted; the permission is checked again instead. When it is granted,
     * the stored request is replayed through saveRingtoneWithPermission, which may still ask for
     * storage permission. When it is not granted, the stored request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if (requestCode == 50)
        {
            boolean canWrite = canWriteSettings();

            if (canWrite)
            {
                // Retry the request
                if (pendingRequestType != -1 && pendingItemIndex != -1)
                    saveRingtoneWithPermission(pendingRequestType, pendingItemIndex);
            }
            else
            {
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches the transport and mode buttons. Play hands this playlist to the service and
     * starts at its current index, or at 0 without a playlist. Previous and next go to the service
     * only while it plays this playlist; otherwise they move the activity's own index and redraw
     * the list without starting playback. Shuffle toggles between SEQUENTIAL and SHUFFLE, and
     * repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null)
            return;

        int id = v.getId();

        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                int index = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.TRACK_INDEX", index);
                intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.PLAYER_TYPE", 0);

                startService(intent);

                String event = getEventName();
                String category = getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            // Pause and stop go to the service whatever playlist it is playing.
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            if (isPlayingCurrentPlaylist())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    // Show an error toast.
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingCurrentPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceMode.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    // Show an error toast.
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            Playlist.RepeatMode repeatMode = getRepeatMode();

            switch (repeatMode)
            {
                case OFF:
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK:
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS:
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    /**
     * True when the file at the cache service's path for the name exists. False without a bound
     * cache service or with a null or empty name.
     */
    private boolean isCachedFile(String filename)
    {
        return cacheService != null && filename != null && filename.length() > 0
                && new File(cacheService.getFilePath(filename)).exists();
    }

    /**
     * Reverses the encoding from onCreateItemContextMenu. Item id -1 goes to the superclass;
     * otherwise the id is the playlist position and the group picks the action. Every handled
     * group returns true, even when a check inside stopped it from doing anything.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();

        if (itemId == -1)
        {
            return super.onContextItemSelected(item);
        }

        int itemIndex = itemId;
        int groupId = item.getGroupId();
        Intent intent = null;

        switch (groupId)
        {
            // Only records the item and shows the progress dialog. onPrepareDialog for that dialog
            // starts the actual fetch.
            case CONTEXT_MENU_GROUP_TRACK_INFO:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemIndex);

                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();

                        gettingTrackItem = audioItem;

                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            // Setting a sound needs two permissions in order: write settings first, through the
            // settings screen, then write storage through saveRingtoneWithPermission.
            case CONTEXT_MENU_GROUP_RINGTONE:
            {
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                        saveRingtoneWithPermission(CONTEXT_MENU_GROUP_RINGTONE, itemIndex);
                    else
                        requestWriteSettingsPermission(CONTEXT_MENU_GROUP_RINGTONE, itemIndex);
                }
                break;
            }
            case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
            {
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                        saveRingtoneWithPermission(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, itemIndex);
                    else
                        requestWriteSettingsPermission(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, itemIndex);
                }
                break;
            }
            case CONTEXT_MENU_GROUP_ALARM_SOUND:
            {
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                        saveRingtoneWithPermission(CONTEXT_MENU_GROUP_ALARM_SOUND, itemIndex);
                    else
                        requestWriteSettingsPermission(CONTEXT_MENU_GROUP_ALARM_SOUND, itemIndex);
                }
                break;
            }
            // Sends plain text through ACTION_SEND. When the formatted text is empty, it falls
            // back to the application name inside listening_to.
            case CONTEXT_MENU_GROUP_SHARE:
            {
                if (shareEnabled)
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemIndex);

                        if (audioItem != null)
                        {
                            String text = formatNowPlaying(audioItem);

                            if (text.length() == 0)
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            // Show an error toast.
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        // Show an error toast.
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;
            }
            // The cache download receives a PendingIntent that wraps a PLAY intent for
            // AudioService. That intent carries the position, player type 0, playlist id, manager
            // action prefix, title and a nested PendingIntent that reloads the JSON playlist. Each
            // PendingIntent gets a fresh IdGenerator request code. getService with flags 0 returns
            // the existing token when request code and intent match an earlier one, and that token
            // would keep the earlier extras.
            case CONTEXT_MENU_GROUP_DOWNLOAD_ITEM_AND_PLAY:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemIndex);

                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        int requestCode = IdGenerator.next();

                        Playlist pl = playlist;
                        String title = audioItem.title;

                        Intent playIntent = new Intent("com.mivorio.lagubrazil.mcmenassi.offline.studioone.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.TRACK_INDEX", itemIndex);
                        playIntent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.PLAYER_TYPE", 0);
                        if (pl != null)
                            playIntent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.PLAYLIST_ID", pl.id);
                        playIntent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio322762_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.TITLE", title);

                        Intent loadIntent = Audio322762_PlaylistManager.createLoadIntent(this, "Audio322762_playlist.json");
                        playIntent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (autoPlayIntent != null)
                        {
                            // A bound cache service takes the download directly. Otherwise a
                            // DOWNLOAD intent with AUTOPLAY true and the same PendingIntent starts
                            // the cache service.
                            if (cacheService != null)
                            {
                                cacheService.download(audioItem.uri, false, true, autoPlayIntent);
                            }
                            else
                            {
                                intent = new Intent("com.mivorio.lagubrazil.mcmenassi.offline.studioone.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(intent);
                            }

                            String event = getEventName();
                            String category = getActivityTitleForAnalytics();
                        }
                        else
                        {
                            // Show an error toast.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Queues the download through the bound service, or sends a DOWNLOAD intent with
            // AUTOPLAY false. Live streams and uncacheable items are skipped.
            case CONTEXT_MENU_GROUP_DOWNLOAD_ITEM:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemIndex);

                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.enqueue(audioItem.uri);
                        }
                        else
                        {
                            intent = new Intent("com.mivorio.lagubrazil.mcmenassi.offline.studioone.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; without it nothing happens.
            case CONTEXT_MENU_GROUP_STOP_DOWNLOAD:
            {
                if (playlist != null && cacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(itemIndex);

                    if (audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case CONTEXT_MENU_GROUP_RIGHT_PLAY:
            case CONTEXT_MENU_GROUP_RIGHT_RESUME:
            {
                playTrackAt(itemIndex);

                String event = getEventName();
                String category = getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop act only when the chosen row is the current track of the playlist the
            // service is playing.
            case CONTEXT_MENU_GROUP_RIGHT_PAUSE:
            {
                if (audioService != null && playlist != null)
                {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemIndex);

                    if (isCurrent)
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            }
            case CONTEXT_MENU_GROUP_RIGHT_STOP:
            {
                if (audioService != null && playlist != null)
                {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemIndex);

                    if (isCurrent)
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            }
            // For the service's current track, restart seeks to 0 and resets the cache service's
            // stored position for that uri. For any other track it only resets the stored
            // position, and only when there is a cache service. The list redraws when either
            // happened.
            case CONTEXT_MENU_GROUP_RIGHT_RESTART:
            {
                boolean found = false;

                if (audioService != null && playlist != null)
                {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemIndex);

                    if (isCurrent)
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        // Start playback from the beginning.
                        audioService.seekTo(0);

                        if (cacheService != null)
                        {
                            cacheService.setPosition(playlist.getItemUri(itemIndex), 0);
                        }

                        found = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setPosition(playlist.getItemUri(itemIndex), 0);
                        found = true;
                    }

                    if (found)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached copy through the bound service, or with a DELETE intent when the
            // service is not bound.
            case CONTEXT_MENU_GROUP_RIGHT_DELETE:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemIndex);

                    if (audioItem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.delete(audioItem.uri);
                        }
                        else
                        {
                            intent = new Intent("com.mivorio.lagubrazil.mcmenassi.offline.studioone.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default:
            {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    /**
     * Builds the screen, restores dialog and menu state and gets a playlist. The instance state
     * keys read here must match those written in onSaveInstanceState.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio322762_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID, so the inflated view keeps whatever id its own layout gives it instead
            // of taking one from the stub.
            stub.setInflatedId(-1);

            View view = stub.inflate();

            if (view == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton buttonView = (ImageButton) findViewById(R.id.prev);
        if (buttonView != null)
        {
            buttonView.setOnClickListener(this);
        }

        buttonView = (ImageButton) findViewById(R.id.next);
        if (buttonView != null)
        {
            buttonView.setOnClickListener(this);
        }

        buttonView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (buttonView != null)
        {
            buttonView.setOnClickListener(this);
        }

        buttonView = (ImageButton) findViewById(R.id.indicator_repeat);
        if (buttonView != null)
        {
            buttonView.setOnClickListener(this);
        }

        // The layout must contain the recycler view, which is used here and later without a null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1)
            appNameId = AppInfo.getNameResId(this);

        // Reload the playlist if it is older than 24 hours.
        long maxAge = 24 * 60 * 60 * 1000;

        boolean trackInfoPending = false;

        // Restores the track info state. trackInfoPending records that a dialog was open or a
        // fetch was under way, and that makes the load below pass a maximum age of 0 instead of 24
        // hours (86,400,000 ms).
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (gettingTrackItem != null)
            {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            refreshSpinnerPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        // The launch intent is read only on a fresh start, so a recreated activity does not replay
        // its auto-play request.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is not loading, an expandable playlist is loaded through it and the
        // refresh item is kept. Otherwise the playlist is built directly from the four resource
        // arrays with the stored modes and attached at once. When a load is already running, its
        // broadcast will deliver the playlist, so only the flags and the spinner are set here.
        if (!Audio322762_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio322762_track_types,
                    R.array.Audio322762_track_files);

            if (playlistExpandable)
            {
                needRefresh = true;
                startPlaylistLoad(!showingTrackInfo && !trackInfoPending ? maxAge : 0);
            }
            else
            {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio322762/playlist_804284_647135_322762";
                builder = builder.fromResources(this, R.array.Audio322762_track_files, R.array.Audio322762_track_titles,
                        R.array.Audio322762_track_descriptions, R.array.Audio322762_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshAdapter();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio322762_track_types,
                        R.array.Audio322762_track_files);
                needRefresh = playlistExpandable;
            }

            // If we are expanding, start the refresh spinner.
            if (Audio322762_PlaylistManager.isExpanding(this))
                startRefreshSpinner();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display != null)
            rotation = display.getRotation();

        // -1 asks for the toolbar theme's colours until onToolbarSwatchReady supplies a real
        // swatch.
        applyThemeColors(-1);
    }

    /**
     * Builds the two managed dialogs. The track info dialog keeps its inflated view in
     * trackInfoView for onPrepareDialog and onSaveInstanceState. OK and cancel both clear
     * showingTrackInfo, so the dialog is not reopened after recreation. Cancelling the progress
     * dialog cancels a running fetch and forgets its item.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        if (id != -1)
        {
            switch (id)
            {
                case DIALOG_TRACK_INFO:
                {
                    LayoutInflater inflater = LayoutInflater.from(this);
                    trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).
                            setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    showingTrackInfo = false;
                                }
                            }).setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    });
                    dialog = builder.create();

                    break;
                }
                case DIALOG_GETTING_TRACK_INFO:
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);

                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            if (trackInfoTask != null)
                            {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                gettingTrackItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    });

                    dialog = progressDialog;
                    break;
                }
                default:
                    dialog = super.onCreateDialog(id);
                    break;
            }
        }
        else
        {
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    private void startRefreshSpinner()
    {
        // While the options menu does not exist yet, refreshSpinnerPending marks the spinner as owed.
        // onCreateOptionsMenu starts it once refreshMenuItem exists.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinnerPending = false;
        }
        else
        {
            refreshSpinnerPending = true;
        }
    }

    /**
     * Collapses the spinner when the menu item exists and always clears the owed flag, so a later
     * menu creation does not restart it.
     */
    private void stopRefreshSpinner()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);

        refreshSpinnerPending = false;
    }

    /**
     * The share item is forced into the toolbar when enabled and removed otherwise. The refresh
     * item exists only when needRefresh is set. refreshMenuItem is captured then, and a spinner
     * owed from before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshSpinnerPending)
                startRefreshSpinner();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Reloads the content ad into the same layout that onCreate filled.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running track info fetch with interruption and drops the pending item and the
     * service reference. The binding itself was released in onStop.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Refresh stores the scroll position and expands the playlist again. Share prefers the
     * prepared service's now-playing text, ignoring empty text and the no_track string and
     * appending a remote item's uri. It then falls back to the activity's current item, and
     * finally to the application name. Go to current track scrolls only while the service plays
     * this playlist with an index set. The repeat entries act only when there is a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        boolean handled = false;
        Intent intent;

        switch (itemId)
        {
            case R.id.refresh:
            {
                savePlaylistState();
                startPlaylistExpand();

                String event = getEventName();
                String category = getActivityTitleForAnalytics();

                handled = true;
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                handled = true;
                break;
            }
            case R.id.share:
            {
                String text = "";

                if (audioService != null && audioService.isPrepared())
                {
                    String nowPlayingText = audioService.getNowPlayingText();

                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    // Append the item's location so that others can listen too.
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (text.length() > 0)
                            text += " ";

                        text += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem currentItem = playlist.getCurrentItem();
                    text = formatNowPlaying(currentItem);
                }

                if (text.length() == 0)
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.goto_current_track:
            {
                if (isPlayingCurrentPlaylist() && playlist.getCurrentIndex() != -1)
                {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                }
                else
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;
            }
        }

        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
                return true;

            return false;
        }

        return true;
    }

    /**
     * Saves the list position each time the activity leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaylistState();
        retaining = false;
    }

    /**
     * For the track info dialog, each section shows its heading, divider and text only when its
     * value is non-empty, and the title falls back to track_has_no_title. For the progress dialog,
     * this is where the fetch begins. Live streams, assets and other files each use their own
     * task.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO)
        {
            if (showingTrackInfo)
            {
                if (trackInfoView != null)
                {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null)
                    {
                        titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }

                    View view = trackInfoView.findViewById(R.id.artist_heading);
                    View view2 = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (view != null)
                            view.setVisibility(View.VISIBLE);

                        if (view2 != null)
                            view2.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (view != null)
                            view.setVisibility(View.GONE);

                        if (view2 != null)
                            view2.setVisibility(View.GONE);

                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.album_heading);
                    view2 = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (view != null)
                            view.setVisibility(View.VISIBLE);

                        if (view2 != null)
                            view2.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (view != null)
                            view.setVisibility(View.GONE);

                        if (view2 != null)
                            view2.setVisibility(View.GONE);

                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.year_heading);
                    view2 = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (view != null)
                            view.setVisibility(View.VISIBLE);

                        if (view2 != null)
                            view2.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (view != null)
                            view.setVisibility(View.GONE);

                        if (view2 != null)
                            view2.setVisibility(View.GONE);

                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    view2 = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (view != null)
                            view.setVisibility(View.VISIBLE);

                        if (view2 != null)
                            view2.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }

                    }
                    else
                    {
                        if (view != null)
                            view.setVisibility(View.GONE);

                        if (view2 != null)
                            view2.setVisibility(View.GONE);

                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    view = trackInfoView.findViewById(R.id.description_heading);
                    view2 = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (view != null)
                            view.setVisibility(View.VISIBLE);

                        if (view2 != null)
                            view2.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Posted so the saved scroll offset is applied after the newly set
                            // text has been laid out.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }

                    }
                    else
                    {
                        if (view != null)
                            view.setVisibility(View.GONE);

                        if (view2 != null)
                            view2.setVisibility(View.GONE);

                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            if (gettingTrackItem != null)
            {
                final AudioItem item = gettingTrackItem;

                // A live stream is fetched with AudioDownloader, unless its uri is the one that
                // failed last time; then the dialog opens at once with empty information. Success
                // clears the failure mark and failure records the uri.
                if (item.type.isLiveStream())
                {
                    if (isNewHtml(item.uri))
                    {
                        gettingTrackItem = item;

                        ICallback<DownloadResult> listener = new ICallback<DownloadResult>()
                        {
                            @Override
                            public void handleResult(DownloadResult result)
                            {
                                lastBadHtml = null;
                                showTrackInfo(item, result);
                            }

                            @Override
                            public void trackInfoError()
                            {
                                lastBadHtml = item.uri;
                                showTrackInfo(item, DownloadResult.empty());
                            }
                        };

                        AudioDownloader task = new AudioDownloader(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                    else
                    {
                        showTrackInfo(item, DownloadResult.empty());
                    }
                }
                else
                {
                    gettingTrackItem = item;

                    // For files, the callback fills artist, album and year from the tags and
                    // leaves the stream text empty. An error opens the dialog with empty
                    // information.
                    ICallback<DownloadResult> listener = new ICallback<DownloadResult>()
                    {
                        @Override
                        public void handleResult(DownloadResult result)
                        {
                            // A file's tags fill artist, album and year; a file has no stream
                            // status to show.
                            DownloadResult tags = result != null ? result : DownloadResult.empty();
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            removeDialog(DIALOG_TRACK_INFO);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            trackInfoTitle = item.title;
                            trackInfoArtist = tags.getArtist();
                            trackInfoAlbum = tags.getAlbum();
                            trackInfoYear = tags.getYear();
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }

                        @Override
                        public void trackInfoError()
                        {
                            showTrackInfo(item, DownloadResult.empty());
                        }
                    };

                    // Asset files are opened from the assets folder with the playlist folder as
                    // prefix, so folder "music" and uri "a.mp3" give "music/a.mp3". Other items
                    // are read by TrackInfoLoader from their uri.
                    boolean fromAssets = item.isAsset();

                    if (fromAssets)
                    {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        trackInfoTask = task;

                        try
                        {
                            String filename = item.uri;
                            String path = (playlist != null) ? playlist.folder : null;

                            if (path != null && !"".equals(path))
                            {
                                filename = path + "/" + filename;
                            }

                            AssetFileDescriptor fd = getAssets().openFd(filename);
                            task.execute(new AssetFileDescriptor[]{fd});
                        }
                        catch (IOException e)
                        {
                            // An asset that cannot be opened ends the fetch, and the handler shows
                            // the dialog with empty information.
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackItem = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        showTrackInfo(item, DownloadResult.empty());
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        TrackInfoLoader task = new TrackInfoLoader(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }

            }
            else
            {
                // Without a pending item there is nothing to wait for, so the progress dialog is
                // removed on the next handler turn.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored modes; an unexpected repeat mode checks the
     * off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode mode = getShuffleMode();
                int checkItemId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkItem = subMenu.findItem(checkItemId);
                if (checkItem != null)
                {
                    checkItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                int checkItemId;
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode)
                {
                    case OFF:
                    {
                        checkItemId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK:
                    {
                        checkItemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        checkItemId = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                    {
                        checkItemId = R.id.repeat_mode_off;
                        break;
                    }
                }

                MenuItem checkItem = subMenu.findItem(checkItemId);

                if (checkItem != null)
                {
                    checkItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A granted result sends the stored position with the sound type that matches the request
     * code, and a denial sends nothing. Every outcome, including codes passed on to the
     * superclass, clears the stored request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The request code is the context menu group the request was made for.
        switch (requestCode)
        {
            case CONTEXT_MENU_GROUP_RINGTONE:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Save it.
                    sendRingtoneIntent(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Save it.
                    sendRingtoneIntent(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case CONTEXT_MENU_GROUP_ALARM_SOUND:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Save it.
                    sendRingtoneIntent(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    /**
     * When the activity comes back to an expandable playlist, the manager's saved status decides.
     * EXPANDED expands again, SAVED reloads with a 24-hour maximum age, and any other status
     * leaves the playlist as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio322762_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                startPlaylistExpand();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                startPlaylistLoad(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * retaining stays true from here until the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The dialog's scroll offset is taken from the live
     * view only while the dialog is showing; otherwise TrackInfoScrollY is left out and onCreate
     * falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if (gettingTrackItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackItem);

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinnerPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Binds the player with a START action and player type 0, and binds the cache service on every
     * start, with cacheBound deciding the matching unbind. It also registers the three receivers
     * that onStop removes. refreshPlaybackUi runs at once, so before the connection completes the
     * screen shows the idle state.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested stops a second bind while the first connection is still pending. onStop
        // clears it.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;

            Intent intent = new Intent("com.mivorio.lagubrazil.mcmenassi.offline.studioone.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.lagubrazil.mcmenassi.offline.studioone.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.lagubrazil.mcmenassi.offline.studioone.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.lagubrazil.mcmenassi.offline.studioone.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.lagubrazil.mcmenassi.offline.studioone.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.lagubrazil.mcmenassi.offline.studioone.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.lagubrazil.mcmenassi.offline.studioone.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.lagubrazil.mcmenassi.offline.studioone.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322762.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322762.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322762.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322762.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322762.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. The seek bar is
     * enabled only while the service plays this playlist. A prepared player then sets the maximum
     * to the duration, sets the title when none or only no_track is shown, and sets the position,
     * reading -1 as 0:00. A playing one schedules progressUpdater one second later. Otherwise
     * everything resets to 0:00, no_track, play visible and no blinking, and the list redraws.
     */
    private void refreshPlaybackUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                // We got bound and are playing. Sync the UI based on what's
                // going on in the Audio Service.
                seekBar.setEnabled(true);

                if (audioService.isPrepared())
                {
                    // Prepared
                    seekBar.setMax(audioService.getDuration());

                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    int lastPosition = audioService.getCurrentPosition();
                    String text = "";

                    if (lastPosition != -1)
                    {
                        seekBar.setProgress(lastPosition);
                        text = TimeFormatter.format(lastPosition);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }

                    setCurrentTimeText(text);

                    text = "";
                    int duration = audioService.getDuration();

                    if (duration != -1)
                    {
                        text = TimeFormatter.format(duration);
                    }
                    else
                    {
                        text = "0:00";
                    }

                    setTotalTimeText(text);

                    if (audioService.isPlaying())
                    {
                        // Playing. Post progress bar update.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // Only drags by the user count. They seek the service only while it plays this
                // playlist, but the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                // Set the play/pause buttons appropriately.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }

            }
        }
    }

    /**
     * Reschedules itself every 1000 ms while the service reports playing. It stops when playback
     * stops, when the service is gone, or when onStop has nulled seekBar.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int currentPosition = audioService.getCurrentPosition();

                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is already saving and
     * cancels cache reconciliation. It releases both bindings and all receivers, drops the cached
     * title and seek views and stops the spinner.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio322762_PlaylistManager.isSaving(this))
            savePlaylist();

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A completed bind and one still pending are both unbound, so onStart binds again.
        if (serviceBound || bindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    /**
     * A background of -1 means no swatch, and the controls keep their colour. The text colour goes
     * to applyThemeColors, where -1 falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reads the playlist manager's broadcasts.
     * These broadcasts are sent by the playlist manager when it
     * has completed loading, saving or expanding the playlist and
     * indicate success or failure of the operation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean attachPlaylist = false;

            if ("com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322762.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // attachPlaylist is worked out before playlist is replaced, against the list shown
                // so far. The service is re-attached when it has no playlist or holds the same
                // one. It can only be true when audioService was non-null here, which the
                // setPlaylist call below relies on.
                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    attachPlaylist = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist);
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio322762_PlaylistManager.getCurrentPlaylist();

                if (p != null)
                {
                    // The manager's playlist takes over with the stored modes. It is synced to the
                    // service, shown, and saved back so the file carries the current state. The UI
                    // then refreshes, and the time blinks if the service is paused on this
                    // playlist.
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    savePlaylist();

                    if (attachPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322762.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No playlist was found on disk, so expand it.
                startPlaylistExpand();
            }
            else if ("com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322762.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // An expanded playlist goes through the same steps without the save, which
                // SAVE_AFTER_EXPANDING already asked the manager to do. The spinner stops even
                // when no playlist arrived.
                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    attachPlaylist = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist);
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio322762_PlaylistManager.getCurrentPlaylist();

                if (p != null)
                {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();

                    if (attachPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshSpinner();
            }
            else if ("com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322762.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322762.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra names a PlaylistStatus constant, and a name that is no constant
                // makes valueOf throw. Only ERROR_EXPANDING needs action: it stops the spinner.
                String status = intent.getStringExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.STATUS");

                if (status != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                        {
                            stopRefreshSpinner();
                            break;
                        }
                        case ERROR_SAVING:
                        {
                            break;
                        }
                        case ERROR_LOADING:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads the set ringtone service's broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.lagubrazil.mcmenassi.offline.studioone.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.lagubrazil.mcmenassi.offline.studioone.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Reads the audio service's broadcasts.
     * These broadcasts are sent by the audio service to indicate
     * playback progress and changes in state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist())
            {
                // Broadcasts are irrelevant if the service is not playing the current playlist.
                return;
            }

            if ("com.mivorio.lagubrazil.mcmenassi.offline.studioone.broadcast.STATE_CHANGED".equals(action))
            {
                // The playback state has changed.
                int playerTypeOrdinal = 0;
                String stateText = intent.getStringExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.STATE");
                playerTypeOrdinal = intent.getIntExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.PLAYER_TYPE", 0);
                // A missing or unknown STATE extra makes valueOf throw.
                AudioService.State state = AudioService.State.valueOf(stateText);

                // Preparing shows the service's title, the pause button and a zero position.
                // Stopped resets the position and buttons and blanks a real title. Playing resyncs
                // everything through refreshPlaybackUi. Paused shows play and starts the time
                // blinking. The list redraws after each state.
                switch (state)
                {
                    case Preparing:
                    {
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped:
                    {
                        // The player stopped. Set the title and current time to the empty/zero state.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");

                        break;
                    }
                    case Playing:
                    {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.lagubrazil.mcmenassi.offline.studioone.broadcast.POSITION_CHANGED".equals(action))
            {
                // Update the progress and text views with the new playback position.
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String textPosition = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(textPosition);
                }
            }
            else if ("com.mivorio.lagubrazil.mcmenassi.offline.studioone.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Set the title of the currently playing track.
                String nowPlayingText = intent.getStringExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track. While the service is stopped, non-empty text blanks
                // the title instead, unless the title already shows no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped)
                    {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.mivorio.lagubrazil.mcmenassi.offline.studioone.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.lagubrazil.mcmenassi.offline.studioone.broadcast.ERROR".equals(action))
            {
                // Show an error message in the title.
                String status = intent.getStringExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.ERROR_MESSAGE");

                if (status != null)
                {
                    setTrackTitle(status);
                }
            }
        }
    }

    // Defines callbacks for service binding, passed to bindService()
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // Takes the service from the binder and syncs the UI. A non-empty service playlist that
        // isSamePlaylist as ours replaces ours, so the activity, adapter and service share one
        // object. An empty or missing service playlist receives ours, and a different non-empty
        // one is left alone. Any pending auto-play request is then served and cleared.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();

            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused)
            {
                startBlinking();
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // The audio service does not have a playlist yet. Give it ours.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            updateModeIndicators();
        }

        // Only serviceBound is cleared; audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // Switches the service to audio_cache.dat, then requests this activity's own cache file,
        // in that order. Only then does it start CacheSyncTask to reconcile every track.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            cacheService.switchTo("audio_cache.dat");
            cacheService.requestLoad("Audio322762_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio322762.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            cacheApi = null;
        }
    };

    /**
     * Runs in the background and makes the cache service's records agree with the files on disk
     * and with what the player is doing. It returns whether anything changed. The loops check
     * isCancelled for each track, so the cancel in onStop ends them early.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by cacheConnection before execute; every read of activity state goes through it.
         */
        Audio322762 activity;

        @Override
        protected final Object doInBackground(Object[] parameters)
        {
            Playlist plist = activity.playlist;
            boolean updated = false;

            if (plist != null && activity.cacheService != null)
            {
                // Go through each track and update its cache status.
                boolean allowCaching = CachePrefs.isStorageAvailable();
                // allowCaching is false when storage is unavailable, and then every cached record
                // is treated as having no file.
                boolean autoDownloadEnabled = CachePrefs.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    boolean isCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, isCurrent is false, and that alone
                    // keeps the per-track current-item updates off.
                    AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int loopCount = activity.playlist.size();

                    for (int i = 0; i < loopCount && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }

                        String url = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);

                        // A record flagged cached whose file is missing is marked not downloaded.
                        // A record with status DOWNLOADED but no cached flag becomes cached when
                        // its file exists and NONE otherwise. Example: cached is true and storage
                        // is unavailable, so setDownloaded(url, false) runs and updated becomes
                        // true.
                        if (activity.cacheService.hasItem(url))
                        {
                            CacheItem cache = activity.cacheService.getCacheItem(url);

                            if (cache.cached)
                            {
                                boolean isCached = allowCaching && activity.isCachedFile(cache.fileName);

                                if (!isCached)
                                {
                                    activity.cacheService.setDownloaded(url, false);
                                    updated = true;
                                }
                            }
                            else if (cache.status == CacheItem.Status.DOWNLOADED)
                            {
                                boolean isCached = allowCaching && activity.isCachedFile(cache.fileName);

                                if (isCached)
                                {
                                    activity.cacheService.setDownloaded(url, true);
                                }
                                else
                                {
                                    activity.cacheService.setStatus(url, CacheItem.Status.NONE);
                                }

                                updated = true;
                            }

                            CacheItem.Status status = cache.status;

                            // QUEUED records are queued again when auto-download is on, except
                            // live streams and uncacheable items. A PLAYING or STREAMING record
                            // for a track the service is not playing becomes STOPPED.
                            if (autoDownloadEnabled && (status == CacheItem.Status.QUEUED))
                            {
                                if (item.isCacheable() && !item.type.isLiveStream())
                                    activity.cacheService.enqueue(item.uri);
                            }
                            else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                    && (!isCurrent || !isCurrentItem))
                            {
                                // We are not playing the item so mark it as stopped.
                                activity.cacheService.setStatus(url, CacheItem.Status.STOPPED);
                                updated = true;
                            }
                        }

                        // The service's current track gets STREAMING or PLAYING while it plays and
                        // PAUSED while it is paused. A stopped player leaves that track's status
                        // alone.
                        if (isCurrent && isCurrentItem)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                    activity.cacheService.setStatus(url, CacheItem.Status.STREAMING);
                                else
                                    activity.cacheService.setStatus(url, CacheItem.Status.PLAYING);

                                updated = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.cacheService.setStatus(url, CacheItem.Status.PAUSED);
                                updated = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a player only the file checks run. A cached record whose file exists
                    // is skipped and one without its file is marked not downloaded. A DOWNLOADED
                    // record becomes cached or NONE by the same file test.
                    int loopCount = activity.playlist.size();

                    for (int i = 0; i < loopCount && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }

                        String url = item.uri;

                        if (activity.cacheService.hasItem(url))
                        {
                            CacheItem cache = activity.cacheService.getCacheItem(url);

                            if (cache.cached)
                            {
                                if (allowCaching && activity.isCachedFile(cache.fileName))
                                {
                                    continue;
                                }

                                activity.cacheService.setDownloaded(url, false);
                            }
                            else
                            {
                                if (cache.status != CacheItem.Status.DOWNLOADED)
                                {
                                    continue;
                                }

                                if (allowCaching && activity.isCachedFile(cache.fileName))
                                {
                                    activity.cacheService.setDownloaded(url, true);
                                }
                                else
                                {
                                    activity.cacheService.setStatus(url, CacheItem.Status.NONE);
                                }
                            }

                            updated = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }

            Boolean result = new Boolean(updated);
            return result;
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Redraws the list only when the background pass changed something and the task was not
         * cancelled.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean finalResult = (Boolean) result;

            if (!isCancelled())
            {
                if (finalResult && activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }

                }
            }
        }
    }
}
