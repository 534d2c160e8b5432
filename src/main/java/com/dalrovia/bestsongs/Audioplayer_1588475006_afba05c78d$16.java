/*
 * Artwork callback bound to one AudioItem: loaded artwork goes to the player's showArtwork with
 * that item, and for status codes -3 or -1 the message is stored in artworkMessage, other codes
 * being ignored.
 */
package com.dalrovia.bestsongs;

final class Audioplayer_1588475006_afba05c78d$16 implements ArtworkLoader.Callback {
  final AudioItem item;
  final AudioPlayer this$0;
  
  Audioplayer_1588475006_afba05c78d$16(AudioPlayer this$0, AudioItem item) {
    this.this$0 = this$0;
    this.item = item;
  }

  @Override
  public final void onArtworkLoaded(ArtworkInfo info) {
    this$0.showArtwork(item, info);
  }

  @Override
  public final void onStatus(String errorMsg, int errorCode) {
    if( errorCode == -3 || errorCode == -1 ) {
      this$0.artworkMessage = errorMsg;
    }
  }
}
