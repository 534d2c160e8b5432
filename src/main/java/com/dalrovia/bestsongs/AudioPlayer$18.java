/*
 * Opens the track info dialog for one AudioItem without looked-up details: only the title and
 * description are filled, while artist, album, genre and comment are emptied.
 */
package com.dalrovia.bestsongs;

final class AudioPlayer$18 implements Runnable {
	final AudioPlayer this$0;
	final AudioItem val$item;

	AudioPlayer$18(final AudioPlayer outer, final AudioItem item) {
		this.this$0 = outer;
		this.val$item = item;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.cancelTrackInfoLookup();
		// Here prepareTrackInfoDialog runs before the fields are set.
		this$0.prepareTrackInfoDialog();
		this$0.trackTitle = this.val$item.title;
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackGenre = "";
		this$0.trackComment = "";
		this$0.trackDescription = this.val$item.description;
		this$0.applyTrackInfo();
		this$0.trackInfoShown = true;
		this$0.showDialog(2);
	}
}
