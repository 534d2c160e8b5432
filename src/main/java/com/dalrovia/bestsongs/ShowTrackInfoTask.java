package com.dalrovia.bestsongs;

/**
 * Task that shows basic track info, but no audio metadata
 */
final class ShowTrackInfoTask implements Runnable
{
    /** Outer class - AudioPlayer */
    private final AudioPlayer outer;
    /** 
     * Item for which to show track info
     */
    final AudioItem item;

    ShowTrackInfoTask(
            AudioPlayer outerClass,
            AudioItem item)
    {
        this.outer = outerClass;
        this.item = item;
    }

    @Override
    public void run()
    {
        // Same steps as TrackInfoReadyListener, but the artist, album and genre are always blank.
        outer.removeDialog(3);
        //
        outer.cancelTrackInfoLookup();
        outer.prepareTrackInfoDialog();
        //Save text to be put into share dialog
        //
        outer.trackTitle = item.title;
        // Reset so values from a previously shared track are not shown.
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackGenre = "";
        outer.trackComment = "";
        outer.trackDescription = item.description;
        outer.applyTrackInfo();
        outer.trackInfoShown = true;
        //Show basic track info
        outer.showDialog(2);

    } //end run
}
