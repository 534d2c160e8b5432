package com.dalrovia.bestsongs;

/**
 * Receives the tags of a song, or null when its file has none.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
