package com.dalrovia.bestsongs;

/**
 * Listener for a track info lookup on one item; fills the activity's info fields, then shows
 * dialog 2.
 */
final class AudioplayerActivity$17
    implements TrackInfoListener
{
    final AudioplayerActivity activity;
    final AudioItem item;

    AudioplayerActivity$17(AudioplayerActivity activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed and the pending request cancelled before the result is shown.
        activity.removeDialog(3);
        AudioplayerActivity.cancelTrackInfoRequest(activity);
        activity.infoTitle = item.title;
        if (trackinfo != null)
        {
            activity.infoArtist = trackinfo.artist;
            activity.infoAlbum = trackinfo.album;
            activity.infoYear = trackinfo.year;
        } else
        {
            // Blanks rather than nulls, so details from the previous track are not shown.
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
        }
        // The comment is always cleared, since track info supplies none.
        activity.infoComment = "";
        activity.infoFileName = item.fileName;
        AudioplayerActivity.updateTrackInfoViews(activity);
        activity.trackInfoShown = true;
        AudioplayerActivity.prepareTrackInfoDialog(activity);
        activity.showDialog(2);
    }
}
