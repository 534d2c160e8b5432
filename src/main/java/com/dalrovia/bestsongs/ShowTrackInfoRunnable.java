/*
 * Shows dialog 2 for an item using only the item's own title and description, with artist, album,
 * genre and comment set to empty strings. Unlike MetadataCallback, it calls
 * prepareTrackInfoDialog() before the fields are set and applyTrackInfo() is called.
 */
package com.dalrovia.bestsongs;

final class ShowTrackInfoRunnable implements Runnable {

   final AudioItem item;
   final AudioPlayer activity;

   ShowTrackInfoRunnable(AudioPlayer activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      this.activity.cancelTrackInfoLookup();
      this.activity.prepareTrackInfoDialog();
      this.activity.trackTitle = this.item.title;
      this.activity.trackArtist = "";
      this.activity.trackAlbum = "";
      this.activity.trackGenre = "";
      this.activity.trackComment = "";
      this.activity.trackDescription = this.item.description;
      this.activity.applyTrackInfo();
      this.activity.trackInfoShown = true;
      this.activity.showDialog(2);
   }
}
