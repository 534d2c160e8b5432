/*
 * Plays one song per PLAY intent, on a MediaPlayer that the service owns. onStartCommand picks the
 * source from the intent's extras and passes it to play. play releases any earlier player,
 * prepares the new one asynchronously and puts the service in the foreground with a notification.
 * The static playlist field is set through onPlaylistLoaded and onPlaylistExpanded, and it is read
 * only for the notification title. onDestroy releases the player and removes the notification.
 */
package com.dalrovia.bestsongs;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays one song at a time in the foreground: the cached file when the song is downloaded, else
 * its url. It stops itself when the song ends.
 */
public class AudioService extends Service {
    private static final String CHANNEL_ID = "audio_service";
    /**
     * The same id is used on every call to startForeground, so a new song replaces the
     * notification that is showing.
     */
    private static final int NOTIFICATION_ID = 1;

    /** The playlist that songs are played from; its name shows in the notification. */
    private static Playlist playlist;

    private MediaPlayer mediaPlayer;

    static void onPlaylistLoaded(Playlist loaded) {
        // Called after a successful load, so later notifications show this playlist's name.
        playlist = loaded;
    }

    /** An expansion keeps its source's id and name. */
    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.dalrovia.bestsongs.AudioService.action.PLAY".equals(intent.getAction())) {
            String url = intent.getStringExtra("com.dalrovia.bestsongs.extra.FROM_URI");
            AudioCacheMap cache = AudioCacheService.getCache(
                    intent.getStringExtra("com.dalrovia.bestsongs.extra.AUDIO_CACHE_FILENAME"));
            // The cached file is used only when a cache was found and reports the url as
            // downloaded; in every other case the url itself is given to the player.
            String source = cache != null && cache.isDownloaded(url) ? cache.getPath(url) : url;
            play(source, intent.getStringExtra("com.dalrovia.bestsongs.extra.TITLE"));
        }
        return START_NOT_STICKY;
    }

    private void play(String source, String title) {
        // Any song already playing is stopped and freed first, so at most one player exists.
        releasePlayer();
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(source);
        } catch (IOException e) {
            // The player is freed and the service stops before it ever goes into the foreground.
            releasePlayer();
            stopSelf();
            return;
        }
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
                player.start();
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                stopSelf();
            }
        });
        // Returns at once, and playback begins in onPrepared once preparation finishes.
        mediaPlayer.prepareAsync();

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; creating an existing channel again does
        // not fail.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        // The title falls back to the app name while no playlist has been loaded.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(playlist != null ? playlist.name : getString(R.string.app_name))
                .setContentText(title)
                .build());
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // true also removes the notification.
        stopForeground(true);
        super.onDestroy();
    }
}
