package com.dalrovia.bestsongs;

final class Audioplayer_1588476484_a093d9aa81$17 implements TrackInfoListener {

  final Audioplayer_1588476484_a093d9aa81 activity;
  final AudioItem item;

  Audioplayer_1588476484_a093d9aa81$17(Audioplayer_1588476484_a093d9aa81 activity,
                                       AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {

    activity.removeDialog(3);
    Audioplayer_1588476484_a093d9aa81.access$5300(activity);
    activity.infoTitle = item.title;

    if (trackInfo != null) {
      activity.infoArtist = trackInfo.artist;
      activity.infoAlbum = trackInfo.album;
      activity.infoGenre = trackInfo.genre;

    } else {
      activity.infoArtist = "";
      activity.infoAlbum = "";
      activity.infoGenre = "";
    }

    // The comment is always cleared. The description always comes from the item, never from
    // trackInfo.
    activity.infoComment = "";
    activity.infoDescription = item.description;

    Audioplayer_1588476484_a093d9aa81.access$5100(activity);
    // The flag is set before dialog 2 is shown.
    activity.trackInfoUpdated = true;

    Audioplayer_1588476484_a093d9aa81.access$5500(activity);
    activity.showDialog(2);
  }

}
