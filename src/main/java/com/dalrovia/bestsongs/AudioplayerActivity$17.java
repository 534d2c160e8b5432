/*
 * Receives a track info lookup result for one AudioItem. It closes dialog 3, cancels the lookup,
 * and fills the player's track fields from the result. It then shows dialog 2.
 */
package com.dalrovia.bestsongs;

final class AudioplayerActivity$17
    implements TrackInfoListener
{
    final AudioPlayer activity;
    final AudioItem item;

    AudioplayerActivity$17(AudioPlayer activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.cancelTrackInfoLookup();
        activity.trackTitle = item.title;
        if (trackinfo != null)
        {
            activity.trackArtist = trackinfo.artist;
            activity.trackAlbum = trackinfo.album;
            activity.trackGenre = trackinfo.genre;
        } else
        {
            // A null result still opens the info dialog, with only the item's title and
            // description filled in.
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackGenre = "";
        }
        activity.trackComment = "";
        activity.trackDescription = item.description;
        activity.applyTrackInfo();
        activity.trackInfoShown = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}
