package com.dalrovia.bestsongs;

/**
 * One entry of an AudioCacheMap: the url it is keyed by, the path of its downloaded file, a value
 * set by the player, whether the file has been downloaded, and its download state.
 */
public class CacheItem {
    public enum CacheState {READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR}

    public String key;
    public String path;
    public int value;
    public boolean flag; // downloaded
    public CacheState state;

    public CacheItem(String key, String path, int value, boolean flag, CacheState state) {
        this.key = key;
        this.path = path;
        this.value = value;
        this.flag = flag;
        this.state = state;
    }

    /**
     * An item with no key and no path, not downloaded and READY.
     */
    public static CacheItem empty() {
        return new CacheItem("", "", 0, false, CacheState.READY);
    }
}
