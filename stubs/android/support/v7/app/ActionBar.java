// Stand-in for the support library's ActionBar; each member passes on to the framework action bar
// it wraps.
package android.support.v7.app;

/**
 * Unlike the support library's abstract ActionBar, this concrete class only wraps a framework
 * action bar.
 */
public class ActionBar {
    private final android.app.ActionBar actionBar;

    ActionBar(android.app.ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    public void show() {
        actionBar.show();
    }

    public void setDisplayShowCustomEnabled(boolean showCustom) {
        actionBar.setDisplayShowCustomEnabled(showCustom);
    }

    public void setDisplayShowHomeEnabled(boolean showHome) {
        actionBar.setDisplayShowHomeEnabled(showHome);
    }

    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    public void setDisplayShowTitleEnabled(boolean showTitle) {
        actionBar.setDisplayShowTitleEnabled(showTitle);
    }

    public void setTitle(CharSequence title) {
        actionBar.setTitle(title);
    }
}
