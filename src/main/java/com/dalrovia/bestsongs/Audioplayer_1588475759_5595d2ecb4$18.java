package com.dalrovia.bestsongs;

/**
 * Same field values as TrackInfoCallback with null track info, but access$5500 runs before the
 * fields are set.
 */
final class TrackInfoRunnable implements Runnable {

	final AudioItem item;
	final Audioplayer_1588475759_5595d2ecb4 this$0;
	
	TrackInfoRunnable(Audioplayer_1588475759_5595d2ecb4 activity,  AudioItem audioitem) {
		super();
		this$0 = activity;
		item = audioitem;
	}

	@Override
	public final void run(){
		this$0.removeDialog(3);
		Audioplayer_1588475759_5595d2ecb4.access$5300(this$0);
		Audioplayer_1588475759_5595d2ecb4.access$5500(this$0);
		this$0.trackTitle = item.title;
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackYear = "";
		this$0.trackComment = "";
		this$0.trackDescription = item.description;
		Audioplayer_1588475759_5595d2ecb4.access$5100(this$0);
		this$0.trackInfoAvailable = true;
		this$0.showDialog(2);
	}
}
