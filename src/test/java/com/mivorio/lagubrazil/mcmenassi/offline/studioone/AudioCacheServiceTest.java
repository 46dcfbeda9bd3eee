/*
 * Drives the cache service the way the screens do. A local HTTP server on a free port serves the
 * audio bytes, or a small page for paths ending in .html, and records each request's Accept
 * header. A local receiver stores each cache broadcast as its action's last word plus any status,
 * and keeps progress broadcasts apart. Each test binds the service through AppHost, sends commands
 * with startService and calls AppHost.settle, so every intent, worker thread and broadcast has run
 * before the asserts. The lists belong to the test instance, so each test starts with them empty.
 */
package com.mivorio.lagubrazil.mcmenassi.offline.studioone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The cache service as the screens use it: bound, sent DOWNLOAD and DELETE, with its helper services. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String ACTION = "com.mivorio.lagubrazil.mcmenassi.offline.studioone.AudioCache.action.";
    private static final String PROGRESS = "com.mivorio.lagubrazil.mcmenassi.offline.studioone.FileDownloader.broadcast.PROGRESS";
    /**
     * 100,000 zero bytes, checked byte for byte against the cached file.
     */
    private static final byte[] AUDIO = new byte[100000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final List<Intent> progress = new ArrayList<>();
    private final List<String> accepted = new ArrayList<>();
    private HttpServer server;
    private String track;
    private AudioCacheService cache;

    @Before
    public void start() throws IOException {
        // Port 0 lets the system pick a free port; the track URL takes the real one.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // One entry per request that reaches the server, so the list's size counts fetches.
            accepted.add(exchange.getRequestHeaders().getFirst("Accept"));
            boolean page = exchange.getRequestURI().getPath().endsWith(".html");
            byte[] body = page ? "<html></html>".getBytes("UTF-8") : AUDIO;
            exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/ogg");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        track = "http://127.0.0.1:" + server.getAddress().getPort() + "/track.ogg";
        IntentFilter filter = new IntentFilter(PROGRESS);
        // The filter takes the six cache broadcasts plus progress; listing CATEGORY_DEFAULT lets
        // broadcasts that carry that category match.
        for (String name : new String[]{"STATUS_CHANGE", "ERROR", "DOWNLOADED", "DOWNLOADING", "ALREADY_IN_CACHE", "DELETED"}) {
            filter.addAction("com.mivorio.lagubrazil.mcmenassi.offline.studioone.AudioCache.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (PROGRESS.equals(intent.getAction())) {
                    progress.add(intent);
                    return;
                }
                String status = intent.getStringExtra(AudioCacheService.EXTRA_STATUS);
                // E.g. a STATUS_CHANGE broadcast with status QUEUED is stored as "STATUS_CHANGE
                // QUEUED"; one without a status keeps only the action's last word.
                events.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + (status == null ? "" : " " + status));
                broadcasts.add(intent);
            }
        }, filter);
        // Binding here gives every test a connected cache before it starts.
        bind();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /** Starts the services as the app does, then binds the cache service as a screen does. */
    private void bind() {
        // startServices clears the registry, so this builds new service instances; the restart
        // tests rely on that.
        AppHost.startServices();
        app.bindService(new Intent(app, AudioCacheService.class), new ServiceConnection() {
            @Override
            @SuppressWarnings("unchecked")
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The service hands out a ServiceBinder, so the weak reference yields the service
                // itself.
                cache = ((ServiceBinder<AudioCacheService>) binder).serviceRef.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Idling the main looper runs the posted connection callback, which sets cache.
        ShadowLooper.idleMainLooper();
    }

    private Intent command(String action, String uri) {
        return new Intent(ACTION + action, null, app, AudioCacheService.class).putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
    }

    private void run(Intent intent) {
        app.startService(intent);
        // settle delivers the started intent to the service and runs its workers until all is
        // quiet, so every broadcast is in when run returns.
        AppHost.settle();
    }

    private Intent last() {
        // The latest non-progress broadcast; it fails when there is none.
        return broadcasts.get(broadcasts.size() - 1);
    }

    @Test
    public void aDownloadLandsInTheCacheIsReportedAndPlays() throws IOException {
        AudioService audio = AppHost.service(AudioService.class, null);
        // A one-track playlist gives the autoplay intent, which plays index 0, something to start.
        audio.setPlaylist(new Playlist.PlaylistExpander("Audio322749/playlist", "One track")
                .expand(new String[]{"track1.ogg"}, new String[]{"Track 1"}, new String[]{""}, new String[]{"asset"}).build());
        PendingIntent play = PendingIntent.getService(app, 0, new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 0), PendingIntent.FLAG_IMMUTABLE);
        run(command("DOWNLOAD", track).putExtra(AudioCacheService.EXTRA_AUTOPLAY, true)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, play));
        // A fresh download reports status QUEUED, then DOWNLOADING, then DOWNLOADED, with
        // DOWNLOADING and DOWNLOADED also sent as their own broadcasts. Two progress broadcasts
        // follow, the second at 100,000 bytes of 100,000.
        assertEquals(List.of("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "DOWNLOADING",
                "STATUS_CHANGE DOWNLOADED", "DOWNLOADED"), events);
        assertEquals(2, progress.size());
        assertEquals(AUDIO.length, progress.get(1).getLongExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, 0));
        assertEquals(AUDIO.length, progress.get(1).getLongExtra(AudioCacheService.EXTRA_TOTAL_BYTES, 0));
        assertEquals(List.of("audio/*"), accepted);
        assertTrue(cache.isCached(track));
        assertEquals(cache.getFilePath(track), last().getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(cache.getFilePath(track)).toPath()));
        // The autoplay intent, delivered by settle, left the audio service playing.
        assertEquals(AudioService.State.Playing, audio.getState());
        // No foreground notification remains once the work is done.
        assertNull(shadowOf(cache).getLastForegroundNotification());
    }

    @Test
    public void aCachedUriIsNotDownloadedAgainUnlessOverwriteIsAsked() {
        run(command("DOWNLOAD", track));
        // A second plain DOWNLOAD of a cached URI only reports READY and ALREADY_IN_CACHE, without
        // a fetch.
        run(command("DOWNLOAD", track));
        assertEquals(List.of("STATUS_CHANGE READY", "ALREADY_IN_CACHE"), events.subList(events.size() - 2, events.size()));
        assertNull(shadowOf(cache).getLastForegroundNotification());
        // With EXTRA_OVERWRITE the URI is fetched again, making two requests in all.
        run(command("DOWNLOAD", track).putExtra(AudioCacheService.EXTRA_OVERWRITE, true));
        assertEquals("DOWNLOADED", events.get(events.size() - 1));
        assertEquals(2, accepted.size());
        assertNull(shadowOf(cache).getLastForegroundNotification());
    }

    @Test
    public void anHtmlAnswerOrAnUnreachableServerEndsInAnError() throws IOException {
        // The server answers page.html with text/html, which the service turns into ERROR, naming
        // the URI and the content type and leaving no file behind.
        String page = track.replace("track.ogg", "page.html");
        run(command("DOWNLOAD", page));
        assertEquals("ERROR", events.get(events.size() - 1));
        assertEquals(page, last().getStringExtra(AudioCacheService.EXTRA_FILE));
        assertTrue(last().getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains("text/html"));
        assertEquals(CacheItem.Status.ERROR, cache.getCacheItem(page).status);
        assertFalse(new File(cache.getFilePath(page)).exists());

        int port;
        // Binding port 0 and closing the socket yields a port where, once the socket is closed,
        // nothing is expected to listen.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String unreachable = "http://127.0.0.1:" + port + "/track.ogg";
        run(command("DOWNLOAD", unreachable));
        assertEquals(unreachable, last().getStringExtra(AudioCacheService.EXTRA_FILE));
        assertFalse(last().getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).isEmpty());
        assertEquals(CacheItem.Status.ERROR, cache.getCacheItem(unreachable).status);
        assertNull(shadowOf(cache).getLastForegroundNotification());
    }

    @Test
    public void aCancelledDownloadFetchesNothing() {
        // Calling the service directly and cancelling before settle lets no worker run in between,
        // so the server sees no request.
        cache.download(track, false, false, null);
        cache.cancelDownload(track);
        AppHost.settle();
        assertEquals(CacheItem.Status.CANCELLED, cache.getCacheItem(track).status);
        assertTrue(accepted.isEmpty());
        assertFalse(cache.isCached(track));
        assertNull(shadowOf(cache).getLastForegroundNotification());
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        run(command("DOWNLOAD", track));
        // The path is taken while the file exists, to check that it is gone after DELETE.
        File file = new File(cache.getFilePath(track));
        run(command("DELETE", track));
        assertEquals("DELETED", events.get(events.size() - 1));
        assertFalse(file.exists());
        assertFalse(cache.isCached(track));
    }

    @Test
    public void theIndexIsSavedAndLoadedBackAcrossARestart() {
        // settle lets the switch to the named index finish before the download starts.
        cache.switchTo("audio_cache.json");
        AppHost.settle();
        run(command("DOWNLOAD", track));
        // Time passes, so that the position counts as a change after the last save.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        cache.setPosition(track, 1500);
        // Destroying the service by hand and settling lets any work it queued finish before bind
        // builds fresh services.
        cache.onDestroy();
        AppHost.settle();
        AudioCacheService.register("audio_cache.json", null);

        // The new instance loads the same index back, with the file and the 1500 position.
        bind();
        cache.switchTo("audio_cache.json");
        AppHost.settle();
        assertTrue(cache.isCached(track));
        assertEquals(1500, cache.getCacheItem(track).position);
        assertTrue(new File(cache.getFilePath(track)).exists());
    }

    @Test
    public void switchingAwayFromAnIndexStillLoadingKeepsItsEntries() {
        cache.switchTo("audio_cache.json");
        AppHost.settle();
        run(command("DOWNLOAD", track));
        cache.onDestroy();
        AppHost.settle();
        AudioCacheService.register("audio_cache.json", null);

        bind();
        cache.switchTo("audio_cache.json");
        // On a phone the index's loader may finish only after the next screen's switch is done.
        Intent loader = shadowOf(app).getNextStartedService();
        // With the loader's intent held back, the switch to other_cache.json settles first;
        // run(loader) then delivers the late load.
        cache.switchTo("other_cache.json");
        AppHost.settle();
        run(loader);
        // Switching back must still find the track that the late load read in.
        cache.switchTo("audio_cache.json");
        AppHost.settle();
        assertTrue(cache.isCached(track));
    }
}
