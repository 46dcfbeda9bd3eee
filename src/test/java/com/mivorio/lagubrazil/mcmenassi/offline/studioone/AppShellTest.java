/*
 * Checks the app shell under Robolectric: the application class, the about screen's text and its
 * Up button, the analytics notice against the opt-out, the preferences fragment, and the
 * aspect-ratio image view. Screens are launched through AppHost, which also settles the services
 * they bind.
 */
package com.mivorio.lagubrazil.mcmenassi.offline.studioone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppShellTest {
    @Test
    public void aboutScreenShowsTheAppsDetailsUnderItsApplication() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MivorioApplication);
        Activity about = AppHost.launch(MivorioAboutActivity.class).get();
        // replaceFirst drops the title line that describe puts first, leaving one text per line in
        // layout order.
        assertEquals("About Audio Player\nVersion 1.0\nDeveloped by Sample Developer\nBuild 5.1.2/476\n"
                        + "Copyright 2019\nThis app collects anonymous usage statistics.\n",
                AppHost.describe(about).replaceFirst("== .* ==\n", ""));
    }

    @Test
    public void analyticsNoticeFollowsTheOptOut() {
        // Each launch builds a new about screen, which sees the opt-out set just before it.
        MivorioApplication.applyOptOut(true);
        assertEquals(View.GONE, AppHost.launch(MivorioAboutActivity.class).get()
                .findViewById(R.id.analytics_notice).getVisibility());
        MivorioApplication.applyOptOut(false);
        assertEquals(View.VISIBLE, AppHost.launch(MivorioAboutActivity.class).get()
                .findViewById(R.id.analytics_notice).getVisibility());
    }

    @Test
    public void upClosesTheAboutScreen() {
        Activity about = AppHost.launch(MivorioAboutActivity.class).get();
        // android.R.id.home is the id the action bar's Up button sends.
        shadowOf(about).clickMenuItem(android.R.id.home);
        assertTrue(about.isFinishing());
    }

    @Test
    @SuppressWarnings("deprecation")
    public void preferencesFragmentAttachesAndAddsNothing() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MivorioPreferencesFragment fragment = new MivorioPreferencesFragment();
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        assertTrue(fragment.isAdded());
        // The fragment adds no preferences, so it has no preference screen.
        assertNull(fragment.getPreferenceScreen());
    }

    @Test
    public void imageViewTakesItsHeightFromTheDrawablesAspectRatio() {
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "width").build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        // With the width fixed at 300 and the drawable 200 by 100, the height is 300 × 100 / 200 =
        // 150; the unspecified height spec leaves the height to the view.
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(150, view.getMeasuredHeight());
    }
}
