/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched, leaving the
 * track fields unchanged.
 */
package com.dalrovia.bestsongs;

import android.widget.Toast;

final class Audioplayer_1588476484_a093d9aa81$19 implements Runnable {

  final AudioPlayer activity;

  Audioplayer_1588476484_a093d9aa81$19(AudioPlayer activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {

    activity.removeDialog(3);

    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

}
