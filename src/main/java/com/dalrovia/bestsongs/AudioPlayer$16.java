/*
 * Gets artwork results for one AudioItem on behalf of its AudioPlayer: loaded artwork is shown for
 * that item, and some status messages are kept.
 */
package com.dalrovia.bestsongs;

final class AudioPlayer$16 implements ArtworkLoader.Callback {
	final AudioPlayer this$0;
	final AudioItem val$item;

	AudioPlayer$16(final AudioPlayer outer, final AudioItem item) {
		this.this$0 = outer;
		this.val$item = item;
	}

	@Override
	public final void onArtworkLoaded(final ArtworkInfo info) {
		this$0.showArtwork(this.val$item, info);
	}

	@Override
	public final void onStatus(final String message, final int code) {
		// Only codes -3 and -1 store the message in artworkMessage; any other status code is
		// ignored.
		if (code == -3 || code == -1) {
			this$0.artworkMessage = message;
		}
	}
}
