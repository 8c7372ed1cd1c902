package com.lantavel.rihanna;

import android.content.Context;

/** The app's label, which the screens share when no track text is known. */
public class AppInfo {

    /** The string resource id of the application label. */
    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The application label for the id from getAppNameResId. */
    public static String getAppName(Context context, int resId) {
        return context.getString(resId);
    }
}
