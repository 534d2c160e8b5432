package com.dalrovia.bestsongs;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {

	final AudioPlayer this$0;
	
	UnableToGetTrackInfoRunnable(AudioPlayer activity) {
		super();
		this$0 = activity;
	}

	@Override
	public final void run(){
		this$0.removeDialog(3);
		// Dialog 3 is removed here, as in the other track info callbacks.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
