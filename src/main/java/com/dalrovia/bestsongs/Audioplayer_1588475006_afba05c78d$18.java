/*
 * Shows dialog 2 with only the item's title and description, blanking artist, album, genre and
 * comment, after closing dialog 3 and stopping any lookup.
 */
package com.dalrovia.bestsongs;

final class Audioplayer_1588475006_afba05c78d$18 implements Runnable {
  final AudioItem item;
  final AudioPlayer this$0;
  
  Audioplayer_1588475006_afba05c78d$18(AudioPlayer this$0, AudioItem item) {
    this.this$0 = this$0;
    this.item = item;
  }

  @Override
  public final void run() {
    this$0.removeDialog(3);
    this$0.cancelTrackInfoLookup();
    // Unlike the lookup callback, this prepares the dialog before the track fields are set.
    this$0.prepareTrackInfoDialog();
    this$0.trackTitle = item.title;
    this$0.trackArtist = "";
    this$0.trackAlbum = "";
    this$0.trackGenre = "";
    this$0.trackComment = "";
    this$0.trackDescription = item.description;
    this$0.applyTrackInfo();
    this$0.trackInfoShown = true;
    this$0.showDialog(2);
  }
}
