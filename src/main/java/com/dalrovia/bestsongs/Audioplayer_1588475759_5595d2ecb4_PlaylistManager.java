/*
 * An IntentService that handles queued intents on its worker thread: it loads a playlist file with
 * an optional age limit, builds an expanded playlist from string-array resources, and saves the
 * current playlist. Each step records a PlaylistStatus in a volatile field and in private
 * SharedPreferences, so other components can poll it through readStatus and the static isXxx
 * helpers. Results go out as local broadcasts carrying the status name, filename or playlist id.
 * Successful loads and expansions also replace the static currentPlaylist and notify AudioService.
 * CANCEL intents are caught in onStartCommand on the main thread, which sets flags that the load
 * and expand paths check once their work returns.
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

/**
 * A {@link IntentService} subclass for loading, expanding and saving playlists.
 */
public class Audioplayer_1588475759_5595d2ecb4_PlaylistManager extends IntentService {

  private static final String ACTION_LOAD
    = "com.dalrovia.bestsongs.Audioplayer_1588475759_5595d2ecb4.PlaylistManager.action.LOAD";
  private static final String ACTION_SAVE
    = "com.dalrovia.bestsongs.Audioplayer_1588475759_5595d2ecb4.PlaylistManager.action.SAVE";
  private static final String ACTION_EXPAND
    = "com.dalrovia.bestsongs.Audioplayer_1588475759_5595d2ecb4.PlaylistManager.action.EXPAND";
  private static final String ACTION_CANCEL
    = "com.dalrovia.bestsongs.Audioplayer_1588475759_5595d2ecb4.PlaylistManager.action.CANCEL";

  private static final String EXTRA_FILENAME = "com.dalrovia.bestsongs.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS
    = "com.dalrovia.bestsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_FILES_RES_ID
    = "com.dalrovia.bestsongs.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID
    = "com.dalrovia.bestsongs.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID
    = "com.dalrovia.bestsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID
    = "com.dalrovia.bestsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING
    = "com.dalrovia.bestsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  private static final String ACTION_PLAYLIST_LOADED
    = "com.dalrovia.bestsongs.Audioplayer_1588475759_5595d2ecb4.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String ACTION_PLAYLIST_EXPANDED
    = "com.dalrovia.bestsongs.Audioplayer_1588475759_5595d2ecb4.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String ACTION_PLAYLIST_SAVED
    = "com.dalrovia.bestsongs.Audioplayer_1588475759_5595d2ecb4.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String ACTION_PLAYLIST_NOT_LOADED
    = "com.dalrovia.bestsongs.Audioplayer_1588475759_5595d2ecb4.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String ACTION_ERROR
    = "com.dalrovia.bestsongs.Audioplayer_1588475759_5595d2ecb4.PlaylistManager.broadcast.ERROR";

  private static final String EXTRA_STATUS = "com.dalrovia.bestsongs.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID
    = "com.dalrovia.bestsongs.PlaylistManager.extra.PLAYLIST_ID";

  private static final String PREFS_NAME
    = "com.dalrovia.bestsongs.Audioplayer_1588475759_5595d2ecb4.PlaylistManager";

  private static final String STATUS_KEY_NAME = "STATUS";

