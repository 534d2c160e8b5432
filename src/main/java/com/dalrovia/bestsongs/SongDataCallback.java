/*
 * Both results go to the same AudioPlayer: loaded artwork is shown together with the item it was
 * requested for, and some status reports leave their message behind.
 */
package com.dalrovia.bestsongs;

/**
 * Passes the artwork loaded for one item on to the activity.
 */
final class SongDataCallback implements ArtworkLoader.Callback {

  final AudioItem item;
  final AudioPlayer activity;

  SongDataCallback(AudioPlayer activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onArtworkLoaded(ArtworkInfo info) {
    this.activity.showArtwork(this.item, info);
  }

  @Override
  public final void onStatus(String error, int code) {
    // Only codes -3 and -1 store the text in artworkMessage; every other code is ignored.
    if (code == -3 || code == -1) {
      activity.artworkMessage = error;
    }

  }
}
