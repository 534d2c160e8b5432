package com.dalrovia.bestsongs;

/**
 * Receives the state changes of the items in an AudioCacheMap.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheState state);
}
