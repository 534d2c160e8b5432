/*
 * Handles a track info result for one AudioItem by clearing dialog 3 and the pending lookup,
 * filling the AudioPlayer's track fields, then showing dialog 2.
 */
package com.dalrovia.bestsongs;

final class AudioPlayer$17 implements TrackInfoListener {
	final AudioPlayer this$0;
	final AudioItem val$item;

	AudioPlayer$17(final AudioPlayer outer, final AudioItem item) {
		this.this$0 = outer;
		this.val$item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		this$0.removeDialog(3);
		this$0.cancelTrackInfoLookup();
		this$0.trackTitle = this.val$item.title;
		// A null result leaves artist, album and genre empty, so the dialog still opens with the
		// item's title and description.
		if (info != null) {
			this$0.trackArtist = info.artist;
			this$0.trackAlbum = info.album;
			this$0.trackGenre = info.genre;
		} else {
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackGenre = "";
		}
		this$0.trackComment = "";
		this$0.trackDescription = this.val$item.description;
		// applyTrackInfo runs only after every field is set.
		this$0.applyTrackInfo();
		this$0.trackInfoShown = true;
		this$0.prepareTrackInfoDialog();
		this$0.showDialog(2);
	}
}
