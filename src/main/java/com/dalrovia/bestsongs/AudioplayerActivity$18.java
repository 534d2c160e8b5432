/*
 * Opens the track info dialog for one AudioItem without lookup data. It closes dialog 3, cancels
 * the lookup, sets only the title and description, then shows dialog 2.
 */
package com.dalrovia.bestsongs;

final class AudioplayerActivity$18
    implements Runnable
{
    final AudioPlayer activity;
    final AudioItem item;

    AudioplayerActivity$18(AudioPlayer activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.cancelTrackInfoLookup();
        // Here the dialog is prepared before the fields are set.
        activity.prepareTrackInfoDialog();
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackGenre = "";
        activity.trackComment = "";
        activity.trackDescription = item.description;
        activity.applyTrackInfo();
        activity.trackInfoShown = true;
        activity.showDialog(2);
    }
}
