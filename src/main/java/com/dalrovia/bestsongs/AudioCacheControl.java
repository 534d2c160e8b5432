/*
 * Lets AudioPlayer select a cache file, look up items by url, start or cancel downloads and delete
 * items on the bound service.
 */
package com.dalrovia.bestsongs;

import android.app.PendingIntent;

/**
 * The calls that AudioPlayer makes on the bound AudioCacheService.
 */
public interface AudioCacheControl {
    void selectFile(String cacheFileName);

    CacheItem getCacheItem(String key);

    boolean isCached(String key);

    String getItemPath(String key);

    boolean startDownload(String fromURI, boolean overwrite, boolean autoplay,
                          PendingIntent pendingIntent);

    void cancelDownload(String key);

    boolean deleteItem(String fromURI);
}
