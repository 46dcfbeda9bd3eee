// Stand-in for the ad service, which is not rebuilt here: the members the code calls; it shows
// no ad.
package com.mivorio.lagubrazil.mcmenassi.offline.studioone;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {
    private AdManager() {
    }

    public static void init() {
    }

    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    public static void refresh() {
    }
}