  /**
   * Replaced on every load and save; onStartCommand and onDestroy read it from the main thread to
   * mark it cancelled while the worker thread uses it, which is why it is volatile.
   */
  private volatile Playlist.PlaylistFile playlistFile;
  private volatile Playlist.PlaylistExpander playlistExpander;
  /**
   * Set by a CANCEL intent and never reset on this instance, so any later load or expand handled
   * by the same instance reports as cancelled.
   */
  private volatile boolean cancelled;
  /**
   * broadcastError and broadcastPlaylistNotLoaded send this value's name, so setStatus must run
   * before they are called.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Static, so it is shared with callers outside this instance. EXPAND reads it as input and SAVE
   * writes it to disk. The loaded and expanded broadcasts overwrite it.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcastManager;

  /**
   * Returns UNKNOWN when nothing has been stored yet; otherwise it returns the last status any
   * instance wrote, even after the service has stopped.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {

    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    SharedPreferences settings
      = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

    if (settings != null && settings.contains(STATUS_KEY_NAME))
      status = PlaylistStatus.valueOf(
        settings.getString(STATUS_KEY_NAME, PlaylistStatus.UNKNOWN.name()));

    return status;
  }

  /**
   * Same leading text as the ACTION_ and broadcast constants, ending in a dot.
   */
  public static String getKeyPrefix() {
    return ("com.dalrovia.bestsongs.Audioplayer_1588475759_5595d2ecb4" + ".PlaylistManager" + '.');
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * A max age of 0 turns off the age check in loadPlaylist, so intents built here never give
   * STALE. A LOAD intent without this extra falls back to one day in onHandleIntent.
   */
  static Intent createLoadIntent(Context context, String filename) {

    Intent intent = new Intent(ACTION_LOAD, null, context,
                               Audioplayer_1588475759_5595d2ecb4_PlaylistManager.class);

    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

    return intent;
  }

  /**
   * Returns null for cancelled, failed, stale, missing or unreadable files. A cancelled read sets
   * no status here; the caller reports the cancel.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

    Playlist playlist = null;
    playlistFile = new Playlist.PlaylistFile();

    if (playlistFile != null) {
      try {
        // The clock is read before the load, so the time spent reading the file does not count
        // toward the file's age.
        long currentTimeMillisecs = System.currentTimeMillis();

        playlistFile.load(this, filename);

        // A cancelled load that did not fail sets no status and returns null.
        if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
          long ageMillisecs = currentTimeMillisecs - playlistFile.timestamp;

          // Example: max age 86,400,000 ms with a timestamp 90,000,000 ms in the past gives an age
          // above the limit, so the result is STALE and null. A timestamp in the future gives a
          // negative age and is also stale. A max age of 0 or less skips the check.
          if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
            setStatus(PlaylistStatus.STALE);

          } else {
            playlist = playlistFile.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            // AudioService is told only about fresh playlists, and before the loaded broadcast
            // goes out.
            AudioService.onPlaylistLoaded(playlist);
          }
        } else if (playlistFile.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);

      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  private void savePlaylist(Playlist playlist, String filename) {

    // A null playlist, or a null or empty filename, falls through to ERROR_SAVING and an error
    // broadcast.
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);

      playlistFile = new Playlist.PlaylistFile(playlist);

      if (playlistFile != null) {
        try {
          playlistFile.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(filename);
          // Returning here keeps a successful save from reaching the error tail below.
          return;

        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }

    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * These helpers read SharedPreferences rather than the field, so they work from any component
   * without a service instance. They see whatever status was written last.
   */
  static boolean isExpanding(ContextWrapper context) {
    return (readStatus(context) == PlaylistStatus.EXPANDING);
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  public Audioplayer_1588475759_5595d2ecb4_PlaylistManager() {
    super(Audioplayer_1588475759_5595d2ecb4_PlaylistManager.class.getSimpleName());
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {

    // The file's state is left alone while status is SAVING. Otherwise a pending or running load
    // is marked cancelled.
    if (status != PlaylistStatus.SAVING && playlistFile != null
        && (playlistFile.isPending() || playlistFile.isRunning())) {

      playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
    }

    if (playlistExpander != null &&
        (playlistExpander.isPending() || playlistExpander.isRunning()))
      playlistExpander.cancel();

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {

    if (intent != null) {
      // Gets data from the incoming Intent
      final String action = intent.getAction();

      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The default of 24 * 60 * 60 * 1000 = 86,400,000 ms applies only when the extra is
        // absent.
        long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

        if (filename != null && !"".equals(filename)) {
          // Loads a playlist from disk.
          Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

          // Any of the three cancel flags turns the result into CANCELLED_LOADING, even if a
          // playlist was read.
          if (!cancelled && (playlistFile == null || !playlistFile.isCancelled())
              && (playlistExpander == null || !playlistExpander.isCancelled())) {

            if (playlist != null) {
              broadcastLoadedPlaylist(filename, playlist);

            } else {
              // The status sent here is whatever loadPlaylist set: STALE, NOT_FOUND or
              // ERROR_LOADING.
              broadcastPlaylistNotLoaded(filename);
            }
          } else {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = null;
        // The static field is copied into a local once, so a later setCurrentPlaylist cannot
        // change the input partway through.
        Playlist unexpandedPlaylist = currentPlaylist;

        if (unexpandedPlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }

        String playlistId = unexpandedPlaylist.id;
        // All four ids must name string-array resources. A missing extra gives 0, which
        // getStringArray cannot resolve.
        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

        int titlesResId
          = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

        int descriptionsResId
          = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

        int trackTypesResId
          = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A null filename passes this check. savePlaylist then rejects it and reports ERROR_SAVING
        // after the EXPANDED broadcast.
        boolean saveAfterExpanding = (!"".equals(filename) && intent
            .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, unexpandedPlaylist.id);
          return;

        } else if (unexpandedPlaylist != null) {
          Resources res = getResources();

          if (res != null) {
            playlistExpander
              = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);

            if (playlistExpander != null) {
              String[] filesArray, titlesArray, descriptionsArray, trackTypesArray;
              filesArray = res.getStringArray(filesResId);
              titlesArray = res.getStringArray(titlesResId);
              descriptionsArray = res.getStringArray(descriptionsResId);
              trackTypesArray = res.getStringArray(trackTypesResId);

              // The expander keeps the id and name from its constructor and copies the remaining
              // metadata from the unexpanded playlist.
              Playlist.PlaylistExpander expander = playlistExpander;
              expander.description = unexpandedPlaylist.description;
              expander.artwork = unexpandedPlaylist.artwork;
              expander.author = unexpandedPlaylist.author;
              expander.category = unexpandedPlaylist.category;

              playlist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray)
                              .build();
            }
          }
        }

        // A cancelled expander wins over a built playlist, so a late cancel still discards the
        // result.
        if (playlistExpander != null && playlistExpander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);

        } else if (playlist != null) {
          setStatus(PlaylistStatus.EXPANDED);

          // AudioService, the broadcast and currentPlaylist all take the expanded playlist.
          AudioService.onPlaylistExpanded(playlist);

          broadcastExpandedPlaylist(playlist);

          // Saving comes after the broadcast, so listeners get EXPANDED before the status moves to
          // SAVING.
          if (saveAfterExpanding) {
            savePlaylist(playlist, filename);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      } else if (ACTION_SAVE.equals(action)) {
        // savePlaylist sets SAVING again if its checks pass; setting it here also covers the case
        // where they fail before that.
        setStatus(PlaylistStatus.SAVING);

        // Saves the current playlist to disk.
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

      } else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand().
      }
    }
  }

  /**
   * Runs on the main thread before the intent is queued. This lets a CANCEL reach a load or expand
   * that is already running on the worker thread. The CANCEL intent is still passed on to super,
   * and onHandleIntent ignores it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      // Gets data from the incoming Intent
      final String action = intent.getAction();

      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;

        if (playlistFile != null) {
          playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }

        if (playlistExpander != null) playlistExpander.cancel();

        // Stopping leads to onDestroy, which cancels any pending or running expander once more.
        stopSelf();
      }
    }

    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * The field and the stored copy are updated together, so the broadcasts and the static readers
   * agree.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    putStatus(STATUS_KEY_NAME, status);
  }

  private void putStatus(String key, PlaylistStatus value) {

    SharedPreferences sharedPrefs
      = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

    if (sharedPrefs != null) {
      SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();

      if (sharedPrefsEditor != null) {
        sharedPrefsEditor.putString(key, value.name());
        // commit writes synchronously, so a readStatus call made right after a broadcast sees the
        // new status.
        sharedPrefsEditor.commit();
      }
    }
  }

  private void broadcastLoadedPlaylist(String filename, Playlist playlist) {
    if (playlist != null) {
      Intent localIntent = new Intent();
      localIntent.setAction(ACTION_PLAYLIST_LOADED);
      localIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // The current playlist is replaced before sending, so receivers calling getCurrentPlaylist
      // get the loaded one.
      setCurrentPlaylist(playlist);
      localIntent.putExtra(EXTRA_FILENAME, filename);
      localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcastManager.sendBroadcast(localIntent);
    }
  }

  private void broadcastExpandedPlaylist(Playlist playlist) {
    if (playlist != null) {
      Intent localIntent = new Intent();
      localIntent.setAction(ACTION_PLAYLIST_EXPANDED);
      localIntent.addCategory(Intent.CATEGORY_DEFAULT);
      setCurrentPlaylist(playlist);
      localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcastManager.sendBroadcast(localIntent);
    }
  }

  private void broadcastPlaylistNotLoaded(String filename) {
    Intent localIntent = new Intent();

    localIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    localIntent.putExtra(EXTRA_STATUS, status.name());
    localIntent.putExtra(EXTRA_FILENAME, filename);

    broadcastManager.sendBroadcast(localIntent);
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent localIntent = new Intent();

    localIntent.setAction(ACTION_PLAYLIST_SAVED);
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    localIntent.putExtra(EXTRA_FILENAME, filename);

    broadcastManager.sendBroadcast(localIntent);
  }

  /**
   * Extras are added only when they are non-null. EXPAND errors pass only the playlist id, and
   * LOAD and SAVE errors pass only the filename.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent localIntent = new Intent();

    localIntent.setAction(ACTION_ERROR);
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    localIntent.putExtra(EXTRA_STATUS, status.name());

    if (filename != null) localIntent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null) localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

    broadcastManager.sendBroadcast(localIntent);
  }
}
