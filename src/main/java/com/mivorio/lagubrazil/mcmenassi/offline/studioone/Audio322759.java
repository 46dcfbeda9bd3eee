/*
 * Shows a list of audio tracks with playback controls and drives a separate audio service, a
 * playlist manager service and an audio cache service through intents, service bindings and local
 * broadcasts. onStart binds the player and cache services and registers three broadcast receivers,
 * and onStop saves the playlist, unbinds and unregisters them, so the screen follows playback only
 * between those two calls. The playlist is either built at once from resource arrays or loaded and
 * expanded by the playlist manager, whose broadcasts replace currentPlaylist and hand it to the
 * service. Shuffle and repeat modes live in a named preferences file, while the list scroll
 * position goes to the activity's own preferences. Context menu entries carry the action in the
 * group id and the track position in the item id, and lead to sound setting behind permission
 * steps, sharing, cache actions or a track info dialog.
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
 * getEventName lowercases a fixed word and appends a suffix, so it returns "audio_event" on every
 * call.
 */
public class Audio322759 extends MivorioActivity implements View.OnClickListener, TrackListAdapter.OnItemClickListener, TrackListAdapter.OnItemContextMenuListener { private static String getEventName() {
		return ("Audio".toLowerCase()) + "_event";
	}
    /**
     * Keys in the activity's own preferences from getPreferences, written by savePlaybackState; of
     * these, only LIST_INDEX is read back in this class, by refreshAdapter to restore the scroll
     * position.
     */
    private final static String CURRENT_INDEX = "currentTrack";
    private final static String PLAYBACK_STATUS = "playerState";
    private final static String LIST_INDEX = "listIndex";

	private static boolean USE_ACTIVITY_TITLE = true;

	/**
	 * -1 means the app name resource has not been looked up yet; onCreate fills it from AppInfo,
	 * and the share actions use it for their fallback text.
	 */
	int appNameRes = -1;
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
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
	 * Named preferences file that holds REPEAT_MODE and PLAYLIST_MODE; it is separate from the
	 * getPreferences store that savePlaybackState and refreshAdapter use for the list position.
	 */
	private SharedPreferences getPrefs() {
    	return getSharedPreferences("com.mivorio.lagubrazil.mcmenassi.offline.studioone.AudioActivity", Context.MODE_PRIVATE);
    }
    
    /**
     * When preferences exist, the stored mode name is parsed, defaulting to SEQUENTIAL when
     * nothing is stored; the chain through the playlist, then the service, then SEQUENTIAL runs
     * only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
    	Playlist.ShuffleMode shuffleMode;
    	SharedPreferences prefs = getPrefs();
    	if (prefs != null)
    		shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
    	else
    		shuffleMode = null;
    	if (shuffleMode == null) {
    		if (currentPlaylist != null)
    			shuffleMode = currentPlaylist.shuffleMode;
    		else if (audioService != null)
    			shuffleMode = audioService.getShuffleMode();
    		else
    			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    	}
    	return shuffleMode;
    }
    
    /**
     * Same lookup order as getShuffleMode: the stored name, OFF when none is stored, and the
     * playlist or service value only when there are no preferences.
     */
    private Playlist.RepeatMode getRepeatMode() {
    	Playlist.RepeatMode repeatMode;
    	SharedPreferences prefs = getPrefs();
    	if (prefs != null)
    		repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
    	else
    		repeatMode = null;
    	if (repeatMode == null) {
    		if (currentPlaylist != null)
    			repeatMode = currentPlaylist.repeatMode;
    		else if (audioService != null)
    			repeatMode = audioService.getRepeatMode();
    		else
    			repeatMode = Playlist.RepeatMode.OFF;
    	}
    	return repeatMode;
    }
    
    /**
     * Stores the first fully visible row, plus the playlist's player state and current index when
     * a playlist exists; it is called from onPause and before a manual refresh, and does nothing
     * before the layout manager exists.
     */
    private void savePlaybackState() {
    	if (layoutManager != null) {
    		// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
    		// example with an empty list; that is stored as 0 so refreshAdapter scrolls to the
    		// top.
    		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
    		if (listIndex == -1)
    			listIndex = 0;
    		SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
    		if (sp != null) {
    			SharedPreferences.Editor edit = sp.edit();
    			if (edit != null) {
	   	    		edit.putInt(LIST_INDEX, listIndex);
	   	    		if (currentPlaylist != null) {
	   	    			edit.putString(PLAYBACK_STATUS, currentPlaylist.playerState.name());
	   	    			edit.putInt(CURRENT_INDEX, currentPlaylist.getCurrentIndex());
	   	    		}
   	    			// commit writes synchronously, so the values are on disk before onPause
   	    			// returns.
   	    			edit.commit();
    			}
    		}
    	}
    }

    /**
     * Remember which sound type and track a set-as request was for while permission dialogs are
     * open; -1 in either means no request is pending.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Second step of setting a sound, after write-settings access: makes sure storage write
     * permission is granted, asking for it if needed, and only then calls setAsSound; soundType is
     * 1, 2 or 3, the same numbers as the context menu groups.
     */
    private void requestSetAs(int soundType, int trackIndex) {
    	pendingSoundType = soundType;
    	pendingTrackIndex = trackIndex;
    	if (ContextCompat.checkSelfPermission(Audio322759.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio322759.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            	showConfirmDialog(getString(R.string.file_save_permission_request), 
            			new DialogInterface.OnClickListener() {
    						@Override
    						public void onClick(DialogInterface dialog, int which) {
    							switch (which) {
    							case DialogInterface.BUTTON_POSITIVE:
    				                // The sound type doubles as the permission request code, so
    				                // onRequestPermissionsResult can tell from codes 1 to 3 which
    				                // sound to set once the user answers.
    				                ActivityCompat.requestPermissions(Audio322759.this,
    				                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
    				                        pendingSoundType);
    				                break;
    				            default:
    				            	pendingSoundType = -1;
    				            	pendingTrackIndex = -1;
    				            	break;
    							}
    						}
    					}, 
    					new DialogInterface.OnCancelListener() {
    						@Override
    						public void onCancel(DialogInterface dialog) {
    							pendingSoundType = -1;
    							pendingTrackIndex = -1;
    						}
    					});
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Audio322759.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }
        } else {
        	// Maps the menu numbering onto the sound constants: 1 to SOUND_TYPE_RINGTONE, 2 to
        	// SOUND_TYPE_NOTIFICATION and 3 to SOUND_TYPE_ALARM, whose value is 4; any other
        	// number sets nothing.
        	switch (soundType) {
        	case 1:
        		setAsSound(trackIndex, SOUND_TYPE_RINGTONE);
        		break;
        	case 2:
        		setAsSound(trackIndex, SOUND_TYPE_NOTIFICATION);
        		break;
        	case 3:
        		setAsSound(trackIndex, SOUND_TYPE_ALARM);
        		break;
        	}
        	// With permission already granted the request completes here, so the pending values
        	// are cleared right away.
        	pendingSoundType = -1;
        	pendingTrackIndex = -1;
    	}
    }
   
    /**
     * True when the track list comes from the playlist manager (load or expand) rather than being
     * built directly from resources; it decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Set true to mean play track 0 once the service connects or the adapter refreshes;
     * pendingAutoPlayTrack takes precedence over it wherever both are checked.
     */
    private boolean autoPlayPending;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh progress should be shown but the menu item did not exist yet;
     * onCreateOptionsMenu reads it and shows the action once the menu is built.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Whether the options menu keeps its refresh item; it is only set for manager-driven
     * playlists.
     */
    private boolean needRefreshAction;
    
    /**
     * The playlist shown in the list; it may be the same object the service holds after
     * onServiceConnected adopts the service's copy.
     */
    private Playlist currentPlaylist;
    
