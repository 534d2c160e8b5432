/*
 * Each intent is handled in turn on the IntentService worker thread. The map is registered only
 * after load returns without throwing, so a failed read leaves registration untouched, and the
 * outcome goes out as a local broadcast.
 */
package com.dalrovia.bestsongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Loads a cache file into a new AudioCacheMap, registers it with AudioCacheService under the file
 * name, and broadcasts LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.dalrovia.bestsongs.extra.FILENAME");
        // Not acted on here; it is only echoed in the broadcast for the receiver to use.
        boolean mergeAndDelete = intent.getBooleanExtra("com.dalrovia.bestsongs.extra.MERGE_AND_DELETE", false);

        String result;
        try {
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            map.load(this, fileName);
            AudioCacheService.registerCache(fileName, map);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (Exception e) {
            result = "ERROR";
        }

        Intent broadcast = new Intent("com.dalrovia.bestsongs.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dalrovia.bestsongs.extra.FILENAME", fileName);
        broadcast.putExtra("com.dalrovia.bestsongs.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
