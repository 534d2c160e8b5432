/*
 * Shows the track-info dialog using only the item's title and description, with artist, album,
 * genre and comment left empty, after removing dialog 3 and cancelling any lookup.
 */
package com.dalrovia.bestsongs;

final class Audioplayer_1588476484_a093d9aa81$18 implements Runnable {

  final AudioPlayer activity;
  final AudioItem item;

  Audioplayer_1588476484_a093d9aa81$18(AudioPlayer activity,
                                       AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run() {

    activity.removeDialog(3);
    activity.cancelTrackInfoLookup();
    // Unlike the track-info listener, this runs prepareTrackInfoDialog before the info fields are filled.
    activity.prepareTrackInfoDialog();

    activity.trackTitle = item.title;

    activity.trackArtist = "";
    activity.trackAlbum = "";
    activity.trackGenre = "";

    activity.trackComment = "";
    activity.trackDescription = item.description;

    // applyTrackInfo still sees all fields assigned, and the flag is set before dialog 2 appears.
    activity.applyTrackInfo();
    activity.trackInfoShown = true;

    activity.showDialog(2);
  }

}
