package com.dalrovia.bestsongs;

/**
 * Callback to manage events sent by the artwork loader
 */
final class DownloadListener implements ArtworkLoader.Callback {
    /**
     * outer class
     */
    private final AudioPlayer outer;
    /** 
     * Audio item for which specified object holds callback
     */
    final AudioItem item;

    /** Constructor
     * @param outer outer class
     * @param item audio item for which the callback is held
     */
    DownloadListener(AudioPlayer outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public void onArtworkLoaded(ArtworkInfo info)
    {
        // The downloaded artwork is handed to the outer object together with the item this
        // listener was built for.
        outer.showArtwork(item,
                info);
    } //end onArtworkLoaded

    @Override
    public void onStatus(String message,
            int code)
    {
        // Only the messages of error codes -3 and -1 are kept
        if (code == -3
                || code == -1)
        {
            // Other codes leave any earlier message in place; a later -3 or -1 overwrites it.
            outer.artworkMessage = message;
        }
    } //end onStatus

} //end DownloadListener
