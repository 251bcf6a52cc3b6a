/*
 * Ends a failed track-info request on an Audio535652 page; the loading dialog is removed before
 * the toast so it does not stay open over the message.
 */
package com.mivorio.dev413647.app938445;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast (1 is Toast.LENGTH_LONG) saying track info is
 * unavailable.
 */
final class Audio535652_FailureNotice implements Runnable {
    final Audio535652 activity;

    Audio535652_FailureNotice(Audio535652 activity)
    {
        this.activity = activity;
        return;
    }

    @Override
    public final void run()
    {
        this.activity.removeDialog(Audio535652.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        return;
    }
}
