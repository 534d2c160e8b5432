package com.dalrovia.bestsongs;

/**
 * Action to perform when track info is ready
 */
final class TrackInfoReadyListener implements
        TrackInfoListener
{

    /** Audio item whose track info was loaded */
    private final AudioItem item;
    /** Outer class - Audioplayer_1588477087_97451af3bb */
    private final Audioplayer_1588477087_97451af3bb outer;

    /** Constructor
     * @param item
     *        Audio item whose track info was loaded
     * @param audioplayer_1588477087_97451af3bb Outer class - Audioplayer_1588477087_97451af3bb 
     */
    TrackInfoReadyListener(
            Audioplayer_1588477087_97451af3bb audioplayer_1588477087_97451af3bb,
            final AudioItem item)
    {
        this.outer = audioplayer_1588477087_97451af3bb;
        this.item = item;
    } // end TrackInfoReadyListener

    @Override
    public void onTrackInfoReady(
            TrackInfo info)
    {
        // Dialog 3 is removed before dialog 2 is shown, the same order as in ShowTrackInfoTask.
        outer.removeDialog(3);
        //
        Audioplayer_1588477087_97451af3bb.access$5300(outer);
        //Save text to be put into share dialog
        //
        outer.shareTitle = item.title;
        if (info != null)
        {
            outer.shareArtist = info.artist;
            outer.shareAlbum = info.album;
            outer.shareGenre = info.genre;
        }
        else
        {
            // With no info, the fields are reset to empty strings so nothing from a previously
            // shared track is carried over.
            outer.shareArtist = "";
            outer.shareAlbum = "";
            outer.shareGenre = "";
        }
        outer.shareNote = "";
        outer.shareSubtitle = item.subtitle;
        Audioplayer_1588477087_97451af3bb.access$5100(outer);
        // Set before showDialog, so the flag is already true when dialog 2 is created.
        outer.shareDialogShown = true;
        Audioplayer_1588477087_97451af3bb.access$5500(outer);
        outer.showDialog(2);
    } // end onTrackInfoReady
} //end TrackInfoReadyListener
