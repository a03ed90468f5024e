/*
 * Resolves theme attributes: it finds the resource an attribute points to, wraps a context in
 * another theme, and reads text colours from a themed context with a fallback. The usual path is
 * resolveThemeAttr to get a theme id, getThemedContext with that id, then getPrimaryColor or
 * getSecondaryColor on the wrapper.
 */
package com.welletec.biblia.nvi.emportugues;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours from the app's themes, such as the toolbar theme named by R.attr.toolbar_theme.
 */
public class ThemeUtils {

    /**
     * @return The resource id the attribute refers to in the context's theme, or 0.
     */
    public static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs is true, so an attribute that points at another attribute is followed to the
        // end of the chain. A false result means the attribute is not in the theme.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * @return The context with the theme laid over its own.
     */
    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * @return The theme's primary text colour, white if it has none.
     */
    public static int getPrimaryColor(Context themed) {
        return getColor(themed, android.R.attr.textColorPrimary, Color.WHITE);
    }

    /**
     * @return The theme's secondary text colour, or the given colour if it has none.
     */
    public static int getSecondaryColor(Context themed, int defaultColor) {
        return getColor(themed, android.R.attr.textColorSecondary, defaultColor);
    }

    private static int getColor(Context themed, int attr, int defaultColor) {
        // The attribute array has one element, so the wanted value always sits at index 0 of the
        // result.
        TypedArray a = themed.obtainStyledAttributes(new int[] { attr });
        try {
            return a.getColor(0, defaultColor);
        } finally {
            a.recycle();
        }
    }
}
