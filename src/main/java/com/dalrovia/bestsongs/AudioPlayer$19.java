/*
 * Removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.dalrovia.bestsongs;

import android.widget.Toast;

final class AudioPlayer$19 implements Runnable {
	final AudioPlayer this$0;

	AudioPlayer$19(final AudioPlayer outer) {
		this.this$0 = outer;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
