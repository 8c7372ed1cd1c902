package com.lantavel.rihanna;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours of the screens' music controls, taken from the toolbar theme (R.attr.toolbar_theme):
 * its primary text colour for the active controls, its secondary text colour for the inactive ones.
 */
public class ThemeUtils {

    /** Default control colour: white, about 87 % opaque. */
    private static final int DEFAULT_COLOR = 0xDFFFFFFF;

    /** The resource id an attribute of the context's theme points to, or 0 when it is not set. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The context seen through a theme (such as the toolbar theme). */
    public static Context resolveTheme(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The primary text colour of a themed context. */
    public static int getPrimaryTextColor(Context themed) {
        return getColor(themed, android.R.attr.textColorPrimary, DEFAULT_COLOR);
    }

    /** The secondary text colour of a themed context, or the fallback when it has none. */
    public static int getSecondaryTextColor(Context themed, int fallback) {
        return getColor(themed, android.R.attr.textColorSecondary, fallback);
    }

    /** The colour an attribute of the context's theme holds (0 when it is not set). */
    public static int getAttrColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    private static int getColor(Context context, int attr, int fallback) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        try {
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }
}
