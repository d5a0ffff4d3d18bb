/*
 * Static helpers that resolve theme attributes to colours and resource ids, and that layer a style
 * over a context's theme so its text colours can be read.
 */
package com.mivorio.dev603083.app975210;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Colours and styles read from the current theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The colour that a theme attribute holds, or 0 when it holds none. */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references to the final value. A colour resource then arrives as
        // resourceId, and a literal colour arrives in data.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId != 0 ? context.getResources().getColor(value.resourceId) : value.data;
    }

    /** The resource that a reference attribute of the theme names, or 0 when it is unset. */
    public static int resolveThemeRes(Context context, int attr) {
        TypedValue value = new TypedValue();
        // References are not followed here, so data holds the referenced resource id itself, such
        // as a style id. A literal value, or an attribute the theme does not resolve, gives 0.
        if (context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE) {
            return value.data;
        }
        return 0;
    }

    /** The context themed with the given style on top of the context's theme. */
    public static ContextThemeWrapper getThemedContext(Context context, int style) {
        // A new wrapper is made on every call, and the style's attributes override those of the
        // context's theme.
        return new ContextThemeWrapper(context, style);
    }

    /** The primary text colour of a themed context. */
    public static int getTextColor(Context themed) {
        // Falls back to 0, the fully transparent colour, when the theme has no primary text
        // colour.
        return getColor(themed, android.R.attr.textColorPrimary, 0);
    }

    /** The secondary text colour of a themed context, or the fallback when it has none. */
    public static int getSecondaryTextColor(Context themed, int fallback) {
        return getColor(themed, android.R.attr.textColorSecondary, fallback);
    }

    private static int getColor(Context themed, int attr, int fallback) {
        // A one-element attribute array, so the value sits at index 0.
        TypedArray a = themed.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, fallback);
        } finally {
            // The TypedArray is recycled in finally, so it is returned even when getColor throws.
            a.recycle();
        }
    }
}
