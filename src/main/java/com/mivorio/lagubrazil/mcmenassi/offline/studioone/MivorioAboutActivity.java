/*
 * Shows an about screen. It colors the status bar on Lollipop and later, installs the layout's
 * toolbar as the action bar with an up arrow, then fills in and shows or hides optional views of
 * the layout. Each view is looked up by id and skipped when absent, so a layout may leave any of
 * them out. The compile-time constants at the end of the class decide which optional parts are
 * visible, and pressing up finishes the activity.
 */
package com.mivorio.lagubrazil.mcmenassi.offline.studioone;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

public class MivorioAboutActivity extends AppCompatActivity
{
    /**
     * Stays null when the layout has no toolbar.
     */
    protected Toolbar toolbar;

    @Override @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // setStatusBarColor exists from API 21 on, and the window only draws a status bar
        // background when this flag is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // Draw the status bar in the theme's dark primary color
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ThemeUtils.getAttrColor(this, R.attr.colorPrimaryDark));
        }

        // Inflate layout
        setContentView(R.layout.about_layout);

        // Find the toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Without a toolbar the activity keeps whatever action bar the theme provides, which is
        // why the setup below still checks for null.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        } else {
            Log.e("MivorioAboutActivity", "Could not find toolbar in layout.");
        }

        // Configure the action bar
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar is null when neither a toolbar nor a theme action bar exists.
        if (actionBar != null)
        {
            actionBar.show();
            // Hides the icon but shows the up arrow, which arrives in onOptionsItemSelected as
            // android.R.id.home.
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            // The title resource is a format string that takes the app name as its argument.
            actionBar.setDisplayShowTitleEnabled(true);

            // Set the title
            actionBar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
        }

        TextView textView;

        // Set app version
        textView = (TextView) findViewById(R.id.app_version);
        if (textView != null) {
            // fromHtml lets the version string carry markup; its one-argument form is deprecated
            // on newer APIs, hence the suppression on onCreate.
            textView.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, AppInfo.getVersionName(this))));
        }

        // Set app developer
        textView = (TextView) findViewById(R.id.app_developer);
        if (textView != null) {
            // The developer name goes into the format string as bold markup, which fromHtml then
            // renders.
            String developer = "<b>Sample Developer</b>";
            textView.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, developer)));
            textView.setVisibility(ASSETS_SHOW_APP_BY ? View.VISIBLE : View.GONE);
        }

        // Set build version
        textView = (TextView) findViewById(R.id.build_version);
        if (textView != null) {
            // The build version is a fixed literal rather than read from the package like the app
            // version above.
            textView.setText(getString(R.string.about_dialog_build_version, "5.1.2/476"));
        }

        // Set copyright year
        textView = (TextView) findViewById(R.id.copyright);
        // With USE_COPYRIGHT false the view is not hidden; it keeps whatever text the layout gives
        // it.
        if (textView != null && USE_COPYRIGHT)
        {
            textView.setText(getString(R.string.about_dialog_copyright, "2019"));
        }

        // Analytics notice
        View view = findViewById(R.id.analytics_notice);
        if (view != null)
        {
            // Checked once at creation, so a change to analytics opt-out shows only when the
            // screen is created again.
            view.setVisibility(Analytics.isEnabled() ? View.VISIBLE : View.GONE);
        }

        // Separator
        view = findViewById(R.id.about_separator);
        if (view != null)
        {
            view.setVisibility(ASSETS_SHOW_SEPARATOR ? View.VISIBLE : View.GONE);
        }

        // Builder credit text
        view = findViewById(R.id.about_mivorio);
        if (view != null)
        {
            view.setVisibility(ASSETS_SHOW_MIVORIO_TEXT ? View.VISIBLE : View.GONE);
        }

        // Builder logo
        view = findViewById(R.id.mivorio_logo);
        if (view != null) {
            view.setVisibility(ASSETS_SHOW_MIVORIO_LOGO ? View.VISIBLE : View.GONE);
        }

        // Builder banner image
        view = findViewById(R.id.mivorio_banner);
        if (view != null) {
            view.setVisibility(ASSETS_SHOW_MIVORIO_BANNER ? View.VISIBLE : View.GONE);
        }

        // Arbitrary custom text field
        textView = (TextView) findViewById(R.id.custom_text);
        if (textView != null) {
            textView.setVisibility(ASSETS_SHOW_CUSTOMIZABLE_TEXT ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Finishes on up but still passes the item to the superclass, whose result is returned.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * This and the next two lifecycle overrides only call through to the superclass.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Compile-time switches read once in onCreate to fill or show optional parts of the layout.
     */
    private static final boolean USE_COPYRIGHT = true;
    private static final boolean ASSETS_SHOW_SEPARATOR = true;
    private static final boolean ASSETS_SHOW_MIVORIO_TEXT = false;
    private static final boolean ASSETS_SHOW_CUSTOMIZABLE_TEXT = false;
    private static final boolean ASSETS_SHOW_MIVORIO_LOGO = false;
    private static final boolean ASSETS_SHOW_MIVORIO_BANNER = false;
    private static final boolean ASSETS_SHOW_APP_BY = true;
}
