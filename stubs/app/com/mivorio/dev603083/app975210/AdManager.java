package com.mivorio.dev603083.app975210;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the app's ad glue: the ad network can't be had here, so this shows no ad and lets
 * the pages run.
 */
public final class AdManager {

    private AdManager() {
    }

    /** Would load an ad of the given placement into the layout; shows nothing. */
    public static void loadAd(Activity activity, LinearLayout layout, AdConfig.AdPlacement placement) {
    }

    /** Would resume the ad session when a page comes back; does nothing. */
    public static void resume() {
    }
}
