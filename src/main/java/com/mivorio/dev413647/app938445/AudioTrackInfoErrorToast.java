/*
 * Runnable that removes dialog 3 on its Audio535642 owner, then shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.mivorio.dev413647.app938445;

import android.widget.Toast;

final class AudioTrackInfoErrorToast implements Runnable {
    final Audio535642 owner;

    AudioTrackInfoErrorToast(Audio535642 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
