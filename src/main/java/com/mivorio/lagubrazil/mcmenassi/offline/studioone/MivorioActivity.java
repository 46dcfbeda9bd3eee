package com.mivorio.lagubrazil.mcmenassi.offline.studioone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The screens' base: it sets the screen's content view and toolbar, tells the screen its toolbar
 * colours once it is built, asks it to load its ad a little later, and adds the About item to its
 * options menu. Up is shown when one of the screen's parent activities can be reached.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    /**
     * onDelayedAdLoad runs this long after onPostCreate, unless the screen is destroyed first.
     */
    private static final long AD_DELAY_MILLIS = 2000L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept as one instance so onDestroy removes exactly the callback that was posted.
     */
    private final Runnable delayedAdLoad = this::onDelayedAdLoad;

    /** Finds whether any of a screen's parent activities is part of this app. */
    public static class ParentChecker {
        /**
         * Screens that are not MivorioActivity never count. A parent counts when its class name
         * resolves to an activity, and the first match is enough.
         */
        public boolean isReachable(Activity activity, String theme) {
            if (activity instanceof MivorioActivity) {
                for (String className : ((MivorioActivity) activity).getParentClassNamesArray()) {
                    Intent intent = new Intent().setClassName(activity, className);
                    if (intent.resolveActivity(activity.getPackageManager()) != null) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    /** Whether the screen draws the status bar in the theme's dark primary colour. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** Whether the screen is a detail screen, which always shows Up. */
    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** Sets the screen's content view; onCreate calls it. */
    protected abstract void setContentView();

    /**
     * Returns no parents by default, so ParentChecker finds none unless a screen overrides this.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isParentReachable() {
        return false;
    }

    public void onDelayedAdLoad() {
    }

    /** Gives the toolbar's background and foreground colours; -1 means none. */
    protected void onToolbarSwatchReady(int background, int foreground) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getHandleCustomWindowColor()) {
            getWindow().setStatusBarColor(ThemeUtils.getAttrColor(this, R.attr.colorPrimaryDark));
        }
        // This must come before the toolbar lookup, which searches the view set here.
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // A layout without R.id.toolbar keeps the theme's own action bar, and its Up setting is
        // left untouched.
        if (isToolbarEnabled() && (toolbar != null)) {
            setSupportActionBar(toolbar);
            getActionBar().setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The -1 for the foreground means no foreground colour is given.
        onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
        handler.postDelayed(delayedAdLoad, AD_DELAY_MILLIS);
    }

    @Override
    protected void onDestroy() {
        // Removes the pending ad load so it never runs on a destroyed screen.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** Adds the base's items to the screen's menu; the About item unless it is to be left out. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean withoutAbout) {
        if (!withoutAbout) {
            inflater.inflate(R.menu.mivorio_options_menu, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.about) {
            startActivity(new Intent(this, MivorioAboutActivity.class));
            return true;
        }
        if (item.getItemId() == android.R.id.home) {
            // Up finishes this screen instead of starting a parent, so the user returns to the
            // screen below it.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
