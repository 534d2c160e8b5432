package com.dalrovia.bestsongs;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

   final AudioPlayer activity;

   TrackInfoErrorRunnable(AudioPlayer activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      // Track fields and trackInfoShown stay as they were; only dialog 3 is removed before the
      // toast.
      this.activity.removeDialog(3);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
