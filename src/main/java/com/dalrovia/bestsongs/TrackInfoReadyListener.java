package com.dalrovia.bestsongs;

/**
 * Action to perform when track info is ready
 */
final class TrackInfoReadyListener implements
        TrackInfoListener
{

    /** Audio item whose track info was loaded */
    private final AudioItem item;
    /** Outer class - AudioPlayer */
    private final AudioPlayer outer;

    /** Constructor
     * @param item
     *        Audio item whose track info was loaded
     * @param outer Outer class - AudioPlayer
     */
    TrackInfoReadyListener(
            AudioPlayer outer,
            final AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    } // end TrackInfoReadyListener

    @Override
    public void onTrackInfo(
            TrackInfo info)
    {
        // Dialog 3 is removed before dialog 2 is shown, the same order as in ShowTrackInfoTask.
        outer.removeDialog(3);
        //
        outer.cancelTrackInfoLookup();
        //Save text to be put into share dialog
        //
        outer.trackTitle = item.title;
        if (info != null)
        {
            outer.trackArtist = info.artist;
            outer.trackAlbum = info.album;
            outer.trackGenre = info.genre;
        }
        else
        {
            // With no info, the fields are reset to empty strings so nothing from a previously
            // shared track is carried over.
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackGenre = "";
        }
        outer.trackComment = "";
        outer.trackDescription = item.description;
        outer.applyTrackInfo();
        // Set before showDialog, so the flag is already true when dialog 2 is created.
        outer.trackInfoShown = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    } // end onTrackInfo
} //end TrackInfoReadyListener
