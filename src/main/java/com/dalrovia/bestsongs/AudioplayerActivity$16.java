/*
 * Hands artwork results for one AudioItem back to the AudioPlayer: loaded artwork goes to
 * showArtwork with that item, and a status message is kept only for some codes.
 */
package com.dalrovia.bestsongs;

final class AudioplayerActivity$16
    implements ArtworkLoader.Callback
{
    final AudioPlayer activity;
    final AudioItem item;

    AudioplayerActivity$16(AudioPlayer activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onArtworkLoaded(ArtworkInfo artworkinfo)
    {
        activity.showArtwork(item, artworkinfo);
    }

    @Override
    public final void onStatus(String message, int code)
    {
        // Only the errors -1 and -3 keep their message
        if (code == -3 || code == -1)
        {
            // Any other code leaves artworkMessage unchanged.
            activity.artworkMessage = message;
        }
    }
}
