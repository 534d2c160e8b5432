package com.dalrovia.bestsongs;

/**
 * Callback to manage events sent by downloader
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
     * @param audioplayer_1588477087_97451af3bb outer class
     * @param item audio item for which the callback is held
     */
    DownloadListener(AudioPlayer audioplayer_1588477087_97451af3bb, AudioItem item)
    {
        this.outer = audioplayer_1588477087_97451af3bb;
        this.item = item;
    }

    @Override
    public void onArtworkLoaded(ArtworkInfo info)
    {
        // The downloaded artwork is handed to the outer object together with the item this
        // listener was built for.
        outer.showArtwork(item,
                info);
    } //end onDownloaded

    @Override
    public void onStatus(String message,
            int e)
    {
        // Only the messages of error codes -3 and -1 are kept
        if (e == -3
                || e == -1)
        {
            // Other codes leave any earlier message in place; a later -3 or -1 overwrites it.
            outer.artworkMessage = message;
        }
    } //end onError

} //end DownloadListener
