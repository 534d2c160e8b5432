package com.dalrovia.bestsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service that loads, expands and saves playlists in the background. This is
 * a wrapper around the core functions of
 * {@link Playlist.PlaylistFile}
 * and {@link Playlist.PlaylistExpander}.
 */
public class Audioplayer_1588476484_a093d9aa81_PlaylistManager extends IntentService
{
    /**
     * Most recently loaded or expanded playlist
     */
    private static Playlist currentPlaylist;

    /** broadcast intent action that is sent when a Playlist is loaded */
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    /** broadcast intent action that is sent when a Playlist is not loaded */
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    /** broadcast intent action that is sent when a Playlist is saved */
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    /** broadcast intent action that is sent when a Playlist is expanded */
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    /** broadcast intent action that is sent when an error occurs */
    private static final String ACTION_BROADCAST_ERROR =
            getActionPrefix() + "broadcast.ERROR";

    /** Intent action to LOAD a Playlist */
    private static final String ACTION_LOAD =
            getActionPrefix() + "action.LOAD";

    /** Intent action to SAVE a Playlist */
    private static final String ACTION_SAVE =
            getActionPrefix() + "action.SAVE";

    /** Intent action to EXPAND a Playlist */
    private static final String ACTION_EXPAND =
            getActionPrefix() + "action.EXPAND";

    /** Intent action to CANCEL tasks */
    private static final String ACTION_CANCEL =
            getActionPrefix() + "action.CANCEL";

    /** Current status */
    private volatile PlaylistStatus myStatus = PlaylistStatus.UNKNOWN;
    /** Broadcast manager */
    private android.support.v4.content.LocalBroadcastManager
            myBroadcastManager;
    /** Object to save or load the playlist file */
    private volatile Playlist.PlaylistFile myPlayListFile;
    /** Object to expand the playlist */
    private volatile Playlist.PlaylistExpander myPlayListExpander;
    /**
     * set to true if class is cancelled, so that the loaded playlist will be ignored
     */
    private volatile boolean myCancelled;
    /** Name of the shared preferences */
    private static final String PREFERENCES =
            "com.dalrovia.bestsongs.Audioplayer_1588476484_a093d9aa81.PlaylistManager";
    /** Key to shared preferences for status */
    private static final String SP_STATUS = "STATUS";
    /** Key to status as String, in intents */
    private static final String EXTRA_STATUS =
            "com.dalrovia.bestsongs.PlaylistManager.extra.STATUS";
    /** Key to filename extra */
    private static final String EXTRA_FILENAME =
            "com.dalrovia.bestsongs.PlaylistManager.extra.FILENAME";
    /** Key to playlist id extra */
    private static final String EXTRA_PLAYLIST_ID =
            "com.dalrovia.bestsongs.PlaylistManager.extra.PLAYLIST_ID";
    /** Key to MAX_AGE_MILLISECS extra */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.dalrovia.bestsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /** Key to FILES_RES_ID extra */
    private static final String EXTRA_FILES_RES_ID =
            "com.dalrovia.bestsongs.PlaylistManager.extra.FILES_RES_ID";
    /** Key to TITLES_RES_ID extra */
    private static final String EXTRA_TITLES_RES_ID =
            "com.dalrovia.bestsongs.PlaylistManager.extra.TITLES_RES_ID";
    /** Key to DESCRIPTIONS_RES_ID extra */
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.dalrovia.bestsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /** Key to TRACK_TYPES_RES_ID extra */
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.dalrovia.bestsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /** Key to save parameter for expand intent */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.dalrovia.bestsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /** Default max age of the playlist file before it is considered stale */
    private final static long ONE_DAY_MILLISECS = 1000 * 60 * 60 * 24;

    /**
     * An IntentService must always have a constructor that calls super("").
     */
    public Audioplayer_1588476484_a093d9aa81_PlaylistManager()
    {
        // The name passed here becomes the name of the worker thread on which onHandleIntent runs
        // the queued intents one at a time.
        super("Audioplayer_1588476484_a093d9aa81_PlaylistManager");
    }

