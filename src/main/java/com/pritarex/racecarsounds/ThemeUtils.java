package com.pritarex.racecarsounds;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads theme attributes, so that controls drawn on the toolbar take the toolbar theme's colours.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The resource id a theme attribute points at, such as the style named by toolbar_theme; 0
     * when the theme does not set it.
     */
    public static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * A colour attribute of the context's theme; a colour state list gives its default colour, and
     * an unset attribute gives 0.
     */
    public static int resolveColorAttr(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    public static int getPrimaryColor(Context context) {
        return resolveColorAttr(context, R.attr.colorPrimary);
    }

    /**
     * The theme's colour for icons in their normal state, or the fallback when it sets none.
     */
    public static int getIconColor(Context context, int fallbackColor) {
        int color = resolveColorAttr(context, R.attr.colorControlNormal);
        return color != 0 ? color : fallbackColor;
    }
}
