/*
 * Static helpers that read colours and resources from Android themes. Two resolve a theme
 * attribute of a context, to a resource id or to a colour. The others build a theme from a style
 * and read its primary text colour, or scale a colour's alpha by the theme's disabledAlpha.
 */
package com.lannedor.newalbum;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

/**
 * Reads colours from themes and theme attributes.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource an attribute of the context's theme refers to, or 0 when it has none. */
    static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed to their end. An attribute holding a
        // direct value, not a resource, gives 0 as well.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * Builds a new theme on the context's resources rather than changing the context's own. The
     * force flag lets the style's values override any already set.
     */
    static Resources.Theme loadTheme(Context context, int styleRes) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(styleRes, true);
        return theme;
    }

    /** The colour of text and icons on the theme's background. */
    static int getBaseColor(Resources.Theme theme) {
        // White is the fallback when the theme has no textColorPrimary.
        TypedArray array = theme.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        try {
            return array.getColor(0, Color.WHITE);
        } finally {
            // The TypedArray is recycled even when getColor throws.
            array.recycle();
        }
    }

    /** The colour at the theme's disabled alpha, for controls that are off. */
    static int getAdjustedColor(Resources.Theme theme, int color) {
        TypedArray array = theme.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        try {
            // The colour's own alpha is scaled, not replaced. With disabledAlpha 0.5 and
            // 0xFF336699, round(0.5 * 255) = 128 and the result is 0x80336699. A theme without the
            // attribute uses 0.5.
            int alpha = Math.round(array.getFloat(0, 0.5f) * Color.alpha(color));
            return (color & 0x00FFFFFF) | (alpha << 24);
        } finally {
            array.recycle();
        }
    }

    /** The colour an attribute of the context's theme holds, or 0 when the theme lacks it. */
    static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // A colour written inline in the theme is returned as is.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        // Otherwise the attribute must refer to a colour resource; a value that is neither gives
        // 0.
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : 0;
    }
}
