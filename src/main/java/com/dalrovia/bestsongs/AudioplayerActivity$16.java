package com.dalrovia.bestsongs;

/**
 * Artwork callback bound to one activity and one audio item.
 */
final class AudioplayerActivity$16
    implements Callbacks.Callback
{
    final AudioplayerActivity activity;
    final AudioItem item;

    AudioplayerActivity$16(AudioplayerActivity activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onArtworkInfo(ArtworkInfo artworkinfo)
    {
        AudioplayerActivity.handleArtworkInfo(activity, item, artworkinfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only the errors -1 and -3 keep their message
        if (i == -3 || i == -1)
        {
            activity.lastArtworkError = s;
        }
    }
}
