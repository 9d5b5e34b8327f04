// Stand-in for the ad service, which is not rebuilt here: no ad is loaded or shown, and the
// screens' ad container stays empty.
package com.dalvodex.mdee;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdHelper {

    private AdHelper() {
    }

    /** Would load the content ad into container (may be null); here it keeps the container hidden. */
    public static void loadAd(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    /** Would reset the ad state when a screen restarts; there is none to reset. */
    public static void resetAds() {
    }
}
