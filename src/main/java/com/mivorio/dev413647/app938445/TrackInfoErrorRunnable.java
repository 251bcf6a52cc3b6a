package com.mivorio.dev413647.app938445;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports failure to the user.
 */
final class TrackInfoErrorRunnable implements Runnable {
	final Audio535586 activity;
	
	TrackInfoErrorRunnable(Audio535586 audio535586) {
		super();
		activity = audio535586;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}
}
