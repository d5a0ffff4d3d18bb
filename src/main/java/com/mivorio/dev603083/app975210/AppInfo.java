/*
 * Static helpers, never instantiated, that resolve the app's name from the manifest label with a
 * fallback and report the ad mode fixed in AdConfig.
 */
package com.mivorio.dev603083.app975210;

import android.content.Context;

/**
 * The app's name and ad mode.
 */
public final class AppInfo {

    private AppInfo() {
    }

    /** The string resource of the app's name. */
    public static int getAppNameResId(Context context) {
        int resId = context.getApplicationInfo().labelRes;
        // A labelRes of 0 means the label is not a resource, so R.string.app_name is used.
        return resId != 0 ? resId : R.string.app_name;
    }

    /** The app's name from its string resource. */
    public static String getAppName(Context context, int resId) {
        return context.getString(resId);
    }

    /** The ad mode that the app's ad settings give. */
    public static int getMode(Context context) {
        // The context is not read; the mode is always AdConfig.MODE.
        return AdConfig.MODE;
    }
}
