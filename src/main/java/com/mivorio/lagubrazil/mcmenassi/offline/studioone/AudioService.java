/*
 * Screens start the service with an action: onStartCommand turns it into play, pause, stop,
 * previous or next on the shared Playlist. The managers' hooks hand a loaded playlist to the
 * running instance from a worker thread. playCurrent gives each track a fresh MediaPlayer and
 * prepares it asynchronously, and onPrepared starts it. Each state change goes through setState,
 * which copies the state into the playlist and broadcasts it. While the state is Playing, setState
 * also keeps a once-a-second position broadcast going on the main looper.
 */
package com.mivorio.lagubrazil.mcmenassi.offline.studioone;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the playlist a screen hands it with a MediaPlayer: asset tracks from the playlist's asset
 * folder, the others from their URL. Screens send it commands with startService and follow it
 * through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing is set just before prepareAsync, and Playing after onPrepared or a resume. Paused
     * is only reached from Playing, and Stopped follows stop, fail or a missing current item.
     */
    public enum State { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.mivorio.lagubrazil.mcmenassi.offline.studioone.";
    /**
     * onStartCommand has no branch for ACTION_START, so starting the service with it only creates
     * the service.
     */
    public static final String ACTION_START = PREFIX + "audio.action.START";
    public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    public static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    /**
     * When this extra is absent, play receives -1, which means resume the paused track or play the
     * current one.
     */
    public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    /**
     * setState always sends 0 here.
     */
    public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    public static final String EXTRA_STATE = PREFIX + "extra.STATE";
    public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    /** The running instance, which the managers' hooks hand playlists to; main thread only. */
    private static AudioService running;

    /** Where the next track starts, in milliseconds; it goes back to 0 once a track has started. */
    public int startPosition;

    /**
     * Null until setPlaylist or handOn supplies one; most commands do nothing while it is null.
     */
    private Playlist playlist;
    private State state = State.Stopped;
    private boolean autoPlay;
    /**
     * True only between onPrepared and the next releasePlayer. getDuration, getCurrentPosition and
     * seekTo check it before touching the player.
     */
    private boolean prepared;
    private MediaPlayer player;
    private LocalBroadcastManager broadcastManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reschedules itself every second for as long as the state stays Playing. setState removes any
     * pending run, so only one chain is ever queued.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (state == State.Playing) {
                Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
                intent.putExtra(EXTRA_SEEK_POSITION, getCurrentPosition());
                broadcast(intent);
                handler.postDelayed(this, 1000L);
            }
        }
    };

    /** Called on a manager's worker thread when it has loaded a playlist from its file. */
    static void onPlaylistLoaded(Playlist playlist) {
        handOn(playlist);
    }

    /** Called on a manager's worker thread with the playlist it has just expanded. */
    static void onPlaylistExpanded(Playlist playlist) {
        handOn(playlist);
    }

    /** A running service that holds no playlist yet takes the manager's. */
    private static void handOn(final Playlist playlist) {
        // The hooks run on a worker thread, but running and playlist are read and written on the
        // main thread, so the hand-over is posted there.
        new Handler(Looper.getMainLooper()).post(() -> {
            // A playlist the service already holds is never replaced by a later load or expansion.
            if ((running != null) && (running.playlist == null)) {
                running.setPlaylist(playlist);
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // onDestroy clears this only when it still points to this instance, so a newer instance
        // keeps its own reference.
        running = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent == null) ? null : intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // The current track is replayed even when previous leaves the index where it was.
            if (playlist != null) {
                playlist.previous();
                playCurrent();
            }
        } else if (ACTION_NEXT.equals(action)) {
            // When next returns false, for example at the end with no repeat, nothing happens.
            if ((playlist != null) && playlist.next(Playlist.AdvanceMode.MANUAL)) {
                playCurrent();
            }
        }
        // If the process is killed, the system does not recreate the service until it is started
        // again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Releasing the player also removes its callbacks and sets prepared back to false.
        releasePlayer();
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    /**
     * Resumes a paused track when no other track is asked for; otherwise plays the track at the
     * index, or the current one, or the first in play order.
     */
    private void play(int index) {
        if ((playlist == null) || (playlist.size() == 0)) {
            return;
        }
        // For example, with the state Paused and index -1, the same player resumes from where it
        // stopped without a new prepare. An index for another track falls through and plays that
        // track from scratch.
        if ((state == State.Paused) && ((index < 0) || playlist.isCurrentIndex(index))) {
            player.start();
            setState(State.Playing);
            return;
        }
        // An out-of-range index with a current item set restarts the current track at
        // startPosition.
        if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
        } else if (playlist.getCurrentItem() == null) {
            playlist.next(Playlist.AdvanceMode.MANUAL);
        }
        playCurrent();
    }

    private void playCurrent() {
        // Each track gets a new player; releasing the old one first makes position queries return
        // -1 until the new track is prepared.
        releasePlayer();
        AudioItem item = (playlist == null) ? null : playlist.getCurrentItem();
        if (item == null) {
            setState(State.Stopped);
            return;
        }
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // For example, folder "songs" and uri "a.mp3" give "songs/a.mp3"; an empty folder
                // gives just "a.mp3".
                String path = playlist.folder.isEmpty() ? item.uri : playlist.folder + "/" + item.uri;
                // MediaPlayer lets the caller close the descriptor as soon as setDataSource
                // returns, so try-with-resources can close it here.
                try (AssetFileDescriptor fd = getAssets().openFd(path)) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else {
                player.setDataSource(item.uri);
            }
        } catch (IOException | RuntimeException e) {
            // A source that can't be set ends as Stopped, followed by an error broadcast naming
            // the track.
            fail(item);
            return;
        }
        // The state is set to Preparing before the text is read, because getNowPlayingText returns
        // "" while the state is Stopped.
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        setState(State.Preparing);
        Intent text = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        text.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcast(text);
        // Returns at once; onPrepared or onError follows when the player is ready or fails.
        player.prepareAsync();
    }

    private void pause() {
        // Only a playing track is paused; a command that arrives while Preparing is ignored.
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(State.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    /**
     * Stopping first releases the player and broadcasts Stopped before the error message goes out.
     */
    private void fail(AudioItem item) {
        stop();
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_unable_to_play, item.title));
        broadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // For example, startPosition 30000 seeks to 30 s. It is then reset, so the following
        // tracks start at 0.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        startPosition = 0;
        mp.start();
        setState(State.Playing);
    }

    /** At a track's end: ONE_TRACK plays it again, otherwise the next track plays, if any. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // ONE_TRACK replays the same item on a new player. Otherwise next(MANUAL) either moves to
        // another track or returns false, and the service stops.
        if (playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            playCurrent();
        } else if (playlist.next(Playlist.AdvanceMode.MANUAL)) {
            playCurrent();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // afterwards.
        fail(playlist.getCurrentItem());
        return true;
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // Copies the state into the playlist, so code holding the playlist sees the player's
            // state without a broadcast.
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        broadcast(intent);
        // The first position update comes one second after playback starts or resumes.
        handler.removeCallbacks(positionUpdater);
        if (newState == State.Playing) {
            handler.postDelayed(positionUpdater, 1000L);
        }
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** With auto-play on, a stopped service starts the playlist it is given. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // For example, with auto-play on and the state Stopped, a newly handed playlist starts
        // through play(-1). If the service is playing or paused, it only stores the playlist.
        if (autoPlay && (state == State.Stopped)) {
            play(-1);
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public State getState() {
        return state;
    }

    /** The loaded track's title, or "" when no track is loaded. */
    public String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        // A track that is still preparing already counts, so its title shows.
        return ((state == State.Stopped) || (item == null)) ? "" : item.title;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public AudioItem getCurrentItem() {
        return (playlist == null) ? null : playlist.getCurrentItem();
    }

    /** In milliseconds, or -1 when no track is prepared. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /** In milliseconds, or -1 when no track is prepared. */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    /** Playing a track from the web rather than from the app's assets. */
    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        // True for both URL and STREAM items, and only while playing: a paused remote track gives
        // false.
        return isPlaying() && (item != null) && item.isRemote();
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isPreparing() {
        return state == State.Preparing;
    }

    /** Playing or paused: a track is loaded. */
    public boolean isActive() {
        // Preparing is not counted, because the track has not started yet.
        return (state == State.Playing) || (state == State.Paused);
    }

    public void seekTo(int position) {
        if (prepared) {
            // The broadcast carries the requested position, not one read back from the player
            // after the seek.
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcast(intent);
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist these answer the defaults SEQUENTIAL and OFF.
        return (playlist == null) ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist == null) ? Playlist.RepeatMode.OFF : playlist.repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Does nothing without a playlist; the mode is read at the next track completion.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    /**
     * These getters give the action names that onStartCommand matches.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
