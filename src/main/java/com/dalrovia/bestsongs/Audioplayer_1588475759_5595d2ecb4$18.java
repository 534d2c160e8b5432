package com.dalrovia.bestsongs;

/**
 * Same field values as TrackInfoCallback with null track info, but prepareTrackInfoDialog runs before the
 * fields are set.
 */
final class TrackInfoRunnable implements Runnable {

	final AudioItem item;
	final AudioPlayer this$0;
	
	TrackInfoRunnable(AudioPlayer activity,  AudioItem audioitem) {
		super();
		this$0 = activity;
		item = audioitem;
	}

	@Override
	public final void run(){
		this$0.removeDialog(3);
		this$0.cancelTrackInfoLookup();
		this$0.prepareTrackInfoDialog();
		this$0.trackTitle = item.title;
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackGenre = "";
		this$0.trackComment = "";
		this$0.trackDescription = item.description;
		this$0.applyTrackInfo();
		this$0.trackInfoShown = true;
		this$0.showDialog(2);
	}
}
