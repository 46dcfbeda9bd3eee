/*
 * Runs each of nine screen-specific playlist managers as a service through its own action names.
 * Results are read from the local broadcasts it sends and from its static accessors, which are
 * reached by reflection. Action and broadcast names carry a per-screen prefix, while extra names
 * share one fixed prefix. Setup listens for five broadcast kinds; send() starts the manager with
 * an intent, AppHost.settle() runs before results are read, and last() reduces the newest
 * broadcast to its name and status. Every manager is fed the Audio322749 arrays and the same file
 * name, so the expected counts and titles are the same across parameters.
 */
package com.mivorio.lagubrazil.mcmenassi.offline.studioone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** Each playlist manager as its screen drives it: intents in, local broadcasts out. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        return Arrays.asList(new Object[][]{{"Audio322749"}, {"Audio322753"}, {"Audio322754"}, {"Audio322755"}, {"Audio322756"},
                {"Audio322759"}, {"Audio322762"}, {"Audio322764"}, {"Audio322768"}});
    }

    /**
     * Extras use this package-level prefix for every screen, unlike actions and broadcasts.
     */
    private static final String EXTRA = "com.mivorio.lagubrazil.mcmenassi.offline.studioone.PlaylistManager.extra.";
    /**
     * One file name for every parameter, kept in the app's private files directory.
     */
    private static final String FILE = "Audio322749_playlist.json";

    private final String prefix;
    private final Class<?> manager;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();

    public PlaylistManagerTest(String screen) throws ClassNotFoundException {
        // For Audio322753 the prefix is the package name plus ".Audio322753.PlaylistManager.", and
        // the class loaded is Audio322753_PlaylistManager in the same package.
        prefix = getClass().getPackage().getName() + "." + screen + ".PlaylistManager.";
        manager = Class.forName(getClass().getPackage().getName() + "." + screen + "_PlaylistManager");
    }

    /** Calls the manager's static method that takes these argument types and returns that type. */
    private Object call(Class<?> returnType, Class<?> parameterType, Object... args) {
        // Return type and parameter types must match exactly, so a method taking Context would not
        // match ContextWrapper. A null parameterType means no parameters. getDeclaredMethods
        // returns methods in no set order, so if two methods match, either one may be called.
        for (Method method : manager.getDeclaredMethods()) {
            if (Modifier.isStatic(method.getModifiers()) && (method.getReturnType() == returnType)
                    && Arrays.equals(method.getParameterTypes(), parameterType == null ? new Class<?>[0] : new Class<?>[]{parameterType})) {
                try {
                    // setAccessible lets the call reach non-public methods. Reflection failures
                    // are rethrown as IllegalStateException.
                    method.setAccessible(true);
                    return method.invoke(null, args);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalStateException(manager + " has no such method");
    }

    private PlaylistStatus status() {
        return (PlaylistStatus) call(PlaylistStatus.class, ContextWrapper.class, app);
    }

    private Playlist currentPlaylist() {
        // The static no-argument method returning a Playlist, read as the current playlist.
        return (Playlist) call(Playlist.class, null);
    }

    private void setCurrentPlaylist(Playlist playlist) {
        // The static void method taking one Playlist. The load test passes null here before
        // loading.
        call(void.class, Playlist.class, playlist);
    }

    @Before
    public void listen() {
        AppHost.startServices();
        IntentFilter filter = new IntentFilter();
        // Each of the five broadcast kinds under this screen's prefix.
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private void send(String action, Object... extras) {
        Intent intent = new Intent(prefix + "action." + action, null, app, manager);
        // Extras come as name/value pairs, so the array length must be even. The runtime type of
        // each value picks the putExtra overload, so MAX_AGE_MILLISECS travels as a long. Any
        // other type is cast to String.
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof Long) {
                intent.putExtra(EXTRA + extras[i], (Long) extras[i + 1]);
            } else if (extras[i + 1] instanceof Integer) {
                intent.putExtra(EXTRA + extras[i], (Integer) extras[i + 1]);
            } else if (extras[i + 1] instanceof Boolean) {
                intent.putExtra(EXTRA + extras[i], (Boolean) extras[i + 1]);
            } else {
                intent.putExtra(EXTRA + extras[i], (String) extras[i + 1]);
            }
        }
        app.startService(intent);
    }

    private String last() {
        // Throws when nothing has been broadcast yet. A PLAYLIST_NOT_LOADED broadcast with STATUS
        // STALE gives "PLAYLIST_NOT_LOADED STALE"; with no status, only the name is returned.
        Intent intent = broadcasts.get(broadcasts.size() - 1);
        String status = intent.getStringExtra(EXTRA + "STATUS");
        return intent.getAction().substring((prefix + "broadcast.").length()) + (status == null ? "" : " " + status);
    }

    private void expandAndSave() {
        // A placeholder playlist carrying only this path becomes the current playlist before
        // EXPAND is sent.
        Playlist.PlaylistExpander placeholder = new Playlist.PlaylistExpander(app);
        placeholder.path = "Audio322749/playlist_804284_647135_322749";
        setCurrentPlaylist(placeholder.build());
        // The four arrays supply files, titles, descriptions and track types, and
        // SAVE_AFTER_EXPANDING asks for a save to FILE after expanding.
        send("EXPAND", "FILES_RES_ID", R.array.Audio322749_track_files, "TITLES_RES_ID", R.array.Audio322749_track_titles,
                "DESCRIPTIONS_RES_ID", R.array.Audio322749_track_descriptions, "TRACK_TYPES_RES_ID", R.array.Audio322749_track_types,
                "FILENAME", FILE, "SAVE_AFTER_EXPANDING", true);
        AppHost.settle();
    }

    @Test
    public void expandBuildsThePlaylistFromTheArraysAndSavesIt() {
        expandAndSave();
        // Expansion is announced first and the save last.
        assertEquals("PLAYLIST_EXPANDED", broadcasts.get(0).getAction().substring((prefix + "broadcast.").length()));
        assertEquals("PLAYLIST_SAVED", last());
        Playlist expanded = currentPlaylist();
        // Three tracks come from the Audio322749 arrays, and the third is a live stream.
        assertEquals(3, expanded.size());
        assertEquals("Audio322749", expanded.folder);
        assertEquals("Track 2", expanded.getItem(1).title);
        assertTrue(expanded.getItem(2).type.isLiveStream());
        // The playback service, which held no playlist, takes the expanded one.
        assertSame(expanded, AppHost.service(AudioService.class, null).getPlaylist());
        assertEquals(PlaylistStatus.SAVED, status());
        assertTrue(app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void loadTakesAFreshFileAndRefusesAStaleOrMissingOne() {
        expandAndSave();
        setCurrentPlaylist(null);
        // 86400000 ms is one day, and the file was written moments ago, so it counts as fresh.
        send("LOAD", "FILENAME", FILE, "MAX_AGE_MILLISECS", 86400000L);
        AppHost.settle();
        assertEquals("PLAYLIST_LOADED", last());
        assertEquals(3, currentPlaylist().size());
        assertEquals(PlaylistStatus.FRESH, status());

        // Backdating the file by two days exceeds the one-day limit.
        assertTrue(app.getFileStreamPath(FILE).setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        send("LOAD", "FILENAME", FILE, "MAX_AGE_MILLISECS", 86400000L);
        AppHost.settle();
        assertEquals("PLAYLIST_NOT_LOADED STALE", last());

        // A maximum age of 0 still loads the backdated file.
        send("LOAD", "FILENAME", FILE, "MAX_AGE_MILLISECS", 0L);
        AppHost.settle();
        assertEquals("PLAYLIST_LOADED", last());

        // No MAX_AGE_MILLISECS here, and an absent file reports NOT_FOUND.
        send("LOAD", "FILENAME", "missing.json");
        AppHost.settle();
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", last());
    }

    @Test
    public void aFileThatIsNoPlaylistEndsAsALoadingError() throws Exception {
        // Valid JSON that is not a playlist must fail as a loading error, not as a file that was
        // not found.
        try (FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write("{\"not\": \"a playlist\"}".getBytes("UTF-8"));
        }
        send("LOAD", "FILENAME", FILE);
        AppHost.settle();
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", last());
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
    }

    @Test
    public void aCancelledExpansionIsReportedOnce() {
        Playlist.PlaylistExpander placeholder = new Playlist.PlaylistExpander(app);
        placeholder.path = "Audio322749/playlist_804284_647135_322749";
        setCurrentPlaylist(placeholder.build());
        // The EXPAND carries no array extras. The CANCEL sent before it must end it with one ERROR
        // broadcast and no file written.
        send("CANCEL");
        send("EXPAND", "FILENAME", FILE);
        AppHost.settle();
        assertEquals(1, broadcasts.size());
        assertEquals("ERROR CANCELLED_EXPANDING", last());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        assertTrue(!new File(app.getFilesDir(), FILE).exists());
    }
}
