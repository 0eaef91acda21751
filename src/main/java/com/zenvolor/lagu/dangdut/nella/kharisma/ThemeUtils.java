/*
 * Static helpers that resolve theme attributes to resource ids or colours, build a standalone
 * theme from a style, and read that theme's text colours with fallbacks.
 */
package com.zenvolor.lagu.dangdut.nella.kharisma;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours and resources from the app's themes.
 */
public class ThemeUtils {

    /**
     * The resource id that a theme attribute points to, or 0 when the theme doesn't set it.
     */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows attribute references, so the id is that of the final resource.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * The colour that a theme attribute gives, or 0 when the theme doesn't set it.
     */
    public static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // The raw data word is returned, so a theme colour of fully transparent black also reads
        // as 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
    }

    /**
     * A theme made from the given style resource.
     */
    public static Resources.Theme obtainTheme(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        // With force set to true, the style's values replace any that the new theme already holds.
        theme.applyStyle(themeResId, true);
        return theme;
    }

    /**
     * The theme's primary text colour, white when it has none.
     */
    public static int getPrimaryTextColor(Resources.Theme theme) {
        return getColor(theme, android.R.attr.textColorPrimary, Color.WHITE);
    }

    /**
     * The theme's secondary text colour, or the primary colour at half its alpha when it has none.
     */
    public static int getSecondaryTextColor(Resources.Theme theme, int primaryColor) {
        // The unsigned shift keeps alpha in 0-255, and only alpha is halved: 0xDEFFFFFF gives
        // 0x6FFFFFFF.
        int dimmed = (((primaryColor >>> 24) / 2) << 24) | (primaryColor & 0x00FFFFFF);
        return getColor(theme, android.R.attr.textColorSecondary, dimmed);
    }

    private static int getColor(Resources.Theme theme, int attr, int defaultColor) {
        TypedArray array = theme.obtainStyledAttributes(new int[]{attr});
        try {
            return array.getColor(0, defaultColor);
        } finally {
            // Recycled in finally, so the array is released even if getColor throws.
            array.recycle();
        }
    }
}
