/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info text, using the player
 * as the Context.
 */
package com.dalrovia.bestsongs;

import android.widget.Toast;

final class Audioplayer_1588475006_afba05c78d$19 implements Runnable {
  final AudioPlayer this$0;
  
  Audioplayer_1588475006_afba05c78d$19(AudioPlayer this$0) {
    this.this$0 = this$0;
  }

  @Override
  public final void run() {
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show(); 
  }
}
