package com.dalrovia.bestsongs;

// callback that shows the track info dialog
final class TrackInfoCallback implements TrackInfoListener {

	final AudioItem item;
	final Audioplayer_1588475759_5595d2ecb4 this$0;
	
	TrackInfoCallback(Audioplayer_1588475759_5595d2ecb4 activity,  AudioItem audioitem) {
		super();
		this$0 = activity;
		item = audioitem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackinfo){
		this$0.removeDialog(3);
		Audioplayer_1588475759_5595d2ecb4.access$5300(this$0);
		this$0.trackTitle = item.title;
		// With no track info, artist, album and year are cleared so that values from an earlier
		// track are not shown. The comment is always cleared.
		if(trackinfo != null) {
			this$0.trackArtist = trackinfo.artist;
			this$0.trackAlbum = trackinfo.album;
			this$0.trackYear = trackinfo.year;
		} else {
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackYear = "";
		}
		this$0.trackComment = "";
		this$0.trackDescription = item.description;
		Audioplayer_1588475759_5595d2ecb4.access$5100(this$0);
		this$0.trackInfoAvailable = true;
		Audioplayer_1588475759_5595d2ecb4.access$5500(this$0);
		// All fields are set before showDialog, so the dialog is built from this item's values.
		this$0.showDialog(2);
	}
}