    /**
     * Creates an intent for {@link Audioplayer_1588476484_a093d9aa81_PlaylistManager} that
     * loads a Playlist with given filename, regardless of its age.
     * 
     * @param context
     *        Context used to create intent
     * @param filename
     *        Filename of Playlist
     * @return Intent for PlaylistManager
     */
    static Intent createLoadIntent(
            Context context,
            String filename)
    {
        Intent i = new Intent(
                ACTION_LOAD,
                null,
                context,
                Audioplayer_1588476484_a093d9aa81_PlaylistManager.class);
        //
        i.putExtra(
                EXTRA_FILENAME,
                filename);
        // Zero must be written explicitly: when this extra is absent, onHandleIntent falls back to
        // one day, whereas zero or less disables the age check.
        i.putExtra(
                EXTRA_MAX_AGE_MILLISECS,
                0L);
        return i;
    } //end createLoadIntent

    /**
     * Loads the playlist file with given name
     * 
     * @param filename
     *        Name of the playlist file to load
     * @param maxAgeMillisecs
     *        Max age of the file in milliseconds (0 or less for no limit)
     * @return loaded playlist, or null if it was not loaded
     */
    private Playlist loadPlaylist(
            String filename,
            long maxAgeMillisecs)
    {
        // Returns null in every failure path; the status set along the way tells the caller why.
        Playlist playlist = null;
        //
        myPlayListFile = new Playlist.PlaylistFile();
        //
        if (myPlayListFile == null)
        {
            return playlist;
        }
        //
        try
        {
            // The time is taken before opening the file, so time spent opening does not count
            // toward the file's age.
            long now = System.currentTimeMillis();
            //
            myPlayListFile.load(this, filename);
            //
            if (myPlayListFile.isCancelled() || myPlayListFile.hasFailed())
            {
                // A failed read sets ERROR_LOADING; on cancel no status is set here, and the
                // caller reports it.
                if (myPlayListFile.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
            //
            long millisecsSinceSave = now - myPlayListFile.timestamp;
            //Don't use the playlist if it is too old
            if (maxAgeMillisecs > 0)
            {
                // A negative age means the save time is ahead of the clock and is treated as
                // stale. For example, with a one-day limit of 86,400,000 ms, a file saved 25 hours
                // ago is 90,000,000 ms old and is rejected.
                if (millisecsSinceSave < 0 || millisecsSinceSave > maxAgeMillisecs)
                {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
            } //load the playlist
            // Reached with no limit (zero or less) or with a fresh file; age is not checked
            // otherwise.
            playlist = myPlayListFile.getPlaylist(this);
            //
            setStatus(PlaylistStatus.FRESH);
            //Set the playlist used by AudioService
            AudioService.onPlaylistLoaded(playlist);
        }
        catch (FileNotFoundException e)
        {
            // This catch must stay before IOException, since FileNotFoundException is a subclass
            // and would otherwise be swallowed as ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    } // end loadPlaylist

    /**
     * Returns current status, as stored in shared preferences.
     * 
     * @param context Context
     * @return current status of PlaylistManager
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        // Status is kept in shared preferences so these static helpers can read it without a
        // service instance.
        PlaylistStatus status =
                PlaylistStatus.UNKNOWN;
        //
        SharedPreferences sp =
                context.getSharedPreferences(PREFERENCES,
                        Context.MODE_PRIVATE);
        // A missing key yields UNKNOWN.
        if (sp != null &&
                sp.contains(SP_STATUS))
        {
            String statusString =
                    sp.getString(SP_STATUS,
                            PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored name is not a current
            // constant, so renaming a PlaylistStatus constant breaks reading an old stored value.
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    } // end readStatus

    /**
     * @return prefix of this component
     */
    public static String getActionPrefix()
    {
        // All action strings in this class are built from this prefix in static initializers, so
        // changing it changes every action that senders and receivers must match.
        return "com.dalrovia.bestsongs.Audioplayer_1588476484_a093d9aa81.PlaylistManager.";
    } //end getActionPrefix

    /**
     * Sets the playlist to be used as current.
     *
     * @param currentPlaylist
     *        New current playlist.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist)
    {
        Audioplayer_1588476484_a093d9aa81_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Saves given playlist as a file with given name
     * 
     * @param playlist
     *        Playlist to save (null is reported as an error)
     * @param filename
     *        Name of the file to save the playlist to (can be null)
     */
    private void savePlaylist(
            Playlist playlist,
            String filename)
    {
        // Bad input is rejected before SAVING is set, so the error broadcast carries ERROR_SAVING.
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(
                    filename,
                    null);
            return;
        }
        //
        setStatus(PlaylistStatus.SAVING);
        //
        myPlayListFile = new Playlist.PlaylistFile(playlist);
        //
        if (myPlayListFile == null)
        {
            return;
        }
        //
        try
        {
            // SAVED is set and broadcast only if save returns without throwing.
            myPlayListFile.save(this, filename);
            //
            setStatus(PlaylistStatus.SAVED);
            //
            broadcastPlaylistSaved(filename);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            //
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(
                    filename,
                    null);
        }
    } // end savePlaylist

    /**
     * Sets saved status
     * 
     * @param status PlaylistStatus
     */
    private void setStatus(PlaylistStatus status)
    {
        // The field copy is read by broadcastError and onDestroy; the preferences copy is what
        // readStatus and the isX helpers see.
        myStatus = status;
        //
        putStatus(SP_STATUS, status);
    } //end setStatus

    /**
     * Puts status name into shared prefs
     * 
     * @param key
     *        SP key
     * @param status
     *        PlaylistStatus
     */
    private void putStatus(String key, PlaylistStatus status)
    {
        SharedPreferences sp =
                getSharedPreferences(PREFERENCES,
                        Context.MODE_PRIVATE);
        if (sp != null)
        {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null)
            {
                spe.putString(key,
                        status.name());
                // commit writes synchronously, so the stored status is up to date before the
                // worker thread moves to the next step.
                spe.commit();
            }
        }
    } //end putStatus

    /**
     * Broadcasts playlist saved intent
     * 
     * @param filename
     *        Name of Playlist file that was saved
     */
    private void broadcastPlaylistSaved(String filename)
    {
        Intent i = new Intent();
        i.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(
                EXTRA_FILENAME,
                filename);
        myBroadcastManager.sendBroadcast(i);
    } //end broadcastPlaylistSaved

    /**
     * Broadcasts an error
     * 
     * @param filename Filename (can be null)
     * @param playlistId Playlist id (can be null)
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent i = new Intent();
        i.setAction(ACTION_BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Every caller sets the status just before calling this, so the extra carries the reason
        // for the error.
        i.putExtra(EXTRA_STATUS,
                myStatus.name());
        if (filename != null)
            i.putExtra(
                    EXTRA_FILENAME,
                    filename);
        if (playlistId != null)
            i.putExtra(
                    EXTRA_PLAYLIST_ID,
                    playlistId);
        myBroadcastManager.sendBroadcast(i);
    } //end broadcastError

    /**
     * @return Playlist that should be used by other classes as a reference to
     *         the playlist that has already been loaded or expanded.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    } //end getCurrentPlaylist

    /**
     * @return true if PlaylistManager is expanding a playlist
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * @return true if PlaylistManager is loading or expanding a playlist
     */
    static boolean isLoading(ContextWrapper context)
    {
        // EXPANDING counts as loading here.
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    } //end isLoading

    /**
     * @return true if PlaylistManager is saving or expanding a playlist
     */
    static boolean isBusy(ContextWrapper context)
    {
        // SAVING and EXPANDING count as busy; LOADING does not.
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        //
        myBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A file operation is not cancelled while the status is SAVING, so a save already under
        // way can run to completion.
        if (myStatus != PlaylistStatus.SAVING &&
                myPlayListFile != null &&
                (myPlayListFile.isPending() || myPlayListFile.isRunning()))
        {
            myPlayListFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if (myPlayListExpander != null)
        {
            if (myPlayListExpander.isRunning() ||
                    myPlayListExpander.isPending())
            {
                myPlayListExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            //
            if (ACTION_LOAD.equals(action))
            {
                // Set before validation, so isLoading reports true for the whole request,
                // including the error path.
                setStatus(PlaylistStatus.LOADING);
                //
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                //
                long maxAgeMillisecs
                        =
                        intent.getLongExtra(
                                EXTRA_MAX_AGE_MILLISECS,
                                ONE_DAY_MILLISECS);
                //
                if (filename == null || "".equals(filename))
                {
                    // A null or empty filename is refused before any file access.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(
                            filename,
                            null);
                    return;
                }
                //
                Playlist playlist =
                        loadPlaylist(
                                filename,
                                maxAgeMillisecs);
                //
                if (myCancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(
                            filename,
                            null);
                    return;
                }
                //Stop if loading was cancelled
                if (myPlayListFile != null &&
                        myPlayListFile.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(
                            filename,
                            null);
                    return;
                }
                //Stop if expanding was cancelled
                if (myPlayListExpander != null &&
                        myPlayListExpander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(
                            filename,
                            null);
                    return;
                }

                // The status extra gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
                if (playlist == null)
                {
                    Intent i = new Intent();
                    i.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(
                            EXTRA_STATUS,
                            myStatus.name());
                    i.putExtra(
                            EXTRA_FILENAME,
                            filename);
                    myBroadcastManager.sendBroadcast(i);
                }
                else
                {
                    Intent i = new Intent();
                    i.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // The current playlist is replaced only by a load that succeeded and was not
                    // cancelled.
                    currentPlaylist = playlist;
                    i.putExtra(
                            EXTRA_FILENAME,
                            filename);
                    i.putExtra(
                            EXTRA_PLAYLIST_ID,
                            playlist.id);
                    myBroadcastManager.sendBroadcast(i);
                }

                return;
            }

            if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                //
                Playlist unexpanded = currentPlaylist;
                //
                if (unexpanded == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(
                            null,
                            null);
                    return;
                }
                //
                String id = unexpanded.id;
                //
                int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID,
                                0);
                int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID,
                                0);
                int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                                0);
                int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                                0);
                String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty filename turns saving off here. A null filename leaves it on, and
                // savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding =
                        !"".equals(filename);
                // Saving needs both a non-empty filename and the flag, which defaults to false.
                if (saveAfterExpanding)
                    saveAfterExpanding =
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                    false);

                Playlist playlist;
                // Cancellation is checked before any resource is read or expander created.
                if (myCancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(
                            null,
                            unexpanded.id);
                    playlist = null;
                    return;
                }
                else
                {
                    Resources res = getResources();
                    if (res == null)
                    {
                        playlist = null;
                    }
                    else
                    {
                        // Keeping the same id and title lets the expanded playlist take the
                        // unexpanded one's place.
                        myPlayListExpander = new Playlist.PlaylistExpander(
                                unexpanded.id, // use same id as unexpanded playlist
                                unexpanded.name // use same display name as unexpanded
                        );
                        if (myPlayListExpander == null)
                        {
                            playlist = null;
                        }
                        else
                        {
                            String[] files =
                                    res.getStringArray(
                                            filesResId
                                    );
                            String[] titles =
                                    res.getStringArray(
                                            titlesResId
                                    );
                            String[] descriptions =
                                    res.getStringArray(
                                            descriptionsResId
                                    );
                            String[] trackTypes =
                                    res.getStringArray(
                                            trackTypesResId
                                    );
                            // Copies metadata of the unexpanded playlist ...
                            myPlayListExpander.description =
                                    unexpanded.description;
                            myPlayListExpander.artwork =
                                    unexpanded.artwork;
                            myPlayListExpander.author =
                                    unexpanded.author;
                            myPlayListExpander.category = unexpanded.category;
                            // ... then expands the playlist
                            playlist = myPlayListExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                //Stop if expanding was cancelled
                if (myPlayListExpander != null &&
                        myPlayListExpander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(
                            null,
                            id);
                    return;
                }

                if (playlist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is passed the new playlist.
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null)
                    {
                        Intent i = new Intent();
                        i.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced before the broadcast, so receivers that
                        // call getCurrentPlaylist get the expanded one.
                        currentPlaylist = playlist;
                        i.putExtra(
                                EXTRA_PLAYLIST_ID,
                                playlist.id);
                        myBroadcastManager.sendBroadcast(i);
                    }
                    //
                    if (saveAfterExpanding)
                    {
                        // Runs after the EXPANDED broadcast; the stored status then moves on to
                        // SAVING and SAVED or ERROR_SAVING.
                        savePlaylist(
                                playlist,
                                filename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(
                            null,
                            id);
                }
                return;
            } //end expand playlist

            if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                //
                savePlaylist(currentPlaylist,
                        intent.getStringExtra(EXTRA_FILENAME));
                return;
            } //end save playlist

            if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand
            }
        } //end have an Intent
    } //end onHandleIntent

    @Override
    public int onStartCommand(
            Intent intent,
            int flags,
            int startId)
    {
        if (intent != null &&
                ACTION_CANCEL.equals(intent.getAction()))
        {
            // Volatile, so the worker thread sees it. This class never clears it, so it holds for
            // the rest of this service instance.
            myCancelled = true;
            //Set flag to cancel loading
            if (myPlayListFile != null)
            {
                myPlayListFile.state
                        =
                        Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
            //Set flag to cancel expanding
            if (myPlayListExpander != null)
            {
                myPlayListExpander.cancel();
            }
            //
            stopSelf();
        }
        // The super call is what queues every intent for onHandleIntent; returning without it
        // would drop them.
        return super.onStartCommand(intent, flags, startId);
    } // end onStartCommand
} //end PlaylistManager