    @Override
	public void onClick(final View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// The service is given this screen's playlist before the play intent, so the
					// track index in the intent refers to this list.
					audioService.setPlaylist(currentPlaylist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.TRACK_INDEX",
							(currentPlaylist != null) ? currentPlaylist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service plays this playlist it moves the track itself; otherwise only
				// the highlighted track in the local list moves and the rows are redrawn.
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (currentPlaylist != null) {
						currentPlaylist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (currentPlaylist != null) {
						currentPlaylist.next(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between the two shuffle modes and shows a toast with the new state;
				// setShuffleMode also stores the choice.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
			} else if (id == R.id.indicator_repeat) {
				// Each tap advances one step in the cycle OFF, ONE_TRACK, ALL_TRACKS and back to
				// OFF.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	/**
	 * Builds the share text for one item: the title followed by whichever of artist, album and
	 * year are present, in parentheses and comma-separated, with the uri added for remote items;
	 * for title "Song", artist "A" and album "B" the inner text is "Song (A, B)", and with only
	 * album "B" it is "Song (B)".
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
	    	if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
	    		boolean hasArtist = (artist != null && artist.length() > 0) ? true : false;
	    		boolean hasAlbum = (album != null && album.length() > 0) ? true : false;
	    		boolean hasYear = (year != null && year.length() > 0) ? true : false;

	    		if (hasArtist || hasAlbum || hasYear) {
	    			title = title + " (";
	    			if (hasArtist) {
	    				title = title + artist;
	    				if (hasAlbum)
	    					title = title + ", " + album;
	    				if (hasYear)
	    					title = title + ", " + year;
	    			} else if (hasAlbum) {
	    				title = title + album;
	    				if (hasYear)
	    					title = title + ", " + year;
	    			} else if (hasYear)
	    				title = title + year;
	    	    	title = title + ")";
	    		}
	    				
	    		// For a remote item the address is appended after a space, giving, say, "Song (A)
	    		// " followed by the uri.
	    		if (item.isRemote()) {
	    			if (title.length() > 0)
	    				title = title + " ";
	    			title = title + item.uri;
	    		}
	    		text = title;
	    	} else {
	    		String path = item.uri;
	    		if (path != null && path.length() > 0)
	    			text = item.uri;
	    	}
		}
		// The text is always wrapped in the listening_to format string, even when it is empty.
		return getString(R.string.listening_to, text);
	}
	
	/**
	 * Runs when the player service binding completes: stores the service, refreshes the controls,
	 * reconciles the service's playlist with the shown one, then starts any pending auto-play and
	 * redraws the mode indicators.
	 */
	private final ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder carries a reference to the service object; audioService can still be null
			// if that reference yields nothing, hence the null checks that follow.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();
			// A paused track on this playlist restarts the blinking of the elapsed time, which the
			// paused state shows.
			if (audioService != null)
				if (isPlayingCurrentPlaylist())
					if (audioService.getState() == AudioService.State.Paused)
						if (progressBlinker != null)
							progressBlinker.start();
			if (currentPlaylist != null) {
				if (audioService != null) {
					Playlist playlist = audioService.getPlaylist();
					// A service with no tracks gets this screen's playlist, without auto-play, so
					// the play button has something to start.
					if (playlist == null || playlist.size() == 0) {
						audioService.setPlaylist(currentPlaylist);
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
					} else {
						// When the service already holds the same playlist, the activity switches
						// to the service's instance so the list shows the service's current index
						// and state, and the adapter is pointed at that instance.
						if (currentPlaylist.isSamePlaylist(playlist)) {
							currentPlaylist = playlist;
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
    		    			TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
     		    			if (adapter != null)	
     		    				adapter.setPlaylist(playlist);
						}
					}
					// A track requested through the launch intent wins; otherwise a general
					// auto-play request starts track 0, and either way the request is consumed.
					if (pendingAutoPlayTrack >= 0) {
						playTrack(pendingAutoPlayTrack);
						pendingAutoPlayTrack = -1;
						autoPlayPending = false;
					} else if (autoPlayPending) {
						playTrack(0);
						autoPlayPending = false;
					}
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());

		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	
	/**
	 * Once the cache service is connected it switches to and loads its cache files, then starts a
	 * CacheSyncTask; audioCacheService is set first because the task reads it from the activity.
	 */
	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.switchTo("audio_cache.dat");
			audioCacheService.requestLoad("Audio322759_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio322759.this;
			cacheSyncTask.execute();
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheApi = null;
		}
	};
	
	/**
	 * Mirrors the service's broadcasts in the controls; every broadcast is ignored while the
	 * service holds a different playlist than the one shown.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {		
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			if (!isPlayingCurrentPlaylist())
				return;
			if ("com.mivorio.lagubrazil.mcmenassi.offline.studioone.broadcast.STATE_CHANGED".equals(intentAction)) {
				String extraState = intent.getStringExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.STATE");
				intent.getIntExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.PLAYER_TYPE", 0);
				// The STATE extra must be the name of an AudioService.State constant; a missing or
				// unknown value makes valueOf throw.
				switch (AudioService.State.valueOf(extraState)) {
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					resetProgressBlink();
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					break;
					
				// The seek bar may have been cleared in onStop, so it is looked up again before
				// being reset.
				case Stopped:
					if (seekBar == null)
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					resetProgressBlink();
					// The title is cleared only when something other than the "no track" text is
					// showing; a null statusText also leaves it as is.
					if (statusText == null || statusText.equals(getString(R.string.no_track)))
						break;
					setTrackTitle("");
					break;
					
				case Playing:
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					resetProgressBlink();
					break;
					
				// Pausing leaves the progress where it is and starts the elapsed-time blink, which
				// the Preparing, Stopped and Playing cases reset.
				case Paused:
					updatePlayPauseButtons(false);
					if (progressBlinker != null)
						progressBlinker.start();
					break;
				}
				// Rows are redrawn after every state change so the list can reflect the new state
				// of the current track.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.mivorio.lagubrazil.mcmenassi.offline.studioone.broadcast.POSITION_CHANGED".equals(intentAction)) {	
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.lagubrazil.mcmenassi.offline.studioone.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {	
				String text = intent.getStringExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0)
					text = getString(R.string.no_track);
				else {
					if (audioService != null)
						if (audioService.getState() == AudioService.State.Stopped)
							if (statusText != null)
								if (!statusText.equals(getString(R.string.no_track)))
									text = "";
				}
				setTrackTitle(text);
			} else if ("com.mivorio.lagubrazil.mcmenassi.offline.studioone.broadcast.TRACK_CHANGED".equals(intentAction)) {
			} else if ("com.mivorio.lagubrazil.mcmenassi.offline.studioone.broadcast.ERROR".equals(intentAction)) {
				String errorMessage = intent.getStringExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			if (!"com.mivorio.lagubrazil.mcmenassi.offline.studioone.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
				"com.mivorio.lagubrazil.mcmenassi.offline.studioone.SetRingtoneService.ERROR".equals(intentAction);
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {		
		@Override
		public void onReceive(Context context, Intent intent) {
	    }
	}
	
	/**
	 * Handles the playlist manager's results: a loaded or expanded playlist replaces
	 * currentPlaylist and is synchronised with the service, a missing saved playlist triggers an
	 * expand, and an expand error stops the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			if ("com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322759.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
				// Decided before currentPlaylist is replaced, so the comparison is against the old
				// list: the service is updated only if it has no playlist or holds the same one.
				boolean updateServicePlaylist = true;
				if (audioService == null || (audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(currentPlaylist)))
					updateServicePlaylist = false;
		    	// Modes are read before the swap and copied onto the loaded playlist, so the
		    	// stored choices override whatever the loaded file carried.
		    	Playlist.RepeatMode repeatMode = getRepeatMode();
		    	Playlist.ShuffleMode shuffleMode = getShuffleMode();
		    	
				// The loaded playlist is handed over through the manager's static slot rather than
				// in the broadcast intent.
				Playlist loadedPlaylist = Audio322759_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					currentPlaylist = loadedPlaylist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					// Keeps the service's current track and state on the new instance before the
					// adapter and indicators are refreshed.
					syncServicePlaylist(currentPlaylist);
		    		refreshAdapter();
		    		updateShuffleIndicator(getShuffleMode());
		    		updateRepeatIndicator(getRepeatMode());
					// After a load the playlist is written back at once; in the expand case the
					// expand request already asks the manager to save.
					savePlaylist();
					if (updateServicePlaylist) {
						audioService.setPlaylist(currentPlaylist);
						audioService.startPosition = 0;
					}
		    		refreshPlaybackUi();
					// As in onServiceConnected, a paused track on this playlist restarts the
					// elapsed-time blink.
					if (audioService != null)
						if (isPlayingCurrentPlaylist())
							if (audioService.getState() == AudioService.State.Paused)
								if (progressBlinker != null)
									progressBlinker.start();
				}
			} else if ("com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322759.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
				expandPlaylist();
			} else if ("com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322759.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
				boolean updateServicePlaylist = true;
				if (audioService == null || (audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(currentPlaylist)))
					updateServicePlaylist = false;
		    	Playlist.RepeatMode repeatMode = getRepeatMode();
		    	Playlist.ShuffleMode shuffleMode = getShuffleMode();
		    	
				Playlist loadedPlaylist = Audio322759_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					currentPlaylist = loadedPlaylist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;
					syncServicePlaylist(currentPlaylist);
		    		refreshAdapter();
		    		updateShuffleIndicator(getShuffleMode());
		    		updateRepeatIndicator(getRepeatMode());
					if (updateServicePlaylist) {
						audioService.setPlaylist(currentPlaylist);
						audioService.startPosition = 0;
					}
				}
			    hideRefreshAction();
			} else if ("com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322759.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
			} else if ("com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322759.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
				// The STATUS extra names a PlaylistStatus constant; only an expand error changes
				// the screen, by hiding the refresh progress that expandPlaylist showed.
				String extraStatus = intent.getStringExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.STATUS");
				if (extraStatus != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(extraStatus);
					switch (status) {
    				case ERROR_LOADING:
    					break;
    			    
    				case ERROR_SAVING:
    					break;
    					
    				case ERROR_EXPANDING:
    					hideRefreshAction();
    					break;
    					
    				default:
    					break;
					}
				}
			}
		}
	}

	// Moves the service's current track into the freshly loaded playlist and hands it to the service.
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		if (audioService != null && loadedPlaylist != null) {
			Playlist playlist = audioService.getPlaylist();
			if (playlist != null) {
				Playlist.logState();
				// Nothing is remapped when the service's list already matches the shown one; a
				// different playlist identity ends the method without handing anything to the
				// service.
				if (!playlist.matches(currentPlaylist)) {
					if (!playlist.isSamePlaylist(loadedPlaylist))
						return;
					// The service's own index is kept when it still points at the item the service
					// is playing; otherwise the playing item is searched in the loaded list, first
					// as an item and then by uri.
					int playlistIndex = playlist.getCurrentIndex();
					if (playlistIndex == -1 || !AudioItem.areSame(playlist.getItem(playlistIndex),
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem(); 
	    				if (currentItem != null) {
	    					playlistIndex = loadedPlaylist.indexOf(currentItem);
	    					if (playlistIndex == -1)
	    						playlistIndex = loadedPlaylist.indexOfUri(currentItem.uri);
	    				} else
	    					playlistIndex = -1;
					}
					// An index that was not found (-1) or is out of range leaves the loaded
					// playlist's own current index untouched.
					if (loadedPlaylist.isValidIndex(playlistIndex))
	    				loadedPlaylist.setCurrentIndex(playlistIndex);
				}
				// Copies the service's player state onto the new instance so the rows show the
				// right state after the swap.
				loadedPlaylist.playerState = audioService.getState();
			}
			// Reached when the service had no playlist or the same one; the loaded instance
			// replaces it and playback position is reset to the start.
			audioService.setPlaylist(loadedPlaylist);
			audioService.startPosition = 0;
		}
	}
	
	/**
	 * Views are looked up lazily by the setter helpers; trackTitleView and seekBar are cleared in
	 * onStop so they are found again after the layout is shown anew.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra; -1 means no track is waiting to
	 * be played.
	 */
	private int pendingAutoPlayTrack = -1;
	
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	/**
	 * Toolbar colour from onToolbarSwatchReady, also used as the background of the music controls.
	 */
	private int toolbarColor;
	
	/**
	 * Gate the context menu entries and their handlers; they start enabled and nothing in this
	 * class changes them.
	 */
	private boolean alarmMenuEnabled = true;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
		
	/**
	 * One reusable toast, so quick repeated messages replace its text instead of queuing several
	 * toasts.
	 */
	private Toast statusToast = null;
	
	/**
	 * serviceBound is set in onServiceConnected; bindPending marks a bind call whose connection
	 * has not arrived, so onStart does not bind twice and onStop still unbinds.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;
	
	/**
	 * Last text put in the title line; it is saved across recreation and compared against the "no
	 * track" string to decide whether a title is missing.
	 */
	private String statusText;

    /**
     * Keys in the getPrefs file; their values are enum names and are parsed with valueOf.
     */
    private final static String REPEAT_MODE = "REPEAT_MODE";
    
    private final static String PLAYLIST_MODE = "PLAYLIST_MODE";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    localBroadcastManager = LocalBroadcastManager.getInstance(this);
	    setToolbarTitle(R.string.Audio322759_activity_title);

	    ViewStub viewStub;
	    // The music controls come from a stub; if inflation yields no view, the stub is hidden.
	    viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated layout keeps the id from its own XML instead of taking a new
			// one.
			viewStub.setInflatedId(View.NO_ID);
    		if (viewStub.inflate() == null)
    			viewStub.setVisibility(View.GONE);
		}
		
		// The buttons are looked up only when not cached yet, and each listener is this activity,
		// whose onClick switches on the view id.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);

		button = (ImageButton)findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);
		
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
    	if (button != null)
    		button.setOnClickListener(this);
		button = (ImageButton)findViewById(R.id.indicator_repeat);
    	if (button != null)
    		button.setOnClickListener(this);	
	    
