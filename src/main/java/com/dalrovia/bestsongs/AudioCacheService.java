/*
 * Runs an Android service that keeps one current AudioCacheMap of audio items, keyed by source
 * URI, and ties it to a cache file name. Work goes out as intents to other services:
 * FileDownloader for downloads, AudioCacheLoader and AudioCacheSaver for reading and writing cache
 * files, and AudioCacheUpdater for recording a download in a cache that is not current. Their
 * local broadcasts come back through four inner receivers, which update the map and send
 * AudioCache broadcasts of their own. A static registry shared by every instance maps cache file
 * names to maps, so a switch can reuse a map already registered. Change and save timestamps decide
 * whether the map needs writing, and a count of active downloads keeps the service in the
 * foreground until the last one ends, when unsaved changes are saved.
 */
package com.dalrovia.bestsongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Binding clients get a ServiceBinder built around this instance, and its public final methods
 * work on whichever map is current at the moment of the call.
 */
public class AudioCacheService extends Service implements AudioCacheControl {
    /**
     * Assigned in onCreate and used for every broadcast and receiver registration here, so all of
     * this service's messages stay inside the app process.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Created lazily by registerCache as a ConcurrentHashMap, and static, so it outlives any one
     * service instance for as long as the process lives; a switch back to a registered name reuses
     * that map instead of loading it again.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * Empty means no cache file has been chosen; selectFile then merges the current items into the
     * chosen cache instead of saving first, and a downloader broadcast whose AUDIO_CACHE_FILENAME
     * is empty matches it and counts as current.
     */
    private String currentFileName = "";
    /**
     * Name of the plain load in progress, "" when none once onCreate has run; startLoading skips a
     * name equal to it, and loader replies that are not merges are acted on only for this name or,
     * for LOADED, the current name.
     */
    private String loadingFileName;
    /**
     * Name of the save in progress, "" when none; startSaving drops a second request for the same
     * name while it is set, and saver replies for any other name are ignored.
     */
    private String savingFileName;
    /**
     * A name to load once the running save ends; each of the three saver outcomes starts it and
     * then clears it.
     */
    private String queuedFileName = "";
    /**
     * Each receiver is non-null exactly while registered: onCreate creates and registers only a
     * null one, and onDestroy unregisters and nulls it.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Keys of downloads this service is waiting on, null instead of empty, which isPendingDownload
     * reads as holding nothing. Membership decides whether an ending reply calls finishDownload,
     * so a download reported by both the downloader and the updater lowers activeDownloads only
     * once.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Raised by showForegroundNotification for each started download and lowered by
     * finishDownload, which clamps it at zero.
     */
    private int activeDownloads;
    /**
     * Milliseconds from System.currentTimeMillis, compared by isDirty. Both start at 0, so a new
     * instance counts as clean until a status change or a load stamps lastChangeTime.
     */
    private long lastSaveTime, lastChangeTime;
    /**
     * When the save of savingFileName was started. A change made while the saver writes is newer.
     */
    private long savingStartTime;

    // CALLBACKS
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        // Called by whichever map holds mapListener: a true result sends DELETED with the key and
        // path, a false one sends ERROR with a message that names the path.
        @Override
        public final void onDeleteResult(String key, String path, boolean result) {
            if (result) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key,
                        getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Built by the field initializer with getDefaultCacheSize and mapListener, before onCreate
     * attaches serviceListener; setCurrentCache and mergeAndDelete replace it and onDestroy sets
     * it to null, which is why the public methods that use it check it first.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);

    private StatusListener statusListener; // external listener for status changes
    /**
     * Because it stamps lastChangeTime first, any status change reported by the current map makes
     * isDirty true, so the next saveCacheIfChanged writes the file.
     */
    private StatusListener serviceListener = new StatusListener() { // receives status changes from the current AudioCacheMap
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState state) {
            // update change timestamp
            lastChangeTime = System.currentTimeMillis();
            // broadcast change status
            Intent intent = new Intent();
            // The state travels as the enum name, so a receiver turns it back with
            // CacheItem.CacheState.valueOf.
            intent.setAction("com.dalrovia.bestsongs.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.dalrovia.bestsongs.extra.STATUS", state.name());
            intent.putExtra("com.dalrovia.bestsongs.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);

            // also callback
            if (statusListener != null) {
                statusListener.onStatusChanged(key, state);
            }
        }
    };

    // BROADCAST RECEIVERS
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Handles the five FileDownloader actions; each needs a non-empty FROM_URI and is acted on
         * only for the current cache file or a key the current map already holds, except that
         * DOWNLOADED for another file is also forwarded to the updater.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean current;

            String receiverFileName = intent.getStringExtra("com.dalrovia.bestsongs.extra.AUDIO_CACHE_FILENAME");
            // A null AUDIO_CACHE_FILENAME never counts as current. Example: a download started
            // while "a" was current and finished after a switch to "b" arrives with "a", so
            // current is false and it is handled here only if the map for "b" contains the key.
            current = (receiverFileName != null) && receiverFileName.equals(currentFileName);

