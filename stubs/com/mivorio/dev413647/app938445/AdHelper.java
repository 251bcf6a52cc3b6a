// Stand-in for the ad service's loader: it shows no ad and keeps the ad area hidden.
package com.mivorio.dev413647.app938445;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

public final class AdHelper {

    private AdHelper() {
    }

    public static void loadContentAd(Context context, LinearLayout layout) {
        loadContentAd(context, layout, AdFormat.Placement.CONTENT);
    }

    public static void loadContentAd(Context context, LinearLayout layout, AdFormat.Placement placement) {
        if (layout != null) {
            layout.setVisibility(View.GONE);
        }
    }

    /** A page came back into view; there is no ad session to renew. */
    public static void onActivityRestart() {
    }
}
