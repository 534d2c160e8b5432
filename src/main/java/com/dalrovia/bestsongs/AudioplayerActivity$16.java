package com.dalrovia.bestsongs;

/**
 * Artwork callback bound to one activity and one audio item.
 */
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
    public final void onStatus(String s, int i)
    {
        // Only the errors -1 and -3 keep their message
        if (i == -3 || i == -1)
        {
            activity.artworkMessage = s;
        }
    }
}
