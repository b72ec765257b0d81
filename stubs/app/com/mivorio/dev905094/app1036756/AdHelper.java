// Stand-in for the ad service: no ad network here; it shows no ads and hides the ad area.
package com.mivorio.dev905094.app1036756;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service. loadAd hides the screen's ad area (contentAdLayout), since no ad
 * is loaded; refresh has nothing to reload.
 */
public final class AdHelper {

    private AdHelper() {
    }

    /**
     * Would load a banner into adLayout; the stand-in hides the layout.
     */
    public static void loadAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Would reload the ads when a screen restarts; the stand-in does nothing.
     */
    public static void refresh() {
    }
}
