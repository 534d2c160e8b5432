/*
 * When a track info lookup finishes, copies the item's title and description into the player,
 * along with the lookup's artist, album and genre, blanking those three when the result is null,
 * then replaces dialog 3 with dialog 2.
 */
package com.dalrovia.bestsongs;

// callback that shows the track info dialog
final class TrackInfoCallback implements TrackInfoListener {

	final AudioItem item;
	final AudioPlayer this$0;
	
	TrackInfoCallback(AudioPlayer activity,  AudioItem audioitem) {
		super();
		this$0 = activity;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo){
		this$0.removeDialog(3);
		this$0.cancelTrackInfoLookup();
		this$0.trackTitle = item.title;
		if(trackinfo != null) {
			this$0.trackArtist = trackinfo.artist;
			this$0.trackAlbum = trackinfo.album;
			this$0.trackGenre = trackinfo.genre;
		} else {
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackGenre = "";
		}
		this$0.trackComment = "";
		this$0.trackDescription = item.description;
		this$0.applyTrackInfo();
		this$0.trackInfoShown = true;
		// Runs after every field is set and applied, so the dialog is prepared from the new
		// values.
		this$0.prepareTrackInfoDialog();
		this$0.showDialog(2);
	}
}
