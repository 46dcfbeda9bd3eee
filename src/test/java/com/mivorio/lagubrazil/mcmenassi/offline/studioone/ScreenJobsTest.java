/*
 * Launches each of seven player screens through AppHost and works its jobs as a user would:
 * tapping rows and buttons, picking options and context menu items, rotating, and leaving and
 * coming back. Results are read from the screen's views, the latest toast or dialog, the
 * activities it starts, and the AudioService and AudioCacheService instances AppHost hands out.
 * Each action helper calls AppHost.settle() before returning, so assertions see its effects.
 * Expected titles and descriptions come from the screen's own string arrays, found by name. Two
 * tests stand up local HTTP servers, one for live-stream info and one for cache downloads.
 */
package com.mivorio.lagubrazil.mcmenassi.offline.studioone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Process;
import android.support.v7.widget.LinearLayoutManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

/** Each player screen's jobs, run as a user runs them from the app's start. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Seven screens. Unlike the playlist manager test, this list leaves out Audio322754 and
        // Audio322755.
        return Arrays.asList(new Object[][]{{"Audio322749"}, {"Audio322753"}, {"Audio322756"}, {"Audio322759"}, {"Audio322762"}, {"Audio322764"}, {"Audio322768"}});
    }

    private final String screen;
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    private String[] titles;
    private String[] descriptions;

    public ScreenJobsTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void launch() throws Exception {
        // Resolves the screen's activity class from its name in this package, for example
        // Audio322753.
        controller = AppHost.launch(Class.forName(getClass().getPackage().getName() + "." + screen).asSubclass(Activity.class));
        activity = controller.get();
        // Arrays are found by name, so each screen needs arrays named after it. getIdentifier
        // returns 0 for an unknown name, and getStringArray then throws.
        titles = app.getResources().getStringArray(resource("array", screen + "_track_titles"));
        descriptions = app.getResources().getStringArray(resource("array", screen + "_track_descriptions"));
    }

    private int resource(String type, String name) {
        // resource("array", "Audio322749_track_titles") gives the same id as
        // R.array.Audio322749_track_titles.
        return app.getResources().getIdentifier(name, type, app.getPackageName());
    }

    private AudioService service() {
        return AppHost.service(AudioService.class, null);
    }

    private ViewGroup list() {
        return (ViewGroup) activity.findViewById(R.id.recycler);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        AppHost.settle();
    }

    private void tapRow(int position) {
        list().getChildAt(position).performClick();
        AppHost.settle();
    }

    /**
     * Index, among the list's laid-out children, of the row drawn as activated, or -1 when no row
     * is. It equals the track index only while the list is scrolled to its top.
     */
    private int currentRow() {
        for (int i = 0; i < list().getChildCount(); i++) {
            if (list().getChildAt(i).isActivated()) {
                return i;
            }
        }
        return -1;
    }

    private void menu(int id) {
        // Robolectric's activity shadow dispatches the options item by its id.
        shadowOf(activity).clickMenuItem(id);
        AppHost.settle();
    }

    /** Opens the row's context menu, as a long press does, and picks the item with the title. */
    private void contextMenu(int position, int titleId) {
        // The row's view fills the builder as a long press would, and the item is matched by its
        // displayed title.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list().getChildAt(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equals(activity.getString(titleId))) {
                // Dispatched as a context menu selection, so the screen's context item handler
                // runs.
                activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, item);
                AppHost.settle();
                return;
            }
        }
        throw new AssertionError("no context menu item " + activity.getString(titleId));
    }

    private String dialogText(int id) {
        // Reads from the most recent dialog, whichever screen opened it.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    private Intent sharedIntent() {
        // Takes the next started activity and requires it to be a send intent.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, chooser.getAction());
        return chooser;
    }

    @Test
    public void opensWithItsTitleAndTracks() {
        assertEquals(app.getString(resource("string", screen + "_activity_title")), activity.getTitle().toString());
        // All rows must be laid out for this count to match the number of titles.
        assertEquals(titles.length, list().getChildCount());
        assertEquals(titles[0], ((TextView) list().getChildAt(0).findViewById(R.id.row_title)).getText().toString());
        // Before anything plays, the title view shows the no-track text.
        assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() {
        tapRow(0);
        assertTrue(service().isPlaying());
        assertEquals(titles[0], text(R.id.track_title));
        // The first track is one second long and is shown as 0:01.
        assertEquals("0:01", text(R.id.time_total));
        assertEquals(0, currentRow());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // With fromUser set to true, the listener treats this as a user seek to 600 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 600, true);
        AppHost.settle();
        assertEquals(600, service().getCurrentPosition());
        assertEquals(600, seekBar.getProgress());

        // From 600 ms, another 1000 ms passes the end of the 0:01 track, and playback goes on with
        // the second track's title.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        AppHost.settle();
        assertTrue(service().isPlaying());
        assertEquals(titles[1], text(R.id.track_title));
    }

    @Test
    public void pauseAndPlayResume() {
        tapRow(1);
        click(R.id.pause);
        assertTrue(service().isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(service().isPlaying());
        assertEquals(1, currentRow());
    }

    @Test
    public void nextAndPreviousWhilePlayingAndWhileStopped() {
        tapRow(0);
        click(R.id.next);
        assertEquals(titles[1], text(R.id.track_title));
        click(R.id.prev);
        assertEquals(titles[0], text(R.id.track_title));

        // Stop comes from the options menu. Next, pressed while stopped, starts the following
        // track and marks its row.
        menu(R.id.stop);
        click(R.id.next);
        assertTrue(service().isPlaying());
        assertEquals(titles[1], text(R.id.track_title));
        assertEquals(1, currentRow());
    }

    @Test
    public void shuffleAndRepeatIndicatorsCycleTheirModes() {
        tapRow(0);
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertSame(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());

        // toasts[i] pairs with modes[i]. From the starting mode, three taps cycle through
        // ONE_TRACK, ALL_TRACKS and OFF.
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < modes.length; i++) {
            click(R.id.indicator_repeat);
            assertEquals(app.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertSame(modes[i], service().getRepeatMode());
        }
    }

    @Test
    public void optionsMenuItems() throws Exception {
        // With nothing played yet, going to the current track only shows a toast.
        menu(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        tapRow(1);
        // Scrolled away first, so the next menu pick has to bring row 1 back to the top.
        layoutManager().scrollToPosition(0);
        menu(R.id.goto_current_track);
        assertEquals(1, layoutManager().findFirstCompletelyVisibleItemPosition());

        tapRow(0);
        menu(R.id.share);
        assertEquals(app.getString(R.string.listening_to, titles[0]), sharedIntent().getStringExtra(Intent.EXTRA_TEXT));
        menu(R.id.stop);
        assertTrue(service().isStopped());

        menu(R.id.shuffle_mode_on);
        assertSame(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        menu(R.id.repeat_mode_all);
        assertSame(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());

        menu(R.id.about);
        // About opens the shared about screen.
        assertEquals(MivorioAboutActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Refresh is checked only for screens whose track types and files make the playlist
        // expandable. It must keep the rows and the current row, and write the screen's playlist
        // file.
        if (Playlist.isExpandable(app, resource("array", screen + "_track_types"), resource("array", screen + "_track_files"))) {
            tapRow(1);
            menu(R.id.refresh);
            assertEquals(titles.length, list().getChildCount());
            assertEquals(1, currentRow());
            assertTrue(app.getFileStreamPath(screen + "_playlist.json").exists());
        }
    }

    @Test
    public void trackInfoShowsTheTracksDetails() throws Exception {
        Playlist playlist = service().getPlaylist();
        // Robolectric keys metadata by data source. The transform names an asset descriptor by its
        // start offset, so the artist below is tied to the first track's asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        long offset = app.getAssets().openFd(playlist.folder + "/" + playlist.getItemUri(0)).getStartOffset();
        ShadowMediaMetadataRetriever.addMetadata("asset@" + offset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Some Band");
        contextMenu(0, R.string.audio_context_menu_track_info);
        assertEquals(titles[0], dialogText(R.id.title_text));
        assertEquals("Some Band", dialogText(R.id.artist_text));
        assertEquals(descriptions[0], dialogText(R.id.description_text));
        ShadowDialog.getLatestDialog().dismiss();

        // A folder that doesn't exist leaves the asset unreadable, yet the dialog must still show
        // the title and description.
        playlist.folder = "no such folder";
        contextMenu(1, R.string.audio_context_menu_track_info);
        assertEquals(titles[1], dialogText(R.id.title_text));
        assertEquals(descriptions[1], dialogText(R.id.description_text));
    }

    @Test
    public void liveStreamTrackInfoShowsTheStreamsStatus() throws Exception {
        Playlist playlist = service().getPlaylist();
        for (int i = 0; i < playlist.size(); i++) {
            // Only live-stream tracks are checked, so a screen without one passes with no
            // assertions.
            if (playlist.getItem(i).type.isLiveStream()) {
                // Port 0 lets the system pick a free port.
                HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
                // Only /7.html is served. The title and the bitrate of 128 asserted below come
                // from this page.
                server.createContext("/7.html", exchange -> {
                    byte[] page = "<html><body>12,1,30,100,9,128,Evening Show</body></html>".getBytes("UTF-8");
                    exchange.sendResponseHeaders(200, page.length);
                    exchange.getResponseBody().write(page);
                    exchange.close();
                });
                server.start();
                playlist.getItem(i).uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
                contextMenu(i, R.string.audio_context_menu_track_info);
                // Stopped once the menu action has settled, before the dialog is read.
                server.stop(0);
                assertEquals(titles[i] + "\n\nEvening Show", dialogText(R.id.title_text));
                assertTrue(dialogText(R.id.shoutcast_text).contains(app.getString(R.string.metadata_bitrate, 128)));
            }
        }
    }

    @Test
    public void theCacheSyncKeepsACachedTrackWhileItsFileIsThere() throws Exception {
        // Answers every path with 100 bytes of audio/ogg.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
            exchange.sendResponseHeaders(200, 100);
            exchange.getResponseBody().write(new byte[100]);
            exchange.close();
        });
        server.start();
        // The last track's URI is pointed at the local server.
        AudioItem track = service().getPlaylist().getItem(titles.length - 1);
        track.uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/track.ogg";
        // A DOWNLOAD intent to the cache service with the track's URI as EXTRA_FROM_URI.
        app.startService(new Intent("com.mivorio.lagubrazil.mcmenassi.offline.studioone.AudioCache.action.DOWNLOAD", null, app,
                AudioCacheService.class).putExtra(AudioCacheService.EXTRA_FROM_URI, track.uri));
        AppHost.settle();
        server.stop(0);
        AudioCacheService cache = AppHost.service(AudioCacheService.class, null);
        File file = new File(cache.getFilePath(track.uri));
        assertTrue(file.exists());

        // On return, the track stays cached while its file is present. After the file is deleted,
        // the next return drops it.
        reopen();
        assertTrue(cache.isCached(track.uri));
        assertTrue(file.delete());
        reopen();
        assertFalse(cache.isCached(track.uri));
    }

    /** Leaves the screen and comes back to it, so it syncs the cache again. */
    private void reopen() {
        // The lifecycle order of leaving and returning: pause and stop, then restart, start and
        // resume on the same activity.
        controller.pause().stop().restart().start().resume();
        AppHost.settle();
    }

    @Test
    public void notificationSoundGoesThroughThePermissionStepsToTheRingtoneService() {
        // An errored write-settings op makes the screen ask for that access first.
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        contextMenu(0, R.string.audio_context_menu_notification_sound);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.settle();
        // The settings screen was started for a result, and access is allowed before its result is
        // delivered.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);

        // The screen is then told, with request code 2, that the storage permission was granted.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        AppHost.settle();
        // A default notification sound is set once both permission steps pass.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    private void allowWriteSettings(int mode) {
        // Sets the write-settings app op for this app's uid and package.
        app.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void shareFromTheContextMenu() {
        contextMenu(1, R.string.audio_context_menu_share);
        assertEquals(app.getString(R.string.listening_to, titles[1]), sharedIntent().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rotationKeepsTheListPositionAndTheTrackInfo() throws Exception {
        contextMenu(1, R.string.audio_context_menu_track_info);
        layoutManager().scrollToPosition(1);
        controller.recreate();
        AppHost.settle();
        // recreate() replaces the activity, so the field is reassigned before the helpers read
        // views.
        activity = controller.get();
        assertEquals(1, layoutManager().findFirstCompletelyVisibleItemPosition());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(titles[1], dialogText(R.id.title_text));
    }

    @Test
    public void rotationWhileAnAssetTracksInfoIsFetchedStillShowsIt() {
        // A no-op executor drops the info task started by the menu, so its result is never
        // delivered to the first screen. Afterwards, tasks run at once on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        contextMenu(0, R.string.audio_context_menu_track_info);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        controller.recreate();
        // Android restores the managed progress dialog as the new screen starts, before its
        // playlist has loaded; Robolectric's shadow leaves that to the test.
        controller.get().showDialog(3);
        AppHost.settle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(titles[0], dialogText(R.id.title_text));
    }

    private LinearLayoutManager layoutManager() throws Exception {
        // getDeclaredField sees only fields declared on the screen's own class, not inherited
        // ones.
        Field field = activity.getClass().getDeclaredField("layoutManager");
        field.setAccessible(true);
        return (LinearLayoutManager) field.get(activity);
    }
}
