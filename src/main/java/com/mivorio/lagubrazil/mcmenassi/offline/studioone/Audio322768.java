/*
 * Shows one playlist as a track list with transport controls and drives two bound services:
 * AudioService plays the audio and AudioCacheService downloads tracks. onCreate either builds the
 * playlist straight from resource arrays or asks the Audio322768_PlaylistManager service to load
 * or expand it. In that case the result comes back as a local broadcast to
 * PlaylistManagerReceiver, which installs the playlist, hands it to the playback service and
 * refreshes the RecyclerView. onStart binds both services and registers three local receivers, and
 * onStop saves, cancels the cache sync, unbinds and unregisters. Broadcasts from the playback
 * service update the seek bar, title, play/pause buttons and the blinking time view. Shuffle and
 * repeat modes are persisted in SharedPreferences and read back through getShuffleMode and
 * getRepeatMode, so the stored value is the source of truth for both.
 */
package com.mivorio.lagubrazil.mcmenassi.offline.studioone;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

public class Audio322768 extends MivorioActivity
		implements View.OnClickListener, TrackListAdapter.OnItemClickListener, TrackListAdapter.OnItemContextMenuListener {
	/**
	 * Shared by every instance; isParentReachable asks it whether the "material" parent activity
	 * can be reached.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * -1 means not yet resolved; onCreate fills it once from AppInfo.getNameResId, and the share
	 * actions use it for the fallback "listening to <app name>" text.
	 */
	int appNameResId = -1;
	/**
	 * Track whose info is currently being fetched.
	 */
	AudioItem trackInfoItem;
	/**
	 * Task fetching track info.
	 */
	ShuffleTask trackInfoTask;
	/**
	 * Uri of the last track whose info lookup found nothing, so it is not tried again.
	 */
	volatile String lastBadHtml;

	/**
	 * Computed in onCreate by Playlist.isExpandable and kept across recreation in the instance
	 * state. It decides whether onStop saves the playlist through the manager service and whether
	 * onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;

	/**
	 * When true and no autoPlayTrack is set, the first service connection or refreshPlaylistView
	 * plays track 0 and then clears the flag, so it fires at most once; onCreate resets it to
	 * false.
	 */
	private boolean playOnStart;

	/**
	 * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Both are created in onCreate; playTrack, updatePlayback and the receivers call
	 * recyclerView.getAdapter() directly, so they rely on onCreate having run first.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh menu item, non-null only when refreshPending was true when the options menu was
	 * built; startProgress and stopProgress expand and collapse its action view.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a progress request made before the refresh menu item existed; onCreateOptionsMenu
	 * replays it through startProgress once the item is found.
	 */
	private boolean progressPending;
	/**
	 * Whether the refresh item stays in the options menu; onCreate sets it for expandable
	 * playlists and it survives recreation via the saved state.
	 */
	private boolean refreshPending;
	/**
	 * Together with pendingTrackIndex this holds a ringtone/notification/alarm request (codes 1 to
	 * 3) while permission dialogs or the system settings screen are open; -1 in either means
	 * nothing is pending.
	 */
	private int pendingRequestCode;
	private int pendingTrackIndex;
	private Playlist playlist;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType;
	private AudioCacheApi cacheApi;

	/**
	 * Views below are looked up lazily with findViewById and cached; onStop nulls trackTitleView
	 * and seekBar, and playTrack nulls trackTitleView, so the next use looks them up again.
	 */
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView totalTimeView;
	private TextView blinkingView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * A single Toast is reused so a new message replaces the one on screen instead of queuing
	 * behind it.
	 */
	private Toast toast;
	/**
	 * Both colors start equal and are only meaningful after applyTheme runs at the end of onCreate
	 * or from onToolbarSwatchReady.
	 */
	private int activeColor;
	private int inactiveColor;
	/**
	 * Last text given to setTrackTitle; it is saved in the instance state and compared against the
	 * no_track string to decide whether a real title is showing.
	 */
	private String statusText;
	/**
	 * serviceBound is true once onServiceConnected ran; serviceBinding is true from bindService
	 * until onStop, so onStart never issues a second bind while one is in flight.
	 */
	private boolean serviceBound;
	private boolean serviceBinding;
	/**
	 * These flags all start true; they control which context menu entries onCreateItemContextMenu
	 * adds and whether onContextItemSelected acts on them.
	 */
	private boolean ringtoneAllowed;
	private boolean notificationAllowed;
	private boolean alarmAllowed;
	private boolean shareAllowed;
	private boolean shareMenuVisible;
	private int toolbarColor;
	/**
	 * Toggled on every blinker tick to alternate the current time view between visible and
	 * invisible.
	 */
	private boolean blinkOn;
	/**
	 * Created in the constructor, so it posts to the thread that builds the activity; dialog work
	 * from background task callbacks is posted through it.
	 */
	private final Handler handler;
	private int lastRotation;
	/**
	 * Track index taken from the launch intent extra "AutoPlayTrack" on a fresh start; -1 means
	 * none. It is consumed once, by either onServiceConnected or refreshPlaylistView, whichever
	 * sees playlist and service first.
	 */
	private int autoPlayTrack;
	private ServiceConnection playbackConnection;
	private ServiceConnection cacheConnection;
	private boolean cacheServiceBound;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Runs the runnable built in the constructor; it is started while the service is paused on
	 * this playlist and stopped by stopBlinking.
	 */
	private TextBlinker blinker;
	/**
	 * Set in onCreate; onStart and onStop use it to register and unregister the three receivers
	 * below.
	 */
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private Runnable progressRunnable;
	/**
	 * Inflated by onCreateDialog(2) and filled by onPrepareDialog(2); onSaveInstanceState reads
	 * its scroll position.
	 */
	private View trackInfoView;
	/**
	 * These hold the text shown in the track info dialog (id 2). They are saved in
	 * onSaveInstanceState and restored in onCreate, so the dialog can be rebuilt after recreation;
	 * trackInfoShowing is cleared when the dialog is dismissed.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean trackInfoShowing;
	/**
	 * Started each time the cache service connects and cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;


	/**
	 * Sets defaults and builds the service connections, blinker and progress callbacks; it runs
	 * before onCreate, so none of the callbacks can assume views exist and each looks them up or
	 * checks for null.
	 */
	public Audio322768() {
		this.retainingInstance = false;
		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
		this.playerType = PlayerType.STREAM;
		this.toast = null;
		this.activeColor = -536870913;
		this.inactiveColor = -536870913;
		this.serviceBound = false;
		this.serviceBinding = false;
		this.ringtoneAllowed = true;
		this.notificationAllowed = true;
		this.alarmAllowed = true;
		this.shareAllowed = true;
		this.shareMenuVisible = true;
		this.blinkOn = false;
		this.handler = new Handler();
		this.lastRotation = -1;
		this.autoPlayTrack = -1;
		this.playbackConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName className,
												 IBinder service) {
				// The binder hands over the service through serviceRef; the checks below allow for
				// audioService being null.
				audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
				serviceBound = true;
				// Runs before the playlist is adopted, so the seek bar, title and buttons first
				// reflect whatever the service is already doing.
				updatePlayback();
				// A service paused on this playlist gets the blinking time display back, matching
				// what AudioServiceReceiver does on a Paused broadcast.
				if (audioService != null && isPlayingCurrentPlaylist()) {
					if (audioService.getState() == AudioService.State.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
				if (playlist != null && audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					// If the service already holds a non-empty list that isSamePlaylist reports as
					// ours, the activity adopts the service's instance so its current index and
					// order win; if the service list is null or empty, ours is handed over. A
					// non-empty service list for some other playlist is left alone.
					if (servicePlaylist != null && servicePlaylist.size() != 0) {
						if (playlist.isSamePlaylist(servicePlaylist)) {
							playlist = servicePlaylist;
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(servicePlaylist);
							}
						}
					} else {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
					}

					// autoPlayTrack takes precedence over playOnStart; both are cleared after use
					// so a later reconnect does not restart playback.
					if (autoPlayTrack >= 0) {
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						playOnStart = false;
					} else if (playOnStart) {
						playTrack(0);
						playOnStart = false;
					}
				}

				// Icons are drawn from the persisted modes, not from the service's playlist.
				setShuffleIcon(Audio322768.this.getShuffleMode());
				setRepeatIcon(Audio322768.this.getRepeatMode());
			}

			@Override
			public final void onServiceDisconnected(ComponentName className) {
				// Only the flag is cleared; audioService keeps its last reference until onDestroy.
				serviceBound = false;
			}
		};
		this.cacheConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName className,
												 IBinder service) {
				// The cache service is told which cache file to use and to load its data before
				// the sync task starts, because the task reads audioCacheService and would skip
				// its work while that field is null.
				audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
				cacheServiceBound = true;
				audioCacheService.switchTo("audio_cache.dat");
				audioCacheService.requestLoad("Audio322768_cache.dat");
				cacheSyncTask = new CacheSyncTask();
				cacheSyncTask.activity = Audio322768.this;
				cacheSyncTask.execute();
			}

			@Override
			public final void onServiceDisconnected(ComponentName className) {
				cacheServiceBound = false;
				cacheApi = null;
			}
		};
		// Each tick flips the current time view between visible (0) and invisible (4); blinkOn
		// records which state comes next.
		this.blinker = new TextBlinker(new Runnable() {
			@Override
			public final void run() {
				if (blinkingView != null) {
					blinkingView.setVisibility(blinkOn ? 0 : 4);
					blinkOn = !blinkOn;
				}
			}
		});
		// Refreshes the seek bar and current time once per second. It re-posts itself only while
		// the service reports isPlaying, so after a pause or stop the ticks end without an
		// explicit cancel. A position of -1 shows "0:00".
		this.progressRunnable = new Runnable() {
			@Override
			public final void run() {
				if (audioService != null) {
					if (seekBar != null) {
						int position = audioService.getCurrentPosition();
						if (position != -1) {
							seekBar.setProgress(position);
							Audio322768.this.setCurrentTime(TimeFormatter.format(position));
						} else {
							seekBar.setProgress(position);
							Audio322768.this.setCurrentTime("0:00");
						}

						if (audioService.isPlaying()) {
							seekBar.postDelayed(this, 1000L);
						}
					}

				}
			}
		};
	}

	/**
	 * Builds the share text for a track. Example: title "Song", artist "A", no album, year "1999"
	 * gives "Song (A, 1999)"; with only album "Live" and year "2001" it gives "Song (Live, 2001)".
	 * A remote item also gets " " and its URI appended. An empty title falls back to the bare URI
	 * with no metadata. Every result goes through the listening_to format string.
	 */
	private String buildTrackText(AudioItem item) {
		String track = "";
		if (item != null) {
			String audioFileName = item.title;
			if (audioFileName != null && audioFileName.length() > 0) {
				String artistName = item.artist;
				String albumName = item.album;
				String year = item.year;
				boolean validArtistName = false;
				if (artistName != null && artistName.length() > 0) {
					validArtistName = true;
				}

				boolean validAlbumName = false;
				if (albumName != null && albumName.length() > 0) {
					validAlbumName = true;
				}

				boolean validYear = false;
				if (year != null && year.length() > 0) {
					validYear = true;
				}

				boolean isRemoteItem = false;
				if (validArtistName || validAlbumName || validYear) {
					audioFileName = audioFileName + " (";
					if (validArtistName) {
						audioFileName = audioFileName + artistName;
						if (validAlbumName) {
							audioFileName = audioFileName + ", " + albumName;
						}

						if (validYear) {
							audioFileName = audioFileName + ", " + year;
						}
					} else if (validAlbumName) {
						audioFileName = audioFileName + albumName;
						if (validYear) {
							audioFileName = audioFileName + ", " + year;
						}
					} else if (validYear) {
						audioFileName = audioFileName + year;
					}

					audioFileName = audioFileName + ")";
				}

				// The URI is appended only on the titled path; the untitled branch below already
				// uses the URI as the whole text.
				isRemoteItem = item.isRemote();
				if (isRemoteItem) {
					if (audioFileName.length() > 0) {
						audioFileName = audioFileName + " ";
					}

					audioFileName = audioFileName + item.uri;
				}

				track = audioFileName;
			} else {
				audioFileName = item.uri;
				if (audioFileName != null && audioFileName.length() > 0) {
					track = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, track);
	}

	/**
	 * Stores the request first, so the permission callback and onActivityResult can resume it.
	 * With WRITE_EXTERNAL_STORAGE granted (0), it runs setAsSound at once and clears the pending
	 * state. Otherwise it asks for the permission, after a rationale dialog when Android suggests
	 * one, and returns with the request still pending. Request codes 1, 2 and 3 map to sound types
	 * 1, 2 and 4, the values getSoundTypeName accepts.
	 */
	private void requestSetSound(int requestCode, int pendingTrackIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = pendingTrackIndex;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								// -2 is the negative button and -1 the positive one; asking with
								// the stored code makes onRequestPermissionsResult route the
								// answer to the same sound type.
								switch (which) {
									case -2:
										Audio322768.this.pendingRequestCode = -1;
										Audio322768.this.pendingTrackIndex = -1;
										return;
									case -1:
										ActivityCompat.requestPermissions(Audio322768.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio322768.this.pendingRequestCode);
										return;
									default:
										Audio322768.this.pendingRequestCode = -1;
										Audio322768.this.pendingTrackIndex = -1;
								}
							}
						}
						, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								Audio322768.this.pendingRequestCode = -1;
								Audio322768.this.pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			}
			// Leaves pendingRequestCode and pendingTrackIndex set for onRequestPermissionsResult,
			// which clears them.
			return;
		}

		switch (requestCode) {
			case 1:
				this.setAsSound(pendingTrackIndex, 1);
				break;
			case 2:
				this.setAsSound(pendingTrackIndex, 2);
				break;
			case 3:
				this.setAsSound(pendingTrackIndex, 4);
		}

		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist if it is no older than
	 * maxAge milliseconds. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
	 * PlaylistManagerReceiver; the latter triggers a full expand.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322768.PlaylistManager.action.LOAD",
				null, this, Audio322768_PlaylistManager.class);
		intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.FILENAME",
				"Audio322768_playlist.json");
		intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(intent);
	}

	/**
	 * Called from task callbacks as well as the UI thread. It clears the task and item at once,
	 * then does the dialog work on the handler. A result that is null, or the same object
	 * DownloadResult.empty() returns, gives the title only. Any other result adds the stream's
	 * song title under the track title, plus status, listener counts and bitrate, each on its own
	 * line.
	 */
	private void showTrackInfo(final AudioItem info, final DownloadResult result) {
		this.trackInfoTask = null;
		this.trackInfoItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					// Removing both dialogs forces onCreateDialog(2) to inflate a fresh view;
					// onPrepareDialog then fills it from the fields set here.
					Audio322768.this.removeDialog(3);
					Audio322768.this.removeDialog(2);
					String shoutcast;
					if (result != null && result != DownloadResult.empty()) {
						String line = System.getProperty("line.separator");
						Audio322768.this.trackInfoTitle = result.getSongTitle().length() > 0 ? info.title + line + line + result.getSongTitle() : info.title;
						String status = Audio322768.this.getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						String current = Audio322768.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)});
						String peak = Audio322768.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(result.peakListeners)});
						String max = Audio322768.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(result.maxListeners)});
						shoutcast = Audio322768.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(result.bitrate)});
						shoutcast = status + line + current + line + peak + line + max + line + shoutcast;
					} else {
						Audio322768.this.trackInfoTitle = info.title;
						shoutcast = "";
					}

					Audio322768.this.trackInfoShoutcast = shoutcast;
					// Artist, album and year are blanked so onPrepareDialog hides those sections;
					// only the shoutcast and description sections can show.
					Audio322768.this.trackInfoArtist = "";
					Audio322768.this.trackInfoAlbum = "";
					Audio322768.this.trackInfoYear = "";
					Audio322768.this.trackInfoDescription = info.description;
					Audio322768.this.trackInfoScrollY = 0;
					Audio322768.this.trackInfoShowing = true;
					Audio322768.this.showDialog(2);
					Audio322768.this.isNewHtml(info.uri);
				}
			});
		}

	}

	/**
	 * SEQUENTIAL resets the drawable and tints it with the inactive color. SHUFFLE keeps the
	 * current drawable and tints it with the active color. Any other mode resets it to inactive
	 * and returns early.
	 */
	private void setShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int colorForShuffle;
			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					colorForShuffle = this.inactiveColor;
					break;
				case SHUFFLE:
					colorForShuffle = this.activeColor;
					break;
				default:
					button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			button.setColorFilter(colorForShuffle, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the activity's playlist, then to the service's playlist, then persists
	 * it and shows the message. The service list is shuffled only when we have no playlist or
	 * hasSameOrder reports the orders differ. When the service holds the same instance, which
	 * onServiceConnected can arrange, it was already shuffled on the first step and is not
	 * shuffled again.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}

		Playlist svcPlaylist = null;
		if (this.audioService != null) {
			svcPlaylist = this.audioService.getPlaylist();
		}

		if (svcPlaylist != null) {
			svcPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !svcPlaylist.hasSameOrder(this.playlist) : true)) {
				svcPlaylist.shuffle();
			}
		}

		this.setShuffleIcon(mode);
		SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Saved under "PLAYLIST_MODE", which getShuffleMode reads back; commit writes
				// synchronously so a read straight after sees the value.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one drawable; OFF, ALL_TRACKS and any other mode use the plain
	 * repeat drawable. The final tint is the active color for ONE_TRACK and ALL_TRACKS and the
	 * inactive color otherwise.
	 */
	private void setRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			int col;
			switch (mode) {
				case OFF:
					repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					col = this.inactiveColor;
					break;
				case ONE_TRACK:
					repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					col = this.activeColor;
					break;
				case ALL_TRACKS:
					repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					col = this.activeColor;
					break;
				default:
					repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			repeatView.setColorFilter(col, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Updates the service first, then the local playlist, icon and stored "REPEAT_MODE" value.
	 * Menu callers pass a null message, so only the toolbar button path shows a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(mode);
		}

		if (this.playlist != null) {
			this.playlist.repeatMode = mode;
		}

		this.setRepeatIcon(mode);
		SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			this.showToast(message);
		}
	}

	/**
	 * Negative positions, such as a RecyclerView row with no adapter position, are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position >= 0) {
			this.playTrack(position);
			Audio322768.getEventName();
			this.getActivityTitleForAnalytics();
		}
	}

	/**
	 * One listener serves both buttons; callers tell them apart by the which argument (-1
	 * positive, -2 negative).
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		(new AlertDialog.Builder(this)).setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Pause is shown only while playing and the service holds this activity's playlist; in every
	 * other case play is shown instead, so exactly one of the two is visible.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean controlsVisible =
				playing && isPlayingCurrentPlaylist();
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}

		if (this.playButton != null) {
			if (controlsVisible) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}

		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			if (controlsVisible) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio322768_activity_title);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * True only for a non-null URI different from lastBadHtml; a null URI counts as not new, so no
	 * lookup starts for it.
	 */
	private boolean isNewHtml(String uri) {
		return uri != null && !uri.equals(this.lastBadHtml);
	}

	/**
	 * False without a bound cache service or with a null or empty name; otherwise checks the file
	 * at the path the service reports.
	 */
	private boolean cachedFileExists(String fileName) {
		return this.audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(this.audioCacheService.getFilePath(fileName)).exists();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// 50 is the request code requestWriteSettings uses for the system write-settings screen.
		// On return, a granted permission continues the pending request into the storage
		// permission step. A refusal drops the request.
		if (requestCode == 50) {
			if (this.isPermissionSet()) {
				if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
					this.requestSetSound(this.pendingRequestCode, this.pendingTrackIndex);
				}
			} else {
				this.pendingRequestCode = -1;
				this.pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Stores the pending request, explains the need and, on the positive button, opens
	 * MANAGE_WRITE_SETTINGS for this package with request code 50, which onActivityResult picks
	 * up.
	 */
	private void requestWriteSettings(int requestCode, int pendingTrackIndex) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = pendingTrackIndex;
		this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case -2:
								Audio322768.this.pendingRequestCode = -1;
								Audio322768.this.pendingTrackIndex = -1;
								return;
							case -1:
								android.content.Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
								intent.setData(Uri.parse("package:com.mivorio.lagubrazil.mcmenassi.offline.studioone"));
								Audio322768.this.startActivityForResult(intent, 50);
								return;
							default:
								Audio322768.this.pendingRequestCode = -1;
								Audio322768.this.pendingTrackIndex = -1;
						}
					}
				}
				, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Audio322768.this.pendingRequestCode = -1;
						Audio322768.this.pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Before API 23 there is no runtime check for writing system settings, so the method returns
	 * true there.
	 */
	private  boolean isPermissionSet() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= 23) {
			canWrite = Settings.System.canWrite(this);
		}

		return canWrite;
	}

	/**
	 * Null or empty text shows nothing; otherwise the shared toast's text is replaced and shown
	 * again.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (this.toast != null) {
				this.toast.setText(text);
				this.toast.show();
			}
		}

	}

	/**
	 * Returns false only when a TelephonyManager exists and reports phone type 0
	 * (PHONE_TYPE_NONE); with no manager the device is treated as having a phone. setAsSound and
	 * the context menu use it to block setting a ringtone.
	 */
	private  boolean hasPhoneType() {
		boolean result = true;
		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
		if (telephonyManager != null) {
			int phoneType = telephonyManager.getPhoneType();
			if (phoneType == 0) {
				result = false;
			}
		}

		return result;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * -1 means no toolbar color was supplied, so the controls background is left as is;
	 * headerColor goes on to applyTheme, where -1 means derive the color from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int headerColor) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout controlsLayout = (LinearLayout) this.findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(this.toolbarColor);
			}
		}

		this.applyTheme(headerColor);
	}

	/**
	 * Picks the active color from the argument or, when it is -1, from the toolbar theme's
	 * foreground color; if that theme attribute is missing, the previous activeColor stays. The
	 * inactive color is derived from the same theme and the active color. Shuffle and repeat are
	 * tinted inactive here; setShuffleIcon and setRepeatIcon later re-tint them for the current
	 * mode.
	 */
	private void applyTheme(int activeColor) {
		if (activeColor == -1) {
			int themeId = ThemeUtils.getAttrResourceId(this, com.mivorio.lagubrazil.mcmenassi.offline.studioone.R.attr.toolbar_theme);
			if (themeId != 0) {
				activeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemeAttributes(this, themeId));
				this.activeColor = activeColor;
			}
		} else {
			this.activeColor = activeColor;
		}

		this.inactiveColor = this.activeColor;

		int backgroundAttr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (backgroundAttr != 0) {
			this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeAttributes(this, backgroundAttr), this.activeColor);
		}

		ImageView controlsView = (ImageView) Audio322768.this.findViewById(R.id.play);
		if (controlsView != null) {
			controlsView.setColorFilter(this.activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		controlsView = (ImageView) Audio322768.this.findViewById(R.id.pause);
		if (controlsView != null) {
			controlsView.setColorFilter(this.activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) Audio322768.this.findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.activeColor);
		}

		textView = (TextView) Audio322768.this.findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.activeColor);
		}

		controlsView = (ImageView) Audio322768.this.findViewById(R.id.prev);
		if (controlsView != null) {
			controlsView.setColorFilter(this.activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		controlsView = (ImageView) Audio322768.this.findViewById(R.id.next);
		if (controlsView != null) {
			controlsView.setColorFilter(this.activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}

		controlsView = (ImageView) Audio322768.this.findViewById(R.id.indicator_shuffle);
		if (controlsView != null) {
			controlsView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		controlsView = (ImageView) Audio322768.this.findViewById(R.id.indicator_repeat);
		if (controlsView != null) {
			controlsView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) this.findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(this.activeColor);
		}

	}

	/**
	 * Checks in order that storage is mounted, a playlist exists, the index is valid and the track
	 * is not a live stream, and that a ringtone request has a phone. Each failure shows a long
	 * toast and stops. On success SetRingtoneService gets the item, the playlist folder and the
	 * sound type.
	 */
	private void setAsSound(int trackIndex, int audioType) {
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (this.playlist == null) {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}

			AudioItem selectedItem = null;
			if (this.playlist.isValidIndex(trackIndex)) {
				selectedItem = this.playlist.getItem(trackIndex);
			}

			if (selectedItem == null) {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}

			if (selectedItem.type.isLiveStream()) {
				Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getSoundTypeName(audioType)}), Toast.LENGTH_LONG).show();
				return;
			}

			if (!this.hasPhoneType() && audioType == 1) {
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				return;
			}

			Intent intent = new Intent(this, SetRingtoneService.class);
			intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.SetRingtoneService.AUDIO_ITEM", selectedItem);
			intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
			intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.SetRingtoneService.RINGTONE_TYPE", audioType);
			this.startService(intent);
		} else {
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getSoundTypeName(audioType)}), Toast.LENGTH_LONG).show();
		}

	}

	private void setTotalTime(String timeStr) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) this.findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeStr);
		}
	}

	/**
	 * The index is set on the playlist even when nothing can be played, and the item is looked up
	 * through the adapter, so the index is a list position. With a service present it hands over
	 * the playlist and sends a PLAY intent with TRACK_INDEX. If not yet bound it also binds, so
	 * onServiceConnected refreshes the UI; otherwise updatePlayback does it now.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.TRACK_INDEX", index);
				startService(intent);
				// Dropping the cached title view makes the next setTrackTitle look it up again.
				trackTitleView = null;
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlayback();
				}
			}

		}
	}

	/**
	 * Items from onCreateItemContextMenu carry the track index as item id and the action as group
	 * id. Groups 1 to 4 are ringtone, notification, alarm and share, and MENU_GROUP_TRACK_INFO
	 * opens the info dialog. Groups 11 to 19 cover download, queue, cancel, play, pause, stop,
	 * rewind and delete. An item id of -1 or an unknown group goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			int groupId = item.getGroupId();
			if (groupId != MENU_GROUP_TRACK_INFO) {
				Intent intent = null;
				boolean actionHandled = false;
				switch (groupId) {
					// Sound requests take two steps: without write-settings permission the system
					// settings screen comes first, and onActivityResult resumes the request; with
					// it, requestSetSound handles the storage permission.
					case 1:
						if (this.ringtoneAllowed) {
							if (this.isPermissionSet()) {
								this.requestSetSound(1, trackIndex);
							} else {
								this.requestWriteSettings(1, trackIndex);
							}

							return true;
						}
						break;
					case 2:
						if (this.notificationAllowed) {
							if (this.isPermissionSet()) {
								this.requestSetSound(2, trackIndex);
							} else {
								this.requestWriteSettings(2, trackIndex);
							}

							return true;
						}
						break;
					case 3:
						if (this.alarmAllowed) {
							if (this.isPermissionSet()) {
								this.requestSetSound(3, trackIndex);
							} else {
								this.requestWriteSettings(3, trackIndex);
							}

							return true;
						}
						break;
					// Shares the buildTrackText result as plain text; a missing playlist or item
					// shows an error toast and nothing is started.
					case 4:
						if (this.shareAllowed) {
							if (this.playlist != null) {
								AudioItem info = this.playlist.getItem(trackIndex);
								if (info != null) {
									String shareText = this.buildTrackText(info);
									if (shareText.length() == 0) {
										shareText = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameResId));
									}

									intent = new Intent("android.intent.action.SEND");
									intent.setType("text/plain");
									intent.putExtra("android.intent.extra.TEXT", shareText);
								} else {
									Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}

							if (intent != null) {
								this.startActivity(intent);
								return true;
							}
						}
						break;
					// Download with autoplay. A PLAY intent for AudioService, naming this track,
					// playlist and manager prefix, is wrapped in a PendingIntent and given to the
					// cache service as the autoplay action. A second PendingIntent, carrying the
					// manager's load intent for the saved playlist JSON, rides in the PLAY intent.
					// Each PendingIntent gets a fresh IdGenerator request code so it is not merged
					// with an earlier one. A bound cache service is called directly; otherwise a
					// DOWNLOAD intent starts it.
					case 11: {
						if (this.playlist == null) {
							break;
						}
						AudioItem info = this.playlist.getItem(trackIndex);
						if (info != null && info.isCacheable() && !info.type.isLiveStream()) {
							int autoPlayRequestCode = IdGenerator.next();
							Playlist currentPlaylist = this.playlist;
							String autoPlayTitle = info.title;
							intent = new Intent("com.mivorio.lagubrazil.mcmenassi.offline.studioone.audio.action.PLAY", null, this, AudioService.class);
							intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null) {
								intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.PLAYLIST_ID", currentPlaylist.id);
							}

							intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.PLAYLIST_MANAGER_PREFIX", Audio322768_PlaylistManager.getActionPrefix());
							if (autoPlayTitle != null && !autoPlayTitle.isEmpty()) {
								intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.TITLE", autoPlayTitle);
							}

							Intent loadIntent = Audio322768_PlaylistManager.createLoadIntent(this, "Audio322768_playlist.json");
							intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							PendingIntent autoPlayIntent = PendingIntent.getService(this, autoPlayRequestCode, intent, 0);
							if (autoPlayIntent != null) {
								if (this.audioCacheService != null) {
									this.audioCacheService.download(info.uri, false, true, autoPlayIntent);
									break;
								}
								Intent downloadIntent = new Intent("com.mivorio.lagubrazil.mcmenassi.offline.studioone.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.FROM_URI", info.uri);
								downloadIntent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.AUTOPLAY_INTENT", autoPlayIntent);
								this.startService(downloadIntent);
								break;
							}

							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						return true;
					}
					// Queues a download without autoplay, only for cacheable, non-live tracks;
					// direct call when bound, DOWNLOAD intent with AUTOPLAY false otherwise.
					case 12: {
						if (this.playlist == null) {
							return true;
						}
						AudioItem info = this.playlist.getItem(trackIndex);
						if (info != null && info.isCacheable() && !info.type.isLiveStream()) {
							if (this.audioCacheService != null) {
								this.audioCacheService.enqueue(info.uri);
							} else {
								intent = new Intent("com.mivorio.lagubrazil.mcmenassi.offline.studioone.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.FROM_URI", info.uri);
								intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.AUTOPLAY", false);
								this.startService(intent);
							}

							return true;
						}
						return true;
					}
					// Cancelling needs the bound cache service; without it the request is quietly
					// dropped.
					case 13: {
						if (this.playlist == null || this.audioCacheService == null) {
							return true;
						}
						AudioItem info = this.playlist.getItem(trackIndex);
						if (info == null) {
							return true;
						}
						this.audioCacheService.cancelDownload(info.uri);
						return true;
					}
					case 14:
						this.playTrack(trackIndex);
						break;
					case 15:
						this.playTrack(trackIndex);
						break;
					// Pause and stop act only when the track is the current one of the service's
					// playlist and that playlist is ours; for any other track the item is consumed
					// with no effect.
					case 16:
						if (this.audioService != null && this.playlist != null) {
							boolean isCurrentTrack = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex);
							if (isCurrentTrack) {
								this.audioService.startPosition = 0;
								this.audioService.setAutoPlay(false);
								Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
								this.startService(pauseIntent);
								return true;
							}
						}
						return true;
					case 17:
						if (this.audioService != null && this.playlist != null) {
							boolean isCurrentTrack = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex);
							if (isCurrentTrack) {
								this.audioService.startPosition = 0;
								this.audioService.setAutoPlay(false);
								Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
								this.startService(stopIntent);
								return true;
							}
						}
						return true;
					// Rewind: for the current track it seeks playback to 0 and resets the cached
					// resume position. For other tracks it resets only that stored position, which
					// needs the cache service. The list is redrawn so rows showing positions
					// update.
					case 18:
						if (this.audioService != null && this.playlist != null) {
							if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(trackIndex)) {
								this.audioService.startPosition = 0;
								this.audioService.setAutoPlay(false);
								this.audioService.seekTo(0);
								if (this.audioCacheService != null) {
									this.audioCacheService.setPosition(this.playlist.getItemUri(trackIndex), 0);
								}
								actionHandled = true;
							} else if (this.audioCacheService != null) {
								this.audioCacheService.setPosition(this.playlist.getItemUri(trackIndex), 0);
								actionHandled = true;
							}

							if (actionHandled) {
								RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
									return true;
								}
							}
						}
						return true;
					case 19: {
						if (this.playlist == null) {
							return true;
						}

						AudioItem info = this.playlist.getItem(trackIndex);
						if (info != null) {
							if (this.audioCacheService != null) {
								this.audioCacheService.delete(info.uri);
							} else {
								intent = new Intent("com.mivorio.lagubrazil.mcmenassi.offline.studioone.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.FROM_URI", info.uri);
								this.startService(intent);
							}

							return true;
						}
						return true;
					}
					default:
						return super.onContextItemSelected(item);
				}

				// Reached only by the cases that break out of the switch; all of them then count
				// as handled.
				Audio322768.getEventName();
				this.getActivityTitleForAnalytics();
				return true;
			} else {
				// Track info: the item is stored and the progress dialog (3) shown;
				// onPrepareDialog(3) starts the actual lookup. A null playlist or item still
				// consumes the selection.
				if (this.playlist != null) {
					AudioItem info = this.playlist.getItem(trackIndex);
					if (info != null) {
						info.type.isLiveStream();
						this.trackInfoItem = info;
						this.showDialog(3);
					}
				}

				return true;
			}
		} else {
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Routes the control-bar buttons. Play, pause and stop need a service. Previous and next go to
	 * the service when it holds this playlist; otherwise they only move the local cursor and
	 * redraw the list. Shuffle toggles and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF
	 * again.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int id = view.getId();
		if (id == R.id.play) {
			if (this.audioService == null) {
				return;
			} else {
				// Play hands over our playlist and resumes at its current index, or 0 without a
				// playlist, with startPosition reset to 0.
				this.audioService.setPlaylist(this.playlist);
				this.audioService.startPosition = 0;
				Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
				int trackIndex;
				if (this.playlist != null) {
					trackIndex = this.playlist.getCurrentIndex();
				} else {
					trackIndex = 0;
				}

				intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.PLAYER_TYPE", 0);
				this.startService(intent);
				Audio322768.getEventName();
				this.getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (this.audioService == null) {
				return;
			} else {
				Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
				this.startService(pauseIntent);
			}
		} else if (id == R.id.stop) {
			if (this.audioService != null) {
				Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
				this.startService(stopIntent);
			}
		} else {
			if (id == R.id.prev) {
				// isPlayingCurrentPlaylist returning true guarantees audioService is non-null for
				// the intent below.
				if (this.isPlayingCurrentPlaylist()) {
					Intent prevIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
					this.startService(prevIntent);
				} else if (this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (this.isPlayingCurrentPlaylist()) {
					Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
					this.startService(nextIntent);
				} else if (this.playlist != null) {
					this.playlist.next(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else {
				if (id == R.id.indicator_shuffle) {
					if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
								this.getString(R.string.audio_shuffle_is_on));
					} else {
						this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
								this.getString(R.string.audio_shuffle_is_off));
					}

					return;
				}

				if (id == R.id.indicator_repeat) {
					Playlist.RepeatMode repeatMode = this.getRepeatMode();
					switch (repeatMode) {
						case OFF:
							this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
									this.getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
									this.getString(R.string.repeating_all_songs));
							return;
						case ALL_TRACKS:
							this.setRepeatMode(Playlist.RepeatMode.OFF,
									this.getString(R.string.repeat_is_off));
							return;
						default:
							return;
					}
				}
			}
		}
	}

	/**
	 * Accepts only 1, 2 and 4 (ringtone, notification, alarm); anything else throws
	 * IllegalArgumentException, so callers must map request codes 1 to 3 onto these values first.
	 */
	private String getSoundTypeName(int soundType) {
		int stringId;
		switch (soundType) {
			case 1:
				stringId = R.string.ringtone;
				break;
			case 2:
				stringId = R.string.notification_sound;
				break;
			case 4:
				stringId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}

		return this.getString(stringId);
	}

	/**
	 * statusText is stored even when the view is missing, so the text survives into
	 * onSaveInstanceState.
	 */
	private void setTrackTitle(String title) {
		this.statusText = title;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
		}

		if (this.trackTitleView != null) {
			this.trackTitleView.setText(title);
		}

	}

	/**
	 * The current time view is also the view the blinker toggles, which is why it is cached as
	 * blinkingView.
	 */
	private void setCurrentTime(String timeStr) {
		if (blinkingView == null) {
			blinkingView = (TextView) this.findViewById(R.id.time_current);
		}
		if (blinkingView != null) {
			blinkingView.setText(timeStr);
		}
	}

	/**
	 * Installs an empty playlist built for the fixed asset path as the manager's current playlist.
	 * It then asks the manager to fill it from the track resource arrays and save the result to
	 * the JSON file. The refresh spinner runs until a PLAYLIST_EXPANDED or ERROR_EXPANDING
	 * broadcast stops it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322768.PlaylistManager.action.EXPAND",
				null, this.getApplicationContext(), Audio322768_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Audio322768/playlist_804284_647135_322768";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = this.getShuffleMode();
		builder.repeatMode = this.getRepeatMode();
		builder.ownerClassName = this.getClass().getName();
		Audio322768_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio322768_track_files);
		intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio322768_track_titles);
		intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio322768_track_descriptions);
		intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio322768_track_types);
		intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.FILENAME",
				"Audio322768_playlist.json");
		intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		this.startService(intent);
		this.startProgress();
	}

	/**
	 * Creates the adapter the first time and later only swaps its playlist, then scrolls to the
	 * "listIndex" row savePosition stored. Auto-play follows: autoPlayTrack, then playOnStart
	 * (track 0). A track starts only when the service is stopped, or paused on a different
	 * playlist, so a paused track of this list is not restarted. Both requests are cleared after
	 * the check.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio322768));
		} else {
			TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = this.getPreferences(0);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		if (playlist != null && audioService != null) {
			boolean isCurrent;
			if (autoPlayTrack >= 0) {
				isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else if (!playOnStart) {
				return;
			} else {
				isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
					playTrack(0);
				}
			}

			playOnStart = false;
		}

	}

	/**
	 * A named preferences file holding the shuffle and repeat modes, separate from
	 * getPreferences(0), which savePosition uses for the list position.
	 */
	private SharedPreferences getPrefs() {
		return this.getSharedPreferences("com.mivorio.lagubrazil.mcmenassi.offline.studioone.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The stored "REPEAT_MODE" name wins, defaulting to OFF; the playlist, then the service, are
	 * consulted only when no preferences object is available. valueOf throws if the stored string
	 * is not a constant name.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = this.getPrefs();
		Playlist.RepeatMode mode = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
		return mode != null ? mode : (this.playlist != null ? this.playlist.repeatMode : (this.audioService != null ? this.audioService.getRepeatMode() : Playlist.RepeatMode.OFF));
	}

	/**
	 * Same order as getRepeatMode, with "PLAYLIST_MODE" defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = this.getPrefs();
		Playlist.ShuffleMode mode = prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
		return mode != null ? mode : (this.playlist != null ? this.playlist.shuffleMode : (this.audioService != null ? this.audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL));
	}

	/**
	 * Keeps share as an always-visible action only when shareMenuVisible; keeps refresh only when
	 * refreshPending. The refresh item is captured here so a spinner requested earlier through
	 * progressPending can start now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		MenuItem shareItem;
		if (this.shareMenuVisible) {
			shareItem = menu.findItem(R.id.share);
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

		if (this.refreshPending) {
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.progressPending) {
				this.startProgress();
			}
		} else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels an unfinished info lookup so its callback does not show a dialog on a finished
	 * activity, and drops the service reference.
	 */
	@Override
	protected void onDestroy() {
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}

		this.trackInfoItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				// Scrolls only when the service holds this playlist and a current track exists;
				// otherwise a toast says there is none.
				if (this.isPlayingCurrentPlaylist() && this.playlist.getCurrentIndex() != -1) {
					this.layoutManager.scrollToPosition(this.playlist.getCurrentIndex());
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
			case R.id.refresh:
				// Refresh saves the scroll row first so refreshPlaylistView can restore it after
				// the expanded playlist arrives.
				this.savePosition();
				this.expandPlaylist();
				Audio322768.getEventName();
				this.getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.share: {
				String shareText = "";
				// Share prefers the service's now-playing text when it is prepared, skipping the
				// no_track placeholder, and appends the URI of remote items. Otherwise it builds
				// text from the playlist's current item, and as a last resort uses the app name.
				if (this.audioService != null && this.audioService.isPrepared()) {
					String nowPlaying = this.audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
						shareText = this.getString(R.string.listening_to, new Object[]{nowPlaying});
					}

					AudioItem currentItem = this.audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (shareText.length() > 0) {
							shareText = shareText + " ";
						}

						shareText = shareText + currentItem.uri;
					}
				} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					shareText = this.buildTrackText(this.playlist.getCurrentItem());
				}

				if (shareText.length() == 0) {
					shareText = this.getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.appNameResId)});
				}

				Intent shareIntent = new Intent("android.intent.action.SEND");
				shareIntent.setType("text/plain");
				shareIntent.putExtra("android.intent.extra.TEXT", shareText);
				this.startActivity(shareIntent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
				// The shuffle items change the mode but report handled false, so the superclass
				// also receives the selection.
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if (this.audioService != null) {
					Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					this.startService(stopIntent);
				}

				handled = true;
				break;
			default:
				handled = false;
				break;
		}

		if (!handled) {
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stores the scroll row, player state and current track on every pause, so
		// refreshPlaylistView can restore the row later.
		this.savePosition();
		this.retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog d) {
		super.onPrepareDialog(id, d);
		// Dialog 2 fills each section from the trackInfo fields; an empty section hides its
		// heading, divider and text together so no blank headings remain.
		if (id == 2) {
			if (this.trackInfoShowing && this.trackInfoView != null) {
				TextView titleTextView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					String titleText = this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle :
							this.getString(R.string.track_has_no_title);
					titleTextView.setText(titleText);
				}

				View view = this.trackInfoView.findViewById(R.id.artist_heading);
				View lineView = this.trackInfoView.findViewById(R.id.artist_line);
				TextView textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(this.trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				view = this.trackInfoView.findViewById(R.id.album_heading);
				lineView = this.trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(this.trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				view = this.trackInfoView.findViewById(R.id.year_heading);
				lineView = this.trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(this.trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				view = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(this.trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				view = this.trackInfoView.findViewById(R.id.description_heading);
				lineView = this.trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (view != null) {
						view.setVisibility(View.VISIBLE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}

					if (textView != null) {
						textView.setText(this.trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posting the scroll waits for layout, so the saved trackInfoScrollY
							// is applied after the text has its final height.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (view != null) {
						view.setVisibility(View.GONE);
					}

					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}

					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Dialog 3 starts the lookup. Live streams use AudioDownloader unless the URI already
			// failed; bundled assets use AssetMetadataTask on a file descriptor; other items use
			// TrackInfoLoader. Every path ends in showing dialog 2 with whatever was found.
			final AudioItem itemBeingLoaded = this.trackInfoItem;
			if (itemBeingLoaded != null) {
				if (itemBeingLoaded.type.isLiveStream()) {
					// A URI that failed before skips the network and shows the title only.
					if (this.isNewHtml(itemBeingLoaded.uri)) {
						this.trackInfoItem = itemBeingLoaded;
						AudioDownloader task = new AudioDownloader(new ICallback<DownloadResult>() {
							public final void handleResult(final DownloadResult result) {
								if (result != null) {
									Audio322768.this.showTrackInfo(itemBeingLoaded, result);
								} else {
									// A null result records the URI in lastBadHtml, so the next
									// request for it goes straight to the title-only dialog.
									Audio322768.this.lastBadHtml = itemBeingLoaded.uri;
									Audio322768.this.showTrackInfo(itemBeingLoaded, DownloadResult.empty());
								}

							}
						});
						this.trackInfoTask = task;
						task.execute(new String[]{itemBeingLoaded.uri});
					} else {
						Audio322768.this.showTrackInfo(itemBeingLoaded, DownloadResult.empty());
					}
				} else {
					this.trackInfoItem = itemBeingLoaded;
					ICallback<DownloadResult> callback = new ICallback<DownloadResult>() {
						public final void handleResult(DownloadResult result) {
							// This callback expects a non-null result, because it reads the song
							// title at once.
							if (result.getSongTitle().length() > 0) {
								String newLine = System.getProperty("line.separator");
								trackInfoTitle = itemBeingLoaded.title + newLine + newLine + result.getSongTitle();
							} else {
								trackInfoTitle = itemBeingLoaded.title;
							}

							trackInfoArtist = result.getArtist();
							trackInfoAlbum = result.getAlbum();
							trackInfoYear = result.getYear();
							trackInfoShoutcast = "";
							trackInfoDescription = itemBeingLoaded.description;
							trackInfoScrollY = 0;
							trackInfoShowing = true;
							// Both dialogs are removed before dialog 2 is shown, so it is
							// recreated with a freshly inflated view for the new data.
							Audio322768.this.removeDialog(3);
							Audio322768.this.removeDialog(2);
							trackInfoItem = null;
							Audio322768.this.trackInfoTask = null;
							Audio322768.this.showDialog(2);
						}
					};
					if (itemBeingLoaded.isAsset()) {
						AssetMetadataTask assetTask = new AssetMetadataTask(callback);
						this.trackInfoTask = assetTask;

						try {
							String assetPath = itemBeingLoaded.uri;
							// Assets live under the playlist's folder when one is set, for example
							// folder "music" and URI "a.mp3" open "music/a.mp3".
							String audioFolder = (this.playlist != null) ? this.playlist.folder : null;
							if (audioFolder != null && !"".equals(audioFolder)) {
								assetPath = audioFolder + "/" + assetPath;
							}

							assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
						} catch (IOException e) {
							e.printStackTrace();
							this.trackInfoTask = null;
							this.trackInfoItem = null;
							if (this.handler != null) {
								this.handler.post(new Runnable() {
									@Override
									public final void run() {
										Audio322768.this.removeDialog(3);
										if (Audio322768.this.handler != null) {
											Audio322768.this.showTrackInfo(itemBeingLoaded, DownloadResult.empty());
										}

									}
								});
							}
						}
					} else {
						TrackInfoLoader task = new TrackInfoLoader(callback);
						this.trackInfoTask = task;
						task.execute(new String[]{itemBeingLoaded.uri});
					}
				}
			} else {
				// No item means nothing is being fetched, for example after recreation with the
				// info already loaded; the progress dialog is swapped for dialog 2 built from the
				// stored fields, posted to run after this prepare call returns.
				if (this.handler != null) {
					this.handler.post(new Runnable() {
						@Override
						public final void run() {
							Audio322768.this.removeDialog(3);
							if (Audio322768.this.handler != null) {
								Audio322768.this.showDialog(2);
							}

						}
					});
				}

			}
		}
	}

	/**
	 * Checks the shuffle and repeat submenu entries that match the persisted modes; any repeat
	 * mode other than ONE_TRACK or ALL_TRACKS checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu sm = shuffleMenuItem.getSubMenu();
			if (sm != null) {
				MenuItem checkedItem = sm.findItem(
						this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on
				);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		shuffleMenuItem = menu.findItem(R.id.repeat_mode);
		if (shuffleMenuItem != null) {
			SubMenu sm = shuffleMenuItem.getSubMenu();
			if (sm != null) {
				int menuItemId;
				switch (this.getRepeatMode()) {
					case ONE_TRACK:
						menuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuItemId = R.id.repeat_mode_all;
						break;
					default:
						menuItemId = R.id.repeat_mode_off;
				}

				shuffleMenuItem = sm.findItem(menuItemId);
				if (shuffleMenuItem != null) {
					shuffleMenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Grant result 0 is PERMISSION_GRANTED. Codes 1, 2 and 3 become sound types 1, 2 and 4. The
	 * pending request is cleared for every code, granted or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == 0) {
					this.setAsSound(this.pendingTrackIndex, 1);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == 0) {
					this.setAsSound(this.pendingTrackIndex, 2);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == 0) {
					this.setAsSound(this.pendingTrackIndex, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For expandable playlists a return to the activity refreshes ads and re-fetches the
		// playlist. A stored EXPANDED status triggers a new expand, and SAVED a load of the saved
		// file if it is under 24 hours old (86400000 ms).
		if (this.playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio322768_PlaylistManager.getStoredStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				this.loadPlaylist(86400000L);
			}
		}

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
	public Object onRetainCustomNonConfigurationInstance() {
		// Recorded so the activity knows a configuration change is keeping it; onPause resets it.
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves an in-flight lookup item so onCreate can mark the fetch as pending. It captures the
	 * info dialog's current scroll offset, and keeps the dialog text, spinner flags, expandability
	 * and status title.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
		}

		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.trackInfoShowing);
		if (this.trackInfoShowing && this.trackInfoView != null) {
			View view = this.trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				this.trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
		outState.putBoolean("NeedRefreshAction", this.refreshPending);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Binds the playback service unless a bind is done or in flight, and binds the cache service
	 * on every start, since onStop always unbinds it. Each receiver is registered only when its
	 * field is null, and onStop unregisters it and nulls the field, keeping the two balanced.
	 * updatePlayback runs last so the UI reflects the service as soon as it is known.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		if (!this.serviceBound && !this.serviceBinding) {
			this.serviceBinding = true;
			Intent intent = new Intent("com.mivorio.lagubrazil.mcmenassi.offline.studioone.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.PLAYER_TYPE", 0);
			// Flag 1 is BIND_AUTO_CREATE, so binding creates the service if it is not running.
			this.bindService(intent, this.playbackConnection, 1);
		}
		this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);

		if (this.audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.lagubrazil.mcmenassi.offline.studioone.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.lagubrazil.mcmenassi.offline.studioone.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.lagubrazil.mcmenassi.offline.studioone.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.lagubrazil.mcmenassi.offline.studioone.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.lagubrazil.mcmenassi.offline.studioone.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = Audio322768.this.new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
			}
		}

		if (this.setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.lagubrazil.mcmenassi.offline.studioone.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.lagubrazil.mcmenassi.offline.studioone.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.setRingtoneReceiver = Audio322768.this.new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
			}
		}

		if (this.playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322768.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322768.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322768.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322768.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322768.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.playlistManagerReceiver = Audio322768.this.new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
			}
		}

		this.updatePlayback();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The playlist is saved only when the manager service is not already saving or expanding,
		// so two writes of the JSON file never overlap.
		if (this.playlistExpandable && !Audio322768_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylistToDisk();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// A completed bind is undone, and so is one still in flight, which has serviceBound false.
		if (this.serviceBound || this.serviceBinding) {
			this.unbindService(this.playbackConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}
		if (this.cacheServiceBound) {
			this.unbindService(this.cacheConnection);
			this.cacheServiceBound = false;
		}

		if (this.audioServiceReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.setRingtoneReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}

		if (this.playlistManagerReceiver != null) {
			this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		// Cached views are dropped and the spinner stopped; onStart and later calls look the views
		// up again.
		this.trackTitleView = null;
		this.seekBar = null;
		this.stopProgress();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * With the refresh item present its action view is expanded now; otherwise the request is
	 * remembered in progressPending for onCreateOptionsMenu.
	 */
	private void startProgress() {
		if (this.refreshItem != null) {
			MenuItemCompat.expandActionView(this.refreshItem);
			this.progressPending = false;
		} else {
			this.progressPending = true;
		}

	}

	/**
	 * progressPending is cleared even without a menu item, so a stale request is not replayed
	 * later.
	 */
	private void stopProgress() {
		if (this.refreshItem != null) {
			MenuItemCompat.collapseActionView(this.refreshItem);
		}

		this.progressPending = false;
	}

	/**
	 * Order matters: the broadcast manager must exist before onStart registers receivers, and the
	 * RecyclerView before any playlist refresh. Saved state is restored before the playlist is
	 * requested, because it decides the load age. If the manager is already loading or expanding,
	 * the activity only waits for its broadcast. Otherwise expandable playlists are loaded and
	 * fixed ones are built directly from resource arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		this.setToolbarTitle(R.string.Audio322768_activity_title);
		ViewStub musicControls = (ViewStub) this.findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, which lets the inflated layout keep its own root id.
			musicControls.setInflatedId(-1);
			// If inflation yields nothing, the stub is hidden so no empty control area shows.
			if (musicControls.inflate() == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}

		ImageButton controlButton = (ImageButton) this.findViewById(R.id.prev);
		if (controlButton != null) {
			controlButton.setOnClickListener(this);
		}

		controlButton = (ImageButton) this.findViewById(R.id.next);
		if (controlButton != null) {
			controlButton.setOnClickListener(this);
		}

		controlButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
		if (controlButton != null) {
			controlButton.setOnClickListener(this);
		}

		controlButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
		if (controlButton != null) {
			controlButton.setOnClickListener(this);
		}

		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if (this.appNameResId == -1) {
			this.appNameResId = AppInfo.getNameResId(this);
		}

		boolean trackInfoFetchPending = false;
		if (savedInstanceState != null) {
			trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				trackInfoFetchPending = true;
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
				this.setTrackTitle(statusText);
			}

			this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent launchIntent = this.getIntent();
		// The auto-play extra is read only on a fresh start; after recreation it would otherwise
		// replay the same track.
		if (launchIntent != null && savedInstanceState == null) {
			this.autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
			launchIntent.getBooleanExtra("fromNotification", false);
		}
		this.playOnStart = false;

		if (Audio322768_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				// On a fresh start during a running load, expandability and the refresh item are
				// still computed; after recreation they come from the saved state.
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio322768_track_types, R.array.Audio322768_track_files);
				this.refreshPending = this.playlistExpandable;
			}

			if (Audio322768_PlaylistManager.isExpanding(this)) {
				this.startProgress();
			}
		} else {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio322768_track_types, R.array.Audio322768_track_files);
			if (this.playlistExpandable) {
				this.refreshPending = true;
				// 86400000 ms is 24 hours; a showing or pending track info dialog drops the limit
				// to 0.
				long maxAge = 86400000;
				if (this.trackInfoShowing || trackInfoFetchPending) {
					maxAge = 0;
				}

				this.loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Audio322768/playlist_804284_647135_322768";
				builder = builder.fromResources(this, R.array.Audio322768_track_files, R.array.Audio322768_track_titles,
						R.array.Audio322768_track_descriptions, R.array.Audio322768_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = this.getShuffleMode();
				builder.repeatMode = this.getRepeatMode();
				builder.ownerClassName = this.getClass().getName();
				this.playlist = builder.build();
				this.refreshPlaylistView();
			}
		}

		// 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust media volume on this
		// screen.
		this.setVolumeControlStream(3);
		AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.lastRotation = display.getRotation();
		}

		// -1 asks applyTheme to derive the active color from the toolbar theme;
		// onToolbarSwatchReady may later replace it.
		Audio322768.this.applyTheme(-1);

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			// Both the OK button and cancelling clear trackInfoShowing, so the dialog is not
			// rebuilt after the next recreation.
			case 2:
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = (new AlertDialog.Builder(this))
						.setTitle(R.string.track_info_dialog_title)
						.setView(this.trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								trackInfoShowing = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								trackInfoShowing = false;
							}
						})
						.create();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog aborts the running lookup and forgets the item;
				// with no task running the dialog is just dismissed by the framework.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}

					}
				});
				dialog = progressDialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	private void savePosition() {
		if (this.layoutManager != null) {
			// The first fully visible row is stored; -1, meaning no row is fully visible, is saved
			// as 0.
			int pos = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == -1) {
				pos = 0;
			}

			SharedPreferences prefs = this.getPreferences(0);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", pos);
					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.playerState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}

		}
	}

	/**
	 * True only when both the service and playlist exist and isSamePlaylist matches them; it means
	 * the service holds this list, not that audio is currently playing.
	 */
	private  boolean isPlayingCurrentPlaylist() {
		return this.audioService != null && this.playlist != null ? this.playlist.isSamePlaylist(this.audioService.getPlaylist()) : false;
	}

	private void savePlaylistToDisk() {
		Intent intent = new Intent("com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322768.PlaylistManager.action.SAVE",
				null, this, Audio322768_PlaylistManager.class);
		intent.putExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.FILENAME", "Audio322768_playlist.json");
		// The playlist is passed to the manager through its static current playlist before the
		// SAVE intent is sent, so it must be set first.
		Audio322768_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	/**
	 * Hands a newly loaded playlist to the audio service, keeping the service's current track when both lists match.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the service holds a list that neither matches this.playlist nor isSamePlaylist with
		// the new one, it returns without handing anything over, leaving the service on its own
		// list. The receiver sets this.playlist to newPlaylist before calling, so matches compares
		// against the new list. Otherwise the service's current track is carried over: its index
		// if it still points to the service's current item, else that item's position in the new
		// list, found by item, then by URI. The player state is copied too.
		if (this.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.logState();
				if (!servicePlaylist.matches(this.playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					int currentTrack = servicePlaylist.getCurrentIndex();
					if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), this.audioService.getCurrentItem())) {
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							currentTrack = newPlaylist.indexOf(currentItem);
							if (currentTrack == -1) {
								currentTrack = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentTrack = -1;
						}
					}

					// An index of -1 or one out of range leaves the new playlist's own current
					// index untouched.
					if (newPlaylist.isValidIndex(currentTrack)) {
						newPlaylist.setCurrentIndex(currentTrack);
					}
				}

				newPlaylist.playerState = this.audioService.getState();
			}

			this.audioService.setPlaylist(newPlaylist);
			this.audioService.startPosition = 0;
		}
	}

	/**
	 * The view is forced visible after stopping because the blinker may have left it hidden
	 * mid-blink.
	 */
	private void stopBlinking() {
		if (this.blinker != null && this.blinkingView != null) {
			this.blinker.stop();
			this.blinkingView.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Re-finds the seek bar each call. Without a service on this playlist it resets the bar,
	 * times, title and buttons and redraws the list. Otherwise it sets the bar's max to the
	 * duration and shows the position. It schedules a progress tick while playing and attaches the
	 * seek listener.
	 */
	private void updatePlayback() {
		this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				this.updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			seekBar.setEnabled(true);
			if (audioService.isPrepared()) {
				seekBar.setMax(audioService.getDuration());
				// The now-playing text replaces the title only when no real title is shown yet, so
				// an error or cleared title set by the receiver is not overwritten.
				if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				final int current = audioService.getCurrentPosition();
				String timeStr;
				if (current != -1) {
					seekBar.setProgress(current);
					timeStr = TimeFormatter.format(current);
				} else {
					seekBar.setProgress(0);
					timeStr = "0:00";
				}
				setCurrentTime(timeStr);
				final int total = audioService.getDuration();
				timeStr = total != -1 ? TimeFormatter.format(total) : "0:00";
				setTotalTime(timeStr);
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000L);
				}
			} else {
				seekBar.setProgress(0);
			}
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags seek, and only while the service holds this playlist; the
					// time label follows the drag either way.
					if (fromUser && audioService != null) {
						if (isPlayingCurrentPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.format(progress));
					}
				}

				@Override
				public final void onStartTrackingTouch(SeekBar seekBar) {}

				@Override
				public final void onStopTrackingTouch(SeekBar seekBar) {}
			});

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Built only for a valid index. Each entry uses the track index as item id and its action as
	 * group id, which onContextItemSelected decodes. The track info entry needs a non-null item,
	 * and the ringtone entry also needs a phone.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
		if (this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
			AudioItem trackItem = this.playlist.getItem(trackIndex);
			if (trackItem != null) {
				menu.setHeaderTitle(trackItem.title);
				menu.add(MENU_GROUP_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (this.ringtoneAllowed && this.hasPhoneType()) {
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}

			if (this.notificationAllowed) {
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}

			if (this.alarmAllowed) {
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (this.shareAllowed) {
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	static {
		enabled = true;
	}

	private static boolean enabled;
	/**
	 * Group id of the track info entry; it differs from the action groups 1 to 4 and 11 to 19 that
	 * onContextItemSelected switches on.
	 */
	private static final int MENU_GROUP_TRACK_INFO = 6;

	/**
	 * Reconciles the cache service's entries for this playlist with files on disk and with the
	 * live playback state. The activity field must be set before execute. doInBackground reports
	 * whether anything changed, and onPostExecute then redraws the list. Each loop checks
	 * isCancelled, so onStop's cancel ends the scan early.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio322768 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean resultChanged = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				boolean cacheAvailable = CachePrefs.isStorageAvailable();
				boolean queueEnabled = CachePrefs.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean isPlaylistSynced = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service holds another list, activeTrack is AudioItem.empty();
					// itemIsPlaying only counts below together with isPlaylistSynced.
					AudioItem activeTrack = isPlaylistSynced ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int index = 0; index < count && !this.isCancelled(); index++) {
						AudioItem track = activity.playlist.getItem(index);
						if (track != null) {
							String uri = track.uri;
							boolean itemIsPlaying = track.isSameAs(activeTrack);
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// An entry marked cached whose file is missing, or whose storage
								// is unavailable, is marked not downloaded. An entry with status
								// DOWNLOADED but not cached is marked cached if its file exists,
								// else reset to NONE.
								if (cacheItem.cached) {
									if (!(cacheAvailable && activity.cachedFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setDownloaded(uri, false);
										resultChanged = true;
									}
								} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									if (cacheAvailable && activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
									}
									resultChanged = true;
								}

								// The status is read from the entry fetched above, before any
								// setStatus in this pass. Queued tracks are re-enqueued when
								// auto-download is on. A PLAYING or STREAMING status on a track
								// that is not the service's current one becomes STOPPED.
								CacheItem.Status currItemStatus = cacheItem.status;
								if (queueEnabled && currItemStatus == CacheItem.Status.QUEUED) {
									if (track.isCacheable() && !track.type.isLiveStream()) {
										activity.audioCacheService.enqueue(track.uri);
									}
								} else if ((currItemStatus == CacheItem.Status.PLAYING || currItemStatus == CacheItem.Status.STREAMING)
										&& (!isPlaylistSynced || !itemIsPlaying)) {
									activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
									resultChanged = true;
								}
							}

							// The service's current track gets its live status: STREAMING or
							// PLAYING while playing, PAUSED while paused; any other state leaves
							// it unchanged.
							if (isPlaylistSynced && itemIsPlaying) {
								CacheItem.Status playbackStatus;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										playbackStatus = CacheItem.Status.STREAMING;
									} else {
										playbackStatus = CacheItem.Status.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									playbackStatus = CacheItem.Status.PAUSED;
								}

								activity.audioCacheService.setStatus(uri, playbackStatus);
								resultChanged = true;
							}
						}
					}
				} else {
					// Without a playback service only the file-existence checks run; no playback
					// statuses are touched.
					int count = activity.playlist.size();
					for (int index = 0; index < count && !this.isCancelled(); index++) {
						AudioItem track = activity.playlist.getItem(index);
						if (track != null) {
							String uri = track.uri;
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									if (cacheAvailable && activity.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setDownloaded(uri, false);
								} else {
									if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
										continue;
									}
									if (cacheAvailable && activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(uri, true);
									} else {
										activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
									}
								}
								resultChanged = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}

			return new Boolean(resultChanged);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * A cancelled task or an unchanged cache leaves the list as is.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!this.isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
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
	 * Ignores every broadcast while the service holds a different playlist. STATE_CHANGED maps
	 * each service state onto the seek bar, title, buttons and blinking, then redraws the list.
	 * POSITION_CHANGED moves the bar, NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows its
	 * message as the title; TRACK_CHANGED causes no update.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingCurrentPlaylist()) {
				if ("com.mivorio.lagubrazil.mcmenassi.offline.studioone.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.STATE");
					intent.getIntExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.PLAYER_TYPE", 0);
					switch (AudioService.State.valueOf(stateName)) {
						case Playing:
							Audio322768.this.updatePlayback();
							Audio322768.this.updatePlayPauseButtons(true);
							Audio322768.this.stopBlinking();
							break;
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							stopBlinking();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;
						case Paused:
							updatePlayPauseButtons(false);
							if (blinker != null) {
								blinker.start();
							}
							break;
						case Stopped:
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							updatePlayPauseButtons(false);
							stopBlinking();
							// On stop a real title is blanked, while the no_track placeholder is
							// kept as it is.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.lagubrazil.mcmenassi.offline.studioone.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int position = intent.getIntExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
				} else if ("com.mivorio.lagubrazil.mcmenassi.offline.studioone.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no_track placeholder. Non-empty text arriving while
					// the service is stopped and a real title shows is replaced by an empty title,
					// matching the Stopped branch above.
					if (nowPlayingText != null && nowPlayingText.length() != 0) {
						if (audioService != null
								&& audioService.getState() == AudioService.State.Stopped
								&& statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					} else {
						nowPlayingText = getString(R.string.no_track);
					}

					setTrackTitle(nowPlayingText);
				} else if (!"com.mivorio.lagubrazil.mcmenassi.offline.studioone.broadcast.TRACK_CHANGED".equals(action)
						&& "com.mivorio.lagubrazil.mcmenassi.offline.studioone.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra(
							"com.mivorio.lagubrazil.mcmenassi.offline.studioone.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}

			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.lagubrazil.mcmenassi.offline.studioone.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else {
				if ("com.mivorio.lagubrazil.mcmenassi.offline.studioone.SetRingtoneService.ERROR".equals(action)) {
				}
			}

		}
	}

	/**
	 * Reacts to the playlist manager. LOADED and EXPANDED install the new playlist with the
	 * persisted modes, sync it to the service and refresh the list and icons. LOADED also saves
	 * the playlist back to disk and updates playback. NOT_LOADED starts an expand, SAVED is
	 * ignored, and an ERROR_EXPANDING status stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		PlaylistManagerReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean isPlayingCurrentPlaylist;
			Playlist newPlaylist;
			if ("com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322768.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed against the old playlist before it is replaced: true when the service
				// has no playlist or holds ours, so the new instance is handed over only in those
				// cases.
				isPlayingCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				newPlaylist = Audio322768_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					setShuffleIcon(Audio322768.this.getShuffleMode());
					setRepeatIcon(Audio322768.this.getRepeatMode());
					savePlaylistToDisk();
					if (isPlayingCurrentPlaylist) {
						audioService.setPlaylist(Audio322768.this.playlist);
						audioService.startPosition = 0;
					}

					updatePlayback();
					// As in onServiceConnected, a service paused on this playlist restarts the
					// blinking time display.
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.State.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else {
				if ("com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322768.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
					expandPlaylist();
				} else if ("com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322768.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
					isPlayingCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
					Playlist.RepeatMode repeat = getRepeatMode();
					Playlist.ShuffleMode shuffle = getShuffleMode();
					newPlaylist = Audio322768_PlaylistManager.getCurrentPlaylist();
					if (newPlaylist != null) {
						playlist = newPlaylist;
						playlist.repeatMode = repeat;
						playlist.shuffleMode = shuffle;
						syncServicePlaylist(playlist);
						refreshPlaylistView();
						setShuffleIcon(Audio322768.this.getShuffleMode());
						setRepeatIcon(Audio322768.this.getRepeatMode());
						if (isPlayingCurrentPlaylist) {
							audioService.setPlaylist(Audio322768.this.playlist);
							audioService.startPosition = 0;
						}
					}
					// The spinner stops after any expand broadcast, even when the manager returned
					// no playlist.
					stopProgress();
				} else {
					if ("com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322768.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
						return;
					}
					if ("com.mivorio.lagubrazil.mcmenassi.offline.studioone.Audio322768.PlaylistManager.broadcast.ERROR".equals(action)) {
						String resultStr = intent.getStringExtra("com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.STATUS");
						if (resultStr != null) {
							PlaylistStatus result = PlaylistStatus.valueOf(resultStr);
							switch (result) {
								case ERROR_EXPANDING:
									stopProgress();
									break;
								case ERROR_LOADING:

								case ERROR_SAVING:
							}

						}
					}
				}
			}

		}
	}
}
