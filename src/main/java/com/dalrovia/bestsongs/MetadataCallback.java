/*
 * Fills in the activity's track fields when a track-info lookup answers, then shows dialog 2.
 * Title and description always come from the item. Artist, album and genre come from the result,
 * or become empty strings when it is null, and the comment is always cleared.
 */
package com.dalrovia.bestsongs;

final class MetadataCallback implements TrackInfoListener {

  final AudioItem item;
  final AudioPlayer activity;

  MetadataCallback(AudioPlayer activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    activity.removeDialog(3);
    this.activity.cancelTrackInfoLookup();
    activity.trackTitle = this.item.title;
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
    activity.trackDescription = this.item.description;
    this.activity.applyTrackInfo();
    activity.trackInfoShown = true;
    this.activity.prepareTrackInfoDialog();
    activity.showDialog(2);
  }
}
