/*
 * Drives the playback service with start-service intents, the way the player screens do, against a
 * two-track playlist, and checks the state and now-playing broadcasts it sends as well as its
 * getters. Each test gets the service from AppHost, hands it the playlist and only then registers
 * a local receiver, so only broadcasts sent after setup are recorded. Each command and each
 * stretch of simulated playback time is followed by AppHost.settle() before anything is asserted.
 */
package com.mivorio.lagubrazil.mcmenassi.offline.studioone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The playback service with a two-track playlist, commanded as the screens do. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * States from each broadcast that carries EXTRA_STATE, kept in order of arrival.
     */
    private final List<String> states = new ArrayList<>();
    /**
     * Now-playing texts from each broadcast that has no state extra.
     */
    private final List<String> texts = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void startService() {
        AppHost.startServices();
        service = AppHost.service(AudioService.class, null);
        // Builds two items from parallel arrays matched by index: file names, titles, empty
        // descriptions and track types.
        playlist = new Playlist.PlaylistExpander("Audio322749/playlist", "Two tracks")
                .expand(new String[]{"track1.ogg", "track2.ogg"}, new String[]{"Track 1", "Track 2"},
                        new String[]{"", ""}, new String[]{"asset", "asset"})
                .build();
        service.setPlaylist(playlist);
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String state = intent.getStringExtra(AudioService.EXTRA_STATE);
                // A broadcast with a state counts as a state change. Any other broadcast is read
                // as a now-playing text change.
                if (state != null) {
                    states.add(state);
                } else {
                    texts.add(intent.getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT));
                }
            }
        }, filter);
    }

    /**
     * Sends one explicit intent to the service. A negative trackIndex adds no EXTRA_TRACK_INDEX,
     * as the pause, resume, next, previous and stop commands here show.
     */
    private void command(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        if (trackIndex >= 0) {
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
        }
        app.startService(intent);
        AppHost.settle();
    }

    private void playToTheEnd() {
        // Advances the main looper by 1000 ms, the duration read for a track below, so a playing
        // track reaches its end.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        AppHost.settle();
    }

    @Test
    public void playPauseResumeNextPreviousAndStop() {
        command(AudioService.ACTION_PLAY, 0);
        // Playing track 0 passes through Preparing before Playing and announces the first title
        // once.
        assertEquals(List.of("Preparing", "Playing"), states);
        assertEquals(List.of("Track 1"), texts);
        assertEquals(1000, service.getDuration());

        command(AudioService.ACTION_PAUSE, -1);
        command(AudioService.ACTION_PLAY, -1);
        // Resuming after a pause goes straight back to Playing, with no second Preparing.
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing"), states);

        command(AudioService.ACTION_NEXT, -1);
        assertEquals("Track 2", service.getNowPlayingText());
        command(AudioService.ACTION_PREVIOUS, -1);
        assertEquals("Track 1", service.getNowPlayingText());
        // Next and previous each announce their track, giving three texts in all.
        assertEquals(List.of("Track 1", "Track 2", "Track 1"), texts);

        command(AudioService.ACTION_STOP, -1);
        assertSame(AudioService.State.Stopped, service.getState());
        // Once stopped, the service reports -1 as its position.
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() {
        command(AudioService.ACTION_PLAY, 1);
        playToTheEnd();
        // With no repeat mode set, the end of the last track stops playback.
        assertSame(AudioService.State.Stopped, service.getState());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        command(AudioService.ACTION_PLAY, 1);
        playToTheEnd();
        // ONE_TRACK replays the same index instead of stopping.
        assertEquals(1, playlist.getCurrentIndex());
        assertSame(AudioService.State.Playing, service.getState());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        playToTheEnd();
        // ALL_TRACKS wraps from the last track to the first and then moves on to the second.
        assertEquals(0, playlist.getCurrentIndex());
        playToTheEnd();
        assertEquals(1, playlist.getCurrentIndex());
        assertSame(AudioService.State.Playing, service.getState());
    }

    @Test
    public void shuffledPlayGoesByTheShuffledOrder() {
        command(AudioService.ACTION_PLAY, 1);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        // Under shuffle, next from track 1 is expected to land on track 0. The end of that track
        // then stops playback, since no repeat mode is set in this test.
        command(AudioService.ACTION_NEXT, -1);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("Track 1", service.getNowPlayingText());
        playToTheEnd();
        assertSame(AudioService.State.Stopped, service.getState());
    }
}
