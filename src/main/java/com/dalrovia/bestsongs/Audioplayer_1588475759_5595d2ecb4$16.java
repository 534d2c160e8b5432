package com.dalrovia.bestsongs;

// callback for artwork loading
final class ArtworkCallback implements ArtworkLoader.Callback {

	final AudioItem item;
	final AudioPlayer this$0;
	
	ArtworkCallback(AudioPlayer activity,  AudioItem audioitem) {
		super();
		this$0 = activity;
		item = audioitem;
	}

	@Override
	public final void onArtworkLoaded(ArtworkInfo ai){
		this$0.showArtwork(item, ai);
	}

	@Override
	public final void onStatus(String message, int code){
		// remember the message only for error codes -3 and -1
		if(code == -3 || code == -1) {
			// Any other code leaves the previously stored message unchanged.
			this$0.artworkMessage = message;
		}
	}
}
