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

/**
 * Background service that loads, expands from resource arrays and saves the current playlist, and
 * reports each result as a local broadcast. Intents are handled one at a time on a worker thread.
 * Only cancellation is acted on as soon as it arrives, in onStartCommand.
 */
public class PlaylistManager extends IntentService {
    /**
     * Static so the playlist outlives each service instance; getCurrentPlaylist reads it from
     * anywhere in the process.
     */
    private static Playlist currentPlaylist;
    /** Name of the preferences file holding the persisted status. */
    private static final String PREFS_NAME = "com.dalrovia.bestsongs.Audioplayer_1588473354_e7aa045548.PlaylistManager";
    /**
     * Action and broadcast names are namespaced under the preferences file name, while extras use
     * EXTRA_PREFIX.
     */
    private static final String PREFIX = PREFS_NAME + ".";
    private static final String EXTRA_PREFIX = "com.dalrovia.bestsongs.PlaylistManager.";
    private static final String ACTION_PREFIX = PREFIX + "action.";
    private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";

    /** Preferences key of the persisted status. */
    private static final String STATUS_KEY = "STATUS";

    /**
     * Action to load a playlist from an existing playlist file. The Intent
     * passed to {@link #startService} should contain
     * {@link #EXTRA_PLAYLIST_FILE_NAME} and optionally
     * {@link #EXTRA_MAX_AGE_MILLISECS}.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";

    /**
     * Action to expand the current playlist from a template. The Intent
     * passed to {@link #startService} should contain
     * {@link #EXTRA_FILES_RES_ID}, {@link #EXTRA_TITLES_RES_ID},
     * {@link #EXTRA_DESCRIPTIONS_RES_ID}, {@link #EXTRA_TRACK_TYPES_RES_ID}, and
     * optionally {@link #EXTRA_PLAYLIST_FILE_NAME} and
     * {@link #EXTRA_SAVE_AFTER_EXPANDING}.
     */
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";

    /**
     * Action to save the playlist to a file. The Intent passed to
     * {@link #startService} should contain {@link #EXTRA_PLAYLIST_FILE_NAME}.
     */
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    
    /** Action to cancel loading, expanding, or saving the playlist. */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
    
    /**
     * Broadcast sent when the current playlist has been successfully loaded
     * from a file. {@link #EXTRA_PLAYLIST_FILE_NAME} contains the playlist
     * file name and {@link #EXTRA_PLAYLIST_ID} the playlist id.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX
            + "PLAYLIST_LOADED";

    /**
     * Broadcast sent when no playlist could be loaded from a file.
     * {@link #EXTRA_STATUS} contains the status and
     * {@link #EXTRA_PLAYLIST_FILE_NAME} the playlist file name.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
            + "PLAYLIST_NOT_LOADED";

    /**
     * Broadcast sent when the current playlist has been successfully expanded
     * from a template. {@link #EXTRA_PLAYLIST_ID} contains the playlist id.
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX
            + "PLAYLIST_EXPANDED";

    /**
     * Broadcast sent when the current playlist has been successfully saved.
     * {@link #EXTRA_PLAYLIST_FILE_NAME} contains the playlist file name.
     */
    private static final String BROADCAST_PLAYLIST_SAVED
            = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /**
     * Broadcast sent when an error has occurred or an operation was cancelled.
     * {@link #EXTRA_STATUS} contains the status.
     * {@link #EXTRA_PLAYLIST_FILE_NAME} and {@link #EXTRA_PLAYLIST_ID} are
     * included when known.
     */
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /** Playlist file name extra sent with an Intent for a given action. */
    private static final String EXTRA_PLAYLIST_FILE_NAME = EXTRA_PREFIX
            + "extra.FILENAME";

    /** Playlist status extra sent with broadcasts of the given action. */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /** Maximum allowed playlist age extra. */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
            + "extra.MAX_AGE_MILLISECS";
    
    /** Default maximum allowed playlist age (1 day). */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000L;

    /**
     * Playlist files extra sent with an Intent to expand a playlist from a
     * template.
     */
    private static final String EXTRA_FILES_RES_ID
            = EXTRA_PREFIX + "extra.FILES_RES_ID";
    
    /**
     * Playlist titles extra sent with an Intent to expand a playlist from a
     * template.
     */
    private static final String EXTRA_TITLES_RES_ID
            = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    
    /**
     * Playlist descriptions extra sent with an Intent to expand a playlist from
     * a template.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID
            = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    
    /**
     * Playlist track type extra sent with an Intent to expand a playlist from a
     * template.
     */
    private static final String EXTRA_TRACK_TYPES_RES_ID
            = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    
    /**
     * Save playlist after expanding extra sent with an Intent to expand a
     * playlist from a template. Defaults to false.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING
            = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    
    /** Playlist id extra sent with broadcasts. */
    private static final String EXTRA_PLAYLIST_ID
            = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * In-memory copy of the persisted status. setStatus writes both, and broadcasts report this
     * field.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * assigns these on the worker thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set on the main thread by a cancel request and read on the worker thread between steps.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public PlaylistManager() {
        super("Audioplayer_1588473354_e7aa045548_PlaylistManager");
    }

