// Stand-in for the ad service's session: no ad slot is ever assigned; the app's name stands in for
// the name the service would show.
package com.mivorio.dev413647.app938445;

import android.app.Activity;
import android.content.Context;

public final class AdSession {

    private AdSession() {
    }

    /** -1: no slot. */
    public static int getSlotId(Activity activity) {
        return -1;
    }

    /** An id for getDisplayName: the app label's string resource. */
    public static int getDisplayNameId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The app's label. */
    public static String getDisplayName(Context context, int displayNameId) {
        return context.getString(displayNameId);
    }
}
