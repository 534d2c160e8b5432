package com.dalrovia.bestsongs;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test helper that plays the system's part for the app's services under Robolectric: it runs each
 * started service intent, in order, with the broadcasts that follow, and binds AudioCacheService.
 */
final class Services {
    /** The one AudioCacheService instance, as the system keeps while it is bound. */
    static AudioCacheService cache;

    private Services() {
    }

    /**
     * Clears the app's statics, which outlive a test (the playlists, the registered caches and
     * the receivers in the one LocalBroadcastManager), creates AudioCacheService for binding and
     * runs AsyncTasks at once on the caller.
     */
    static void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        PlaylistManager.setCurrentPlaylist(null);
        AudioService.onPlaylistLoaded(null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
    }

    /** Runs every started service intent until none is left. */
    static void run() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            start(intent);
            shadowOf(getMainLooper()).idle();
        }
    }

    /** Hands one intent to its service: an IntentService handles it and is destroyed. */
    @SuppressWarnings("unchecked")
    static void start(Intent intent) {
        Class<?> type;
        try {
            type = Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        if (type == AudioCacheService.class) {
            cache.onStartCommand(intent, 0, 1);
        } else if (IntentService.class.isAssignableFrom(type)) {
            Robolectric.buildIntentService((Class<IntentService>) type, intent).create()
                    .handleIntent().destroy();
        } else {
            Robolectric.buildService((Class<Service>) type, intent).create().startCommand(0, 1);
        }
    }
}
