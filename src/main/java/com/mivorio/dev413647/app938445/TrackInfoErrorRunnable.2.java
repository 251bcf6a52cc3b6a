package com.mivorio.dev413647.app938445;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio535648 audio;
	
    TrackInfoErrorRunnable(Audio535648 audio) {
        this.audio = audio;
    }
    
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, 
				R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG
			).show();
	}
}
