// Stand-in for the support library's ActionBar, with the members in the one-letter form the code
// calls them; each passes on to the framework action bar it wraps.
package android.support.v7.app;

public class ActionBar {
    private final android.app.ActionBar actionBar;

    ActionBar(android.app.ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    /** Shows the bar. */
    public void a() {
        actionBar.show();
    }

    /** Lets the bar show a custom view. */
    public void b() {
        actionBar.setDisplayShowCustomEnabled(true);
    }

    /** Shows or hides the home icon. */
    public void c(boolean show) {
        actionBar.setDisplayShowHomeEnabled(show);
    }

    /** Shows or hides the Up arrow. */
    public void a(boolean showHomeAsUp) {
        actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    /** Shows or hides the title. */
    public void b(boolean showTitle) {
        actionBar.setDisplayShowTitleEnabled(showTitle);
    }

    /** Sets the title. */
    public void a(String title) {
        actionBar.setTitle(title);
    }
}
