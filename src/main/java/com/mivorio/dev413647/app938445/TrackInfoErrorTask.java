/*
 * Closes dialog 3 and shows the unable_to_get_track_info string as a long toast, using the owner
 * as context.
 */
package com.mivorio.dev413647.app938445;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audio535598 owner;
    TrackInfoErrorTask(Audio535598 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
