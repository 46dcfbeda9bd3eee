/*
 * Installs MultiDex, keeps static copies of the application context and resources, and initializes
 * AdManager at startup. applyOptOut forwards a user's analytics choice using the stored context.
 */
package com.mivorio.lagubrazil.mcmenassi.offline.studioone;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

public class MivorioApplication extends AirBopApplication {
    /**
     * Null until onCreate has run.
     */
    private static Context appContext;
    public static Context getAppContext() {
        return appContext;
    }

    private static Resources resources;

    /**
     * Relies on appContext, so it must only be called after onCreate.
     */
    static void applyOptOut(boolean optOut) {
        // Disable/enable analytics
        if (optOut) {
            Analytics.optOut();
        } else {
            Analytics.optIn(appContext);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs in attachBaseContext so secondary dex files load before onCreate touches their
        // classes.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Save our resources for later access
        resources = getResources();

        // Save context to static variable
        appContext = getApplicationContext();

        AdManager.init();
    }
}
