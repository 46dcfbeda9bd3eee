// Stand-in for the ad service, which is not rebuilt here: the members the code calls; it shows
// no ad.
package com.mivorio.lagubrazil.mcmenassi.offline.studioone;

public final class AdManager {
    private AdManager() {
    }

    public static void init() {
    }
}
