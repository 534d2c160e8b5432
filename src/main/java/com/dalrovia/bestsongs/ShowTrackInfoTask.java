package com.dalrovia.bestsongs;

/**
 * Task that shows basic track info, but no audio metadata
 */
final class ShowTrackInfoTask implements Runnable
{
    /** Outer class - Audioplayer_1588477087_97451af3bb */
    private final Audioplayer_1588477087_97451af3bb outer;
    /** 
     * Item for which to show track info
     */
    final AudioItem item;

    ShowTrackInfoTask(
            Audioplayer_1588477087_97451af3bb outerClass,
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
        Audioplayer_1588477087_97451af3bb.access$5300(outer);
        Audioplayer_1588477087_97451af3bb.access$5500(outer);
        //Save text to be put into share dialog
        //
        outer.shareTitle = item.title;
        // Reset so values from a previously shared track are not shown.
        outer.shareArtist = "";
        outer.shareAlbum = "";
        outer.shareGenre = "";
        outer.shareNote = "";
        outer.shareSubtitle = item.subtitle;
        Audioplayer_1588477087_97451af3bb.access$5100(outer);
        outer.shareDialogShown = true;
        //Show basic track info
        outer.showDialog(2);

    } //end run
}
