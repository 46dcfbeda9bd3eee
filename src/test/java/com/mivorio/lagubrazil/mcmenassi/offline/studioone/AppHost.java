package com.mivorio.lagubrazil.mcmenassi.offline.studioone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The app's start under Robolectric, its host here: Robolectric creates the application the
 * manifest names, this launches a screen and prints what it shows. It also does Android's part
 * for services, which Robolectric leaves undone: a bound connection gets the real service's
 * binder, and intents sent with startService reach the real service. Run it with
 * {@code mvn -q test -Dtest=AppHost -Dscreen=<activity class>}; tests reuse its helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    /**
     * Used when -Dscreen is absent or empty.
     */
    static final String DEFAULT_SCREEN = "Audio322749";

    /** The running services, by class. */
    private static final Map<Class<?>, Service> services = new HashMap<>();
    private static int startId;

    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", DEFAULT_SCREEN);
        if (screen.isEmpty()) {
            screen = DEFAULT_SCREEN;
        }
        // The screen is given as a class name in this package.
        Activity activity = launch(Class.forName(AppHost.class.getPackage().getName() + "." + screen)
                .asSubclass(Activity.class)).get();
        System.out.println(describe(activity));
    }

    /** Creates, starts and resumes the activity, as the launcher does, and lets its services run. */
    static <T extends Activity> ActivityController<T> launch(Class<T> activityClass) {
        // Services are readied first so binds made in onCreate or onStart connect.
        startServices();
        ActivityController<T> controller = Robolectric.buildActivity(activityClass).setup();
        // Lets intents started during setup and their worker threads run before the screen is
        // read.
        settle();
        return controller;
    }

    /**
     * Readies the services a screen binds: each is created, and its binder is what a connection
     * to it receives. Media files play for a second; background tasks run as they are started.
     */
    static void startServices() {
        // The map is static, so each launch clears it to get new service instances.
        services.clear();
        // Every source reports a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Async tasks run inline on the thread that starts them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Application app = RuntimeEnvironment.getApplication();
        Service audio = service(AudioService.class, null);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audio.onBind(new Intent(app, AudioService.class)));
        // External storage, where the cache service keeps its files, is mounted, as on a phone.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Intent cacheIntent = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent,
                new ComponentName(app, AudioCacheService.class),
                service(AudioCacheService.class, null).onBind(cacheIntent));
    }

    /** The running service of the class, created for the intent when there is none. */
    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> serviceClass, Intent intent) {
        Service service = services.get(serviceClass);
        if (service == null) {
            // Loopers existing before create, to tell apart the ones the service starts.
            Set<Looper> before = new HashSet<>(ShadowLooper.getAllLoopers());
            service = Robolectric.buildService(serviceClass, intent).create().get();
            services.put(serviceClass, service);
            // A worker thread the service started runs only when settle lets it, once the
            // intents sent so far have all arrived, as they would have on a device.
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (!before.contains(looper)) {
                    // Paused, so work queued on it waits for settle.
                    shadowOf(looper).pause();
                }
            }
        }
        return (T) service;
    }

    /**
     * Runs everything pending: the main thread's messages, each started service's intent, and
     * the services' worker threads, until all is quiet. A service that stopped itself is
     * destroyed.
     */
    static void settle() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        boolean delivered = true;
        // Repeats while the last pass delivered an intent or the main thread has work; a pass that
        // delivers nothing and leaves it idle ends the loop.
        while (delivered || !main.isIdle()) {
            main.idle();
            delivered = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                try {
                    Class<? extends Service> serviceClass =
                            Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                    // startId counts up across all services and launches, starting at 1; it is
                    // never reset.
                    service(serviceClass, intent).onStartCommand(intent, 0, ++startId);
                } catch (ClassNotFoundException e) {
                    // A started intent must name a class on the classpath.
                    throw new IllegalStateException(e);
                }
                delivered = true;
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // Threads that have ended are skipped.
                if ((looper != Looper.getMainLooper()) && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            // Removed after destroy, so the next intent to that class creates a new instance.
            services.values().removeIf(service -> {
                if (shadowOf(service).isStoppedBySelf()) {
                    service.onDestroy();
                    return true;
                }
                return false;
            });
        }
    }

    /** The screen's title, then each shown text in layout order; "> " marks the current row. */
    static String describe(Activity activity) {
        StringBuilder text = new StringBuilder("== ").append(activity.getTitle()).append(" ==\n");
        appendTexts(activity.getWindow().getDecorView(), text, "");
        return text.toString();
    }

    private static void appendTexts(View view, StringBuilder text, String mark) {
        // A hidden view hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // The mark carries down to every descendant of an activated view.
        mark = view.isActivated() ? "> " : mark;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(mark).append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                appendTexts(group.getChildAt(i), text, mark);
            }
        }
    }
}
