package com.mivorio.dev728034.app872487;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours and styles from the current theme.
 */
public class ThemeUtils {

    /**
     * Returns the resource id that the theme attribute refers to, or 0 if the theme does not set it.
     */
    public static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
    }

    /**
     * Returns the colour of the theme attribute, or -1 if the theme does not set it.
     */
    public static int getColorAttr(Context context, int attr) {
        return getStyleColor(context.getTheme(), attr, -1);
    }

    /**
     * The style as a theme of its own, for reading its colours.
     */
    public static Resources.Theme getThemeStyle(Context context, int styleRes) {
        Resources.Theme style = context.getResources().newTheme();
        style.applyStyle(styleRes, true);
        return style;
    }

    /**
     * The style's text colour, or -1 if it sets none.
     */
    public static int readableTextColor(Resources.Theme style) {
        return getStyleColor(style, android.R.attr.textColorPrimary, -1);
    }

    /**
     * The style's secondary text colour, for controls that are off, or the fallback.
     */
    public static int getMutedColor(Resources.Theme style, int fallback) {
        return getStyleColor(style, android.R.attr.textColorSecondary, fallback);
    }

    private static int getStyleColor(Resources.Theme style, int attr, int fallback) {
        TypedArray values = style.obtainStyledAttributes(new int[]{attr});
        int color = values.getColor(0, fallback);
        values.recycle();
        return color;
    }
}
