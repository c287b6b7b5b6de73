/*
 * Both calls do almost nothing: loadAd only sets its container to GONE, so the banner slot takes
 * no layout space, and refresh has no effect.
 */
package com.cylerio.radio.habibullahapp;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

// Stand-in for the ad SDK: no ads are loaded, the ad container is hidden.
public final class AdManager {

    static void loadAd(Activity activity, LinearLayout container) {
        container.setVisibility(View.GONE);
    }

    static void refresh() {
    }
}
