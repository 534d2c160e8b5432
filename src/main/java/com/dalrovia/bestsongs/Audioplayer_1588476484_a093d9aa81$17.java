/*
 * Fills the activity's track-info fields from a lookup result and shows dialog 2, after removing
 * dialog 3 and cancelling the lookup. A null result leaves artist, album and genre empty. Title
 * and description always come from the item, and the comment is always cleared.
 */
package com.dalrovia.bestsongs;

final class Audioplayer_1588476484_a093d9aa81$17 implements TrackInfoListener {

  final AudioPlayer activity;
  final AudioItem item;

  Audioplayer_1588476484_a093d9aa81$17(AudioPlayer activity,
                                       AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {

    activity.removeDialog(3);
    activity.cancelTrackInfoLookup();
    activity.trackTitle = item.title;

    if (trackInfo != null) {
      activity.trackArtist = trackInfo.artist;
      activity.trackAlbum = trackInfo.album;
      activity.trackGenre = trackInfo.genre;

    } else {
      activity.trackArtist = "";
      activity.trackAlbum = "";
      activity.trackGenre = "";
    }

    activity.trackComment = "";
    activity.trackDescription = item.description;

    // applyTrackInfo runs only after every field is assigned, and trackInfoShown is set before the
    // dialog is prepared.
    activity.applyTrackInfo();
    activity.trackInfoShown = true;

    activity.prepareTrackInfoDialog();
    activity.showDialog(2);
  }

}
