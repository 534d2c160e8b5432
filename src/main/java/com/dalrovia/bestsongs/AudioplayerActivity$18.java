package com.dalrovia.bestsongs;

/**
 * Shows dialog 2 with only the title and file name known, the same end state as $17 with no track
 * info.
 */
final class AudioplayerActivity$18
    implements Runnable
{
    final AudioplayerActivity activity;
    final AudioItem item;

    AudioplayerActivity$18(AudioplayerActivity activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        AudioplayerActivity.cancelTrackInfoRequest(activity);
        // Unlike $17, the dialog is prepared before the info fields are set.
        AudioplayerActivity.prepareTrackInfoDialog(activity);
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoComment = "";
        activity.infoFileName = item.fileName;
        AudioplayerActivity.updateTrackInfoViews(activity);
        activity.trackInfoShown = true;
        activity.showDialog(2);
    }
}
