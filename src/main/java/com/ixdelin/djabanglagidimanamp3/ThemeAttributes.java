/*
 * Looks up theme values for the toolbar and screens. resolveThemeRef finds the style id a theme
 * attribute points to, and getThemeStyle builds a standalone theme from that style. getAccentColor
 * and getDimmedColor then read its text colours. All colour reads go through getColor, which falls
 * back to a given value when the attribute is unset.
 */
package com.ixdelin.djabanglagidimanamp3;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours from the activity theme and from the style its {@code toolbar_theme} attribute
 * names: the style's {@code android:textColorPrimary} is the accent and its
 * {@code android:textColorSecondary} the dimmed colour.
 */
public final class ThemeAttributes {

    /** Accent when the style gives none: the screens' own starting accent, 87 % white. */
    private static final int DEFAULT_ACCENT = 0xDFFFFFFF;

    private ThemeAttributes() {
    }

    /** The resource id a theme attribute refers to, or 0 when the theme does not set it. */
    public static int resolveThemeRef(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows attribute references to the final value, so resourceId names
        // the resource itself rather than another attribute.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    /** A theme holding only the given style, to read the style's attributes from. */
    public static Resources.Theme getThemeStyle(Context context, int styleRes) {
        Resources.Theme style = context.getResources().newTheme();
        // force true lets the style's values replace any already in the new, empty theme.
        style.applyStyle(styleRes, true);
        return style;
    }

    public static int getAccentColor(Resources.Theme style) {
        return getColor(style, android.R.attr.textColorPrimary, DEFAULT_ACCENT);
    }

    public static int getDimmedColor(Resources.Theme style, int fallbackColor) {
        return getColor(style, android.R.attr.textColorSecondary, fallbackColor);
    }

    /**
     * A colour attribute of the context's theme, or −1 when the theme does not set it (−1 is the
     * "no colour" value of AndromoActivity.onToolbarSwatchReady).
     */
    public static int getColorFromThemeAttribute(Context context, int attr) {
        return getColor(context.getTheme(), attr, -1);
    }

    private static int getColor(Resources.Theme theme, int attr, int fallbackColor) {
        TypedArray values = theme.obtainStyledAttributes(new int[] {attr});
        try {
            // getColor also takes a colour state list and returns its default colour.
            return values.getColor(0, fallbackColor);
        } finally {
            // TypedArrays are pooled and must be recycled after use, including when getColor
            // throws.
            values.recycle();
        }
    }
}
