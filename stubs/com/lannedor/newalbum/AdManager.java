/*
 * Stand-in for the ad service the app loads its banner from. It shows no ad: the ad layout stays
 * empty and collapsed.
 */
package com.lannedor.newalbum;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

final class AdManager {
    private AdManager() {
    }

    static void loadAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(View.GONE);
        }
    }

    static void refresh() {
    }
}
