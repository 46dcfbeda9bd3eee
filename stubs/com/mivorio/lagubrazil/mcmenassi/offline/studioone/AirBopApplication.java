// Stand-in for a push-notification SDK's Application base class, which can't be had here:
// a plain Application.
package com.mivorio.lagubrazil.mcmenassi.offline.studioone;

import android.app.Application;

public class AirBopApplication extends Application {
}
