/*
 * Stand-in for the support library's context theme wrapper under its shrunk name: the framework's
 * ContextThemeWrapper.
 */
package android.support.v7.view;

import android.content.Context;
import android.view.ContextThemeWrapper;

public class d extends ContextThemeWrapper {
    public d(Context base, int theme) {
        super(base, theme);
    }
}
