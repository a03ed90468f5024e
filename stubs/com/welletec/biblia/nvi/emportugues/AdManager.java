package com.welletec.biblia.nvi.emportugues;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the app's ad service, which is not part of this build: it shows no ads, so the
 * screens' ad containers stay empty.
 */
public class AdManager {

    /**
     * Would load a content ad into the container; shows none.
     */
    public static void loadAd(Activity activity, LinearLayout container) {
    }

    /**
     * Would refresh the ads when a screen restarts; there are none.
     */
    public static void refresh() {
    }
}