	    // The list has one LinearLayoutManager, kept in a field because savePlaybackState and
	    // refreshAdapter use it for scroll positions.
	    recyclerView = (RecyclerView)findViewById(R.id.recycler);
	    // If all your list items are of the same height, sizes, etc,
	    // then this call can improve performance.
	    recyclerView.setHasFixedSize(true);
	    
	    layoutManager = new LinearLayoutManager(this);
	    recyclerView.setLayoutManager(layoutManager);
	    
	    if (appNameRes == -1) {
	    	appNameRes = AppInfo.getNameResId(this);
	    }
	    boolean wasFetchingTrackInfo = false;
	    // Restores the track info dialog state, the title and the refresh flags; the keys must
	    // match those written in onSaveInstanceState.
	    if (savedInstanceState != null) {
	    	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
	    	lastBadHtml = savedInstanceState.getString("LastBad7Html");
	    	gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
	    	// A saved item means a track info request was running, which later makes the playlist
	    	// load use a zero age limit.
	    	if (gettingTrackInfo != null)
	    		wasFetchingTrackInfo = true;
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
	    	
	    	startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
	    	needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
	    	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
	    }
	    // The auto-play track is taken from the intent only on a fresh start, so a recreation does
	    // not start the track again.
	    Intent intent = getIntent();
	    if (intent != null && savedInstanceState == null) {
	    	pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
	    	intent.getBooleanExtra("fromNotification", false);
	    }
	    autoPlayPending = false;
	    // While the manager is still loading or expanding, its broadcast will deliver the
	    // playlist, so nothing is built here.
	    if (!Audio322759_PlaylistManager.isLoadingOrExpanding(this)) {
    		playlistExpandable = Playlist.isExpandable(this, R.array.Audio322759_track_types,
    				R.array.Audio322759_track_files);
	    	if (playlistExpandable) {
	    		needRefreshAction = true;
	    		// The age limit passed to the manager is 0 while track info is showing or being
	    		// fetched, otherwise one day: 24 * 60 * 60 * 1000 = 86,400,000 ms.
	    		loadPlaylist((showingTrackInfo || wasFetchingTrackInfo)
	    				? 0 : (24 * 60 * 60 * 1000));
	    	} else {
	    		// A playlist that is not expandable is built on the spot from the four resource
	    		// arrays, with the stored modes and this class's name as owner, and shown at once.
	    		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
	    		expander.path = "Audio322759/playlist_804284_647135_322759";
	    		expander = expander.fromResources(this, R.array.Audio322759_track_files,
	    	            R.array.Audio322759_track_titles,
	    	            R.array.Audio322759_track_descriptions,
	    	            R.array.Audio322759_track_types);
	    		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
	    		Playlist.ShuffleMode shuffleMode = getShuffleMode();
	    		expander.shuffleMode = shuffleMode;
	    		Playlist.RepeatMode repeatMode = getRepeatMode();
	    		expander.repeatMode = repeatMode;
	    		expander.ownerClassName = getClass().getName();
	    		currentPlaylist = expander.build();
	    		refreshAdapter();
	    	}
	    } else {
	    	// On a fresh start during a manager run, only the refresh flag is derived; after
	    	// recreation both values came from the saved state.
	    	if (savedInstanceState == null) {
	   	    	playlistExpandable = Playlist.isExpandable(this, R.array.Audio322759_track_types,
	   	    			R.array.Audio322759_track_files);
	   	    	needRefreshAction = playlistExpandable;
	    	}
		    // An expand already in progress shows the refresh progress, or defers it until the
		    // menu exists.
		    if (Audio322759_PlaylistManager.isExpanding(this))
		    	showRefreshAction();
	    }

	    // Let the hardware volume keys control the music stream.
	    setVolumeControlStream(AudioManager.STREAM_MUSIC);
	    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

	    // Determine how the display is currently rotated.
	    Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
	    if (display != null)
	    	displayRotation = display.getRotation();
		
