/*
 * Activity that lists one fixed audio playlist in a RecyclerView, drives a bound AudioService by
 * sending it intents, and mirrors the service's state in a play/pause bar with a seek bar and time
 * labels. The Playlist is either built straight from resource arrays or, when it is expandable,
 * loaded, expanded and saved by Audio322756_PlaylistManager, whose local broadcasts swap a new
 * Playlist in and pass it to the service. onStart binds the audio and cache services and registers
 * three local receivers, and onStop saves, cancels the cache sync task, unbinds and unregisters,
 * so broadcasts only reach this screen between those two calls. Context menus on each row can set
 * ringtones after a write-settings and then a storage permission step, share a track, open a
 * track-info dialog filled by background metadata tasks, and manage cached downloads. Shuffle and
 * repeat modes are kept in shared preferences and applied to both the local and the service
 * playlist.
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

public class Audio322756 extends MivorioActivity implements View.OnClickListener,
		TrackListAdapter.OnItemClickListener, TrackListAdapter.OnItemContextMenuListener
{
	/**
	 * Vertical scroll offset of the track-info dialog; onSaveInstanceState captures it while the
	 * dialog shows, and onPrepareDialog scrolls back to it once the description is laid out.
	 */
	int trackInfoScrollY;
	/**
	 * -1 means not looked up yet. onCreate fills it once through AppInfo.getNameResId.
	 */
	int appNameResId = -1;
	/**
	 * These six strings are the contents of the track-info dialog (id 2); they are written by
	 * showTrackInfo or the file-tag callback, survive rotation through the saved state, and are
	 * read only in onPrepareDialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The list this screen shows; the PlaylistManagerReceiver can replace it, and
	 * onServiceConnected can replace it with the service's own instance when both describe the
	 * same playlist.
	 */
	Playlist playlist;

	private static boolean initialized = true;
	private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();

	/**
	 * Filled in onCreate and used without null checks in several methods, so those methods rely on
	 * onCreate having run first.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * True while the track-info dialog is open; cleared by the dialog's OK button or cancel, and
	 * saved so onCreate knows the dialog was up.
	 */
	boolean showingTrackInfo;
	/**
	 * Track whose info is being fetched; set before showDialog(3), which starts the fetch in
	 * onPrepareDialog, and cleared when the result arrives or the fetch is cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * Running metadata task, kept so the progress dialog's cancel and onDestroy can cancel it.
	 */
	ShuffleTask infoTask;
	/**
	 * Uri of the last live stream whose status download returned null; isChangedHtml compares
	 * against it so that stream is not fetched again. Volatile because the download callback
	 * writes it.
	 */
	volatile String lastBadHtml;

	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True when the track resource arrays describe a playlist that must be expanded by the
	 * playlist manager instead of built directly.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to play track 0 once the service connects or the list refreshes; onCreate sets it to
	 * false.
	 */
	private boolean autoPlayFirst;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingConfig;
	/**
	 * Remembers a request to show refresh progress made while the refresh menu item did not exist
	 * yet; onCreateOptionsMenu replays it.
	 */
	private boolean showProgress;
	/**
	 * serviceBound is set by the connection callback and bindRequested when bindService is called;
	 * onStart binds only when both are false, and onStop unbinds when either is true.
	 */
	private boolean serviceBound;
	private boolean bindRequested;
	private boolean cacheBound;

	/**
	 * Refresh menu item whose action view is expanded to show progress; null when the menu lacks
	 * the item.
	 */
	private MenuItem refreshItem;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	/**
	 * One Toast reused by showToast so rapid mode changes replace the text rather than stacking
	 * toasts.
	 */
	private Toast toast = null;

	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private View trackInfoView;

	/**
	 * Ringtone type (1 ringtone, 2 notification, 3 alarm) and track index waiting on a permission;
	 * -1 in both means nothing is waiting.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionTrack = -1;

	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; consumed once by
	 * onServiceConnected or refreshList.
	 */
	private int autoPlayTrack = -1;
	private PlayerType playbackMode = PlayerType.STREAM;
	private int toolbarColor;
	/**
	 * Tint for active controls; applyToolbarColors replaces the default with the theme's or
	 * toolbar's foreground colour.
	 */
	private int highlightColor = 0xdfffffff;
	/**
	 * Tint for the shuffle and repeat buttons when off; derived from highlightColor through
	 * ThemeUtils.getInactiveColor.
	 */
	private int iconColor = 0xdfffffff;
	/**
	 * Last text put in the track title view, saved across rotation; several checks compare it to
	 * the "no track" string to decide whether to overwrite or clear it.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private CacheSyncTask cacheTask;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareMenuShownFlag = true;
	private boolean textVisible = false;
	/**
	 * Created with the activity, so posted runnables run on the main thread; used to defer dialog
	 * changes out of dialog callbacks and task results.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	private AudioCacheApi cacheSession;

	/**
	 * Handles the transport bar; each button acts through intents to the service class except
	 * prev/next, which move only the local cursor when the service is playing a different playlist
	 * or none.
	 */
	@Override
	public void onClick(View view)
	{
		if(view != null)
		{
			int id = view.getId();
			if(id == R.id.play)
			{
				// Hands the service this playlist first so the play intent's TRACK_INDEX refers to
				// it; with no playlist the index sent is 0.
				if(audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(
							audioService.getPlayAction(),
							null, this, audioService.getClass());
					intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.TRACK_INDEX",
						(playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if(id == R.id.pause)
			{
				if(audioService != null)
				{
					Intent intent = new Intent(
							audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if(id == R.id.stop)
			{
				if(audioService != null)
				{
					Intent intent = new Intent(
							audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if(id == R.id.prev)
			{
				// When the service plays this list the service steps back itself; otherwise only
				// the highlighted row moves, and the adapter is redrawn to show it.
				if(isServicePlayingPlaylist())
				{
					Intent intent = new Intent(
							audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				else if(playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if(id == R.id.next)
			{
				if(isServicePlayingPlaylist())
				{
					Intent intent = new Intent(
							audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				else if(playlist != null)
				{
					playlist.next(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if(id == R.id.indicator_shuffle)
			{
				// Toggles between the two modes; setShuffleMode persists the choice and shows the
				// toast text given here.
				Playlist.ShuffleMode newMode;
				
				Playlist.ShuffleMode oldMode = getShuffleMode();
				if(oldMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					newMode = Playlist.ShuffleMode.SHUFFLE;
					setShuffleMode(newMode, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					newMode = Playlist.ShuffleMode.SEQUENTIAL;
					setShuffleMode(newMode, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if(id == R.id.indicator_repeat)
			{
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the new
				// mode.
				Playlist.RepeatMode oldMode = getRepeatMode();
				switch(oldMode)
				{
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

	/**
	 * Negative positions are ignored; any other row starts playback of that track.
	 */
	@Override
	public void onItemClick(int position)
	{
		if(position >= 0)
		{
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Every item added uses the row position as its item id and the group id to name the action: 6
	 * track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share. onContextItemSelected
	 * decodes the same pair.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if(playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if(item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry is offered only when the device reports a phone radio, since a
			// ringtone is useless without one.
			if(ringtoneMenuEnabled && isPhoneAvailable())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if(notificationMenuEnabled)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if(alarmMenuEnabled)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if(shareMenuEnabled)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Dispatches on the group id while the item id carries the track position; ids of -1 and
	 * unknown groups go to the superclass, and handled cases return true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent intent = null;
		String text;

		// Item id -1 cannot be a row position, so such items belong to another menu and are passed
		// on.
		int position = item.getItemId();
		if(position == -1)
		{
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		// Groups 1 to 3 share one flow: without write-settings access the user is first sent to
		// the system settings screen, and with it saveWithPermission checks storage permission
		// before setting the sound.
		if(groupId == 1)
		{
			if(ringtoneMenuEnabled)
			{
				if(canWriteSettings())
				{
					saveWithPermission(1, position);
				}
				else
				{
					requestSettingsPermission(1, position);
				}
				return true;
			}
		}
		else if(groupId == 2)
		{
			if(notificationMenuEnabled)
			{
				if(canWriteSettings())
				{
					saveWithPermission(2, position);
				}
				else
				{
					requestSettingsPermission(2, position);
				}
				return true;
			}
		}
		else if(groupId == 3)
		{
			if(alarmMenuEnabled)
			{
				if(canWriteSettings())
				{
					saveWithPermission(3, position);
				}
				else
				{
					requestSettingsPermission(3, position);
				}
				return true;
			}
		}
		else if(groupId == 4)
		{
			if(shareMenuEnabled)
			{
				// Builds a plain-text share from the row's description; describeItem output of
				// length 0 falls back to "listening to" the app name.
				AudioItem currentItem = null;
				if(playlist != null)
				{
					currentItem = playlist.getItem(position);
					if(currentItem != null)
					{
						text = describeItem(currentItem);
						if(text.length() == 0)
						{
							text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
						}
				
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, text);
					}
					else
					{
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if(intent != null)
				{
					startActivity(intent);
					return true;
				}
			}
		}
		else if(groupId == 6)
		{
			if(playlist != null)
			{
				AudioItem currentItem = playlist.getItem(position);
				if(currentItem != null)
				{
					currentItem.type.isLiveStream();
					// The dialog's prepare step reads pendingItem to start the fetch, so it must
					// be set before showDialog(3).
					pendingItem = currentItem;
					showDialog(3);
				}
			}
		}
		else if(groupId == 11)
		{
			if(playlist != null)
			{
				AudioItem currentItem = playlist.getItem(position);
				if(currentItem != null)
				{
					// Only cacheable, non-live items can be downloaded; others fall through and
					// the method still returns true.
					if(currentItem.isCacheable() && !currentItem.type.isLiveStream())
					{
						// Each download gets its own request code because PendingIntents that
						// differ only in extras would otherwise be treated as the same one and
						// overwritten.
						int requestCode = IdGenerator.next();
						Playlist playlist = this.playlist;
						String title = currentItem.title;
						Intent playIntent = new Intent(
								"com.mivorio.lagubrazil.mcmenassi.offline.studioone.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.PLAYER_TYPE", 0);
						if(playlist != null)
						{
							playIntent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.PLAYLIST_ID", playlist.id);
						}
						playIntent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.PLAYLIST_MANAGER_PREFIX",
								Audio322756_PlaylistManager.getPrefix());
						if((title != null) && !title.isEmpty())
						{
							playIntent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.TITLE", title);
						}
						// A second PendingIntent lets the service reload the saved playlist file
						// before playing, for when the download finishes after this screen is
						// gone.
						Intent loadIntent = Audio322756_PlaylistManager.createLoadIntent(this, "Audio322756_playlist.json");
						playIntent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent playerIntent = PendingIntent.getService(
								this, requestCode, playIntent, 0);
						if(playerIntent != null)
						{
							// A bound cache service is called directly; otherwise a DOWNLOAD
							// intent with AUTOPLAY true and the play PendingIntent starts the
							// service to do the same work.
							if(cacheService != null)
							{
								cacheService.download(currentItem.uri, false, true, playerIntent);
							}
							else
							{
								intent = new Intent("com.mivorio.lagubrazil.mcmenassi.offline.studioone.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.FROM_URI", currentItem.uri);
								intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.AUTOPLAY_INTENT", playerIntent);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
							return true;
						}
					}
				}
			}
		}
		else if(groupId == 12)
		{
			if(playlist != null)
			{
				AudioItem currentItem = playlist.getItem(position);
				if(currentItem != null)
				{
					if(currentItem.isCacheable() && !currentItem.type.isLiveStream())
					{
						// Queues the download without autoplay, directly or through a DOWNLOAD
						// intent with AUTOPLAY false.
						if(cacheService != null)
						{
							cacheService.enqueue(currentItem.uri);
						}
						else
						{
							intent = new Intent("com.mivorio.lagubrazil.mcmenassi.offline.studioone.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.FROM_URI", currentItem.uri);
							intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.AUTOPLAY", false);
							startService(intent);
						}
						return true;
					}
				}
			}
		}
		else if(groupId == 19)
		{
			if(playlist != null)
			{
				AudioItem currentItem = playlist.getItem(position);
				if(currentItem != null)
				{
					// Deletes the cached copy of the row's uri, either through the bound service
					// or with a DELETE intent.
					if(cacheService != null)
					{
						cacheService.delete(currentItem.uri);
					}
					else
					{
						intent = new Intent("com.mivorio.lagubrazil.mcmenassi.offline.studioone.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.FROM_URI", currentItem.uri);
						startService(intent);
						return true;
					}
				}
			}
		}
		else if(groupId == 13)
		{
			if(playlist != null)
			{
				// Cancelling needs the bound service; without it nothing happens.
				if(cacheService != null)
				{
					AudioItem currentItem = playlist.getItem(position);
					if(currentItem != null)
					{
						cacheService.cancelDownload(currentItem.uri);
					}
				}
			}
		}
		else if(groupId == 16)
		{
			// Pause applies only when the row is the current track of the service's copy of this
			// playlist; autoplay is switched off first so the service does not resume on its own.
			if((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) &&
				playlist.isCurrentIndex(position))
			{
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				intent = new Intent(
						audioService.getPauseAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if(groupId == 17)
		{
			// Same check as pause, but stops playback.
			if((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) &&
				playlist.isCurrentIndex(position))
			{
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				intent = new Intent(
						audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if(groupId == 18)
		{
			if((audioService != null) && (playlist != null))
			{
				boolean changed = false;

				// Rewinds to 0: the playing track is also sought to 0 in the service, while any
				// other row only has its stored cache position reset; the list is redrawn when
				// either happened.
				if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
				{
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);

					if(cacheService != null)
					{
						String uri = playlist.getItemUri(position);
						cacheService.setPosition(uri, 0);
					}
					changed = true;
				}
				else if(cacheService != null)
				{
					String uri = playlist.getItemUri(position);
					cacheService.setPosition(uri, 0);
					changed = true;
				}
				if(changed)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
					{
						adapter.notifyDataSetChanged();
						return true;
					}
				}
			}
		}
		else if((groupId == 14) || (groupId == 15))
		{
			// Groups 14 and 15 both just start the row.
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
			return true;
		}
		else
		{
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Besides the track-info fields, stores the pending fetch item so the fetch restarts after
	 * rotation, plus menu progress and refresh flags and the title text.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if(pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// Scroll offset is read from the live dialog view only while it is showing; otherwise the
		// last stored value is kept.
		if(showingTrackInfo)
		{
			if(trackInfoView != null)
			{
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if(scrollView != null)
				{
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", showProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Request code 50 is the write-settings screen opened by requestSettingsPermission; with
	 * access granted the waiting ringtone request resumes, otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(requestCode == 50)
		{
			if(canWriteSettings())
			{
				if((pendingPermissionRequest != -1) && (pendingPermissionTrack != -1))
				{
					saveWithPermission(pendingPermissionRequest, pendingPermissionTrack);
				}
			}
			else
			{
				pendingPermissionRequest = -1;
				pendingPermissionTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Cancels a running metadata fetch so its callback cannot show a dialog on a destroyed
	 * activity.
	 */
	@Override
	protected void onDestroy()
	{
		if(infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Stores list scroll position and player state so refreshList can restore the scroll later.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		savePosition();

		retainingConfig = false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Dialog 2 is the track-info view and dialog 3 is the indeterminate progress shown while info
	 * loads; both are managed dialogs that onPrepareDialog fills each time they are shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch(id)
		{
			case 2:
			{
				// trackInfoView is rebuilt with each new dialog; showTrackInfo removes dialog 2
				// first so the content is inflated fresh.
				trackInfoView = LayoutInflater.from(
								this).inflate(
								R.layout.audio_track_info, null);
				Dialog shoutcastAlert = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					}).create();
				return(shoutcastAlert);
			}

			case 3:
			{
				ProgressDialog dlg = new ProgressDialog(this);
				dlg.setMessage(getString(R.string.getting_track_info));
				dlg.setIndeterminate(true);
				// Cancelling the progress dialog cancels the fetch and removes the dialog so a
				// later showDialog(3) creates and prepares it anew.
				dlg.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if(infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return(dlg);
			}
		}

		return(super.onCreateDialog(id));
	}

	/**
	 * Case 2 copies the trackInfo fields into the dialog; case 3 starts the metadata fetch for
	 * pendingItem, so the fetch begins whenever the progress dialog is shown, including after a
	 * restart.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch(id)
		{
			case 2:
			{
				if(showingTrackInfo && (trackInfoView != null))
				{
					// An empty or missing title shows the "no title" string instead.
					TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if(titleTextView != null)
					{
						if((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
						{
							titleTextView.setText(trackInfoTitle);
						}
						else
						{
							titleTextView.setText(getString(R.string.track_has_no_title));
						}
					}
					// Each optional field (artist, album, year, stream status, description) shows
					// its heading, divider and text when non-empty and hides all three otherwise,
					// so empty fields leave no gap.
					View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
					{
						if(artistHeadingView != null)
						{
							artistHeadingView.setVisibility(View.VISIBLE);
						}
						if(artistLineView != null)
						{
							artistLineView.setVisibility(View.VISIBLE);
						}
						if(artistTextView != null)
						{
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(artistHeadingView != null)
						{
							artistHeadingView.setVisibility(View.GONE);
						}
						if(artistLineView != null)
						{
							artistLineView.setVisibility(View.GONE);
						}
						if(artistTextView != null)
						{
							artistTextView.setVisibility(View.GONE);
						}
					}
					View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					View albumLineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
					{
						if(albumHeadingView != null)
						{
							albumHeadingView.setVisibility(View.VISIBLE);
						}
						if(albumLineView != null)
						{
							albumLineView.setVisibility(View.VISIBLE);
						}
						if(albumTextView != null)
						{
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(albumHeadingView != null)
						{
							albumHeadingView.setVisibility(View.GONE);
						}
						if(albumLineView != null)
						{
							albumLineView.setVisibility(View.GONE);
						}
						if(albumTextView != null)
						{
							albumTextView.setVisibility(View.GONE);
						}
					}
					View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					View yearLineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if((trackInfoYear != null) && (trackInfoYear.length() > 0))
					{
						if(yearHeadingView != null)
						{
							yearHeadingView.setVisibility(View.VISIBLE);
						}
						if(yearLineView != null)
						{
							yearLineView.setVisibility(View.VISIBLE);
						}
						if(yearTextView != null)
						{
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(yearHeadingView != null)
						{
							yearHeadingView.setVisibility(View.GONE);
						}
						if(yearLineView != null)
						{
							yearLineView.setVisibility(View.GONE);
						}
						if(yearTextView != null)
						{
							yearTextView.setVisibility(View.GONE);
						}
					}
					View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
					{
						if(shoutcastHeadingView != null)
						{
							shoutcastHeadingView.setVisibility(View.VISIBLE);
						}
						if(shoutcastLineView != null)
						{
							shoutcastLineView.setVisibility(View.VISIBLE);
						}
						if(shoutcastTextView != null)
						{
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(shoutcastHeadingView != null)
						{
							shoutcastHeadingView.setVisibility(View.GONE);
						}
						if(shoutcastLineView != null)
						{
							shoutcastLineView.setVisibility(View.GONE);
						}
						if(shoutcastTextView != null)
						{
							shoutcastTextView.setVisibility(View.GONE);
						}
					}
					View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
					{
						if(descriptionHeadingView != null)
						{
							descriptionHeadingView.setVisibility(View.VISIBLE);
						}
						if(descriptionLineView != null)
						{
							descriptionLineView.setVisibility(View.VISIBLE);
						}
						if(descriptionTextView != null)
						{
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after the newly set description has
							// been laid out; scrolling right away would use the old height.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if(scrollView != null)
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
						if(descriptionHeadingView != null)
						{
							descriptionHeadingView.setVisibility(View.GONE);
						}
						if(descriptionLineView != null)
						{
							descriptionLineView.setVisibility(View.GONE);
						}
						if(descriptionTextView != null)
						{
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
				break;
			}

			case 3:
			{
				// Live streams query their stream status over the network; files read their tags
				// from an asset or the uri.
				if(pendingItem != null)
				{
					if(pendingItem.type.isLiveStream())
					{
						// A stream whose last status fetch failed is not fetched again; it goes
						// straight to an empty result.
						if(isChangedHtml(pendingItem.uri))
						{
							final AudioItem finalItem = pendingItem;

							pendingItem = finalItem;
							// The callback records a null result in lastBadHtml and then shows
							// whatever it got through showTrackInfo.
							infoTask = new AudioDownloader(new ICallback<DownloadResult>()
							{
								@Override
								public void handleResult(DownloadResult result)
								{
									// A stream that gave no status is not asked again.
									if(result == null)
									{
										lastBadHtml = finalItem.uri;
									}
									showTrackInfo(finalItem, result);
								}
							});
							// Called on its own type: through the raw field the uri would go in as an
							// Object array, which the task can't take.
							((AudioDownloader)infoTask).execute(pendingItem.uri);
						}
						else
						{
							// Skips the download and shows the dialog with only the item's own
							// title and description.
							showTrackInfo(pendingItem, DownloadResult.empty());
						}
					}
					else
					{
						final AudioItem finalItem = pendingItem;
						pendingItem = finalItem;
						ICallback<DownloadResult> listener = new ICallback<DownloadResult>()
						{
							/**
							 * A file's tags fill artist, album and year; a file has no stream
							 * status to show.
							 */
							@Override
							public void handleResult(DownloadResult result)
							{
								removeDialog(3);
								removeDialog(2);
								infoTask = null;
								pendingItem = null;
								trackInfoTitle = finalItem.title;
								trackInfoArtist = result.getArtist();
								trackInfoAlbum = result.getAlbum();
								trackInfoYear = result.getYear();
								trackInfoShoutcast = "";
								trackInfoDescription = finalItem.description;
								showingTrackInfo = true;
								showDialog(2);
							}
						};
						// Assets are opened by file descriptor, with the playlist folder as a path
						// prefix: folder "music" and uri "a.mp3" open "music/a.mp3".
						if(pendingItem.isAsset())
						{
							AssetMetadataTask task = new AssetMetadataTask(listener);
							infoTask = task;
							try
							{
								String uri = pendingItem.uri;
								String folder = (playlist != null) ? playlist.folder : null;
								if((folder != null) && !"".equals(folder))
								{
									uri = folder + "/" + uri;
								}
								task.execute(getAssets().openFd(uri));
							}
							catch(IOException e)
							{
								// When the asset cannot be opened the fetch state is cleared and
								// the dialog is shown with an empty result, posted so it runs
								// after this prepare call.
								e.printStackTrace();
								infoTask = null;
								pendingItem = null;
								if(handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											showTrackInfo(finalItem, DownloadResult.empty());
										}
									});
								}
							}
						}
						else
						{
							// Non-asset files are read by uri in the background and report through
							// the same listener.
							TrackInfoLoader task = new TrackInfoLoader(listener);
							infoTask = task;
							task.execute(pendingItem.uri);
						}
					}
				}
				else
				{
					// No item to fetch, for instance after a restore without a pending fetch, so
					// the progress dialog is removed once this prepare call has returned.
					if(handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(3);
							}
						});
					}
				}
				break;
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return(false);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Checks through the static helper whether the parent screen can be reached, passing the
	 * "material" tag.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return(parentHelper.isReachable(this, "material"));
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio322756_activity_title);
	}

	/**
	 * Sets up controls and the list, restores saved state, then chooses a playlist source: wait
	 * for a manager that is already loading, ask it to load an expandable playlist, or build one
	 * from the resource arrays and show it at once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio322756_activity_title);

		// The transport controls live in a ViewStub; if inflation yields nothing the stub is
		// hidden.
		final ViewStub controlsView = (ViewStub)findViewById(R.id.music_controls);
		if(controlsView != null)
		{
			controlsView.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated layout keeps its own root id, which
			// onToolbarSwatchReady later looks up.
			controlsView.setInflatedId(-1);
			if(controlsView.inflate() == null)
			{
				controlsView.setVisibility(View.GONE);
			}
		}
		if(playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if(pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if(prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if(nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if(repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		// Rows are drawn by TrackListAdapter, which refreshList attaches once a playlist exists.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if(appNameResId == -1)
		{
			appNameResId = AppInfo.getNameResId(this);
		}

		// true when the saved state was showing or fetching track info
		boolean restoringTrackInfo = false;

		// restoringTrackInfo becomes true when the dialog was open or a fetch was pending, and a
		// true value later makes the playlist load ask for a fresh copy.
		if(savedInstanceState != null)
		{
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

			// A saved pending item means dialog 3 was up, so the fetch restarts when that dialog
			// is prepared again.
			if(pendingItem != null)
			{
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
			if(statusText != null)
			{
				setTrackTitle(statusText);
			}

			showProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Launch extras are read only on a fresh start so a rotation does not autoplay again.
		Intent intent = getIntent();
		if((intent != null) && (savedInstanceState == null))
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayFirst = false;

		// While the manager is busy, its later broadcast delivers the playlist; on a fresh start
		// the refresh flags are computed here because no saved state holds them.
		if(Audio322756_PlaylistManager.isLoading(this))
		{
			if(savedInstanceState == null)
			{
				// The chained assignment gives both fields the result of isExpandable.
				needRefreshAction =
				playlistExpandable = Playlist.isExpandable(this,
								R.array.Audio322756_track_types,
								R.array.Audio322756_track_files);
			}
			if(Audio322756_PlaylistManager.isExpanding(this))
			{
				showRefreshProgress();
			}
		}
		else
		{
			playlistExpandable = Playlist.isExpandable(this,
								R.array.Audio322756_track_types,
								R.array.Audio322756_track_files);
			if(playlistExpandable)
			{
				needRefreshAction = true;
				// Loads the saved playlist with a maximum age of one day, or 0 when track info is
				// being restored.
				loadPlaylist((showingTrackInfo || restoringTrackInfo) ? 0 : DateUtils.DAY_IN_MILLIS);
			}
			else
			{
				// Non-expandable playlists are built synchronously from four parallel resource
				// arrays, using the stored shuffle and repeat modes.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio322756/playlist_804284_647135_322756";
				expander = expander.fromResources(this,
							R.array.Audio322756_track_files,
							R.array.Audio322756_track_titles,
							R.array.Audio322756_track_descriptions,
							R.array.Audio322756_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, ((LinearLayout)findViewById(R.id.contentAdLayout)));

		// Records the display rotation at creation time.
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if(display != null)
		{
			displayRotation = display.getRotation();
		}
		// -1 means no toolbar colour yet, so the theme's foreground colour is used until
		// onToolbarSwatchReady supplies one.
		applyToolbarColors(-1);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, ((LinearLayout)findViewById(R.id.contentAdLayout)));
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * The share item is forced into the action bar with its own icon or removed entirely; the
	 * refresh item exists only when needRefreshAction is set, and any progress requested earlier
	 * is shown on it now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if(shareMenuShownFlag)
		{
			MenuItem menuItem = menu.findItem(R.id.share);
			if(menuItem != null)
			{
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(menuItem != null)
				{
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		if(needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if(showProgress)
			{
				showRefreshProgress();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return(super.onCreateOptionsMenu(inflater, menu, false));
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes so the radio
	 * groups show the current state.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		Playlist.RepeatMode repeatMode;

		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if(item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if(subMenu != null)
			{
				int menuId;

				if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					menuId = R.id.shuffle_mode_off;
				}
				else
				{
					menuId = R.id.shuffle_mode_on;
				}
				MenuItem subItem = subMenu.findItem(menuId);
				if(subItem != null)
				{
					subItem.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if(item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if(subMenu != null)
			{
				repeatMode = getRepeatMode();
				int menuId = R.id.repeat_mode_off;
				switch(repeatMode)
				{
					case ONE_TRACK:
						menuId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						menuId = R.id.repeat_mode_all;
						break;

					default:
						break;
				}
				MenuItem subItem = subMenu.findItem(menuId);
				if(subItem != null)
				{
					subItem.setChecked(true);
				}
			}
		}
		return(super.onPrepareOptionsMenu(menu));
	}

	/**
	 * Items that set handled return true here; the others go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		Playlist.ShuffleMode newShuffleMode = null;
		Playlist.RepeatMode newRepeatMode = null;
		switch(item.getItemId())
		{
			case R.id.goto_current_track:
			{
				// Scrolls to the current track only when the service is playing this list and it
				// has a current index; otherwise a toast says there is none.
				if(isServicePlayingPlaylist() && (playlist.getCurrentIndex() != -1))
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

			// Saves the scroll position before expansion replaces the list, then asks the manager
			// to expand again.
			case R.id.refresh:
				savePosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.repeat_mode_off:
				if(playlist != null)
				{
					newRepeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(newRepeatMode, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if(playlist != null)
				{
					newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(newRepeatMode, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if(playlist != null)
				{
					newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(newRepeatMode, null);
					handled = true;
				}
				break;

			// Shuffle entries do not set handled, so the superclass also receives them after the
			// mode is changed.
			case R.id.shuffle_mode_off:
				newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(newShuffleMode, null);
				break;

			case R.id.shuffle_mode_on:
				newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(newShuffleMode, null);
				break;

			case R.id.stop:
				if(audioService != null)
				{
					Intent intent = new Intent(
							audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;

			// With a prepared service the text is "listening to" its now-playing text plus the uri
			// for remote items; otherwise it describes this list's current item; if both give
			// nothing it names the app.
			case R.id.share:
			{
				AudioItem currentItem = null;
				Intent intent;
				String msg = "";
				if((audioService != null) && audioService.isPrepared())
				{
					String nowPlaying = audioService.getNowPlayingText();
					if((nowPlaying != null) && (nowPlaying.length() > 0) && !nowPlaying.equals(getString(R.string.no_track)))
					{
						msg = getString(R.string.listening_to, nowPlaying);
					}
					currentItem = audioService.getCurrentItem();
					if((currentItem != null) && currentItem.isRemote())
					{
						if(msg.length() > 0)
						{
							msg += " ";
						}
						msg += currentItem.uri;
					}
				}
				else if((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					msg = describeItem(playlist.getCurrentItem());
				}
				if(msg.length() == 0)
				{
					msg = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
				}

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, msg);
				startActivity(intent);
				handled = true;
				break;
			}
		}
		if(handled)
		{
			return(true);
		}
		return(super.onOptionsItemSelected(item));
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Reacts to the audio service's local broadcasts, but only while the service plays this
	 * screen's playlist, so broadcasts about other playlists leave the controls alone.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if(!isServicePlayingPlaylist())
			{
				return;
			}

			if("com.mivorio.lagubrazil.mcmenassi.offline.studioone.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.STATE");
				intent.getIntExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.PLAYER_TYPE", 0);

				// Enum.valueOf throws if the extra does not name an AudioService.State, so the
				// service must send a constant name.
				AudioService.State playbackState = AudioService.State.valueOf(state);
				switch(playbackState)
				{
					// Resets the seek bar and time, shows play, stops blinking, and blanks the
					// title unless it already reads "no track".
					case Stopped:
						if(seekBar == null)
						{
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if(seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						if((statusText != null) && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;

					// Preparing shows the track's text and the pause button before audio starts.
					case Preparing:
						if(audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if(seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					// updateControls reads duration and position and starts the one-second
					// progress updater.
					case Playing:
						updateControls();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					// Paused makes the current-time label blink.
					case Paused:
						updatePlayPauseButtons(false);
						if(blinkTask != null)
						{
							blinkTask.start();
						}
						break;
				}
				// Rows show per-track play state, so any state change redraws the list.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if("com.mivorio.lagubrazil.mcmenassi.offline.studioone.broadcast.POSITION_CHANGED".equals(action))
			{
				// Only updates when the seek bar was already found; seekBar is cleared in onStop
				// and set again by updateControls.
				if(seekBar != null)
				{
					int position = intent.getIntExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if("com.mivorio.lagubrazil.mcmenassi.offline.studioone.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// An empty text shows "no track"; when the service is stopped and the title is not
				// already "no track", the title is blanked instead.
				String text = intent.getStringExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.NOW_PLAYING_TEXT");
				if((text == null) || (text.length() == 0))
				{
					text = getString(R.string.no_track);
				}
				else if((audioService != null) && (audioService.getState() == AudioService.State.Stopped) && (statusText != null) &&
					!statusText.equals(getString(R.string.no_track)))
				{
					text = "";
				}
				setTrackTitle(text);
			}
			else if("com.mivorio.lagubrazil.mcmenassi.offline.studioone.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if("com.mivorio.lagubrazil.mcmenassi.offline.studioone.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.ERROR_MESSAGE");
				if(errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if("com.mivorio.lagubrazil.mcmenassi.offline.studioone.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if("com.mivorio.lagubrazil.mcmenassi.offline.studioone.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Applies results from the playlist manager: loaded or expanded playlists replace the local
	 * one, a failed load triggers an expansion, and an expansion error hides refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if("com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322756.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before playlist is replaced, because it compares the service's playlist
				// with the old local one.
				boolean updateServicePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode currentMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio322756_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = currentMode;
					playlist.shuffleMode = shuffleMode;
					// Repeat and shuffle come from preferences rather than the loaded file, then
					// syncServicePlaylist tries to keep the service's current track before the
					// list and icons are refreshed.
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Saving right after loading writes the playlist with the current modes.
					savePlaylist();
					if(updateServicePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateControls();
					if((audioService != null) && isServicePlayingPlaylist() && (audioService.getState() == AudioService.State.Paused))
					{
						if(blinkTask != null)
						{
							blinkTask.start();
						}
					}
				}
			}
			else if("com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322756.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved copy could be loaded, so the playlist is built fresh from resources.
				expandPlaylist();
			}
			else if("com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322756.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same swap as a load, but no save here because the expand request already asks
				// the manager to save afterwards.
				boolean updateServicePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode currentMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio322756_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = currentMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if(updateServicePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// Progress is hidden even when no playlist came back.
				hideRefreshProgress();
			}
			else if("com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322756.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if("com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322756.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.STATUS");
				if(statusString != null)
				{
					// Enum.valueOf requires the status extra to be a PlaylistStatus name; only
					// ERROR_EXPANDING has an effect.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);

					switch(status)
					{
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;

						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
					}
				}
			}
		}
	}

	/**
	 * Connection to AudioService; connecting reconciles the two playlists and performs any pending
	 * autoplay.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder holds a reference to the service that is read through get(); the cast
			// assumes AudioService returns a ServiceBinder.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			updateControls();
			if((audioService != null) && isServicePlayingPlaylist() && (audioService.getState() == AudioService.State.Paused))
			{
				if(blinkTask != null)
				{
					blinkTask.start();
				}
			}
			// An idle service with no or an empty playlist is given this one; if it already holds
			// the same playlist, this screen adopts the service's instance so the current index
			// and state shown are the service's.
			if((playlist != null) && (audioService != null))
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if((servicePlaylist == null) || (servicePlaylist.size() == 0))
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				else if(playlist.isSamePlaylist(servicePlaylist))
				{
					// After this the local playlist and the adapter share one object with the
					// service.
					playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);

					TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
					if(adapter != null)
					{
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// An explicit autoplay track wins over autoPlayFirst; both are cleared so the
				// start happens once.
				if(autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else if(autoPlayFirst)
				{
					playTrack(0);
					autoPlayFirst = false;
				}
			}
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}
	};

	/**
	 * Connection to AudioCacheService; on connect it selects the cache file for this screen and
	 * starts a CacheSyncTask to reconcile cache entries.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheSession = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			// The file names given to switchTo and requestLoad are this screen's cache data files.
			cacheService.switchTo("audio_cache.dat");
			cacheService.requestLoad("Audio322756_cache.dat");
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio322756.this;
			cacheTask.execute();
		}
	};

	/**
	 * Background pass that brings each cache entry of the playlist in line with the disk and with
	 * the player, returning Boolean true when any entry changed so the list is redrawn.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio322756 activity;

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected Object doInBackground(Object[] params)
		{
			boolean updated = false;

			// Nothing is done without both a playlist and a cache service.
			if((activity.playlist != null) && (activity.cacheService != null))
			{
				boolean storageAvailable = CachePrefs.isStorageAvailable();
				boolean downloadNext = CachePrefs.isAutoDownloadEnabled();
				boolean playlistPlaying = false;
				AudioItem item = null;

				// With a bound audio service, status is also matched against playback; without one
				// only the files are checked.
				if(activity.audioService != null)
				{
					// When the service plays another playlist, no row of this one counts as
					// current.
					playlistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					if(playlistPlaying)
					{
						item = activity.audioService.getCurrentItem();
					}
					else
					{
						item = AudioItem.empty();
					}

					boolean isCurrentTrack;

					int count = activity.playlist.size();
					// The loop stops at isCancelled so onStop's cancel ends the pass early.
					for(int i = 0; (i < count) && !isCancelled(); i++)
					{
						AudioItem currentItem = activity.playlist.getItem(i);
						if(currentItem != null)
						{
							String uri = currentItem.uri;
							isCurrentTrack = currentItem.isSameAs(item);
							if(activity.cacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								// A cached entry is kept only when storage is available and its
								// file name is non-empty and exists on disk; otherwise it is
								// marked not downloaded.
								if(cacheItem.cached)
								{
									boolean keep = storageAvailable && (activity.cacheService != null) && (cacheItem.fileName != null) &&
										(cacheItem.fileName.length() > 0) && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
									if(!keep)
									{
										activity.cacheService.setDownloaded(uri, false);
										updated = true;
									}
								}
								else if(cacheItem.status == CacheItem.Status.DOWNLOADED)
								{
									// A DOWNLOADED entry not yet flagged cached is flagged when
									// its file exists, or reset to NONE when it does not.
									boolean keep = storageAvailable && (activity.cacheService != null) && (cacheItem.fileName != null) &&
										(cacheItem.fileName.length() > 0) && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
									if(keep)
									{
										activity.cacheService.setDownloaded(uri, true);
									}
									else
									{
										activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
									}
									updated = true;
								}
								CacheItem.Status state = cacheItem.status;
								// With auto-download on, queued entries are queued again on the
								// cache service when they can be cached.
								if(downloadNext && (state == CacheItem.Status.QUEUED))
								{
									if(currentItem.isCacheable() && !currentItem.type.isLiveStream())
									{
										activity.cacheService.enqueue(currentItem.uri);
									}
								}
								else if((state == CacheItem.Status.PLAYING) || (state == CacheItem.Status.STREAMING))
								{
									// A PLAYING or STREAMING mark on anything but the service's
									// current track is stale and becomes STOPPED.
									if(!playlistPlaying || !isCurrentTrack)
									{
										activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
										updated = true;
									}
								}
							}
							// The current track's entry takes STREAMING or PLAYING while it plays,
							// or PAUSED when paused.
							if(playlistPlaying && isCurrentTrack)
							{
								if(activity.audioService.isPlaying())
								{
									if(activity.audioService.isStreaming())
									{
										activity.cacheService.setStatus(uri, CacheItem.Status.STREAMING);
									}
									else
									{
										activity.cacheService.setStatus(uri, CacheItem.Status.PLAYING);
									}
									updated = true;
								}
								else if(activity.audioService.isPaused())
								{
									activity.cacheService.setStatus(uri, CacheItem.Status.PAUSED);
									updated = true;
								}
							}
						}
					}
				}
				else
				{
					// Without an audio service only the two file checks run, leaving playback
					// marks untouched.
					int count = activity.playlist.size();
					for(int i = 0; (i < count) && !isCancelled(); i++)
					{
						AudioItem currentItem = activity.playlist.getItem(i);
						if(currentItem != null)
						{
							String uri = currentItem.uri;
							if(activity.cacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								if(cacheItem.cached)
								{
									boolean keep = storageAvailable && (activity.cacheService != null) && (cacheItem.fileName != null) &&
										(cacheItem.fileName.length() > 0) && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
									if(!keep)
									{
										activity.cacheService.setDownloaded(uri, false);
										updated = true;
									}
								}
								else if(cacheItem.status == CacheItem.Status.DOWNLOADED)
								{
									boolean keep = storageAvailable && (activity.cacheService != null) && (cacheItem.fileName != null) &&
										(cacheItem.fileName.length() > 0) && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
									if(keep)
									{
										activity.cacheService.setDownloaded(uri, true);
									}
									else
									{
										activity.cacheService.setStatus(uri, CacheItem.Status.NONE);
									}
									updated = true;
								}
							}
						}
					}
				}
			}
			else if(activity.playlist != null)
			{
				AudioCacheService cacheService = activity.cacheService;
			}
			return(new Boolean(updated));
		}

		@Override
		protected void onPostExecute(Object result)
		{
			// Skips the redraw when cancelled or when nothing changed.
			Boolean updated = (Boolean)result;
			if(!isCancelled() && updated && (activity.recyclerView != null))
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}	// end class CacheSyncTask

	/**
	 * Binds both services and registers the three local receivers, each receiver once because the
	 * fields are null checked; onStop undoes all of this.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		// Reads the player type preference into playbackMode.
		playbackMode = PodcastPreferences.getPlayerType(this);

		// The START intent binds with BIND_AUTO_CREATE, which creates the service if needed.
		if(!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.lagubrazil.mcmenassi.offline.studioone.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound on every start; cacheBound is set when it connects and onStop
		// unbinds only then.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		if(audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.lagubrazil.mcmenassi.offline.studioone.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.lagubrazil.mcmenassi.offline.studioone.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.lagubrazil.mcmenassi.offline.studioone.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.lagubrazil.mcmenassi.offline.studioone.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.lagubrazil.mcmenassi.offline.studioone.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if(ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.lagubrazil.mcmenassi.offline.studioone.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.lagubrazil.mcmenassi.offline.studioone.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if(playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322756.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322756.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322756.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322756.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322756.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		updateControls();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving, cancels the cache pass,
	 * unbinds, unregisters, and forgets cached views so they are looked up again after restart.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if(playlistExpandable)
		{
			if(!Audio322756_PlaylistManager.isSaving(this))
			{
				savePlaylist();
			}
		}

		if(cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinds even if only a bind request was made, then clears both flags so onStart binds
		// again.
		if(serviceBound || bindRequested)
		{
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if(cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if(audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if(playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Clearing these forces setTrackTitle and updateControls to find the views again.
		titleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	/**
	 * Returning from the background re-syncs an expandable playlist with the manager: an EXPANDED
	 * status runs the expansion again, a SAVED status reloads the file with a one-day maximum age.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if(playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio322756_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if(status == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		return(super.onRetainCustomNonConfigurationInstance());
	}

	/**
	 * appColor -1 means no toolbar colour; otherwise the control bar takes it, and the body colour
	 * becomes the highlight tint.
	 */
	@Override
	protected void onToolbarSwatchReady(int appColor, int bodyColor)
	{
		if(appColor != -1)
		{
			toolbarColor = appColor;
			LinearLayout actionbar = (LinearLayout)findViewById(R.id.music_controls);
			if(actionbar != null)
			{
				actionbar.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(bodyColor);
	}

	/**
	 * With bodyColor -1 the toolbar theme's foreground colour is used if the theme attribute
	 * exists; otherwise highlightColor keeps its value. Play, pause, prev, next and time and title
	 * texts take the highlight, while shuffle and repeat take the inactive iconColor until their
	 * update methods mark them on.
	 */
	private void applyToolbarColors(int bodyColor)
	{
		if(bodyColor == -1)
		{
			int attr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if(attr != 0)
			{
				bodyColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemeAttributes(this, attr));
				highlightColor = bodyColor;
			}
		}
		else
		{
			highlightColor = bodyColor;
		}

		// iconColor falls back to highlightColor when the theme lacks the toolbar attribute.
		iconColor = highlightColor;

		int attr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if(attr != 0)
		{
			iconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeAttributes(this, attr), highlightColor);
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if(imageView != null)
		{
			imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if(imageView != null)
		{
			imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if(textView != null)
		{
			textView.setTextColor(highlightColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if(textView != null)
		{
			textView.setTextColor(highlightColor);
		}
		imageView = (ImageView)findViewById(R.id.prev);
		if(imageView != null)
		{
			imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.next);
		if(imageView != null)
		{
			imageView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if(imageView != null)
		{
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if(imageView != null)
		{
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if(textView != null)
		{
			textView.setTextColor(highlightColor);
		}
	}

	/**
	 * Each run flips the current-time label between visible and invisible; stopBlinking stops it
	 * and leaves the label visible.
	 */
	private TextBlinker blinkTask = new TextBlinker(new Runnable()
	{
		@Override
		public void run()
		{
			if(currentTimeView != null)
			{
				currentTimeView.setVisibility(textVisible ? View.VISIBLE : View.INVISIBLE);
				textVisible = !textVisible;
			}
		}
	});

	/**
	 * Records the text in statusText even when the view is missing, so it can be saved and
	 * compared later.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;
		if(titleView == null)
		{
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if(titleView != null)
		{
			titleView.setText(text);
		}
	}

	private void setCurrentTime(String timeString)
	{
		if(currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if(currentTimeView != null)
		{
			currentTimeView.setText(timeString);
		}
	}

	private void setTotalTime(String timeString)
	{
		if(totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if(totalTimeView != null)
		{
			totalTimeView.setText(timeString);
		}
	}

	/**
	 * Copies the service position to the seek bar and time label and reposts itself on the seek
	 * bar every 1000 ms while the service reports playing; a position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if(audioService != null)
			{
				if(seekBar != null)
				{
					int position = audioService.getCurrentPosition();
					if(position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if(audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Sets the playlist cursor first and then looks the row up through the adapter; a null item
	 * means nothing is sent to the service.
	 */
	private void playTrack(int index)
	{
		if(playlist != null)
		{
			playlist.setCurrentIndex(index);
		}
		TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
		if(item != null)
		{
			if(audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(
						audioService.getPlayAction(),
						null, this, audioService.getClass());
				intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.TRACK_INDEX", index);
				startService(intent);

				// The title view is looked up again on the next setTrackTitle.
				titleView = null;
		
				// If the service is not yet bound, the same play intent is used to bind, and
				// onServiceConnected then updates the controls; otherwise they update now.
				if(!serviceBound)
				{
					bindRequested = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updateControls();
				}
			}
		}
	}

	/**
	 * Without a menu item yet, the request is stored in showProgress for onCreateOptionsMenu to
	 * replay.
	 */
	private void showRefreshProgress()
	{
		if(refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			showProgress = false;
		}
		else
		{
			showProgress = true;
		}
	}

	private void hideRefreshProgress()
	{
		if(refreshItem != null)
		{
			MenuItemCompat.collapseActionView(refreshItem);
		}
		showProgress = false;
	}

	/**
	 * Asks the manager to load the playlist file; maxAgeMillis is passed through as the maximum
	 * age of the saved copy, 0 or one day in this class.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322756.PlaylistManager.action.LOAD",
								null, this, Audio322756_PlaylistManager.class);
		intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.FILENAME", "Audio322756_playlist.json");
		intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * The manager saves the object registered as its current playlist, so that is set before the
	 * intent is sent.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322756.PlaylistManager.action.SAVE",
								null, this, Audio322756_PlaylistManager.class);
		intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.FILENAME", "Audio322756_playlist.json");
		Audio322756_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Hands the given playlist to the service, keeping the service's current track where possible
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Does nothing without a service or a playlist to give it.
		if((audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null)
			{
				Playlist.logState();
				// Callers have already assigned the new playlist to the field, so a match means
				// the service already holds equivalent content and only the state and hand-over
				// below are needed.
				if(!servicePlaylist.matches(playlist))
				{
					// A service playing a different playlist keeps it; the new one is not handed
					// over.
					if(!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					// The service's index is trusted only when the service list's item at that
					// index is the item it is playing; otherwise the playing item is searched in
					// the new list, first as an item and then by uri.
					int index = servicePlaylist.getCurrentIndex();
					if((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if(index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					// Example: the service list reports index 3 and its item 3 is the playing
					// item, so the new list gets index 3; if the item must be searched and is
					// missing, index is -1 and the new list's cursor is left alone.
					if(newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes over the player state so rows show the right play marks.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Records the request, then either asks for storage permission with ringtoneType (1 to 3) as
	 * the request code, or sets the sound at once and clears the pending fields.
	 */
	private void saveWithPermission(int ringtoneType, int position)
	{
		pendingPermissionRequest = ringtoneType;
		pendingPermissionTrack = position;
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When Android advises a rationale, a dialog explains first; OK requests the
			// permission, Cancel or dismissing drops the request.
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
									new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch(which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio322756.this,
																	new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
																	pendingPermissionRequest);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingPermissionRequest = -1;
									pendingPermissionTrack = -1;
									break;
							}
						}
					}, new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingPermissionRequest = -1;
							pendingPermissionTrack = -1;
						}
					});
				return;
			}
			// Returns before clearing the pending fields because onRequestPermissionsResult reads
			// the track index from them.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
			return;
		}
		// Maps menu codes to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm.
		switch(ringtoneType)
		{
			case 1:
				setRingtone(position, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setRingtone(position, RingtoneManager.TYPE_ALARM);
				break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * Request codes 1 to 3 are the ringtone types used by saveWithPermission; a granted first
	 * result sets that sound for the pending track, and other codes go to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch(requestCode)
		{
			case 1:
				if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;

		}
		// The pending request is cleared whether or not permission was granted.
		pendingPermissionRequest = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * Preference file for the shuffle and repeat modes; list position and player state live in the
	 * activity's own preferences instead.
	 */
	private SharedPreferences getPrefs()
	{
		return(getSharedPreferences("com.mivorio.lagubrazil.mcmenassi.offline.studioone.AudioActivity", MODE_PRIVATE));
	}

	/**
	 * The stored mode name, defaulting to SEQUENTIAL when none is stored, is used when preferences
	 * are available; the playlist and then the service are consulted only when no mode came from
	 * preferences.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if(prefs != null)
		{
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if(mode == null)
		{
			if(playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if(audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return(mode);
	}

	/**
	 * Applies the mode to the local and the service playlist, updates the icon, stores it, and
	 * toasts a non-empty message; shuffling reorders the local list.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if(playlist != null)
		{
			playlist.shuffleMode = mode;
			if(mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if(servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			// The service list is shuffled only when its order differs from the local list's, or
			// when there is no local list.
			if((mode == Playlist.ShuffleMode.SHUFFLE) && ((playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true))
			{
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(mode);

		SharedPreferences prefs = getPrefs();
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so getShuffleMode sees the new value right away.
				editor.commit();
			}
		}

		if((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	/**
	 * Shuffle on tints the icon with highlightColor; any other mode restores the standard drawable
	 * and uses iconColor.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if(shuffleButton != null)
		{
			int color = iconColor;
			switch(mode)
			{
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					break;

				case SHUFFLE:
					color = highlightColor;
					break;

				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					break;
			}
			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Same lookup as getShuffleMode: the stored name defaulting to OFF, with playlist, service and
	 * then OFF as fallbacks.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if(prefs != null)
		{
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if(mode == null)
		{
			if(playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else if(audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return(mode);
	}

	/**
	 * Pushes the mode to the service and the local playlist, updates the icon, stores the name,
	 * and toasts a non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if(audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if(playlist != null)
		{
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);

		SharedPreferences prefs = getPrefs();
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one drawable and ALL_TRACKS keeps the plain one; both use
	 * highlightColor through the final filter, while OFF uses iconColor.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if(repeatButton != null)
		{
			int color = iconColor;
			switch(mode)
			{
				case OFF:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					break;

				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = highlightColor;
					break;

				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = highlightColor;
					break;

				default:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					break;
			}
			repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Clears the fetch state at once, then posts the dialog work to the handler, so it may be
	 * called from task callbacks; the old dialogs are removed and dialog 2 is shown with new
	 * content.
	 */
	private void showTrackInfo(AudioItem item, DownloadResult result)
	{
		pendingItem = null;
		infoTask = null;
		if(handler != null)
		{
			final AudioItem finalItem = item;
			final DownloadResult finalResult = result;

			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					removeDialog(2);

					String fullData = "";

					// Only a result that is neither null nor the DownloadResult.empty() instance
					// adds the stream block.
					if((finalResult != null) && (finalResult != DownloadResult.empty()))
					{
						String nl = System.getProperty("line.separator");
						// A song title from the stream is added under the item title after a blank
						// line: item "Radio" and song "Song" give "Radio", an empty line, then
						// "Song".
						trackInfoTitle = (finalResult.getSongTitle().length() > 0) ? finalItem.title + nl + nl + finalResult.getSongTitle() : finalItem.title;
						// The stream text lists online or offline status, then current and unique
						// listeners, peak, maximum and bitrate, one per line.
						fullData = getString((finalResult.streamStatus != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
									getString(R.string.metadata_current_listeners, finalResult.currentListeners, finalResult.uniqueListeners) + nl +
									getString(R.string.metadata_peak_listeners, finalResult.peakListeners) + nl +
									getString(R.string.metadata_max_listeners, finalResult.maxListeners) + nl +
									getString(R.string.metadata_bitrate, finalResult.bitrate);
					}
					else
					{
						trackInfoTitle = finalItem.title;
					}
					trackInfoShoutcast = fullData;
					// Stream info has no file tags, so those fields are emptied and their rows
					// hidden.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = finalItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					isChangedHtml(finalItem.uri);
				}
			});
		}
	}

	/**
	 * True for a non-null uri other than the last failed one: with lastBadHtml "a" the uri "b"
	 * gives true and "a" gives false.
	 */
	private boolean isChangedHtml(String uri)
	{
		return((uri != null) && !uri.equals(lastBadHtml));
	}

	/**
	 * Stores the request and offers to open the system screen that grants write-settings access
	 * for this package; the answer returns through onActivityResult with code 50, while Cancel or
	 * dismissing drops the request.
	 */
	private void requestSettingsPermission(int ringtoneType, int position)
	{
		pendingPermissionRequest = ringtoneType;
		pendingPermissionTrack = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
										new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch(which)
				{
					case DialogInterface.BUTTON_POSITIVE:
				        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
				        intent.setData(Uri.parse("package:com.mivorio.lagubrazil.mcmenassi.offline.studioone"));
				        startActivityForResult(intent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingPermissionRequest = -1;
				pendingPermissionTrack = -1;
			}
		});
	}

	/**
	 * Saves the first fully visible row (0 when none is fully visible) and, with a playlist, its
	 * player state name and current index; commit writes synchronously.
	 */
	private void savePosition()
	{
		if(layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(index == -1)
			{
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null)
				{
					editor.putInt("listIndex", index);
					if(playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Registers an empty expander playlist with the current modes as the manager's current
	 * playlist, then sends the resource array ids so the manager expands and saves it, showing
	 * refresh progress until PLAYLIST_EXPANDED or an expansion error arrives.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322756.PlaylistManager.action.EXPAND",
								null, getApplicationContext(), Audio322756_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio322756/playlist_804284_647135_322756";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio322756_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.FILES_RES_ID", R.array.Audio322756_track_files);
		intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio322756_track_titles);
		intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio322756_track_descriptions);
		intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio322756_track_types);
		intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.FILENAME", "Audio322756_playlist.json");
		intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	/**
	 * Attaches a TrackListAdapter the first time and updates it later, scrolls to the saved row,
	 * then handles a pending autoplay once.
	 */
	private void refreshList()
	{
		if(recyclerView == null)
		{
			return;
		}

		if(recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist,
											R.layout.audio_list_row_audio322756));
		}
		else
		{
			TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
			if(adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		// Restores the scroll stored by savePosition, or the top when none is stored.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if(prefs != null)
		{
			int index = prefs.getInt("listIndex", 0);
			if(layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}

		if((playlist != null) && (audioService != null))
		{
			boolean matches;

			// Autoplay fires only when the service is active, or paused on a different playlist,
			// so a paused track from this playlist is not restarted; the request is cleared either
			// way.
			if(autoPlayTrack >= 0)
			{
				matches = playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isActive() || (audioService.isPaused() && !matches))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if(autoPlayFirst)
			{
				matches = playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isActive() || (audioService.isPaused() && !matches))
				{
					playTrack(0);
				}
			}
			else
			{
				return;
			}
			autoPlayFirst = false;
		}
	}

	/**
	 * Only acts once the time view has been looked up, and leaves the label visible.
	 */
	private void stopBlinking()
	{
		if((blinkTask != null) && (currentTimeView != null))
		{
			blinkTask.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The same listener serves both buttons, so callers tell OK and Cancel apart by the which
	 * argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
							DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	private void showToast(String message)
	{
		if((message != null) && (message.length() > 0))
		{
			if(toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The check most controls use to decide whether service events and seeks apply to this screen.
	 */
	private boolean isServicePlayingPlaylist()
	{
		return((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Shows pause only when playing and the service plays this playlist; otherwise shows play.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean isActive = isPlaying && isServicePlayingPlaylist();
		if(playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null)
		{
			if(isActive)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if(pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null)
		{
			if(isActive)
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
	 * Refreshes the seek bar, times, title and buttons from the service when it plays this
	 * playlist, or resets everything to "no track" when it does not; the seek bar is looked up
	 * again on every call.
	 */
	private void updateControls()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if(seekBar != null)
		{
			if((audioService != null) && isServicePlayingPlaylist())
			{
				seekBar.setEnabled(true);
				if(audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());
					// Replaces the title only when none has been set or it reads "no track", so an
					// error message or blank set by the receiver stays.
					if(titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					int seekPosition = audioService.getCurrentPosition();
					if(seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int runtime = audioService.getDuration();
					if(runtime != -1)
					{
						setTotalTime(TimeFormatter.format(runtime));
					}
					else
					{
						setTotalTime("0:00");
					}
					if(audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// User drags seek the service only while it plays this playlist, but the time
				// label follows the drag in every case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if(fromUser)
						{
							if(audioService != null)
							{
								if(isServicePlayingPlaylist())
								{
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}
				});
				// Buttons follow the service's real playing state after the refresh.
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// The else branch also redraws rows so no track is marked as playing.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Lower-cases "Audio" and appends "_event", giving "audio_event".
	 */
	private String getEventName()
	{
		return("Audio".toLowerCase() + "_event");
	}

	/**
	 * Human label for a RingtoneManager type used in toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String getTypeLabel(int type)
	{
		switch(type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				return(getString(R.string.ringtone));

			case RingtoneManager.TYPE_NOTIFICATION:
				return(getString(R.string.notification_sound));

			case RingtoneManager.TYPE_ALARM:
				return(getString(R.string.alarm_sound));
		}
		throw new IllegalArgumentException("Invalid type: " + type);
	}

	/**
	 * Before API 23 there is no runtime write-settings access, so access is assumed.
	 */
	private boolean canWriteSettings()
	{
		boolean canModify = true;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canModify = Settings.System.canWrite(this);
		}
		return(canModify);
	}

	/**
	 * Needs mounted external storage, a valid index, a non-live item, and a phone radio for the
	 * ringtone type; when these hold, the item, playlist folder and type go to SetRingtoneService,
	 * otherwise a toast explains which check failed.
	 */
	private void setRingtone(int trackIndex, int ringtoneType)
	{
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if(playlist != null)
			{
				AudioItem item = null;
				if(playlist.isValidIndex(trackIndex))
				{
					item = playlist.getItem(trackIndex);
				}
				if(item != null)
				{
					if(item.type.isLiveStream())
					{
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)),
								Toast.LENGTH_LONG).show();
					}
					else
					{
						if(!isPhoneAvailable() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
						{
							Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						}
						else
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				}
				else
				{
					Toast.makeText(this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this,
							getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)),
							Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * A device without a TelephonyManager is treated as having a phone; otherwise any phone type
	 * except NONE counts.
	 */
	private boolean isPhoneAvailable()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if(telephonyManager != null)
		{
			int phoneType = telephonyManager.getPhoneType();
			return (phoneType != TelephonyManager.PHONE_TYPE_NONE);
		}
		return true;
	}

	/**
	 * Builds the share text: title with artist, album and year in parentheses, skipping empty
	 * parts, plus the uri for remote items; with no title the uri alone is used. Example: "Song",
	 * artist "A", no album, year "1999" gives "Song (A, 1999)".
	 */
	private String describeItem(AudioItem item)
	{
		String text = "";
		if(item != null)
		{
			String title = item.title;
			if((title != null) && (title.length() > 0))
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
    
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
    
				// The non-short-circuit | evaluates all three flags; the result equals ||, since
				// they are plain booleans.
				if(hasArtist | hasAlbum | hasYear)
				{
					text = title + " (";
					if(hasArtist)
					{
						text += artist;
						if(hasAlbum)
						{
							text += ", " + album;
						}
						if(hasYear)
						{
							text += ", " + year;
						}
					}
					else if(hasAlbum)
					{
						text += album;
						if(hasYear)
						{
							text += ", " + year;
						}
					}
					else if(hasYear)
					{
						text += year;
					}
					text += ")";
				}
				else
				{
					text = title;
				}
    
				// Remote items add their uri after a space so the recipient can open the stream.
				if(item.isRemote())
				{
					if(text.length() > 0)
					{
						text += " ";
					}
					text += item.uri;
				}
				
			}
			else
			{
				String uri = item.uri;
				if((uri != null) && (uri.length() > 0))
				{
					text = item.uri;
				}
			}
		}
		// The text, empty or not, is placed into the "listening to" string.
		return(getString(R.string.listening_to, text));
	}
}
