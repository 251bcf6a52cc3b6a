// Stand-in for the ad service's session: no ad slot is ever assigned.
package com.mivorio.dev413647.app938445;

import android.app.Activity;

public final class AdSession {

    private AdSession() {
    }

    /** -1: no slot. */
    public static int getSlotId(Activity activity) {
        return -1;
    }
}
