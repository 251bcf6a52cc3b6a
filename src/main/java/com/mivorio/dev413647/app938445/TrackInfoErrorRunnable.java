package com.mivorio.dev413647.app938445;

import android.app.Activity;
import android.widget.Toast;

/**
 * Closes dialog 3 and reports failure to the user, on the page it was made for (Audio535586 or
 * Audio535648).
 */
final class TrackInfoErrorRunnable implements Runnable {
	final Activity activity;
	
	TrackInfoErrorRunnable(Activity page) {
		super();
		activity = page;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
