/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * chosen by the intent action, and reports each outcome as a local broadcast. Each step records a
 * PlaylistStatus in a volatile field and in private shared preferences, so other components can
 * poll progress through readStatus and the is* helpers without binding. The loaded or expanded
 * playlist is kept in static currentPlaylist, which EXPAND and SAVE read as their input, so they
 * need a prior load or a setCurrentPlaylist call. A CANCEL intent is caught in onStartCommand on
 * the main thread, which flags the running loader or expander so the worker sees it.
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

public class Audioplayer_1588474209_0325e00fbd_PlaylistManager extends IntentService {
  /**
   * Action names and the preference file name share this text, while extras use EXPLICIT
   * EXTRA_PREFIX, so changing one prefix leaves the other names unchanged.
   */
  private static final String ACTION_PREFIX = "com.dalrovia.bestsongs.Audioplayer_1588474209_0325e00fbd.PlaylistManager.";
  private static final String EXTRA_PREFIX = "com.dalrovia.bestsongs.PlaylistManager.";
  
  public static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
  public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

  /**
   * These are sent through LocalBroadcastManager, so only receivers registered in this process get
   * them.
   */
  static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
  static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
  static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
  static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
  static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";
  static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
  static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
  static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
  static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
  static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
  /**
   * Read as a long; when absent onHandleIntent uses 86,400,000 ms (24 h), and a value of 0 or less
   * accepts a saved playlist of any age.
   */
  static final String EXTRA_MAX_AGE_MILLIS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
  static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
  /**
   * Carries the PlaylistStatus name the service held when the broadcast was built.
   */
  static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
  static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
  
  private static final String PREFERENCES = "com.dalrovia.bestsongs.Audioplayer_1588474209_0325e00fbd.PlaylistManager";
  private static final String STATUS = "STATUS";

  /**
   * Static, so it is shared with the static getters and outlives a single service instance while
   * the process lives.
   */
  private static Playlist currentPlaylist;

  /**
   * Written on the worker thread and read by onDestroy on the main thread, hence volatile.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Only ever set to true, so it stays set for the rest of this service instance's life.
   */
  private volatile boolean cancelled;

  /**
   * Hold the operation in progress so onStartCommand and onDestroy can cancel it from the main
   * thread.
   */
  private volatile Playlist.PlaylistFile loader;
  private volatile Playlist.PlaylistExpander expander;
  private LocalBroadcastManager broadcastManager;

  public Audioplayer_1588474209_0325e00fbd_PlaylistManager() {
    super("Audioplayer_1588474209_0325e00fbd_PlaylistManager");
  }
  
