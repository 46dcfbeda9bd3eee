// Stand-in for the analytics service, which can't be had here: it keeps the opt-in state and
// sends nothing.
package com.mivorio.lagubrazil.mcmenassi.offline.studioone;

import android.content.Context;

public final class Analytics {
    private static volatile boolean enabled = true;

    private Analytics() {
    }

    public static void optOut() {
        enabled = false;
    }

    public static void optIn(Context context) {
        enabled = true;
    }

    public static boolean isEnabled() {
        return enabled;
    }
}
