package com.dalrovia.bestsongs;

/**
 * Shows the info dialog using only the item's title and description. Artist, album and genre are
 * left empty.
 */
final class Audioplayer_1588476484_a093d9aa81$18 implements Runnable {

  final Audioplayer_1588476484_a093d9aa81 activity;
  final AudioItem item;

  Audioplayer_1588476484_a093d9aa81$18(Audioplayer_1588476484_a093d9aa81 activity,
                                       AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run() {

    activity.removeDialog(3);
    Audioplayer_1588476484_a093d9aa81.access$5300(activity);
    // Unlike the track-info listener, this runs access$5500 before the info fields are filled.
    Audioplayer_1588476484_a093d9aa81.access$5500(activity);

    activity.infoTitle = item.title;

    activity.infoArtist = "";
    activity.infoAlbum = "";
    activity.infoGenre = "";

    activity.infoComment = "";
    activity.infoDescription = item.description;

    Audioplayer_1588476484_a093d9aa81.access$5100(activity);
    activity.trackInfoUpdated = true;

    activity.showDialog(2);
  }

}
