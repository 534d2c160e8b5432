package com.dalrovia.bestsongs;

/**
 * One song of a playlist. The url is the song's address and also its key in the audio cache.
 */
public class AudioItem {
    final String url;
    final String title;
    final String description;
    final String type;

    AudioItem(String url, String title, String description, String type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