	    // -1 asks applyThemeColors to take the foreground colour from the toolbar theme.
	    applyThemeColors(-1);
	}
	
	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		if (color != -1) {
			toolbarColor = color;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(textColor);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound) {
			if (!bindPending) {
	    	    bindPending = true;
	    	    // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE
	    	    // creates the service if it is not running.
	    	    Intent intent = new Intent("com.mivorio.lagubrazil.mcmenassi.offline.studioone.audio.action.START", null, this,
                		AudioService.class);
	    	    intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.PLAYER_TYPE", 0);
	    	    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}
		// The cache service is bound on every start; cacheServiceBound only becomes true in its
		// connection callback, and onStop unbinds only then.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		// Each receiver is created and registered only when its field is null, and onStop sets the
		// field back to null after unregistering, so one registration exists per visible period.
		if (audioServiceReceiver == null) {
    	    IntentFilter filter = new IntentFilter(
    	    		"com.mivorio.lagubrazil.mcmenassi.offline.studioone.broadcast.STATE_CHANGED");
    	    filter.addAction("com.mivorio.lagubrazil.mcmenassi.offline.studioone.broadcast.NOW_PLAYING_TEXT_CHANGED");
    	    filter.addAction("com.mivorio.lagubrazil.mcmenassi.offline.studioone.broadcast.POSITION_CHANGED");
    	    filter.addAction("com.mivorio.lagubrazil.mcmenassi.offline.studioone.broadcast.TRACK_CHANGED");
    	    filter.addAction("com.mivorio.lagubrazil.mcmenassi.offline.studioone.broadcast.ERROR");
    	    filter.addCategory(Intent.CATEGORY_DEFAULT);
    	    audioServiceReceiver = new AudioServiceReceiver();
    	    if (audioServiceReceiver != null)
    	        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		 if (setRingtoneReceiver == null) {
	    	    IntentFilter filter = new IntentFilter(
	    	    		"com.mivorio.lagubrazil.mcmenassi.offline.studioone.SetRingtoneService.RINGTONE_SET");
	    	    filter.addAction("com.mivorio.lagubrazil.mcmenassi.offline.studioone.SetRingtoneService.ERROR");
	    	    filter.addCategory(Intent.CATEGORY_DEFAULT);
	    	    setRingtoneReceiver = new SetRingtoneReceiver();
	    	    if (setRingtoneReceiver != null)
	    	        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
	    		}
		 if (playlistManagerReceiver == null) {
    	    IntentFilter filter = new IntentFilter(
    	    		"com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322759.PlaylistManager.broadcast.PLAYLIST_LOADED");
    	    filter.addAction("com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322759.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    	    filter.addAction("com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322759.PlaylistManager.broadcast.PLAYLIST_SAVED");
    	    filter.addAction("com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322759.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
    	    filter.addAction("com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322759.PlaylistManager.broadcast.ERROR");
    	    filter.addCategory(Intent.CATEGORY_DEFAULT);
    	    playlistManagerReceiver = new PlaylistManagerReceiver();
    	    if (playlistManagerReceiver != null)
    	        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
	    }

		// Refreshes the controls with whatever service state is known; before the connection
		// arrives this shows the idle state.
		refreshPlaybackUi();
	}
	 
	@Override
	protected void onRestart() {
		super.onRestart();
	    if (playlistExpandable) {
	    	AdManager.refresh();
	    	PlaylistStatus status = Audio322759_PlaylistManager.readStatus(this);
	    	if (status == PlaylistStatus.EXPANDED) {
	    		expandPlaylist();
	    		return;
	    	}
	    	if (status == PlaylistStatus.SAVED)
	    		loadPlaylist(24 * 60 * 60 * 1000L);
	    }
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		resumedFromRetain = false;
	}
	
	@Override
	protected void onStop() {
	    super.onStop();	    
	    // The playlist is saved only when the manager is not already saving or expanding.
	    if (playlistExpandable)
	    	if (!Audio322759_PlaylistManager.isSavingOrExpanding(this))
	    		savePlaylist();
	    // The sync task is cancelled with interruption allowed; its loops also check isCancelled
	    // between tracks.
	    if (cacheSyncTask != null) {
	    	cacheSyncTask.cancel(true);
	    	cacheSyncTask = null;
	    }
	    if (serviceBound || bindPending) {
	    	unbindService(playerConnection);
	    	serviceBound = false;
	    	bindPending = false;
	    }
	    if (cacheServiceBound) {
	    	unbindService(cacheConnection);
	    	cacheServiceBound = false;
	    }
	    if (audioServiceReceiver != null) {
	    	localBroadcastManager.unregisterReceiver(audioServiceReceiver);
	    	audioServiceReceiver = null;
	    }
	    if (setRingtoneReceiver != null) {
	    	localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
	    	setRingtoneReceiver = null;
		    }
	    if (playlistManagerReceiver != null) {
	    	localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
	    	playlistManagerReceiver = null;
	    }
	    // The next setTrackTitle and refreshPlaybackUi calls look these views up again.
	    trackTitleView = null;
	    seekBar = null;
	    hideRefreshAction();
	}
	
	@Override
	protected void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
	    	infoTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;
		super.onDestroy();
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	    if (gettingTrackInfo != null)
	    	savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
	    savedInstanceState.putString("LastBad7Html", lastBadHtml);
    	savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
	    if (showingTrackInfo && trackInfoView != null) {
		    View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
		    	savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
	    }
    	savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    	savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    	savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    	savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    	savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    	savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
	    savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
	    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
	    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
	    savedInstanceState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	    super.onRestoreInstanceState(savedInstanceState);	    
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenuItem != null) {
			SubMenu menuShuffleMode = shuffleModeMenuItem.getSubMenu();
			if (menuShuffleMode != null) {
				int itemId;
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					itemId = R.id.shuffle_mode_off;
				else
					itemId = R.id.shuffle_mode_on;
				MenuItem menuItem = menuShuffleMode.findItem(itemId);
				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}
		MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenuItem != null) {
			SubMenu menuRepeatMode = repeatModeMenuItem.getSubMenu();
			if (menuRepeatMode != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// OFF and any other mode fall back to the "off" entry.
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem menuItem = menuRepeatMode.findItem(itemId);
				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.audio_list_options_menu, menu);
    	if (shareActionEnabled) {
    		MenuItem item = menu.findItem(R.id.share);
    		if (item != null) {
    			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        		if (item != null) {
        			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        			item.setIcon(R.drawable.ic_share_black_24dp);
        		}
    		}
    	} else
    		menu.removeItem(R.id.share);
		if (needRefreshAction) {
			// refreshMenuItem is what showRefreshAction and hideRefreshAction expand and collapse.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenActionReady)
				showRefreshAction();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
    	return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean handled = false;
    	Playlist.ShuffleMode shuffleMode;
    	Playlist.RepeatMode repeatMode;
        int itemId = item.getItemId();
        switch (itemId) {
        // The shuffle choices apply the mode but leave handled false, so the superclass also
        // receives these items.
        case R.id.shuffle_mode_off:
        	shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			setShuffleMode(shuffleMode, null);
           	break;
        case R.id.shuffle_mode_on:
        	shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			setShuffleMode(shuffleMode, null);
           	break;
        case R.id.repeat_mode_off:
        	// The repeat choices act only when a playlist exists; without one the item goes to the
        	// superclass.
        	if (currentPlaylist != null) {
	        	repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
				handled = true; 
        	}
           	break;
        case R.id.repeat_mode_single:
        	if (currentPlaylist != null) {
        		repeatMode = Playlist.RepeatMode.ONE_TRACK;
        		setRepeatMode(repeatMode, null);
				handled = true; 
        	}
           	break;
        case R.id.repeat_mode_all:
        	if (currentPlaylist != null) {
        		repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        		setRepeatMode(repeatMode, null);
				handled = true; 
        	}
           	break;
        	
        // A manual refresh saves the list position and rebuilds the playlist through the manager.
        case R.id.refresh:
        	savePlaybackState();
        	expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
        	handled = true;
           	break;
        
        // Scrolls to the current track only when the service holds this playlist and it has a
        // current index; otherwise a toast says there is none.
        case R.id.goto_current_track:
        	if (isPlayingCurrentPlaylist() && currentPlaylist.getCurrentIndex() != -1)
        		layoutManager.scrollToPosition(currentPlaylist.getCurrentIndex());
        	else
        		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        	handled = true;
           	break;
           	
        case R.id.stop:
        	if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
        	}
        	handled = true;
        	break;
        	
        // Share text comes from the service when its track is prepared, otherwise from the
        // playlist's current item, and falls back to the app name.
        case R.id.share:
        	String message;
        	String nowPlaying = "";
        	// The service's now-playing text is used unless it is empty or the "no track" text,
        	// and a remote item's uri is appended after a space.
        	if (audioService != null && audioService.isPrepared()) {
        		String audioTitle = audioService.getNowPlayingText();
        		if (audioTitle != null && audioTitle.length() > 0)
        			if (!audioTitle.equals(getString(R.string.no_track)))
        				nowPlaying = getString(R.string.listening_to, audioTitle);
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null)
                	if (audioItem.isRemote()) {
                		if (nowPlaying.length() > 0)
                			nowPlaying = nowPlaying + " ";
                		nowPlaying = nowPlaying + audioItem.uri;
                	}
        	} else if (currentPlaylist != null
        			&& currentPlaylist.getCurrentIndex() != -1)
        		nowPlaying = buildNowPlayingText(currentPlaylist.getCurrentItem());
        	// With nothing to share, the message becomes the listening_to text with the app name.
        	if (nowPlaying.length() == 0)
       			message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
        	else
       			message = nowPlaying;
    		Intent intent = new Intent(Intent.ACTION_SEND);
    		intent.setType("text/plain");
    		intent.putExtra(Intent.EXTRA_TEXT, message);
    		startActivity(intent);
        	handled = true;
        	break;
        }
        if (!handled) {
        	if (super.onOptionsItemSelected(item))
        		return true;
        	else
        		return false;
        } else
        	return true;
    }
   
    @Override
	public void onItemClick(int position) {
		if (position >= 0) {
			playTrack(position);
		    getEventName();
		    getActivityTitleForAnalytics();
		}
	}

	@Override
	public void onCreateItemContextMenu(final ContextMenu menu, int position) {
    	if (currentPlaylist != null)
    		if (currentPlaylist.isValidIndex(position)) {
    			AudioItem item = currentPlaylist.getItem(position);
   	    		if (item != null) {
    	    		menu.setHeaderTitle(item.title);
    		    	// Track info is offered only when the row has an item; without one the header
    		    	// falls back to a generic title.
    		    	menu.add(6, 
    		    			position, 
    		    			Menu.NONE,
    		    			R.string.audio_context_menu_track_info);
    			} else
    			menu.setHeaderTitle(R.string.audio_context_menu_title);
		    	// The ringtone entry also needs a device with a phone type, as checked by
		    	// canSetRingtone.
		    	if (ringtoneMenuEnabled && canSetRingtone())
		    		menu.add(1,
    		    			position,
    		    			Menu.NONE,
		    				R.string.audio_context_menu_ringtone);
		    	if (notificationMenuEnabled)
		    		menu.add(2,
    		    			position,
    		    			Menu.NONE,
    		    			R.string.audio_context_menu_notification_sound);
		    	if (alarmMenuEnabled)
		    		menu.add(3,
    		    			position,
    		    			Menu.NONE,
    		    			R.string.audio_context_menu_alarm_sound);
		    	if (shareMenuEnabled)
		    		menu.add(4,
    		    			position,
    		    			Menu.NONE,
    		    			R.string.audio_context_menu_share);
    		}
	}

	
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int position = menuItem.getItemId();
		if (position != -1) {
			int groupId = menuItem.getGroupId();
			// Group 6 stores the item and opens the progress dialog; onPrepareDialog for dialog 3
			// then starts the fetch.
			if (groupId == 6) {
	        	if (currentPlaylist != null) {
	    			AudioItem item = currentPlaylist.getItem(position);
	    			if (item != null) {
	    				item.type.isLiveStream();
	    				gettingTrackInfo = item;
	    		        showDialog(3);
	    			}
	        	}
	        	return true;
			}
			switch (groupId) {
			// For the three sound groups, write-settings access comes first; with it, requestSetAs
			// continues with the storage permission, otherwise the system settings screen is
			// requested first.
			case 1:
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						requestSetAs(1, position);
						return true;
					} else {
						requestWriteSettingsPermission(1, position);
						return true;
					}
				}
				break;
			case 2:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestSetAs(2, position);
						return true;
					} else {
						requestWriteSettingsPermission(2, position);
						return true;
					}
				}
				break;
			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestSetAs(3, position);
						return true;
					} else {
						requestWriteSettingsPermission(3, position);
						return true;
					}
				}
				break;
			// Shares the text built for the chosen row; without a playlist or item a toast is
			// shown and the method still returns true after the switch.
			case 4:
				if (shareMenuEnabled) {
					Intent intent = null;
			    	String nowPlaying = "";
			    	if (currentPlaylist != null) {
			    		AudioItem item = currentPlaylist.getItem(position);
			    		if (item != null) {
				        	nowPlaying = buildNowPlayingText(item);
				        	if (nowPlaying.length() == 0)
				        		nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
				    		intent = new Intent(Intent.ACTION_SEND);
				    		intent.setType("text/plain");
				    		intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
			    		} else
			    			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	    			} else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		        	if (intent != null) {
		        		startActivity(intent);
		        		return true;
		        	}
				}
				break;
			// Downloads the track into the cache with auto-play: a pending PLAY intent for this
			// position, the playlist id, the manager prefix, the title and a pending playlist-load
			// intent are attached so the service can start the track once the file is ready.
			case 11:
				if (currentPlaylist != null) { 
	    			AudioItem audioItem = currentPlaylist.getItem(position);
	    			if (audioItem != null)
	    		        if (audioItem.isCacheable()) {
	    		        	if (!audioItem.type.isLiveStream()) {
	    		    			// Each PendingIntent gets its own request code from IdGenerator,
	    		    			// because PendingIntents that differ only in extras would
	    		    			// otherwise be treated as the same one.
	    		    			int requestId = IdGenerator.next();
	    		    			Playlist playlist = currentPlaylist;
	    	    		        String trackName = audioItem.title;
	    	    		        Intent serviceIntent = new Intent(
	    	    		        		"com.mivorio.lagubrazil.mcmenassi.offline.studioone.audio.action.PLAY", null,
	    	                    		this, AudioService.class);
	    	    		        serviceIntent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.TRACK_INDEX",
	    	    				    position);
	    	    		        serviceIntent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.PLAYER_TYPE",
	    	    			        0);
	    	    		        if (playlist != null) {
	    	    		        	serviceIntent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.PLAYLIST_ID", playlist.id);
	    	    		        }
	    	    		        serviceIntent.putExtra(
	    	    		        			"com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.PLAYLIST_MANAGER_PREFIX",
	    	    		        			Audio322759_PlaylistManager.getActionPrefix());
	    	    		        if (trackName != null && !trackName.isEmpty()) {
	    	    		        	serviceIntent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.TITLE",
	    	    		        			trackName);
	    	    		        }
	    	    				// The load intent for the saved playlist file is wrapped in its
	    	    				// own PendingIntent and sent along with the play intent.
	    	    				Intent loadIntent = Audio322759_PlaylistManager
	    	    			    		.createLoadIntent(this, "Audio322759_playlist.json");
    	    					serviceIntent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.PLAYLIST_LOAD_INTENT",
    	    							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
	    	    			    PendingIntent autoPlayIntent = PendingIntent.getService(
	    	    			    		this, requestId, serviceIntent, 0);
	    	    			    if (autoPlayIntent != null) {
	    	    				    // A bound cache service is called directly; otherwise the
	    	    				    // download is sent as a start intent with the same uri and
	    	    				    // auto-play intent.
	    	    				    if (audioCacheService != null) {
	    	    				    	audioCacheService.download(audioItem.uri, false,
	    	    				    			true, autoPlayIntent);
	    	    				    } else {
	    	    				    	Intent intent = new Intent(
	    	    									"com.mivorio.lagubrazil.mcmenassi.offline.studioone.AudioCache.action.DOWNLOAD", null,
	    	                    		                    getApplicationContext(), AudioCacheService.class);
	    	    				    	intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.FROM_URI", audioItem.uri);
	    	    				    	intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.AUTOPLAY", true);
	    	    				    	intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.AUTOPLAY_INTENT", autoPlayIntent);
	    	    						startService(intent);
	    	    				    }
	    	    				    getEventName();
	    	    				    getActivityTitleForAnalytics();
	    	    				    return true;
	    	    			    }
	    	    				// Reached only when PendingIntent.getService returned null.
	    	    				Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
	    	    			    return true;
	    		        	}
	    	    		}
				}
				break;

			// Queues a cache download without auto-play; live streams and items that are not
			// cacheable are skipped.
			case 12:
				if (currentPlaylist != null) {
	    			AudioItem audioItem = currentPlaylist.getItem(position);
	    			if (audioItem != null)
	    		        if (audioItem.isCacheable()) {
	    		        	if (!audioItem.type.isLiveStream()) {
		    				    if (audioCacheService != null) {
			    				    audioCacheService.enqueue(audioItem.uri);
			    				    return true;
		    				    } else {
		    				    	Intent intent = new Intent("com.mivorio.lagubrazil.mcmenassi.offline.studioone.AudioCache.action.DOWNLOAD", null,
                    	                    getApplicationContext(), AudioCacheService.class);
		    			    		intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.FROM_URI", audioItem.uri);
		    			    		intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.AUTOPLAY", false);
		     						startService(intent);
		     				    	return true;
		    				    }
	    		            }
	    		        }
	    		}
				break;
				
			// Cancels a running download, and needs the bound cache service.
			case 13:
				if (currentPlaylist != null && audioCacheService != null) {
	    			AudioItem audioItem = currentPlaylist.getItem(position);
	    			if (audioItem != null) {
		    		    audioCacheService.cancelDownload(audioItem.uri);
    			    	return true;
	    			}
				}
				break;
				
			// Both groups simply play the chosen row.
			case 14:
			case 15:
	    		playTrack(position);
		    	getEventName();
		    	getActivityTitleForAnalytics();
				return true;

			// Pauses only when the service holds this playlist and the row is its current track.
			case 16:
		    	if (audioService != null) {
			    	if (currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
			    			currentPlaylist.isCurrentIndex(position)) {
		    			audioService.startPosition = 0;
		    			audioService.setAutoPlay(false);
		        		Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
		        		startService(intent);
		        		return true;
			    	}
		    	}
				break;

			// Same check as the pause entry, then a stop intent.
			case 17:
		    	if (audioService != null) {
			    	if (currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist()) &&
			    			currentPlaylist.isCurrentIndex(position)) {
		    			audioService.startPosition = 0;
		    			audioService.setAutoPlay(false);
		        		Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
		        		startService(intent);
		        		return true;
			    	}
		    	}
		        break;
				
			// Rewinds a track: the service seeks to 0 when the row is its current track, and the
			// cache service's stored position for the row's uri is set to 0.
			case 18:
				if (audioService != null &&
						currentPlaylist != null) {
					boolean needNotify = false;
			    	if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()))
			    		if (currentPlaylist.isCurrentIndex(position)) {
			    			// Stop playback.
			    			audioService.startPosition = 0;
			    			audioService.setAutoPlay(false);
			    			// Rewind to the start of the track.
			    			audioService.seekTo(0);
			    			// Update the UI.
			    			needNotify = true;
			    		}
					// The stored position is reset even when the row is not the playing track.
					if (audioCacheService != null) {
						audioCacheService.setPosition(currentPlaylist.getItemUri(position), 0);
		    			needNotify = true;
					}
					if (needNotify) {
			    		RecyclerView.Adapter adapter = recyclerView.getAdapter();
			    		if (adapter != null) {
			    			adapter.notifyDataSetChanged();
			    			return true;
			    		}
					}
				}
				break;
				
			// Deletes the cached file for the row, through the bound service or a DELETE start
			// intent.
			case 19:
				if (currentPlaylist != null) {
		    		AudioItem audioItem = currentPlaylist.getItem(position);
		    		if (audioItem != null) {
		    			if (audioCacheService != null) {
		    				audioCacheService.delete(audioItem.uri);
		    				return true;
		    			} else {
		    		        Intent intent = new Intent("com.mivorio.lagubrazil.mcmenassi.offline.studioone.AudioCache.action.DELETE", null,
        	                        getApplicationContext(), AudioCacheService.class);
		    				intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.FROM_URI", audioItem.uri);
		    				startService(intent);
		    				return true;
		    			}
		        	}
				}
				break;
				
			// Unknown groups go to the superclass; positions of -1 also skip the switch.
			default:
				return super.onContextItemSelected(menuItem);
			}
			// Groups that reach a break, for example a disabled entry, still report the item as
			// handled.
			return true;
    	}
		return super.onContextItemSelected(menuItem);
	}

	/**
	 * Sound types sent to SetRingtoneService; requestSetAs and onRequestPermissionsResult map menu
	 * numbers 1, 2 and 3 onto these, so the alarm menu entry ends up as 4.
	 */
	private static final int SOUND_TYPE_RINGTONE = 1;
	private static final int SOUND_TYPE_NOTIFICATION = 2;
	private static final int SOUND_TYPE_ALARM = 4;
	
	/**
	 * Set when the activity hands over a retained instance for a configuration change and cleared
	 * in onPause.
	 */
	private boolean resumedFromRetain;
	private int displayRotation = -1;
	/**
	 * Uri of the last live stream whose info fetch returned null; isNewStatus skips fetching it
	 * again, and volatile makes a write from another thread visible.
	 */
	volatile String lastBadHtml;
	boolean showingTrackInfo;
	
	/**
	 * Item whose info is being fetched; it is saved across recreation and cleared when the fetch
	 * finishes, fails or is cancelled.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * The running info fetch, cancelled from the progress dialog's cancel listener and in
	 * onDestroy.
	 */
	ShuffleTask infoTask;
	private AudioService audioService;
	
	private LocalBroadcastManager localBroadcastManager;
	
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * True between the cache connection callback and onStop's unbind or a disconnect.
	 */
	private boolean cacheServiceBound;
	private AudioCacheApi cacheApi;
	
	private Audio322759.CacheSyncTask cacheSyncTask;
	private AudioCacheService audioCacheService;
	
	/**
	 * Created with the activity, so its posts run on the main thread; showTrackInfo uses it to
	 * open dialogs from fetch callbacks.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Values shown in the track info dialog; they survive recreation through onSaveInstanceState
	 * and are read by onPrepareDialog.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	/**
	 * Start values for the control colours until applyThemeColors sets them from the theme or the
	 * toolbar swatch.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	/**
	 * Current phase of the elapsed-time blink, flipped on each blink tick.
	 */
	private boolean blinkVisible = false;
			
	/**
	 * Checks that external storage is mounted, the position is valid, the item is not a live
	 * stream and, for ringtones, that the device is a phone, then asks SetRingtoneService to
	 * install the item with the playlist's folder and the sound type.
	 */
	private void setAsSound(int position, int soundType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
	    	if (currentPlaylist != null) {
    			AudioItem item;
    			if (currentPlaylist.isValidIndex(position))
    				item = currentPlaylist.getItem(position);
    			else
    				item = null;
    			if (item != null) {
    	    		if (item.type.isLiveStream()) {
    	    			Toast.makeText(this,
	    	    				getString(R.string.unable_to_set_live_stream,
			    	    				getSoundTypeName(soundType)),
			    	    				Toast.LENGTH_LONG).show();
    	    			return;
    	    		}
    	    		// Only the ringtone type needs a phone; notification and alarm sounds pass
    	    		// this check.
    	    		if (!canSetRingtone() && soundType == SOUND_TYPE_RINGTONE) {
			    			Toast.makeText(this,
			    					R.string.unable_to_set_ringtone_on_wifi,
			    					Toast.LENGTH_LONG).show();
			    			return;
    				}
    	    		Intent intent = new Intent(this, SetRingtoneService.class);
    	    		intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.SetRingtoneService.AUDIO_ITEM", item);
    	    		intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.SetRingtoneService.AUDIO_FOLDER",
    	    				currentPlaylist.folder);
    	    		intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.SetRingtoneService.RINGTONE_TYPE", soundType);
    	    		startService(intent);
    	    	} else {
    	    		Toast.makeText(this,
    	    				R.string.error_could_not_get_selected_item,
    	    				Toast.LENGTH_LONG).show();
    	    	}
	    	} else
	    		Toast.makeText(this,
	    				R.string.error_no_playlist,
	    				Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Returns the display name for a toast; only 1, 2 and 4 are accepted, and any other value
	 * throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		int resId;
		switch (soundType) {
		case SOUND_TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		
		case SOUND_TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
			
		case SOUND_TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
						
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(resId);
	}
		
	/**
	 * Colours the controls: -1 takes the foreground from the toolbar theme, any other value is
	 * used directly; the shuffle and repeat indicators get a derived inactive colour.
	 */
	private void applyThemeColors(int foregroundColor) {
		// If the theme has no toolbar attribute, primaryColor keeps its previous value.
		if (foregroundColor == -1) {
			int toolbarThemeAttr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeAttr != 0) {
        		foregroundColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemeAttributes(this,
        				toolbarThemeAttr));
        		primaryColor = foregroundColor;
			}
		} else {
			primaryColor = foregroundColor;
		}
		// The secondary colour equals the primary unless the toolbar theme provides an inactive
		// variant of it.
		secondaryColor = primaryColor;
		int toolbarThemeAttr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeAttr != 0) {
			secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeAttributes(this,
    				toolbarThemeAttr), primaryColor);
		}
		ImageView view = (ImageView)findViewById(R.id.play);
		if (view != null)
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		view = (ImageView) findViewById(R.id.pause);
		if (view != null)
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
 		
		TextView textView;
		textView = (TextView)findViewById(R.id.track_title);
	    if (textView != null)
	    	textView.setTextColor(primaryColor);
		textView = (TextView)findViewById(R.id.time_current);
	    if (textView != null)
	    	textView.setTextColor(primaryColor);

	    view = (ImageView)findViewById(R.id.prev);
		if (view != null)
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		view = (ImageView)findViewById(R.id.next);
		if (view != null)
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		
		// These start in the inactive colour; updateShuffleIndicator and updateRepeatIndicator
		// later switch them to the primary colour for active modes.
		view = (ImageView) findViewById(R.id.indicator_shuffle);
		if (view != null)
			view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null)
			view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

		textView = (TextView)findViewById(R.id.time_total);
	    if (textView != null)
	    	textView.setTextColor(primaryColor);
	}
	
	/**
	 * Sets the playlist index, hands the playlist to the service and sends a play intent for the
	 * position; if the service is not bound yet, the same intent is used to bind.
	 */
	private void playTrack(int position) {
		if (currentPlaylist != null)
   			currentPlaylist.setCurrentIndex(position);
		TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null)
			audioItem = adapter.getItem(position);
		// Nothing happens without a service or without an adapter item at that position.
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(currentPlaylist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.TRACK_INDEX", position);
				startService(intent);
				// Forces the title view to be looked up again on the next setTrackTitle.
				trackTitleView = null;
				if (!serviceBound) {
					bindPending = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshPlaybackUi();
				}
	    }
	}
	
	/**
	 * Also stores the text in statusText, which survives recreation and is compared against "no
	 * track".
	 */
	private void setTrackTitle(String headline) {
		statusText = headline;
    	if (trackTitleView == null)
    		trackTitleView = (TextView)findViewById(R.id.track_title);
    	if (trackTitleView != null)
    		trackTitleView.setText(headline);
 	}
	
	/**
	 * Stops the blink and makes the elapsed time visible again, since the blink may have stopped
	 * on the hidden phase.
	 */
	private void resetProgressBlink() {
		if (progressBlinker != null && currentTimeView != null) {
			progressBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
			
		}
	}
	
	/**
	 * Empty or null messages show nothing.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (statusToast == null)
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (statusToast != null) {
				statusToast.setText(message);
				statusToast.show();
			}
		}
	}

	/**
	 * The time views are looked up on first use and kept afterwards.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}
	
	private void setTotalTimeText(String text) {
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}
	
	/**
	 * Applies the repeat mode to the service and the shown playlist, redraws the indicator, stores
	 * the mode name under REPEAT_MODE and shows the message if there is one.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null)
    		audioService.setRepeatMode(repeatMode);
		if (currentPlaylist != null)
			currentPlaylist.repeatMode = repeatMode;
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(REPEAT_MODE, repeatMode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}
	
	/**
	 * Sets the mode on both playlists and reshuffles for SHUFFLE, then redraws the indicator and
	 * stores the mode under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				currentPlaylist.shuffle();
		}
		if (audioService != null) {
    		Playlist playlist = audioService.getPlaylist();
    		if (playlist != null) {
    			playlist.shuffleMode = shuffleMode;
    			// The service's list is shuffled only when its order differs from the local
    			// list's, so the two stay in step; without a local list it is always shuffled.
    			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
    				if (currentPlaylist != null) {
    					if (!playlist.hasSameOrder(currentPlaylist))
    		    			playlist.shuffle();
    				} else
    	    			playlist.shuffle();
    			}
    		}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(PLAYLIST_MODE, shuffleMode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}
	
	/**
	 * Draws the shuffle button: inactive colour for SEQUENTIAL, primary colour for SHUFFLE.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton view = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (view != null) {
			int color;
			switch (shuffleMode) {
			case SEQUENTIAL:
				view.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = secondaryColor;
				break;

			// SHUFFLE keeps the current image and changes only the colour.
			case SHUFFLE:
				color = primaryColor;
				break;
			
			default:
				view.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_shuffle_black_24dp));
				view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
		
	/**
	 * Draws the repeat button: the plain repeat image in the inactive colour for OFF, the
	 * repeat-one image for ONE_TRACK and the plain image for ALL_TRACKS, both in the primary
	 * colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		int color;
		ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null) {
			switch (repeatMode) {
			case OFF:
				view.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_repeat_black_24dp));
				color = secondaryColor;
				break;

			case ONE_TRACK:
				view.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = primaryColor;
				break;
				
			case ALL_TRACKS:
				view.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				color = primaryColor;
				break;
				
			default:
				view.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Each tick flips the elapsed-time view between visible and invisible; it is started when
	 * playback pauses and stopped by resetProgressBlink.
	 */
	private TextBlinker progressBlinker = new TextBlinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(
						blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
        	}
	    }
	});

	/**
	 * Copies the service position into the seek bar and time label, then schedules itself again
	 * 1000 ms later for as long as the service reports playing.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					// Once playback stops, the updater is not posted again; refreshPlaybackUi
					// starts it anew.
					if (audioService.isPlaying())
						seekBar.postDelayed(Audio322759.this.progressUpdater, 1000L);
				}
			}
		}
	};
	
	/**
	 * Puts the current playlist in the manager's static slot, then starts the SAVE action with the
	 * playlist file name.
	 */
	private void savePlaylist() {
	    Intent intent = new Intent("com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322759.PlaylistManager.action.SAVE", null,
	    		this, Audio322759_PlaylistManager.class);
	    intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.FILENAME", "Audio322759_playlist.json");
	    Audio322759_PlaylistManager.setLoadedPlaylist(currentPlaylist);
	    startService(intent);
	}

	/**
	 * Starts the manager's LOAD action for the playlist file, with threshold passed as the maximum
	 * age in milliseconds.
	 */
	private void loadPlaylist(long threshold) {
	    Intent intent = new Intent("com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322759.PlaylistManager.action.LOAD", null,
	    		this, Audio322759_PlaylistManager.class);
	    	intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.FILENAME",
	    		"Audio322759_playlist.json");
	    	intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.MAX_AGE_MILLISECS",
	    		threshold);
	    	startService(intent);
	}
	
	/**
	 * Places a playlist built with the current modes, path and owner in the manager's static slot,
	 * then starts EXPAND with the ids of the four resource arrays and the file name.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322759.PlaylistManager.action.EXPAND", null,
    	getApplicationContext(), Audio322759_PlaylistManager.class);
    	Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
   		expander.path = "Audio322759/playlist_804284_647135_322759";
   		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
   		expander.shuffleMode = getShuffleMode();
   		expander.repeatMode = getRepeatMode();
   		expander.ownerClassName = getClass().getName();
   		Audio322759_PlaylistManager.setLoadedPlaylist(expander.build());
   		intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.FILES_RES_ID", 
   				R.array.Audio322759_track_files);
   		intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.TITLES_RES_ID", 
   				R.array.Audio322759_track_titles);
   		intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
   				R.array.Audio322759_track_descriptions);
   		intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
   				R.array.Audio322759_track_types);
    	intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.FILENAME", "Audio322759_playlist.json");
    	// Asks the manager to save after expanding, which is why the PLAYLIST_EXPANDED handler
    	// does not call savePlaylist.
    	intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    	startService(intent);
    	// Shows the refresh progress, which the expanded or error broadcasts hide.
    	showRefreshAction();
	}
	
	/**
	 * Creates the adapter on first use or gives it the new playlist, restores the saved scroll
	 * position and, once the service is bound, starts any pending auto-play.
	 */
	private void refreshAdapter() {
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new TrackListAdapter(this, this, this,
					currentPlaylist, R.layout.audio_list_row_audio322759));
		else {
			TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(currentPlaylist);
		}
		// Reads the row stored by savePlaybackState, 0 if none was stored.
		SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
		if (sp != null) {
			int listIndex = sp.getInt(LIST_INDEX, 0);
	    	if (layoutManager != null)
	    		layoutManager.scrollToPosition(listIndex);
		}
    	// Without a bound service the pending auto-play stays for onServiceConnected.
    	if (currentPlaylist != null) {
    		if (audioService != null) {
        		if (pendingAutoPlayTrack >= 0) {
        			boolean sameList = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
        			// Auto-play happens only when the service is stopped, or paused on another
        			// playlist, so a track already running on this list is not restarted; the
        			// request is consumed either way.
        			if (audioService.isStopped() ||
        					(audioService.isPaused() &&
        					!sameList)) {
           	    		playTrack(pendingAutoPlayTrack);
        			}
    				pendingAutoPlayTrack = -1;
    				autoPlayPending = false;
        		} else if (autoPlayPending)
        		{
        			boolean sameList = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
        			if (audioService.isStopped() ||
        					(audioService.isPaused() &&
        					!sameList)) {
        				playTrack(0);
        			}
        			autoPlayPending = false;
        		}
    		}
    	}
	}
	
	/**
	 * Expands the refresh item when the menu exists, otherwise records the request for
	 * onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenActionReady = false;
		} else
			startProgressWhenActionReady = true;
	}
	
	private void hideRefreshAction() {
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		startProgressWhenActionReady = false;
	}
	
	/**
	 * Syncs the controls with the service: when the service holds this playlist it shows duration,
	 * position and title, starts the progress updater and connects seeking; otherwise everything
	 * is reset to the idle "no track" state.
	 */
	private void refreshPlaybackUi() {
	    seekBar = (SeekBar)findViewById(R.id.seekbar);
	    if (seekBar != null) {
	    	// isPlayingCurrentPlaylist only checks that the service holds this playlist, so a
	    	// paused or stopped service still takes this branch.
	    	if (audioService != null && isPlayingCurrentPlaylist()) {
	    		seekBar.setEnabled(true);
	    		
	    		// Duration, position and title are read only from a prepared player; an unprepared
	    		// one just zeroes the bar.
	    		if (audioService.isPrepared()) {
			    	seekBar.setMax(audioService.getDuration());

					// The service's title is used only when no title is showing or it reads "no
					// track", so a title such as an error message is kept.
					if (trackTitleView == null || statusText == null ||
							statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());
					int currentPosition = audioService.getCurrentPosition();
					String formattedPosition;
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						formattedPosition = TimeFormatter.format(currentPosition); 
					} else {
						seekBar.setProgress(0);
						formattedPosition = "0:00"; 
					}
					setCurrentTimeText(formattedPosition);
					int totalTime = audioService.getDuration();
					String formattedTotalTime; 
					if (totalTime != -1)
						formattedTotalTime = TimeFormatter.format(totalTime); 
					else
						formattedTotalTime = "0:00"; 
					setTotalTimeText(formattedTotalTime);
		    		if (audioService.isPlaying()) {
		    			seekBar.postDelayed(progressUpdater, 1000);
		    		}
	    		} else
	    			seekBar.setProgress(0);
	            
	            // Only user drags seek, and the service is told only when it still holds this
	            // playlist; the time label follows the drag in both cases.
	            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
	            		@Override
	            		public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
	            			if (fromUser && audioService != null) {
	            				if (isPlayingCurrentPlaylist())
	            					audioService.seekTo(progress);
	            				setCurrentTimeText(TimeFormatter.format(progress));
        					}
	            		}
	            		@Override
	            		public void onStartTrackingTouch(SeekBar bar) {
	            		}
	            		@Override
	            		public void onStopTrackingTouch(SeekBar bar) {
	            		}
	            	});
	    		
	    		updatePlayPauseButtons(audioService.isPlaying());
	    		
	    	} else {
	    		seekBar.setEnabled(false);
	    		seekBar.setProgress(0);
	    		
	    		updatePlayPauseButtons(false);
	    		
	    		setCurrentTimeText("0:00");
	    		setTotalTimeText("0:00");
	    		setTrackTitle(getString(R.string.no_track));
	    		
	    		resetProgressBlink();
	    		
	    		RecyclerView.Adapter adapter = recyclerView.getAdapter();
	    		if (adapter != null)
	    			adapter.notifyDataSetChanged();
	    	}
	    }
	}
	
    /**
     * Shows exactly one of play and pause: pause while the service plays this playlist, play
     * otherwise.
     */
    private void updatePlayPauseButtons(boolean playing) {
		playing = (playing && isPlayingCurrentPlaylist());
			
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
			
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
	}
	
	/**
	 * True when the service holds the same playlist as the screen, whatever its play state; false
	 * when either side is missing.
	 */
	private boolean isPlayingCurrentPlaylist() {
		if (audioService != null && currentPlaylist != null) {
			Playlist playlist = audioService.getPlaylist();
			return currentPlaylist.isSamePlaylist(playlist);
		} else
			return false;
	}

	/**
	 * Resolves the cache file name to a path through the cache service and checks that the file
	 * exists; false without a bound cache service or with an empty name.
	 */
	private boolean isCachedFileExists(String path) {
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getFilePath(path)).exists();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog dialog;
	    switch(id) {
	    case 2:
	    	trackInfoView = LayoutInflater.from(Audio322759.this)
            .inflate(R.layout.audio_track_info, null);
	    	return new AlertDialog.Builder(this)
	        .setTitle(R.string.track_info_dialog_title)
	        .setView(trackInfoView)
	        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int whichButton) {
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
	    	
	    // The progress dialog is indeterminate because the fetch reports no progress.
	    case 3:
	    	dialog = new ProgressDialog(this);
	    	dialog.setMessage(getString(R.string.getting_track_info));
	    	dialog.setIndeterminate(true);
	    	dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	    		@Override
	    		public void onCancel(DialogInterface dialog) {
	    			// Cancelling the dialog stops the running fetch and removes the dialog, so the
	    			// next request builds a fresh one.
	    			if (infoTask != null) {
	    				infoTask.cancel(true);
	    				infoTask = null;
	    				gettingTrackInfo = null;
  	        			removeDialog(3);
	    			}
	    		}
	    	});
	    	return dialog;
	    default:
	        return super.onCreateDialog(id);
	    }
	}
    
	/**
	 * False for a null uri or for the uri whose last fetch failed, which makes onPrepareDialog
	 * show an empty result instead of fetching again.
	 */
	private boolean isNewStatus(String uri) {
		return (uri != null && !uri.equals(lastBadHtml)) ? true : false;
	}
	
	/**
	 * Fills the dialog fields from a live stream's result and opens the info dialog on the main
	 * thread; a missing or empty result shows just the title and description.
	 */
	private void showTrackInfo(final AudioItem item, final DownloadResult metadata) {
    	infoTask = null;
    	gettingTrackInfo = null;
    	if (handler != null)
	    	handler.post(new Runnable() {
	    		@Override
	    		public void run() {
	    			removeDialog(3);
	    			removeDialog(2);
	    			// The comparison with DownloadResult.empty() is by reference, so only that
	    			// exact object counts as no result.
	    			if (metadata != null && metadata != DownloadResult.empty()) {
	    				String newline = System.getProperty("line.separator");
	    				String header = "";
	    				if (metadata.getSongTitle().length() > 0)
	    					header = item.title + newline + newline +
	    					metadata.getSongTitle();
	    				else
	    					header = item.title;
	    				trackInfoTitle = header;
	    				String online;
	    				// A stream status of 0 shows the offline text; any other value shows
	    				// online, followed by listener counts and bitrate on separate lines.
	    				if (metadata.streamStatus == 0)
	    					online = getString(R.string.metadata_status_offline);
	    				else
	    					online = getString(R.string.metadata_status_online);
	    				String currentListeners = getString(R.string.metadata_current_listeners,
	    					metadata.currentListeners, metadata.uniqueListeners);
	    				String peakListeners = getString(R.string.metadata_peak_listeners,
	    	    				metadata.peakListeners);
	    				String maxListeners = getString(R.string.metadata_max_listeners,
	    	    				metadata.maxListeners);
	    				String bitrate = getString(R.string.metadata_bitrate,
	    	    				metadata.bitrate);
	    				trackInfoShoutcast = online + newline +
	    					currentListeners + newline + peakListeners + newline +
	    					maxListeners + newline + bitrate;
	    			} else {
	    				trackInfoTitle = item.title;
	    				trackInfoShoutcast = "";
	    			}
	    			trackInfoArtist = "";
	    			trackInfoAlbum = "";
	    			trackInfoYear = "";
	    			trackInfoDescription = item.description;
	   				trackInfoScrollY = 0;
	        		showingTrackInfo = true;
	        		showDialog(2);
	    			isNewStatus(item.uri);
	    		}
	    	});
	}

    @Override
	protected void onPrepareDialog(int id, Dialog dialog) {
	    super.onPrepareDialog(id, dialog);
	    
	    switch(id) {
	    case 2:
	    	// The dialog view is filled only while showingTrackInfo is set; the OK and cancel
	    	// listeners clear it.
	    	if (showingTrackInfo && trackInfoView != null) {
		    	TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
		    	if (textView != null) {
		    		String title = trackInfoTitle;
		    		if (title == null || title.length() == 0)
		    			title = getString(R.string.track_has_no_title);
		    		textView.setText(title);
		    	}
		    	View headingView = trackInfoView.findViewById(R.id.artist_heading);
		    	View lineView = trackInfoView.findViewById(R.id.artist_line);
		    	textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
		    	if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
		    		if (headingView != null)
		    			headingView.setVisibility(View.VISIBLE);
		    		if (lineView != null)
		    			lineView.setVisibility(View.VISIBLE);
		    		if (textView != null) {
		    			textView.setText(trackInfoArtist);
		    			textView.setVisibility(View.VISIBLE);
		    		}
		    	} else {
		    		if (headingView != null)
		    			headingView.setVisibility(View.GONE);
		    		if (lineView != null)
		    			lineView.setVisibility(View.GONE);
		    		if (textView != null)
		    			textView.setVisibility(View.GONE);
		    	}
		    	headingView = trackInfoView.findViewById(R.id.album_heading);
		    	lineView = trackInfoView.findViewById(R.id.album_line);
		    	textView = (TextView)trackInfoView.findViewById(R.id.album_text);
		    	if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
		    		if (headingView != null)
		    			headingView.setVisibility(View.VISIBLE);
		    		if (lineView != null)
		    			lineView.setVisibility(View.VISIBLE);
		    		if (textView != null) {
		    			textView.setText(trackInfoAlbum);
		    			textView.setVisibility(View.VISIBLE);
		    		}
		    	} else {
		    		if (headingView != null)
		    			headingView.setVisibility(View.GONE);
		    		if (lineView != null)
		    			lineView.setVisibility(View.GONE);
		    		if (textView != null)
		    			textView.setVisibility(View.GONE);
		    	}
		    	headingView = trackInfoView.findViewById(R.id.year_heading);
		    	lineView = trackInfoView.findViewById(R.id.year_line);
		    	textView = (TextView)trackInfoView.findViewById(R.id.year_text);
		    	if (trackInfoYear != null && trackInfoYear.length() > 0) {
		    		if (headingView != null)
		    			headingView.setVisibility(View.VISIBLE);
		    		if (lineView != null)
		    			lineView.setVisibility(View.VISIBLE);
		    		if (textView != null) {
		    			textView.setText(trackInfoYear);
		    			textView.setVisibility(View.VISIBLE);
		    		}
		    	} else {
		    		if (headingView != null)
		    			headingView.setVisibility(View.GONE);
		    		if (lineView != null)
		    			lineView.setVisibility(View.GONE);
		    		if (textView != null)
		    			textView.setVisibility(View.GONE);
		    	}
		    	headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
		    	lineView = trackInfoView.findViewById(R.id.shoutcast_line);
		    	textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
		    	if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
		    		if (headingView != null)
		    			headingView.setVisibility(View.VISIBLE);
		    		if (lineView != null)
		    			lineView.setVisibility(View.VISIBLE);
		    		if (textView != null) {
		    			textView.setText(trackInfoShoutcast);
		    			textView.setVisibility(View.VISIBLE);
		    		}
		    	} else {
		    		if (headingView != null)
		    			headingView.setVisibility(View.GONE);
		    		if (lineView != null)
		    			lineView.setVisibility(View.GONE);
		    		if (textView != null)
		    			textView.setVisibility(View.GONE);
		    	}
		    	headingView = trackInfoView.findViewById(R.id.description_heading);
		    	lineView = trackInfoView.findViewById(R.id.description_line);
		    	textView = (TextView)trackInfoView.findViewById(R.id.description_text);
		    	if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
		    		if (headingView != null)
		    			headingView.setVisibility(View.VISIBLE);
		    		if (lineView != null)
		    			lineView.setVisibility(View.VISIBLE);
		    		if (textView != null) {
		    			textView.setText(trackInfoDescription);
		    			textView.setVisibility(View.VISIBLE);
		    			// The saved scroll offset is applied after layout through post, since
		    			// scrolling before the text is laid out would have no effect.
		    			final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
		    		if (headingView != null)
		    			headingView.setVisibility(View.GONE);
		    		if (lineView != null)
		    			lineView.setVisibility(View.GONE);
		    		if (textView != null)
		    			textView.setVisibility(View.GONE);
		    	}
		    	break;
	    	}	    	
	    	break;
	    	
	    // Starts fetching info for the stored item: live streams through AudioDownloader, assets
	    // through AssetMetadataTask and other files through TrackInfoLoader, each reporting to a
	    // callback that opens dialog 2.
	    case 3:
	    	final AudioItem item = gettingTrackInfo;
		    if (item != null) {
		    	if (item.type.isLiveStream()) {
		    		final String uri = item.uri;
		    		// A stream whose last fetch failed is not fetched again; it goes straight to
		    		// showTrackInfo with an empty result.
		    		if (isNewStatus(uri)) {
						gettingTrackInfo = item;
		    			ICallback<DownloadResult> callback =
		    					new ICallback<DownloadResult>() {
							@Override
							public void handleResult(DownloadResult result) {
								// A null result records the uri as failed, so the next info
								// request for it skips the download.
								if (result == null)
									lastBadHtml = item.uri;
								showTrackInfo(item, result);
							}
						};
		    			AudioDownloader downloader = new AudioDownloader(callback);
		    			infoTask = downloader;
		    			downloader.execute(new String[]{uri});
			    		
			    	} else {
			    		showTrackInfo(item, DownloadResult.empty());
			    	}
		    	} else {
					gettingTrackInfo = item;
					ICallback<DownloadResult> callback =
							new ICallback<DownloadResult>() {
								/**
								 * A file's tags fill artist, album and year; a file has no stream
								 * status to show.
								 */
								@Override
								public void handleResult(DownloadResult result) {
									// A null result is treated as empty, so the dialog still opens
									// with title and description.
									DownloadResult tags = (result == null) ? DownloadResult.empty() : result;
									removeDialog(3);
									removeDialog(2);
									infoTask = null;
									gettingTrackInfo = null;
									trackInfoTitle = item.title;
									trackInfoArtist = tags.getArtist();
									trackInfoAlbum = tags.getAlbum();
									trackInfoYear = tags.getYear();
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							};
		    			// Asset items are opened from the app's assets, prefixed with the playlist
		    			// folder when one is set: folder "music" and uri "a.mp3" open
		    			// "music/a.mp3".
		    			if (item.isAsset()) {
		    				AssetMetadataTask assetTask = new AssetMetadataTask(callback);
		    			  	infoTask = assetTask;
								try {
									String file = item.uri;
		    						String audioFolder = (currentPlaylist != null) ? currentPlaylist.folder : null;
		    						if (audioFolder != null && !"".equals(audioFolder))
		    							file = audioFolder + "/" + file;
									AssetFileDescriptor fd =
											getAssets().openFd(file);
									assetTask.execute(new AssetFileDescriptor[]{fd});
								} catch (IOException e) {
									e.printStackTrace();
					    			infoTask = null;
									gettingTrackInfo = null;
							    	if (handler != null)
							    		handler.post(new Runnable() {
							        		@Override
							        		public void run() {
							        			removeDialog(3);
							        			showTrackInfo(item, DownloadResult.empty());
							    		}
							    	});
								}
		    			} else {
		    				TrackInfoLoader loader = new TrackInfoLoader(callback);
		    		  		infoTask = loader;
		    		  		loader.execute(new String[]{item.uri});
		    		  	}
		    	}
		    } else {
		    	if (handler != null)
		    		handler.post(new Runnable() {
		        		@Override
		        		public void run() {
		        			removeDialog(3);
		    			}
		    		});
		    }
	    	break;
	    }
	}
	 
	    @Override
	    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	        switch (requestCode) {
	        case 1:
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
	        		setAsSound(pendingTrackIndex, SOUND_TYPE_RINGTONE);                
	            break;
	        case 2:
	        	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
	        		setAsSound(pendingTrackIndex, SOUND_TYPE_NOTIFICATION);
	        	break;
	        case 3:
	        	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
	        		setAsSound(pendingTrackIndex, SOUND_TYPE_ALARM);    
	            break;
	        default:
	        	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	        	break;
	        }
	    	pendingSoundType = -1;
	    	pendingTrackIndex = -1;
	    }

	   @Override
	    public void onBackPressed() {
	    	super.onBackPressed();
	    }

	    @Override
	    public  Object onRetainCustomNonConfigurationInstance() {
	    	resumedFromRetain = true;
	    	return super.onRetainCustomNonConfigurationInstance();
		}
	    
	    /**
	     * First step of setting a sound on devices that need write-settings access: confirms with
	     * the user, then opens the system screen for this app with request code 50, which
	     * onActivityResult handles.
	     */
	    private void requestWriteSettingsPermission(int soundType,
	    		int trackIndex) {
	    	pendingSoundType = soundType;
	    	pendingTrackIndex = trackIndex;
	    	showConfirmDialog(getString(R.string.write_settings_permission_request), 
	    			new DialogInterface.OnClickListener() {
	            		@Override
	            		public void onClick(DialogInterface dialog, int which) {
	            			switch (which) {
	            			case DialogInterface.BUTTON_POSITIVE:
	            				Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
	            				// The data uri names this app's package, so the settings screen
	            				// opens for it.
	            				intent.setData(Uri.parse("package:com.mivorio.lagubrazil.mcmenassi.offline.studioone"));
	            				startActivityForResult(intent, 50);
	            				break;
	                		default:
	                			pendingSoundType = -1;
	                			pendingTrackIndex = -1;
		            			break;
	                		}
	        			}
					}, 
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingSoundType = -1;
							pendingTrackIndex = -1;
						}
					});
	    }
	    
	    /**
	     * The same click listener serves both buttons and tells them apart by the which argument;
	     * the cancel listener covers back presses and outside taps.
	     */
	    private void showConfirmDialog(String message,
	    		DialogInterface.OnClickListener handler,
	    		DialogInterface.OnCancelListener cancelHandler) {
	        new AlertDialog.Builder(this)
	        .setMessage(message)
	        .setPositiveButton(android.R.string.ok, handler)
	        .setNegativeButton(android.R.string.cancel, handler)
	        .setOnCancelListener(cancelHandler)
	        .create()
	        .show();
	    }
	    
		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		    if (requestCode == 50) {
		    	if (canWriteSettings()) {
		    		if (pendingSoundType != -1 && pendingTrackIndex != -1)
		    			requestSetAs(pendingSoundType, pendingTrackIndex);
		    	} else {
		    		pendingSoundType = -1;
		    		pendingTrackIndex = -1;
		    	}
		    }
			super.onActivityResult(requestCode, resultCode, data);
		}
		
	    @Override
	    protected boolean getHandleCustomWindowColor() {
	    	return false;
	    }
	    
	    @Override
	    protected void onUserLeaveHint() {
		}
	    
	    @Override
	    protected void setContentView() {
			setContentView(R.layout.audio_main);
		}
	    
	    @Override
	    protected String getActivityTypeForAnalytics() {
	    	return "Audio";
	    }
	    
	    @Override
	    protected String getActivityTitleForAnalytics() {
	    	return getString(R.string.Audio322759_activity_title);
	    }
	   /**
	    * Below Android M no runtime check exists, so writing settings is treated as allowed.
	    */
	   private boolean canWriteSettings() {
		   return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			   ? true : Settings.System.canWrite(this);
	    }

	   /**
	    * False only when the telephony service reports no phone type; a missing TelephonyManager
	    * counts as able to set.
	    */
	   private boolean canSetRingtone() {
		   boolean canSet;
	        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
	        if (tm != null) {
	            switch (tm.getPhoneType()) {
                case TelephonyManager.PHONE_TYPE_NONE:
	                canSet = false;
	                break;
	                
	            default:
	                canSet = true;
	                break;
	            }
	        } else
	        	canSet = true;
	        return canSet;
	    }

	// Reconciles the cache states of the playlist's tracks with the files on disk and the player.
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set by the cache connection before execute; the task reads the playlist and both
		 * services through it.
		 */
		Audio322759 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			// Without a playlist or cache service nothing is checked and the result is false.
			Playlist playlist = activity.currentPlaylist;
			boolean changed = false;
			if (playlist != null && activity.audioCacheService != null) {
				// Storage availability and the auto-download setting are read once for the whole
				// pass.
				boolean storageReady = CachePrefs.isStorageAvailable();
				boolean autoDownloadEnabled = CachePrefs.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// With a bound player service, cache states are also matched to what is
					// playing; only the service's current item on this same playlist counts as
					// current.
					boolean samePlaylist = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
					// For another playlist the comparison item is AudioItem.empty(), so isCurrent
					// is not used to mark any row as playing.
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.currentPlaylist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.currentPlaylist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							// A track marked cached whose file is missing, or whose storage is
							// unavailable, is marked not downloaded; a DOWNLOADED status without
							// the cached flag is confirmed if the file exists and reset to NONE if
							// not.
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									if (!(storageReady && activity.isCachedFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setDownloaded(uri, false);
										changed = true;
									}
								} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									if (storageReady && activity.isCachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
									}
									changed = true;
								}
								CacheItem.Status status = cacheItem.status;
								// With auto-download on, a QUEUED cacheable, non-live track is
								// queued again; a PLAYING or STREAMING status on a track that is
								// not the current one is set to STOPPED.
								if (autoDownloadEnabled && status == CacheItem.Status.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream()) {
										activity.audioCacheService.enqueue(item.uri);
									}
								} else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
										&& (!samePlaylist || !isCurrent)) {
									activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
									changed = true;
								}
							}
							// The current track's status follows the player: STREAMING or PLAYING
							// while playing, PAUSED when paused, and unchanged when stopped.
							if (samePlaylist && isCurrent) {
								AudioCacheService service;
								CacheItem.Status newStatus;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										service = activity.audioCacheService;
										newStatus = CacheItem.Status.STREAMING;
									} else {
										service = activity.audioCacheService;
										newStatus = CacheItem.Status.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									service = activity.audioCacheService;
									newStatus = CacheItem.Status.PAUSED;
								}
								service.setStatus(uri, newStatus);
								changed = true;
							}
						}
					}
				} else {
					// Without the player service only the file checks run; a consistent track is
					// skipped and every other track with a cache entry counts as a change.
					int count = activity.currentPlaylist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.currentPlaylist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									if (storageReady && activity.isCachedFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setDownloaded(uri, false);
								} else {
									if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
										continue;
									}
									if (storageReady && activity.isCachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.currentPlaylist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			// The flag is returned boxed because the task is a raw AsyncTask, whose result type is
			// Object.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	}
