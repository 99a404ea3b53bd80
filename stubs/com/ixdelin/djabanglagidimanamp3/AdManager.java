/*
 * showBanner only hides a non-null layout; refresh does nothing.
 */
package com.ixdelin.djabanglagidimanamp3;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt: no banner is ever loaded, so the screens' ad
 * layout is left empty and hidden.
 */
final class AdManager {

    private AdManager() {
    }

    static void showBanner(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    static void refresh() {
    }
}
