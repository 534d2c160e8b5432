package com.dalrovia.bestsongs;

/**
 * Bound to one activity and the item whose data was requested.
 */
final class Audioplayer_1588476484_a093d9aa81$16 implements ArtworkLoader.Callback {

  final AudioPlayer activity;
  final AudioItem item;

  Audioplayer_1588476484_a093d9aa81$16(AudioPlayer activity,
                                       AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onArtworkLoaded(ArtworkInfo info) {

    activity.showArtwork(item, info);
  }

  @Override
  public final void onStatus(String message, int code) {

    // The message is kept only for the codes -3 and -1.
    if (code == -3
      || code == -1) {

      // Each qualifying call overwrites the previous value. Other codes leave artworkMessage
      // unchanged.
      activity.artworkMessage = message;
    }
  }

}
