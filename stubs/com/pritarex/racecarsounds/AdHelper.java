package com.pritarex.racecarsounds;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this build: it shows no banner and no
 * interstitial, and lets the screens run as they would with no ad to show.
 */
public final class AdHelper {
    private AdHelper() {
    }

    /**
     * Shows no banner; the container stays empty.
     */
    public static void attachBanner(Activity activity, LinearLayout container) {
    }

    public static void onActivityStop(Activity activity) {
    }

    public static void resume() {
    }

    public static void onInterstitialFinished() {
    }
}
