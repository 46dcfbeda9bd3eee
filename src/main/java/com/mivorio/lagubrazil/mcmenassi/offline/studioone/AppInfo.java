package com.mivorio.lagubrazil.mcmenassi.offline.studioone;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The app's name and version as the package manager knows them.
 */
public final class AppInfo {
    private AppInfo() {
    }

    /** The string id of the app's name, as the manifest labels it. */
    public static int getNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int nameResId) {
        return context.getString(nameResId);
    }

    /**
     * Gives the empty string when the package manager can't find this app's own package, so
     * callers never see the exception.
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
