package com.dalrovia.bestsongs;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Marks an item downloaded in a cache file other than the selected one: KEY gets PATH, the
 * downloaded flag and the DOWNLOADED state in the map of AUDIO_CACHE_FILENAME, which is then saved.
 * It broadcasts SAVED or ERROR, and runs in the foreground like AudioCacheSaver.
 */
public class AudioCacheUpdater extends IntentService {
    /**
     * Differs from AudioCacheService's R.id.audio_download_notification and from the saver's id.
     */
    static final int NOTIFICATION_ID = 2002;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.showForegroundNotification(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.dalrovia.bestsongs.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra("com.dalrovia.bestsongs.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.dalrovia.bestsongs.extra.KEY");
        String path = intent.getStringExtra("com.dalrovia.bestsongs.extra.PATH");

        String result;
        try {
            // the registered map, or else the one in the file (a new empty map when there is none)
            AudioCacheMap map = AudioCacheService.getCache(fileName);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                try {
                    map.load(this, fileName);
                } catch (FileNotFoundException e) {
                    // no file yet, so start from the empty map
                }
            }
            map.setPath(key, path);
            map.setFlag(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            map.save(this, fileName);
            result = "SAVED";
        } catch (Exception e) {
            result = "ERROR";
        }

        Intent broadcast = new Intent("com.dalrovia.bestsongs.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dalrovia.bestsongs.extra.KEY", key);
        broadcast.putExtra("com.dalrovia.bestsongs.extra.PATH", path);
        broadcast.putExtra("com.dalrovia.bestsongs.extra.AUTOPLAY",
                intent.getBooleanExtra("com.dalrovia.bestsongs.extra.AUTOPLAY", false));
        PendingIntent autoplayIntent =
                intent.getParcelableExtra("com.dalrovia.bestsongs.extra.AUTOPLAY_INTENT");
        broadcast.putExtra("com.dalrovia.bestsongs.extra.AUTOPLAY_INTENT", autoplayIntent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
