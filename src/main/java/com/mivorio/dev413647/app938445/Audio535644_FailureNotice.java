/*
 * Ends a failed track-info request for one Audio535644 page: dialog 3 is closed first, so it does
 * not stay over the long toast that reports the failure.
 */
package com.mivorio.dev413647.app938445;

import android.widget.Toast;

final class Audio535644_FailureNotice
	implements Runnable
{
	final Audio535644 activity;

	Audio535644_FailureNotice(Audio535644 audio535644)
	{
		activity = audio535644;
	}

	@Override
	public final void run()
	{
		// Removes dialog 3, as the other track-info callbacks do, and reports failure with a toast
		// instead of the info dialog.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
