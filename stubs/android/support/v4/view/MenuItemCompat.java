// Stand-in for the support library's MenuItemCompat, in the one-letter form the code calls it:
// b(item) expands the item's action view, a(item) collapses it.
package android.support.v4.view;

import android.view.MenuItem;

public final class MenuItemCompat {
    private MenuItemCompat() {
    }

    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }

    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }
}