  /**
   * Passes a max age of 0, so the saved playlist is accepted whatever its age.
   */
  static Intent loadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1588474209_0325e00fbd_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLIS, 0L);
    return intent;
  }

  /**
   * Returns null when the file is stale, missing, unreadable, cancelled or failed. If load reports
   * cancelled, the status is left unchanged.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;
    // Assigned to the field before load starts, so a cancel arriving meanwhile reaches this
    // loader.
    loader = new Playlist.PlaylistFile();
    if( loader != null ) {
      try {
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        if( !loader.isCancelled() && !loader.hasFailed() ) {
          // The time is taken before load, so age is measured from the call. With a 3,600,000 ms
          // limit, a file saved 2 h earlier gives 7,200,000 and is STALE. A negative elapsed
          // value, meaning a timestamp in the future, is also treated as STALE.
          long elapsed = now - loader.timestamp;
          // A non-positive max age accepts a saved playlist of any age
          if( maxAgeMillis <= 0 || (elapsed >= 0 && elapsed <= maxAgeMillis ) ) {
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService hears of the playlist before the caller replaces currentPlaylist and
            // broadcasts PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(playlist);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        } else if( loader.hasFailed() ) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch( FileNotFoundException e ) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * With nothing stored the result is UNKNOWN; a stored name that matches no constant makes
   * valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper cw) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = cw.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    if( prefs != null && prefs.contains(STATUS) ) {
      status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  /**
   * Seeds the playlist that EXPAND and SAVE work on without running a load.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
   * error intent. SAVED is set only after save returns.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    boolean saved = false;
    if( playlist != null && filename != null && !"".equals(filename) ) {
      setStatus(PlaylistStatus.SAVING);
      // Replaces the loader field, so a cancel during save targets this writer; onDestroy leaves
      // it alone while status is SAVING.
      loader = new Playlist.PlaylistFile(playlist);
      if( loader != null ) {
        try {
          loader.save(this, filename);
          saved = true;
          setStatus(PlaylistStatus.SAVED);
          sendPlaylistSaved(filename);
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    if( !saved ) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      // filename may be null here, and sendError then leaves out the filename extra.
      sendError(filename, null);
    }
  }

  /**
   * commit writes synchronously on the worker thread, so a readStatus call made after any
   * following broadcast already sees the new status.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    saveStatus(STATUS, status);
  }

  private void sendPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  private void saveStatus(String key, PlaylistStatus status) {
    SharedPreferences prefs = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    if( prefs != null ) {
      SharedPreferences.Editor editor = prefs.edit();
      if( editor != null ) {
        editor.putString(key, status.name());
        editor.commit();
      }
    }
  }

  /**
   * EXTRA_STATUS comes from the field, so callers set the status first; after
   * setStatus(CANCELLED_LOADING) the broadcast carries "CANCELLED_LOADING".
   */
  private void sendError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(ACTION_BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if( filename != null ) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if( playlistId != null ) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper cw) {
    return readStatus(cw) == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING counts here and in isSaving too, so a running expand reports as both loading and
   * saving.
   */
  static boolean isLoading(ContextWrapper cw) {
    PlaylistStatus status = readStatus(cw);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper cw) {
    PlaylistStatus status = readStatus(cw);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Every send method uses this manager, so it must exist before onHandleIntent runs, which
    // onCreate guarantees.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A running save is left to finish; a load is stopped by setting its state directly, an expand
    // through cancel().
    if( status != PlaylistStatus.SAVING ) {
      if( loader != null && (loader.isRunning() || loader.isPending()) ) {
        loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
      }
    }
    if( expander != null && (expander.isRunning() || expander.isPending()) ) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // Runs on the worker thread, handling queued intents one at a time in arrival order.
    if( intent != null ) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, 86400000L);
        // A null or empty filename skips loading and reports ERROR_LOADING with an error
        // broadcast.
        if( filename != null && !"".equals(filename) ) {
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          // The expander field keeps the last expand run by this instance, so its cancelled state
          // also turns this load into CANCELLED_LOADING.
          if( cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            sendError(filename, null);
          } else if( playlist != null ) {
            if( playlist != null ) {
              final Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = playlist;
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
          } else {
            // Reached when loadPlaylist returned null without a cancel, so EXTRA_STATUS holds
            // STALE, NOT_FOUND or ERROR_LOADING as it set, or LOADING if the loader finished
            // cancelled.
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          sendError(filename, null);
        }
      } else if( ACTION_EXPAND.equals(action) ) {
        setStatus(PlaylistStatus.EXPANDING);
        // A local copy keeps the source fixed even if setCurrentPlaylist runs during the expand.
        Playlist source = currentPlaylist;
        if( source != null ) {
          Playlist playlist = null;
          String sourcePlaylistId = source.id;
          // A missing extra yields 0, which is not a resource ID, so getStringArray below throws
          // Resources.NotFoundException.
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          boolean saveAfterExpanding = false;
          // A null filename passes this test, so saving can be requested with no name;
          // savePlaylist then reports ERROR_SAVING.
          if( !"".equals(filename) ) {
            saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          }
          // Only checks for a cancel that came before expansion starts; a later cancel is seen
          // through expander.isCancelled.
          if( cancelled ) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendError(null, source.id);
            return;
          } else if( source != null ) {
            Resources resources = getResources();
            if( resources != null ) {
              expander = new Playlist.PlaylistExpander(source.id, source.name);
              if( expander != null ) {
                String[] expandedFiles = resources.getStringArray(filesResId);
                String[] expandedTitles = resources.getStringArray(titlesResId);
                String[] expandedDescriptions = resources.getStringArray(descriptionsResId);
                String[] expandedTrackTypes = resources.getStringArray(trackTypesResId);
                // The expander is built from id and name only, so the remaining metadata is copied
                // over from the source before expand.
                expander.description = source.description;
                expander.category = source.category;
                expander.artwork = source.artwork;
                expander.author = source.author;
                playlist = expander.expand(expandedFiles, expandedTitles, expandedDescriptions, expandedTrackTypes).build();
              }
            }
          }
          if( expander != null && expander.isCancelled() ) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendError(null, sourcePlaylistId);
          } else if( playlist != null ) {
            setStatus(PlaylistStatus.EXPANDED);
            // Receives the expanded playlist, and is called before currentPlaylist is replaced.
            AudioService.onPlaylistExpanded(playlist);
            if( playlist != null ) {
              final Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // currentPlaylist is replaced before the broadcast goes out, so receivers calling
              // getCurrentPlaylist get the expanded playlist.
              currentPlaylist = playlist;
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
            // The save follows the EXPANDED broadcast, so receivers see PLAYLIST_EXPANDED first
            // and then PLAYLIST_SAVED or an error.
            if( saveAfterExpanding ) {
              savePlaylist(playlist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            sendError(null, sourcePlaylistId);
          }
        } else {
          // No current playlist exists to expand, so the error carries neither a filename nor a
          // playlist id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          sendError(null, null);
        }
      } else if( ACTION_SAVE.equals(action) ) {
        setStatus(PlaylistStatus.SAVING);
        Playlist source = currentPlaylist;
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A null currentPlaylist or a missing filename ends in ERROR_SAVING inside savePlaylist.
        savePlaylist(source, filename);
      } else if( ACTION_CANCEL.equals(action) ) {
        // Cancelling is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if( intent != null ) {
      final String action = intent.getAction();
      if( ACTION_CANCEL.equals(action) ) {
        cancelled = true;
        if( loader != null ) {
          loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if( expander != null ) {
          expander.cancel();
        }
        // Stopping the service triggers onDestroy, which also cancels any expander still running
        // or pending.
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
