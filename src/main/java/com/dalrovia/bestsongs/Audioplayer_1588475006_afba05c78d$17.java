/*
 * Handles a finished track-info lookup for one AudioItem by closing dialog 3, stopping the lookup,
 * filling the player's track fields and then showing dialog 2.
 */
package com.dalrovia.bestsongs;

final class Audioplayer_1588475006_afba05c78d$17 implements TrackInfoListener {
  final AudioItem item;
  final AudioPlayer this$0;
  
  Audioplayer_1588475006_afba05c78d$17(AudioPlayer this$0, AudioItem item) {
    this.this$0 = this$0;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this$0.removeDialog(3);
    this$0.cancelTrackInfoLookup();
    this$0.trackTitle = item.title;
    // Title and description always come from the item; a null result blanks artist, album and
    // genre so values from an earlier track do not remain.
    if( trackInfo != null ) {
      this$0.trackArtist = trackInfo.artist;
      this$0.trackAlbum = trackInfo.album;
      this$0.trackGenre = trackInfo.genre;
    } else {
      this$0.trackArtist = "";
      this$0.trackAlbum = "";
      this$0.trackGenre = "";
    }
    this$0.trackComment = "";
    this$0.trackDescription = item.description;
    // The fields are applied before the dialog is prepared and shown, so dialog 2 reads the new
    // values.
    this$0.applyTrackInfo();
    this$0.trackInfoShown = true;
    this$0.prepareTrackInfoDialog();
    this$0.showDialog(2);
  }
}
