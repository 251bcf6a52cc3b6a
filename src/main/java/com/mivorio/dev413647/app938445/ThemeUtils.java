/*
 * Each lookup resolves one attribute against the context's theme through a one-element TypedArray,
 * reads index 0 and recycles the array in a finally block, so the array is released even when
 * reading throws. getThemeStyle wraps a context in a style, and getPrimaryColor and
 * getSecondaryColor are meant to get that wrapped context, so they read the style's colours rather
 * than the activity's.
 */
package com.mivorio.dev413647.app938445;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from the current theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The colour the theme gives the attribute, 0 when it gives none. */
    public static int getThemeColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    /** The resource (a style, for toolbar_theme) the theme gives the attribute, 0 when none. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] { attr });
        try {
            // getResourceId gives 0 when the attribute is unset or is not a reference.
            return values.getResourceId(0, 0);
        } finally {
            values.recycle();
        }
    }

    /** The context seen through the given style. */
    public static Context getThemeStyle(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The style's primary text colour. */
    public static int getPrimaryColor(Context themed) {
        return getColor(themed, android.R.attr.textColorPrimary, 0);
    }

    /** The style's secondary text colour, or the fallback when it has none. */
    public static int getSecondaryColor(Context themed, int fallback) {
        return getColor(themed, android.R.attr.textColorSecondary, fallback);
    }

    private static int getColor(Context context, int attr, int fallback) {
        TypedArray values = context.obtainStyledAttributes(new int[] { attr });
        try {
            // A colour state list resolves to its default colour, and an unset attribute gives the
            // fallback.
            return values.getColor(0, fallback);
        } finally {
            values.recycle();
        }
    }
}
