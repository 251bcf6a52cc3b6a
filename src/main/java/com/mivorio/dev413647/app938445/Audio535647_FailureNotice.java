/*
 * Ends a failed track-info request on an Audio535647 page; the loading dialog is removed first so
 * it does not remain over the toast.
 */
package com.mivorio.dev413647.app938445;

import android.widget.Toast;

final class Audio535647_FailureNotice implements Runnable {
	final Audio535647 owner;

	Audio535647_FailureNotice(Audio535647 audio535647) {
		owner = audio535647;
	}

	/**
	 * Closes dialog 3 and shows a long toast saying track info is unavailable.
	 */
	@Override public final void run() {
		owner.removeDialog(Audio535647.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
