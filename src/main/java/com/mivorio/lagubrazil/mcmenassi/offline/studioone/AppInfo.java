package com.mivorio.lagubrazil.mcmenassi.offline.studioone;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The app's name and version as the package manager knows them.
 */
public final class AppInfo {
    private AppInfo() {
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
