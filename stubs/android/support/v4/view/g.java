// Stand-in: an obfuscated support-library name that the screens call to start and stop the
// refresh spinner of a menu item. It hands on to the real MenuItemCompat: the item's actionLayout
// (an indeterminate progress bar) shows while the action view is expanded.
package android.support.v4.view;

import android.view.MenuItem;

public final class g {

    private g() {
    }

    /** Shows the item's progress action view. */
    public static boolean b(MenuItem item) {
        return MenuItemCompat.expandActionView(item);
    }

    /** Hides it again. */
    public static boolean a(MenuItem item) {
        return MenuItemCompat.collapseActionView(item);
    }
}
