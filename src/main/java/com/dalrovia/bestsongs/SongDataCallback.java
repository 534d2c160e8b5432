package com.dalrovia.bestsongs;

/**
 * Passes the song data loaded for one item on to the activity.
 */
final class SongDataCallback implements Callbacks.DataCallback {

  final AudioItem item;
  final AudioplayerActivity activity;

  SongDataCallback(AudioplayerActivity activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfoLoaded(SongData songData) {
    AudioplayerActivity.access$3300(this.activity, this.item, songData);
  }

  @Override
  public final void onTrackError(String error, int code) {
    // Only codes -3 and -1 record the error text; every other code is ignored.
    if (code == -3 || code == -1) {
      activity.lastTrackError = error;
    }

  }
}