    /**
     * Loads started from here skip the staleness check. A load intent without the max-age extra
     * falls back to DEFAULT_MAX_AGE_MILLISECS, which is one day.
     */
    static Intent createLoadIntent(Context context,
            String playlistFileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILE_NAME, playlistFileName);

        // A maximum age of 0 disables the staleness check.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads the playlist from a file in local storage. A non-positive
     * maximum age disables the staleness check.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // Taken before loading, so time spent reading the file does not count toward its
                // age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, fileName);
                // A load that ends cancelled sets no status here; the caller reports the cancel.
                if (!playlistFile.isCancelled()
                        && !playlistFile.hasFailed()) {
                    long age = now - playlistFile.timestamp;
                    // Example: with the one-day limit of 86,400,000 ms, a file saved 25 hours
                    // earlier is 90,000,000 ms old and is STALE. A negative age, meaning the
                    // file's time is later than now, is also STALE.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // NOT_FOUND, ERROR_LOADING and STALE all reach the caller as a null playlist and
                // are reported with BROADCAST_PLAYLIST_NOT_LOADED, not BROADCAST_ERROR.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status stored by setStatus, so callers can check progress without a reference to
     * the service. Returns UNKNOWN when nothing is stored; a stored name matching no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(settings.getString(STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    
    public static String getPrefix() {
        return PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist or a null or empty file name skips saving and ends in ERROR_SAVING with
        // BROADCAST_ERROR.
        boolean error = playlist == null || fileName == null
                || "".equals(fileName);
        if (!error) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, fileName);
                    // SAVED is persisted before the broadcast, so a receiver calling readStatus
                    // sees the final state.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                } catch (IOException e) {
                    error = true;
                    e.printStackTrace();
                }
            }
        }
        
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Every status change is persisted at once so readStatus and the static is* checks see it.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        saveStatus(STATUS_KEY, newStatus);
    }
    
    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PlaylistManager.EXTRA_PLAYLIST_FILE_NAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                // commit() writes synchronously, so the stored status is in place before the next
                // step or broadcast.
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status. The file name and playlist id are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PlaylistManager.EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(PlaylistManager.EXTRA_PLAYLIST_FILE_NAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * @return the current playlist, or null if there is none.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Unless the status is SAVING, an active load or save is marked cancelled when the service
        // is destroyed.
        if (status != PlaylistStatus.SAVING && playlistFile != null
                && (playlistFile.isPending()
                || playlistFile.isRunning())) {
            playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        // A running or waiting expansion is cancelled regardless of status.
        if (expander != null && (expander.isRunning()
                || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the file name is checked, so isLoadingOrExpanding
                // reports true for the whole request.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent
                        .getStringExtra(EXTRA_PLAYLIST_FILE_NAME);
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);

                boolean error = fileName == null || "".equals(fileName);
                Playlist playlist = null;
                if (!error) {
                    playlist = loadPlaylist(fileName, maxAgeMillisecs);
                }
                // Order matters: bad input first, then cancellation, which wins even over a loaded
                // playlist, then success.
                if (error) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else if (cancelled
                        || (playlistFile != null && playlistFile.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the intent is passed on, so receivers calling
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_PLAYLIST_FILE_NAME, fileName);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID,
                                playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // Reached for STALE, NOT_FOUND and ERROR_LOADING.
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_PLAYLIST_FILE_NAME, fileName);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the current playlist. Without one it fails at once, with
                // no file name or id in the broadcast.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Captured before expanding so error broadcasts name the source playlist.
                String playlistId = playlist.id;
                // All four array ids are required. A missing extra yields 0, which getStringArray
                // rejects with Resources.NotFoundException.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String fileName = intent.getStringExtra(EXTRA_PLAYLIST_FILE_NAME);
                // Saving also needs EXTRA_SAVE_AFTER_EXPANDING set to true; an empty file name
                // turns it off here.
                boolean savePlaylist = !"".equals(fileName) && intent.getBooleanExtra(
                        EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist newPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(playlist.id,
                                playlist.name);
                        if (expander != null) {
                            String[] files = resources
                                    .getStringArray(filesResId);
                            String[] titles = resources
                                    .getStringArray(titlesResId);
                            String[] descriptions = resources
                                    .getStringArray(descriptionsResId);
                            String[] trackTypes = resources
                                    .getStringArray(trackTypesResId);
                            // The expanded playlist inherits description, artwork, author and
                            // category from the source playlist.
                            expander.description = playlist.description;
                            expander.artwork = playlist.artwork;
                            expander.author = playlist.author;
                            expander.category = playlist.category;
                            newPlaylist = expander.expand(files, titles,
                                    descriptions, trackTypes).build();
                        }
                    }
                }

                // Cancellation is checked before the result, so a cancelled expansion never
                // replaces currentPlaylist even if expand returned one.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(newPlaylist);

                    if (newPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newPlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                        
                    }
                    // Saving runs after the EXPANDED broadcast, so SAVING, SAVED and
                    // BROADCAST_PLAYLIST_SAVED follow it.
                    if (savePlaylist) {
                        savePlaylist(newPlaylist, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_PLAYLIST_FILE_NAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }
    
    /**
     * Cancel is handled here, on the main thread, because onHandleIntent takes intents in order
     * and would see it only after the running job ends.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // The cancel intent still goes to super and is queued; onHandleIntent ignores it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
