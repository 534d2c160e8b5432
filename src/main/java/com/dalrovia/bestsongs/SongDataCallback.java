package com.dalrovia.bestsongs;

/**
 * Passes the song data loaded for one item on to the activity.
 */
final class SongDataCallback implements ArtworkLoader.Callback {

  final AudioItem item;
  final AudioPlayer activity;

  SongDataCallback(AudioPlayer activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onArtworkLoaded(ArtworkInfo songData) {
    this.activity.showArtwork(this.item, songData);
  }

  @Override
  public final void onStatus(String error, int code) {
    // Only codes -3 and -1 record the error text; every other code is ignored.
    if (code == -3 || code == -1) {
      activity.artworkMessage = error;
    }

  }
}
