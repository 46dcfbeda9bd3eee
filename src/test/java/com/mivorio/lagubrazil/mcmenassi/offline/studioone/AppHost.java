package com.mivorio.lagubrazil.mcmenassi.offline.studioone;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's start under Robolectric, its host here: Robolectric creates the application the
 * manifest names, this launches a screen and prints what it shows. Run it with
 * {@code mvn -q test -Dtest=AppHost -Dscreen=<activity class>}; tests reuse its helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    static final String DEFAULT_SCREEN = "MivorioAboutActivity";

    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", DEFAULT_SCREEN);
        if (screen.isEmpty()) {
            screen = DEFAULT_SCREEN;
        }
        Activity activity = launch(Class.forName(AppHost.class.getPackage().getName() + "." + screen)
                .asSubclass(Activity.class)).get();
        System.out.println(describe(activity));
    }

    /** Creates, starts and resumes the activity, as the launcher does. */
    static <T extends Activity> ActivityController<T> launch(Class<T> activityClass) {
        return Robolectric.buildActivity(activityClass).setup();
    }

    /** The screen's title, then each shown text in layout order. */
    static String describe(Activity activity) {
        StringBuilder text = new StringBuilder("== ").append(activity.getTitle()).append(" ==\n");
        appendTexts(activity.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void appendTexts(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                appendTexts(group.getChildAt(i), text);
            }
        }
    }
}