            // DOWNLOADING marks the item, tracks the key as pending and repeats the event as an
            // AudioCache broadcast with the same URI and path.
            if ("com.dalrovia.bestsongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.dalrovia.bestsongs.extra.FROM_URI");
                if ((key != null) && !key.isEmpty()) {
                    // Check file is for this cache
                    if (current || cacheMap.contains(key)) {
                        String path = intent.getStringExtra("com.dalrovia.bestsongs.extra.TO_PATH");

                        cacheMap.setState(key, CacheItem.CacheState.DOWNLOADING);
                        // startDownload has already added keys it started; the set ignores the
                        // duplicate, and this also tracks a download this instance did not start.
                        addPendingDownload(key);

                        Intent broadcast = new Intent();
                        broadcast.setAction("com.dalrovia.bestsongs.AudioCache.broadcast.DOWNLOADING");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.dalrovia.bestsongs.extra.FROM_URI", key);
                        broadcast.putExtra("com.dalrovia.bestsongs.extra.TO_PATH", path);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                }
            }
            if ("com.dalrovia.bestsongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.dalrovia.bestsongs.extra.FROM_URI");
                if ((key != null) && !key.isEmpty()) {
                    // Check key is for this cache
                    if (current || cacheMap.contains(key)) {
                        String path = intent.getStringExtra("com.dalrovia.bestsongs.extra.TO_PATH");
                        // The flag is set before the state, so anything reacting to the DOWNLOADED
                        // state change finds the flag already set.
                        cacheMap.setFlag(key, true);
                        cacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);

                        // if auto-playing when download completes
                        boolean autoplay = intent.getBooleanExtra("com.dalrovia.bestsongs.extra.AUTOPLAY", false);
                        if (autoplay) {
                            // play
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.dalrovia.bestsongs.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // A cancelled PendingIntent throws CanceledException, which is
                                    // swallowed, so the download still counts as done without
                                    // playing.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // cancelled, so play not executed
                                }
                            }
                        }

                        // Read before removePendingDownload, which would otherwise make it false
                        // for every key not from the current file; a current-file download counts
                        // as pending even when its key was never added.
                        boolean pending = current || isPendingDownload(key);

                        removePendingDownload(key);
                        broadcastDownloaded(key, path);

                        // Balances the showForegroundNotification call made when the download
                        // started.
                        if (pending) {
                            finishDownload(); // this one's done
                        }
                    }

                    // Runs whether or not the key was handled above; a null AUDIO_CACHE_FILENAME
                    // also makes current false, but sendUpdaterRequest then sends nothing.
                    if (!current) {
                        // get the path the file was downloaded to, and pass it to the updater
                        // this will get it into the correct AudioCacheMap
                        String path = intent.getStringExtra("com.dalrovia.bestsongs.extra.TO_PATH");
                        // The original extras go along so the AUTOPLAY and AUTOPLAY_INTENT values
                        // come back in the updater's SAVED broadcast, unless the key was already
                        // handled above.
                        sendUpdaterRequest(receiverFileName, key, path, cacheMap.contains(key) ? null : intent);
                    }
                }
            }
            // PROGRESS only updates the notification; the map is not touched.
            if ("com.dalrovia.bestsongs.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.dalrovia.bestsongs.extra.FROM_URI");
                if ((key != null) && !key.isEmpty()) {
                    if (current || cacheMap.contains(key)) {
                        // Both byte counts default to 0 when the extra is missing, and setProgress
                        // takes ints, so they are narrowed by a cast.
                        long progress = intent.getLongExtra("com.dalrovia.bestsongs.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.dalrovia.bestsongs.extra.TOTAL_BYTES", 0);

                        // show/update notification
                        String path = intent.getStringExtra("com.dalrovia.bestsongs.extra.TO_PATH");
                        String fileName;
                        if (path != null) {
                            // Only the last path segment is shown; a null path shows empty text.
                            fileName = getFileNameFromPath(path);
                        } else {
                            fileName = "";
                        }
                        // The builder is shared with startDownload, so the text and progress set
                        // here stay on it for later notifications built from it.
                        NotificationCompat.Builder builder = getNotificationBuilder();
                        Notification notification =
                                builder
                                        .setContentText(fileName) // new text
                                        .setProgress((int) total, (int) progress, false) // set progress
                                        .build();
                        // Uses the same id as startForeground, so the foreground notification is
                        // updated in place rather than a second one added.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            if ("com.dalrovia.bestsongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.dalrovia.bestsongs.extra.FROM_URI");
                if ((key != null) && !key.isEmpty()) {
                    if (current || cacheMap.contains(key)) {
                        // No AudioCache broadcast of its own is sent for a cancel; only the state
                        // is set and the pending count lowered.
                        cacheMap.setState(key, CacheItem.CacheState.CANCELLED);

                        // A current-file download counts as pending even if its key is not in the
                        // set; removePendingDownload then does nothing, and the clamp in
                        // finishDownload keeps the count from going below zero.
                        boolean pending = current || isPendingDownload(key);
                        if (pending) {
                            removePendingDownload(key);
                            finishDownload(); // this one's done
                        }
                    }
                }
            }
            if ("com.dalrovia.bestsongs.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.dalrovia.bestsongs.extra.FROM_URI");
                if ((key != null) && !key.isEmpty()) {
                    if (current || cacheMap.contains(key)) {
                        cacheMap.setState(key, CacheItem.CacheState.ERROR);

                        String errorMessage = intent.getStringExtra("com.dalrovia.bestsongs.extra.ERROR_MESSAGE");
                        // With a message, listeners get ERROR_MESSAGE and FILE set to the key;
                        // without one they get the generic ERROR with an empty FILE.
                        if ((errorMessage != null) && !errorMessage.isEmpty()) {
                            // pass the downloader's error message on, with the key in FILE
                            broadcastErrorMessage(key, errorMessage);
                        } else {
                            // no message, so broadcast a generic error
                            broadcastError();
                        }
                        boolean pending = current || isPendingDownload(key);
                        if (pending) {
                            removePendingDownload(key);
                            finishDownload(); // this one's done
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Acts only on replies naming savingFileName, so a late reply from an earlier save is
         * dropped; all three outcomes clear savingFileName and then start any queued load.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalrovia.bestsongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.dalrovia.bestsongs.extra.FILENAME");
                if (fileName != null) {
                    if (fileName.equals(savingFileName)) {
                        // lastSaveTime moves only on a successful save of the file being saved,
                        // to the time that save was started. After a cancel or error, isDirty
                        // stays true and the next saveCacheIfChanged tries again.
                        lastSaveTime = savingStartTime;

                        // broadcast that file has been saved
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.dalrovia.bestsongs.AudioCache.broadcast.SAVED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.dalrovia.bestsongs.extra.FILENAME", fileName);
                        localBroadcastManager.sendBroadcast(broadcast);

                        savingFileName = ""; // no longer saving

                        // if there is a queuedFileName, load it now
                        if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                            // startLoading clears queuedFileName itself when the names match, and
                            // the assignment after it leaves the field empty in any case.
                            startLoading(queuedFileName);
                            queuedFileName = "";
                        }
                    }
                }
            } else if ("com.dalrovia.bestsongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.dalrovia.bestsongs.extra.FILENAME");
                if (fileName != null) {
                    if (fileName.equals(savingFileName)) {
                        // Sends the same AudioCache CANCELLED action as a cancelled load, with the
                        // file name as FILENAME.
                        broadcastCancelled(fileName);
                        savingFileName = ""; // no longer saving

                        // if there is a queuedFileName, load it now
                        if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                            startLoading(queuedFileName);
                            queuedFileName = "";
                        }
                    }
                }
            } else if ("com.dalrovia.bestsongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.dalrovia.bestsongs.extra.FILENAME");
                if (fileName != null) {
                    if (fileName.equals(savingFileName)) {
                        // Sends the generic ERROR with an empty FILE; lastSaveTime is left as it
                        // was, so isDirty stays true.
                        broadcastError();
                        savingFileName = ""; // no longer saving

                        // if there is a queuedFileName, load it now
                        if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
                            startLoading(queuedFileName);
                            queuedFileName = "";
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * Two kinds of load reply here: plain loads from startLoading and merge loads from
         * requestLoad, which carry MERGE_AND_DELETE. Merge results go through mergeAndDelete;
         * plain results are used only for the current name and otherwise just end the load.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalrovia.bestsongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.dalrovia.bestsongs.extra.FILENAME");
                if ((fileName != null) && !fileName.isEmpty()) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.dalrovia.bestsongs.extra.MERGE_AND_DELETE", false);

                    if (mergeAndDelete) {
                        // mergeAndDelete returns false when the name is current or has no
                        // registered map, and then nothing is stamped or broadcast.
                        if (mergeAndDelete(fileName)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        if (fileName.equals(currentFileName)) {
                            // Looks the name up in the registry again: if a different map is now
                            // registered there, it becomes current with the items of the map in
                            // use merged into it; if it is the same map, only the listeners are
                            // reattached; if none, a fresh map is made and another load started.
                            setCurrentCache(fileName, true);
                            if (fileName.equals(queuedFileName)) {
                                queuedFileName = "";
                            }
                            // Stamping lastChangeTime marks the loaded cache dirty, so the next
                            // saveCacheIfChanged writes it back with the merged items included.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFileName = "";
                        } else if (fileName.equals(loadingFileName)) {
                            loadingFileName = ""; // the load is over, though its result is ignored
                        }
                    }
                }
            } else if ("com.dalrovia.bestsongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.dalrovia.bestsongs.extra.FILENAME");
                if (fileName != null) {
                    if (fileName.equals(loadingFileName)) {
                        broadcastCancelled(fileName);
                        loadingFileName = "";
                    }
                }
            } else if ("com.dalrovia.bestsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.dalrovia.bestsongs.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.dalrovia.bestsongs.extra.MERGE_AND_DELETE", false);

                if (mergeAndDelete) {
                    // FILE_NOT_FOUND for a merge load is stored through markNotFound, so
                    // requestLoad skips that name from then on, across restarts since the flag
                    // lives in SharedPreferences; a null name is ignored there.
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null) {
                        if (fileName.equals(loadingFileName)) {
                            broadcastError();
                            loadingFileName = "";
                        }
                    }
                }
            } else if ("com.dalrovia.bestsongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.dalrovia.bestsongs.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.dalrovia.bestsongs.extra.MERGE_AND_DELETE", false);

                // An ERROR for a merge load changes nothing and marks nothing, so a later
                // requestLoad of that name is tried again.
                if (!mergeAndDelete) {
                    if (fileName != null) {
                        if (fileName.equals(loadingFileName)) {
                            broadcastError();
                            loadingFileName = "";
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Replies from AudioCacheUpdater, which sendUpdaterRequest starts for a download that
         * finished for a cache file other than the current one; only keys still pending lower
         * activeDownloads here.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalrovia.bestsongs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.dalrovia.bestsongs.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    String path = intent.getStringExtra("com.dalrovia.bestsongs.extra.PATH");

                    // autoplay if required
                    boolean autoplay = intent.getBooleanExtra("com.dalrovia.bestsongs.extra.AUTOPLAY", false);
                    // AUTOPLAY and AUTOPLAY_INTENT are present only when sendUpdaterRequest copied
                    // the downloader's extras, which it does when the current map lacked the key.
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.dalrovia.bestsongs.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // the intent was cancelled, so not executed
                            }
                        }
                    }

                    // If the downloader receiver already cleared this key, finishDownload is not
                    // run again, so it runs once per download. A key in the current map was
                    // already reported by the downloader receiver, so only a key it lacks is
                    // reported here.
                    boolean pending = isPendingDownload(key);
                    if (pending) {
                        removePendingDownload(key);

                        broadcastDownloaded(key, path);

                        finishDownload(); // this one's done
                    } else if (!cacheMap.contains(key)) {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.dalrovia.bestsongs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.dalrovia.bestsongs.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    // Cancel and error replies only end a pending download; no AudioCache
                    // broadcast is sent for them.
                    boolean pending = isPendingDownload(key);
                    if (pending) {
                        removePendingDownload(key);
                        finishDownload(); // this one's done
                    }
                }
            } else if ("com.dalrovia.bestsongs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.dalrovia.bestsongs.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    boolean pending = isPendingDownload(key);
                    if (pending) {
                        removePendingDownload(key);
                        finishDownload(); // this one's done
                    }
                }
            }
        }
    }

    /**
     * Keeps the text after the last '/', or after the last backslash when there is no '/', and
     * returns a path with neither unchanged. Example: "/music/a/song.mp3" gives "song.mp3",
     * "dir\x.mp3" gives "x.mp3", and "dir/" gives "".
     */
    private static String getFileNameFromPath(String path) {
        if (path == null) {
            return "";
        }
        int pos = path.lastIndexOf('/');
        if (pos < 0) {
            pos = path.lastIndexOf('\\');
        }
        if (pos >= 0) {
            path = path.substring(pos + 1);
        }
        return path;
    }

    /**
     * Registers the map under the name, records that name and the start time for the saver
     * receiver, then starts AudioCacheSaver; a null or empty name, a null map, or the name already
     * being saved makes it do nothing.
     */
    private void startSaving(String fileName, AudioCacheMap cache) {
        if ((fileName != null) && (fileName.length() > 0)) {
            if ((cache != null) && !fileName.equals(savingFileName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerCache(fileName, cache);

                intent.putExtra("com.dalrovia.bestsongs.extra.FILENAME", fileName);
                savingFileName = fileName;
                // Taken before the saver runs so a change during the write counts as newer.
                // Example: the save starts at 1000 and a status change at 1500 sets lastChangeTime
                // to 1500; SAVED sets lastSaveTime to 1000, so isDirty stays true.
                savingStartTime = System.currentTimeMillis();
                // On API 26 and up this calls startForegroundService, where the started service
                // must itself call startForeground shortly after; below that it is a plain
                // startService.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Sends nothing unless the cache file name, key and path are all non-empty; the request goes
     * to AudioCacheUpdater with action SET_DOWNLOADED.
     */
    private void sendUpdaterRequest(String audioCacheFileName, String key, String path, Intent oldIntent) {
        if ((audioCacheFileName != null) && !audioCacheFileName.isEmpty()) {
            if ((key != null) && !key.isEmpty()) {
                if ((path != null) && !path.isEmpty()) {
                    // create a new intent and send to AudioCacheUpdater
                    Intent intent = new Intent("com.dalrovia.bestsongs.AudioCacheUpdater.action.SET_DOWNLOADED",
                            null, getApplicationContext(), AudioCacheUpdater.class);
                    if (oldIntent != null) {
                        // Copied first so the three puts below replace any extras of the same name
                        // from the old intent.
                        intent.putExtras(oldIntent.getExtras());
                    }
                    intent.putExtra("com.dalrovia.bestsongs.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                    intent.putExtra("com.dalrovia.bestsongs.extra.KEY", key);
                    intent.putExtra("com.dalrovia.bestsongs.extra.PATH", path);
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * For an unregistered name, a fresh map is registered and a load is started. For a registered
     * name, its listeners are reattached. Either way the old map is merged in only when
     * requestLoad is true.
     */
    private void setCurrentCache(String fileName, boolean requestLoad) {
        AudioCacheMap newMap = AudioCacheService.getCache(fileName);
        // Without this the map being left would still stamp lastChangeTime, making this service
        // dirty, and still send STATUS_CHANGE and DELETED broadcasts for a file that is no longer
        // current.
        if ((cacheMap != null) && (cacheMap != newMap)) {
            // the old map stays registered, but no longer reports to this service
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        if (newMap == null) { // cache not registered
            AudioCacheMap oldMap = cacheMap;
            // Example: selectFile("b") with "b" unregistered builds an empty map for "b",
            // registers it and starts loading "b"; the LOADED reply later finds currentFileName
            // equal to "b" and calls this method again.
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
            cacheMap.statusListener = serviceListener;
            if (requestLoad && (oldMap != null)) {
                cacheMap.mergeFrom(oldMap);
            }
            // Registered before startLoading so a second call for the same name, like the one on
            // LOADED, finds this map instead of making another and starting another load.
            registerCache(fileName, cacheMap);
            startLoading(fileName); // try loading it
        } else {
            // switch to the new cache
            newMap.deleteListener = mapListener;
            newMap.statusListener = serviceListener;

            // merge items from the current map if requested
            if (requestLoad && (cacheMap != null) && (newMap != cacheMap)) {
                // The items of the map being left are merged into the one becoming current, not
                // the other way round.
                newMap.mergeFrom(cacheMap);
            }
            cacheMap = newMap;
        }
        // Set last, after startLoading; the loader's reply comes later by broadcast and is matched
        // against this new name.
        currentFileName = fileName;
    }

    /**
     * Example: with "main" current, requestLoad("old") loads "old"; on LOADED the map registered
     * as "old" takes in main's items, becomes current and is registered as "main", the file "old"
     * is deleted in the background, "notfound_old" is stored and "old" leaves the registry.
     * Returns false, changing nothing, when the name is current or unregistered.
     */
    private boolean mergeAndDelete(String fileName) {
        if ((fileName != null) && (fileName.length() > 0)) {
            if (!fileName.equals(currentFileName)) {

                AudioCacheMap mapToMerge = AudioCacheService.getCache(fileName);
                if (mapToMerge != null) {
                    // update listeners to track new map
                    mapToMerge.deleteListener = mapListener;
                    mapToMerge.statusListener = serviceListener;

                    // update the cache map if different
                    if ((mapToMerge != cacheMap) && (cacheMap != null)) {
                        mapToMerge.mergeFrom(cacheMap);
                    }
                    // the map to merge with is now active
                    cacheMap = mapToMerge;
                    // So later lookups of the current name find the merged map rather than the one
                    // it replaced.
                    registerCache(currentFileName, cacheMap);

                    // getFileStreamPath resolves the name in the app's private files directory,
                    // where files written with openFileOutput go.
                    File file = AudioCacheService.this.getFileStreamPath(fileName);
                    String path = file.getAbsolutePath();
                    if (file.exists()) {
                        // Deletion runs in the background and its result is ignored; markNotFound
                        // below runs whether or not the file is removed, so requestLoad skips this
                        // name afterwards.
                        new FileDeleter(new FileDeleter.DeleteCallback() {
                            @Override
                            public void onDeleteFinished(boolean result) {
                                // nothing to do, file deleted or not
                            }
                        }).execute(path);
                    }
                    markNotFound(AudioCacheService.this, fileName);

                    // unregister the merged cache file
                    if ((fileName != null) && (fileName.length() > 0)) {
                        if (caches != null) {
                            // Removal comes after cacheMap was registered under currentFileName,
                            // so the merged map stays reachable under the current name only.
                            caches.remove(fileName);
                        }
                    }

                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Stores true under "notfound_" plus the name in the "AudioCacheService" preferences, the same
     * key requestLoad reads; apply updates the in-memory copy at once and writes to disk in the
     * background.
     */
    private static void markNotFound(Context context, String key) {
        if ((key != null) && (key.length() > 0)) {
            SharedPreferences sharedPref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPref != null) {
                SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
                if (sharedPrefEditor != null) {
                    sharedPrefEditor.putBoolean("notfound_" + key, true);
                    sharedPrefEditor.apply();
                }
            }
        }
    }

    /**
     * Creates the set on first use; a key already present is not added twice.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Sets the field back to null once the set empties, which isPendingDownload reads as no
     * pending keys.
     */
    private void removePendingDownload(String key) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * False for a null key or when nothing is pending.
     */
    final boolean isPendingDownload(String key) {
        return (pendingDownloads != null) && (key != null) && pendingDownloads.contains(key);
    }

    /**
     * A null map removes the entry and a null or empty name is ignored, which keeps null keys and
     * values out of the ConcurrentHashMap, as it rejects both.
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (cache != null) {
                    caches.put(fileName, cache);
                } else {
                    caches.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map is registered, or for an unknown name.
     */
    public static AudioCacheMap getCache(String fileName) {
        if ((fileName != null) && fileName.length() > 0) {
            if (caches != null) {
                return caches.get(fileName);
            }
        }
        return null;
    }

    /**
     * Asks AudioCacheLoader to load another cache file for merging into the current one, unless
     * the name is current or was marked not found; the reply arrives with MERGE_AND_DELETE set. It
     * uses a plain startService and leaves loadingFileName alone, so it can run beside a normal
     * load.
     */
    public final void requestLoad(String fileName) {
        if (fileName.length() > 0) {
            // check if we need to try load it
            boolean load = true;
            SharedPreferences sharedPref = this.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            // While markNotFound's flag is stored for this name, every call for it skips the load.
            if (sharedPref != null) {
                // skip files that were not found before
                load = !sharedPref.getBoolean("notfound_" + fileName, false);
            }
            if (load) {
                if (!fileName.equals(currentFileName)) {
                    Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                    intent.putExtra("com.dalrovia.bestsongs.extra.FILENAME", fileName);
                    // merge into the current cache and delete the file once loaded
                    intent.putExtra("com.dalrovia.bestsongs.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Strictly greater, so equal stamps count as clean. Example: a change at 2000 after a save
     * started at 1500 gives dirty; after a save started at 2500, clean.
     */
    private boolean isDirty() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Whatever name is passed, it is the current map that gets saved and registered under that
     * name.
     */
    private void saveCache(String fileName) {
        // add and save to file
        startSaving(fileName, cacheMap);
    }

    /**
     * Skips a name already loading, records the name before starting AudioCacheLoader, and drops
     * it from queuedFileName if queued; the reply is used only if the name is current when it
     * arrives.
     */
    final void startLoading(String fileName) {
        if ((fileName != null) && (fileName.length() > 0)) {
            if (!fileName.equals(loadingFileName)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                intent.putExtra("com.dalrovia.bestsongs.extra.FILENAME", fileName);

                loadingFileName = fileName;
                startService(intent);

                if (fileName.equals(queuedFileName)) {
                    queuedFileName = "";
                }
            }
        }
    }

    /**
     * Like the other item setters below, it acts on whichever map is current when called and does
     * nothing once onDestroy has set cacheMap to null.
     */
    public final void setItemValue(String key, int value) {
        if (cacheMap != null) {
            cacheMap.setValue(key, value);
        }
    }

    public final void setItemValueAndState(String key, int value, CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setValueAndState(key, value, state);
        }
    }

    public final void setItemState(String key, CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setState(key, state);
        }
    }

    public final void setItemFlag(String key, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setFlag(key, flag);
        }
    }

    /**
     * Only an item in QUEUED or DOWNLOADING state is cancelled; its state changes later, when the
     * downloader's CANCELLED broadcast arrives and the receiver sets it.
     */
    public final void cancelDownload(String key) {
        // cancel a queued or running download
        if ((cacheMap != null) && (key != null) && (key.length() > 0)) {
            CacheItem.CacheState state = cacheMap.getState(key);
            if ((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING)) {
                Intent intent = new Intent("com.dalrovia.bestsongs.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.dalrovia.bestsongs.extra.FROM_URI", key);
                // The request carries a timestamp and the current file name, as startDownload's
                // request does.
                intent.putExtra("com.dalrovia.bestsongs.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.dalrovia.bestsongs.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Built once and reused; it uses the "audio_cache" channel that onCreate creates on API 26 and
     * up, stays ongoing and alerts only once.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Each call raises the count, and startForeground with the same id replaces the notification
     * shown, so several downloads share one notification.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Example: two started downloads give a count of 2; the first to end leaves 1 and the service
     * stays foreground; the second gives 0, saves the map if dirty and removes the notification
     * through stopForeground(true). An extra call at 0 is clamped back to 0.
     */
    private void finishDownload() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;

            // save any changes now
            saveCacheIfChanged();

            // no longer foreground
            stopForeground(true);
        }
    }

    public final String getCacheName() {
        if (cacheMap != null) {
            // Returns the directory the current map reports, not currentFileName; empty once
            // cacheMap is null.
            return cacheMap.getDirectory();
        } else {
            return "";
        }
    }

    final void broadcastLoaded(String fileName) {
        // broadcast that the cache file has been loaded
        Intent intent = new Intent();
        // Every AudioCache broadcast here carries CATEGORY_DEFAULT, so a filter that is to receive
        // it must list that category too.
        intent.setAction("com.dalrovia.bestsongs.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalrovia.bestsongs.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        // broadcast that loading or saving the cache file was cancelled
        Intent intent = new Intent();
        intent.setAction("com.dalrovia.bestsongs.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalrovia.bestsongs.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.dalrovia.bestsongs.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalrovia.bestsongs.extra.FROM_URI", key);
        intent.putExtra("com.dalrovia.bestsongs.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by startDownload instead of downloading when the item's file already exists and
     * overwrite is off.
     */
    final void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.dalrovia.bestsongs.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalrovia.bestsongs.extra.FROM_URI", key);
        intent.putExtra("com.dalrovia.bestsongs.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.dalrovia.bestsongs.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalrovia.bestsongs.extra.FROM_URI", key);
        intent.putExtra("com.dalrovia.bestsongs.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void saveCacheIfChanged() {
        // Uses currentFileName, so changes made while no cache file is chosen are not written, as
        // startSaving drops an empty name.
        if (isDirty()) { // changed
            // add and save to file
            startSaving(currentFileName, cacheMap);
        }
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.dalrovia.bestsongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // FILE is empty, which tells this generic error apart from broadcastErrorMessage, which
        // puts the item key in FILE.
        intent.putExtra("com.dalrovia.bestsongs.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.dalrovia.bestsongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalrovia.bestsongs.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.dalrovia.bestsongs.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder around this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        // NetworkUtils is set up here, before startDownload or deleteItem can ask it about the
        // network, and AudioCacheMap gets the app's external music folder as its directory.
        super.onCreate();
        NetworkUtils.init(getApplicationContext());
        AudioCacheMap.setDirectory(getExternalFilesDir(Environment.DIRECTORY_MUSIC));

        // Must be set before the receivers below are registered with it and before any broadcast
        // is sent.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // get notification manager
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // create notification channel if needed
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            // Channels exist only from API 26; the channel is low importance, hidden on the lock
            // screen, without badge, lights or vibration, so progress updates stay quiet.
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // start with empty cache
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
            // The field initializer has normally made a map already; this replaces a missing or
            // EMPTY one.
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
        }
        // Without this the first map would not stamp lastChangeTime or send STATUS_CHANGE.
        cacheMap.statusListener = serviceListener;

        if (downloaderReceiver == null) {
            // listen for broadcast events from the FileDownloader, so
            // the AudioCacheMap can be updated with the relevant key item
            IntentFilter filter = new IntentFilter("com.dalrovia.bestsongs.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.dalrovia.bestsongs.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.dalrovia.bestsongs.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.dalrovia.bestsongs.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.dalrovia.bestsongs.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                // Register the receiver with the local broadcast manager
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            // listen for broadcast events from the AudioCacheSaver
            IntentFilter filter = new IntentFilter("com.dalrovia.bestsongs.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.dalrovia.bestsongs.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.dalrovia.bestsongs.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                // Register the receiver with the local broadcast manager
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Cleared together with registering the receiver, as onDestroy clears it together
                // with unregistering.
                savingFileName = ""; // no file is currently being saved
            }
        }
        if (loaderReceiver == null) {
            // listen for broadcast events from the AudioCacheLoader
            IntentFilter filter = new IntentFilter("com.dalrovia.bestsongs.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.dalrovia.bestsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.dalrovia.bestsongs.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.dalrovia.bestsongs.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                // Register the receiver with the local broadcast manager
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = ""; // no file is currently being loaded
            }
        }

        if (updaterReceiver == null) {
            // listen for broadcast events from the updater on successfully/unsuccessfully setting the key
            // and path for the item
            IntentFilter filter = new IntentFilter("com.dalrovia.bestsongs.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.dalrovia.bestsongs.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.dalrovia.bestsongs.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                // Register the receiver with the local broadcast manager
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Unregisters the receivers first, so no reply can change state during teardown, then starts a
     * final save if dirty; savingFileName was cleared above, so a save of the current file still
     * running does not block it, and its SAVED reply is no longer heard by this instance.
     */
    @Override
    public void onDestroy() {
        // cleanup
        if (downloaderReceiver != null) {
            // Unregister from the broadcast manager
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            // Unregister from the broadcast manager
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            // Unregister from the broadcast manager
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            // Unregister from the broadcast manager
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // ensure all saved upon destroy
        saveCacheIfChanged();

        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        // After this the accessors return their empty defaults, while the map stays in the static
        // registry if it was registered.
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the action; START and SET_ITEM do nothing beyond starting the service, and an
     * unknown action is ignored. START_NOT_STICKY means the system does not recreate the service
     * after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.dalrovia.bestsongs.AudioCache.action.START")) {
            // service start requested, nothing else to do
        } else if (action.equals("com.dalrovia.bestsongs.AudioCache.action.SAVE_CACHE")) {
            // request to save the cache, with given name or for the current cache
            String fileName = intent.getStringExtra("com.dalrovia.bestsongs.extra.FILENAME");
            // An empty FILENAME falls back to the current name; if both are empty, saveCache gets
            // an empty name and nothing is saved.
            if (((fileName == null) || (fileName.length() == 0)) &&
                    (currentFileName != null) && (currentFileName.length() > 0)) {
                // save current cache
                fileName = currentFileName;
            }
            // ONLY_IF_CHANGED defaults to false, so a plain SAVE_CACHE saves even a clean map.
            boolean saveIfChanged = intent.getBooleanExtra("com.dalrovia.bestsongs.extra.ONLY_IF_CHANGED", false);

            if (!saveIfChanged || isDirty()) { // changed
                // add and save to file
                saveCache(fileName);
            }
        } else if (action.equals("com.dalrovia.bestsongs.AudioCache.action.LOAD_CACHE")) {
            // request to load the cache, with given name or for the current cache
            String fileName = intent.getStringExtra("com.dalrovia.bestsongs.extra.FILENAME");
            // Same fallback as for saving; the loaded result is used only if the name is current
            // when the reply arrives.
            if (((fileName == null) || (fileName.length() == 0)) &&
                    (currentFileName != null) && (currentFileName.length() > 0)) {
                // load current cache
                fileName = currentFileName;
            }
            startLoading(fileName);
        } else if (action.equals("com.dalrovia.bestsongs.AudioCache.action.SET_ITEM")) {
            // nothing to do for this request
        } else if (action.equals("com.dalrovia.bestsongs.AudioCache.action.DOWNLOAD")) {
            // download the item at the given URI into the cache
            String key = intent.getStringExtra("com.dalrovia.bestsongs.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.dalrovia.bestsongs.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.dalrovia.bestsongs.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.dalrovia.bestsongs.extra.AUTOPLAY_INTENT");

            // A missing FROM_URI makes startDownload return false with nothing started.
            startDownload(key, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.dalrovia.bestsongs.AudioCache.action.DELETE")) {
            // delete the downloaded file of the item at the given URI
            String key = intent.getStringExtra("com.dalrovia.bestsongs.extra.FROM_URI");

            deleteItem(key);
        }
        // Tells the system to not try to recreate the service after it has been killed.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // task has been removed, but the service is still running
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again after all had
        // unbound.
        return true; // later can rebind clients
    }

    /**
     * The value handed to every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Falls back to CacheItem.empty() when there is no current map.
     */
    public final CacheItem getCacheItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        } else {
            return CacheItem.empty();
        }
    }

    /**
     * This and the lookups below return false or "" once cacheMap is null.
     */
    public final boolean isCached(String key) {
        if (cacheMap != null) {
            return cacheMap.isDownloaded(key);
        } else {
            return false;
        }
    }

    public final boolean containsItem(String key) {
        if (cacheMap != null) {
            return cacheMap.contains(key);
        } else {
            return false;
        }
    }

    public final String getItemKey(String key) {
        if (cacheMap != null) {
            return cacheMap.getKey(key);
        } else {
            return "";
        }
    }

    public final String getItemPath(String key) {
        if (cacheMap != null) {
            return cacheMap.getPath(key);
        } else {
            return "";
        }
    }

    /**
     * Example: with "a" current, selectFile("b") registers and saves the map of "a", then switches
     * to "b" without merging; with no file chosen yet, the current items are merged into "b" and
     * nothing is saved; selectFile("a") while "a" is current does nothing.
     */
    public final void selectFile(String cacheFileName) {
        // use a cache file
        if (cacheFileName.length() > 0) {
            if (cacheMap != null) { // there is a cache, so save it before moving to new cache
                if (cacheFileName.equals(currentFileName)) {
                    return;
                }
                if (currentFileName == null || currentFileName.length() <= 0) {
                    // no cache file yet, so merge the current items into the selected cache
                    setCurrentCache(cacheFileName, true);
                    return;
                }
                // startSaving registers too, but skips that when a save of this name is already
                // running; this call keeps the registry entry in either case.
                registerCache(currentFileName, cacheMap);
                // Must come before setCurrentCache, which replaces cacheMap; the other order would
                // save the new map under the old name.
                saveCache(currentFileName);
            }
            setCurrentCache(cacheFileName, false);
        }
    }

    /**
     * A URI already pending returns true at once; an item already downloaded whose file still
     * exists is set READY and reported as ALREADY_IN_CACHE unless overwrite is set; with no
     * network it returns false. Otherwise it goes foreground, queues the item, builds its path and
     * starts FileDownloader.
     */
    public final boolean startDownload(String fromURI, boolean overwrite, boolean autoplay,
                                       PendingIntent pendingIntent) {
        // isPendingDownload returns false for null, so a null URI falls through to the checks
        // below and ends in false.
        if (isPendingDownload(fromURI)) { // Prevent duplicate downloads for same URI
            return true; // and treat as started successfully
        }
        if ((cacheMap != null) && (fromURI != null) && (fromURI.length() > 0)) {
            if (!overwrite && cacheMap.isDownloaded(fromURI)) { // there is a path
                String path = cacheMap.getPath(fromURI);
                File file = new File(path);
                // A recorded path whose file has gone falls through to a new download.
                if (file.exists()) { // only if the file still exists
                    cacheMap.setState(fromURI, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromURI, path);
                    return true;
                }
                // else try downloading again
            }
            // With no network nothing is queued or shown, and the method returns false.
            boolean networkAvailable = NetworkUtils.isNetworkAvailable();
            if (networkAvailable) {
                // Only a download that is started goes foreground; finishDownload balances it.
                Notification notification =
                        getNotificationBuilder()
                                .setContentText("") // new text
                                .build();
                // Raises activeDownloads before the downloader is started; the download's ending
                // broadcast lowers it again through finishDownload.
                showForegroundNotification(notification);

                // queue the item for download
                cacheMap.setState(fromURI, CacheItem.CacheState.QUEUED);

                // ensure the cache directory is created
                File file = new File(cacheMap.getDirectory());
                // The result is not checked; mkdirs also returns false when the directory already
                // exists.
                file.mkdirs();

                // download it
                String path = cacheMap.createPath(fromURI);
                // The path is stored on the item and read back for TO_PATH, so the downloader
                // writes where the map says the file is.
                cacheMap.setPath(fromURI, path);
                // start downloader for audio link
                Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);

                intent.putExtra("com.dalrovia.bestsongs.extra.FROM_URI", fromURI);
                intent.putExtra("com.dalrovia.bestsongs.extra.TO_PATH", cacheMap.getPath(fromURI));
                intent.putExtra("com.dalrovia.bestsongs.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.dalrovia.bestsongs.extra.AUTOPLAY", autoplay);
                intent.putExtra("com.dalrovia.bestsongs.extra.AUDIO_CACHE_FILENAME", currentFileName); // cache file name
                intent.putExtra("com.dalrovia.bestsongs.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null) {
                    intent.putExtra("com.dalrovia.bestsongs.extra.AUTOPLAY_INTENT", pendingIntent); // intent to execute when autoplay is ok
                }
                // The service already applied overwrite above, so the downloader is told not to.
                intent.putExtra("com.dalrovia.bestsongs.extra.OVERWRITE", false); // already checked by service

                // mime types not acceptable
                ArrayList<String> mimeTypes = new ArrayList<>();
                // The downloader gets text/html as its only unacceptable type.
                mimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.dalrovia.bestsongs.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

                startService(intent);

                // Added after the downloader is started; DOWNLOADING adds the key again if needed,
                // which the set ignores.
                addPendingDownload(fromURI);
                return true;
            }
        }
        return false;
    }

    /**
     * Same as startDownload with no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean download(String fromURI) {
        return startDownload(fromURI, false, false, null);
    }

    /**
     * Acts only when NetworkUtils reports a network and the item is downloaded, and then returns
     * true even if the path is empty and nothing is deleted. A file still on disk is deleted in
     * the background, with DELETED or ERROR sent from the callback; a missing file just resets the
     * item.
     */
    public final boolean deleteItem(final String fromURI) {
        if ((cacheMap != null) && (fromURI != null) && (fromURI.length() > 0)
                && NetworkUtils.isNetworkAvailable()) {
            // if it's in the cache and downloaded/flagged, mark it not downloaded and delete file
            if (cacheMap.isDownloaded(fromURI)) {
                final String path = cacheMap.getPath(fromURI);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        new FileDeleter(new FileDeleter.DeleteCallback() {
                            @Override
                            public void onDeleteFinished(boolean result) {
                                // result of deleting the file
                                if (result) {
                                    // Clears the flag before setting READY, so the flag is already
                                    // cleared when the state change is reported.
                                    cacheMap.setFlag(fromURI, false);
                                    cacheMap.setState(fromURI, CacheItem.CacheState.READY);

                                    // can update the cache item now
                                    broadcastDeleted(fromURI, path);
                                } else {
                                    // report that the file could not be deleted
                                    broadcastErrorMessage(fromURI,
                                            getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);
                    } else {
                        // doesn't exist, so just reset it
                        cacheMap.setFlag(fromURI, false);
                        // Same reset as after a deletion, but no DELETED broadcast is sent.
                        cacheMap.setState(fromURI, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }
}
