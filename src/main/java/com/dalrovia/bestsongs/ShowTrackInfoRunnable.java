package com.dalrovia.bestsongs;

final class ShowTrackInfoRunnable implements Runnable {

   final AudioItem item;
   final AudioplayerActivity activity;

   ShowTrackInfoRunnable(AudioplayerActivity activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      AudioplayerActivity.access$5300(this.activity);
      AudioplayerActivity.access$5500(this.activity);
      this.activity.trackTitle = this.item.title;
      this.activity.trackArtist = "";
      this.activity.trackAlbum = "";
      this.activity.trackGenre = "";
      this.activity.trackComment = "";
      this.activity.trackDescription = this.item.description;
      AudioplayerActivity.access$5100(this.activity);
      this.activity.trackInfoReady = true;
      this.activity.showDialog(2);
   }
}
