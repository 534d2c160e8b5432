/*
 * Runs playlist work (load, expand, save) one request at a time on an IntentService worker thread
 * and publishes each step as a status, kept in memory and also written to private
 * SharedPreferences so other components can poll it through the static readStatus helpers.
 * onHandleIntent dispatches on the intent action: LOAD reads a file through Playlist.PlaylistFile,
 * EXPAND builds a larger playlist from the current one plus four string-array resources, and SAVE
 * writes the current playlist. Outcomes go out as local broadcasts whose extras carry the
 * filename, playlist id or status. CANCEL is acted on in onStartCommand on the main thread, which
 * flags the running loader or expander, and the worker checks those flags after each step. The
 * static current playlist is shared state: LOAD and EXPAND replace it, and EXPAND and SAVE read
 * it, so EXPAND needs an earlier successful load or a setCurrentPlaylist call.
 */
package com.dalrovia.bestsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1588478675_2ff701ef98_PlaylistManager extends IntentService {
    private static final String SHARED_PREFS = "com.dalrovia.bestsongs.Audioplayer_1588478675_2ff701ef98.PlaylistManager";
    private static final String SHARED_PREFS_KEY_PLAYLIST_STATUS = "STATUS";
    /**
     * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
     * onHandleIntent is using them on the worker thread.
     */
    private volatile Playlist.PlaylistFile playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Static, so it is shared across requests and outlives a single service instance; it is only
     * replaced after a successful load or expand.
     */
    private static Playlist currentPlaylist;
    /**
     * Last status set; error broadcasts send its name, so it must be set before broadcastError is
     * called.
     */
    private volatile PlaylistStatus status;
    private LocalBroadcastManager broadcastManager;
    private volatile boolean cancelled;

    /**
     * The name is passed to IntentService for its worker thread; UNKNOWN is only held in memory
     * until the first setStatus stores a value.
     */
    public Audioplayer_1588478675_2ff701ef98_PlaylistManager() {
        super(Audioplayer_1588478675_2ff701ef98_PlaylistManager.class.getSimpleName());
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, because that check only runs
     * when the age limit is above 0.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.dalrovia.bestsongs.Audioplayer_1588478675_2ff701ef98.PlaylistManager.action.LOAD", null, context, Audioplayer_1588478675_2ff701ef98_PlaylistManager.class);
        intent.putExtra("com.dalrovia.bestsongs.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.dalrovia.bestsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the file is missing, unreadable, stale, cancelled or failed. A failure
     * reads as unreadable; a cancel leaves the caller's LOADING in place.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        PlaylistStatus statusParam;
        // A fresh loader for each call, so onStartCommand and onDestroy cancel the load now in
        // progress and not an earlier one.
        this.playlistLoader = new Playlist.PlaylistFile();
        Playlist playlist = null;
        if (this.playlistLoader != null) {
            try {
                // The current time is taken before the load. An age below 0 means the file's
                // timestamp is in the future, and that also counts as stale.
                long now = System.currentTimeMillis();
                this.playlistLoader.load(this, filename);
                if (this.playlistLoader.isCancelled() || this.playlistLoader.hasFailed()) {
                    if (this.playlistLoader.hasFailed()) {
                        this.setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                long loaded = this.playlistLoader.timestamp;
                long age = now - loaded;
                // Example: with a limit of 86400000 ms (24 h) and a timestamp 90000000 ms before
                // now, age exceeds the limit, so status becomes STALE and null is returned.
                if (maxAgeMilliseconds > 0L && (age < 0L || age > maxAgeMilliseconds)) {
                    this.setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = this.playlistLoader.getPlaylist(this);
                this.setStatus(PlaylistStatus.FRESH);
                // AudioService is told about the playlist before onHandleIntent sends
                // PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException notFound) {
                // A missing file gets its own status, so receivers can tell it apart from a read
                // error.
                statusParam = PlaylistStatus.NOT_FOUND;
            } catch (IOException ioException) {
                ioException.printStackTrace();
                statusParam = PlaylistStatus.ERROR_LOADING;
            }
            this.setStatus(statusParam);
            return playlist;
        } else {
            return playlist;
        }
    }

    /**
     * Reads the persisted status rather than the instance field, so any context can query it
     * without the service. Returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences p = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if (p != null && p.contains(SHARED_PREFS_KEY_PLAYLIST_STATUS)) {
            result = PlaylistStatus.valueOf(p.getString(SHARED_PREFS_KEY_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * The common start of the action and broadcast strings used here; "action." or "broadcast."
     * plus a name follows it.
     */
    public static String getActionPrefix() {
        return "com.dalrovia.bestsongs.Audioplayer_1588478675_2ff701ef98.PlaylistManager.";
    }

    /**
     * Replaces the playlist that later EXPAND and SAVE requests work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Fails with ERROR_SAVING and an ERROR broadcast when the playlist is null, the filename is
     * null or empty, or the write throws IOException. Success sets SAVED and broadcasts
     * PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            // The saver takes the loader field, so while status is SAVING, onDestroy leaves it
            // running.
            this.playlistLoader = new Playlist.PlaylistFile(playlist);
            if (this.playlistLoader == null) {
                return;
            }

            try {
                this.playlistLoader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException ioException) {
                ioException.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    /**
     * Keeps the field and the stored value together. commit writes synchronously, so pollers see
     * the new status before any broadcast that follows.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(SHARED_PREFS_KEY_PLAYLIST_STATUS, status);
    }

    /**
     * Relies on broadcastManager, which onCreate sets before any intent is handled.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.dalrovia.bestsongs.Audioplayer_1588478675_2ff701ef98.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalrovia.bestsongs.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences p = this.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if (p != null) {
            SharedPreferences.Editor editor = p.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Receivers learn the kind of failure only from the STATUS extra. Filename and playlist id are
     * added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.dalrovia.bestsongs.Audioplayer_1588478675_2ff701ef98.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalrovia.bestsongs.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.dalrovia.bestsongs.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            intent.putExtra("com.dalrovia.bestsongs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * This helper and the two below read the stored value, which persists between runs, so it
     * reflects the last recorded step.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus current = readStatus(context);
        return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus current = readStatus(context);
        return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Needed before any broadcast; onCreate runs before the first onHandleIntent.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending load is cancelled, but not while saving, so a write in progress can
        // finish. The expander is cancelled whenever it is running or pending.
        if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null && (this.playlistLoader.isRunning() || this.playlistLoader.isPending())) {
            this.playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }

        if (this.playlistExpander != null && (this.playlistExpander.isRunning() || this.playlistExpander.isPending())) {
            this.playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            Intent broadcast;
            if ("com.dalrovia.bestsongs.Audioplayer_1588478675_2ff701ef98.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the extras are checked, so pollers see the request even
                // if it then fails.
                this.setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.dalrovia.bestsongs.PlaylistManager.extra.FILENAME");
                // Without the extra, the age limit defaults to 86400000 ms, which is 24 hours.
                // createLoadIntent sends 0 instead, which disables the limit.
                long maxAge = intent.getLongExtra("com.dalrovia.bestsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = this.loadPlaylist(filename, maxAge);
                    // A cancel counts whether it came through the service flag, the loader state
                    // or the expander. It overrides the result of the load.
                    if (this.cancelled || this.playlistLoader != null && this.playlistLoader.isCancelled() || this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                        return;
                    }

                    // A null playlist here means stale, missing or unreadable, since the cancel
                    // case already returned.
                    if (playlist == null) {
                        broadcast = new Intent();
                        broadcast.setAction("com.dalrovia.bestsongs.Audioplayer_1588478675_2ff701ef98.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // STATUS tells receivers why nothing loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcast.putExtra("com.dalrovia.bestsongs.PlaylistManager.extra.STATUS", this.status.name());
                        broadcast.putExtra("com.dalrovia.bestsongs.PlaylistManager.extra.FILENAME", filename);
                        this.broadcastManager.sendBroadcast(broadcast);
                        return;
                    }

                    if (playlist != null) {
                        broadcast = new Intent();
                        broadcast.setAction("com.dalrovia.bestsongs.Audioplayer_1588478675_2ff701ef98.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is set before broadcasting, so receivers that call
                        // getCurrentPlaylist get the new one.
                        setCurrentPlaylist(playlist);
                        broadcast.putExtra("com.dalrovia.bestsongs.PlaylistManager.extra.FILENAME", filename);
                        broadcast.putExtra("com.dalrovia.bestsongs.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcastManager.sendBroadcast(broadcast);
                    }

                    return;
                }

                // Reached only when the filename is null or empty.
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
                return;
            }

            if ("com.dalrovia.bestsongs.Audioplayer_1588478675_2ff701ef98.PlaylistManager.action.EXPAND".equals(action)) {
                boolean savePlaylist = false;
                this.setStatus(PlaylistStatus.EXPANDING);
                // Expansion needs a playlist that is already loaded; without one it fails at once,
                // before any resources are read.
                Playlist source = getCurrentPlaylist();
                if (source == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }

                // The id is captured early so later error broadcasts can name the source playlist.
                String playlistId = source.id;
                // The four array ids default to 0 when an extra is missing, so callers must supply
                // all of them.
                int filesResId = intent.getIntExtra("com.dalrovia.bestsongs.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.dalrovia.bestsongs.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descrResId = intent.getIntExtra("com.dalrovia.bestsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int typeResId = intent.getIntExtra("com.dalrovia.bestsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.dalrovia.bestsongs.PlaylistManager.extra.FILENAME");
                // A null filename passes this check, so the save flag is still read. The later
                // savePlaylist call then fails with ERROR_SAVING because the filename is null.
                if (!"".equals(filename)) {
                    savePlaylist = intent.getBooleanExtra("com.dalrovia.bestsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                }

                Playlist playlist;
                // Checked before the resources are read, so a CANCEL that arrived earlier skips
                // the expansion entirely.
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, source.id);
                    playlist = null;
                    return;
                } else if (source != null) {
                    Resources resources = this.getResources();
                    if (resources != null) {
                        // The new expander is stored in the field so onStartCommand can cancel it
                        // while expand runs.
                        this.playlistExpander = new Playlist.PlaylistExpander(source.id, source.name);
                        if (this.playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descrResId);
                            String[] trackTypes = resources.getStringArray(typeResId);
                            Playlist.PlaylistExpander expander = this.playlistExpander;
                            // Copies the source metadata so the built playlist keeps the
                            // description, author, artwork and category.
                            expander.description = source.description;
                            expander.author = source.author;
                            expander.artwork = source.artwork;
                            expander.category = source.category;
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                } else {
                    playlist = null;
                }

                // The expander can be cancelled from onStartCommand while expand runs. In that
                // case the built result is dropped.
                if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }

                // The order on success is: status EXPANDED, AudioService notified, shared playlist
                // replaced, broadcast sent, then the optional save. So receivers see
                // PLAYLIST_EXPANDED before any save result.
                if (playlist != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        broadcast = new Intent();
                        broadcast.setAction("com.dalrovia.bestsongs.Audioplayer_1588478675_2ff701ef98.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);
                        broadcast.putExtra("com.dalrovia.bestsongs.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcastManager.sendBroadcast(broadcast);
                    }

                    if (savePlaylist) {
                        this.savePlaylist(playlist, filename);
                    }

                    return;
                }

                // Reached when the resources or the expander were unavailable, or the build
                // produced null.
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, playlistId);
                return;
            }

            // Saves whatever the shared playlist holds now. A null playlist or a missing filename
            // ends in ERROR_SAVING.
            if ("com.dalrovia.bestsongs.Audioplayer_1588478675_2ff701ef98.PlaylistManager.action.SAVE".equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.dalrovia.bestsongs.PlaylistManager.extra.FILENAME"));
            } else if ("com.dalrovia.bestsongs.Audioplayer_1588478675_2ff701ef98.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }

    }

    /**
     * Runs on the main thread as each intent arrives, so a CANCEL takes effect at once rather than
     * waiting behind the request in progress. The intent is still passed to super, and
     * onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.dalrovia.bestsongs.Audioplayer_1588478675_2ff701ef98.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (this.playlistLoader != null) {
                    this.playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }

                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }

                // Asks the system to stop the service, which leads to onDestroy and its own cancel
                // checks.
                this.stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
