package com.jalmelin.gematakbiridulfitri;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colors and styles from the theme. */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /** @return The color the theme gives the attribute. */
    static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    /** @return The resource the theme's attribute refers to, or 0 if it refers to none. */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE ? value.data : 0;
    }

    static Context createThemedContext(Context context, int styleResId) {
        return new ContextThemeWrapper(context, styleResId);
    }

    static int getPrimaryTextColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary, 0xffffffff);
    }

    /** @return The theme's secondary text color, or the active color if it has none. */
    static int getInactiveColor(Context context, int activeColor) {
        return getColor(context, android.R.attr.textColorSecondary, activeColor);
    }

    private static int getColor(Context context, int attr, int fallback) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getColor(0, fallback);
        }
        finally {
            values.recycle();
        }
    }
}
