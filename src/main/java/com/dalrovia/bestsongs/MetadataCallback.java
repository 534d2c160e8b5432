package com.dalrovia.bestsongs;

final class MetadataCallback implements TrackInfoCallback {

  final AudioItem item;
  final AudioplayerActivity activity;

  MetadataCallback(AudioplayerActivity activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onMetadataReceived(TrackInfo trackInfo) {
    // Title and description always come from the item. A null trackInfo clears artist, album and
    // genre, so values from an earlier track are never shown.
    activity.removeDialog(3);
    AudioplayerActivity.access$5300(this.activity);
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
    AudioplayerActivity.access$5100(this.activity);
    // Set before showDialog(2), so the dialog reads the filled fields.
    activity.trackInfoReady = true;
    AudioplayerActivity.access$5500(this.activity);
    activity.showDialog(2);
  }
}
