package com.dalrovia.bestsongs;

// callback for artwork loading
final class ArtworkCallback implements ArtworkLoader.Callback {

	final AudioItem item;
	final Audioplayer_1588475759_5595d2ecb4 this$0;
	
	ArtworkCallback(Audioplayer_1588475759_5595d2ecb4 activity,  AudioItem audioitem) {
		super();
		this$0 = activity;
		item = audioitem;
	}

	@Override
	public final void onTrackLoaded(ArtworkInfo ai){
		Audioplayer_1588475759_5595d2ecb4.access$3300(this$0, item, ai);
	}

	@Override
	public final void onLoadError(String filename, int code){
		// remember the filename only for error codes -3 and -1
		if(code == -3 || code == -1) {
			// Any other code leaves the previously stored filename unchanged.
			this$0.artworkErrorFilename = filename;
		}
	}
}
