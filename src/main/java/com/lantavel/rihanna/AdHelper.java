package com.lantavel.rihanna;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the screens' bridge to an ad service. The ad service is not part of this build:
 * these calls show no ad and leave the ad layout empty.
 */
public class AdHelper {

    /** Would load an ad into the screen's ad layout (which may be null); shows none. */
    public static void loadAd(Activity activity, LinearLayout adLayout) {
    }

    /** Would reset the ad state when a screen restarts; does nothing. */
    public static void reset() {
    }
}
