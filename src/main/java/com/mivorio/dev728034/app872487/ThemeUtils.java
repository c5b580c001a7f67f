package com.mivorio.dev728034.app872487;

import android.content.Context;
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
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        int color = values.getColor(0, -1);
        values.recycle();
        return color;
    }
}
