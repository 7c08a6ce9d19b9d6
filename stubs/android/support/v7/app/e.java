/*
 * Stand-in for the support library's activity base under its shrunk name: a plain framework
 * Activity whose f() hands out the framework action bar, or null when the theme has none.
 */
package android.support.v7.app;

import android.app.Activity;

public class e extends Activity {
    public a f() {
        return getActionBar() == null ? null : new a(getActionBar());
    }
}
