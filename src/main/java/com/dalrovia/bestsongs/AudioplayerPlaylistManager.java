/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports the outcome of each one as a local broadcast. A load reads a playlist file, marks it
 * STALE when its saved timestamp is older than the requested maximum age, and otherwise stores it
 * in the static currentPlaylist. An expand builds a new playlist from currentPlaylist plus four
 * string-array resources and can save it afterwards; a save writes currentPlaylist to a named
 * file. Every status change is written to private SharedPreferences by setStatus(), so the static
 * readStatus() and is...() helpers can check progress from any ContextWrapper. A cancel is handled
 * in onStartCommand() on the main thread, which flags the running file operation and expander; the
 * worker checks these flags once a load or expand returns.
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

public class AudioplayerPlaylistManager extends IntentService {

  /**
   * Used to build the action and broadcast names, and together with SERVICE_NAME also as the
   * SharedPreferences file name; extras use EXTRA_PREFIX instead.
   */
  private static final String PACKAGE_PREFIX = "com.dalrovia.bestsongs.Audioplayer_1588477824_901610bb3d.";
  private static final String SERVICE_NAME = "PlaylistManager";
  private static final String EXTRA_PREFIX = "com.dalrovia.bestsongs." + SERVICE_NAME + ".extra.";

  private static final String ACTION_LOAD = PACKAGE_PREFIX + SERVICE_NAME + ".action.LOAD";
  private static final String ACTION_EXPAND = PACKAGE_PREFIX + SERVICE_NAME + ".action.EXPAND";
  private static final String ACTION_SAVE = PACKAGE_PREFIX + SERVICE_NAME + ".action.SAVE";
  private static final String ACTION_CANCEL = PACKAGE_PREFIX + SERVICE_NAME + ".action.CANCEL";

  private static final String PLAYLIST_LOADED_BROADCAST = PACKAGE_PREFIX + SERVICE_NAME + ".broadcast.PLAYLIST_LOADED";
  private static final String PLAYLIST_SAVED_BROADCAST = PACKAGE_PREFIX + SERVICE_NAME + ".broadcast.PLAYLIST_SAVED";
  private static final String PLAYLIST_EXPANDED_BROADCAST = PACKAGE_PREFIX + SERVICE_NAME + ".broadcast.PLAYLIST_EXPANDED";
  private static final String PLAYLIST_NOT_LOADED_BROADCAST = PACKAGE_PREFIX + SERVICE_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
  private static final String ERROR_BROADCAST = PACKAGE_PREFIX + SERVICE_NAME + ".broadcast.ERROR";

  private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
  private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

  /**
   * Key under which setStatus() stores the enum name of the latest status.
   */
  private static final String CURRENT_PLAYLIST_STATUS = "STATUS";

  /**
   * Default maximum age for a LOAD intent that has no EXTRA_MAX_AGE_MILLISECS: 24 * 3600 * 1000 =
   * 86,400,000 ms.
   */
  private static final long ONE_DAY_MILLISECS = 24 * 3600 * 1000L;

  private LocalBroadcastManager localBroadcastManager;

  /**
   * These fields are volatile because the worker thread writes them while onStartCommand() and
   * onDestroy() read and cancel them on the main thread.
   */
  private volatile Playlist.PlaylistFile playlistFile;
  private volatile Playlist.PlaylistExpander expander;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile boolean cancelled;

  /**
   * Static, so it outlives each service instance; LOAD and EXPAND replace it on success, and SAVE
   * and EXPAND read it.
   */
  private static Playlist currentPlaylist;

  // The static method createLoadIntent() creates an "LOAD" intent.
  static Intent createLoadIntent(Context context, String playlistFilename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, AudioplayerPlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, playlistFilename);
    // Zero turns off the staleness test in loadPlaylist(), which only runs for a positive maximum
    // age, so a saved file of any age is accepted.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  public AudioplayerPlaylistManager() {
    super("Audioplayer_1588477824_901610bb3d_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Set here because onCreate() runs before any intent reaches onHandleIntent(), and every
    // broadcast below depends on it.
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Cancel the playlist file operation unless the playlist is currently being saved
    if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
      playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
    }
    // The expander is cancelled whatever the status, even during a save.
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {

    if (intent == null) return;

    final String action = intent.getAction();

    if (ACTION_LOAD.equals(action)) {

      // Stored first so isLoadingOrExpanding() reports true while the file is being read.
      setStatus(PlaylistStatus.LOADING);

      final String filename = intent.getStringExtra(EXTRA_FILENAME);
      final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);

      if (filename == null || "".equals(filename)) {
        // After this, control falls through to the error broadcast at the end of the LOAD branch,
        // which carries ERROR_LOADING.
        setStatus(PlaylistStatus.ERROR_LOADING);
      } else {

        // loadPlaylist() sets the status itself (STALE, FRESH, NOT_FOUND or ERROR_LOADING) and
        // returns a playlist only when the file is FRESH.
        Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);

        // Was the operation cancelled?
        if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
          // Control falls through to the error broadcast with CANCELLED_LOADING, even if a
          // playlist was read, and currentPlaylist keeps its old value.
          setStatus(PlaylistStatus.CANCELLED_LOADING);
        } else {

          if (newPlaylist != null) {

            // Broadcast a local intent with information about the successfully loaded playlist.
            if (newPlaylist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

              // currentPlaylist is only replaced on a successful load; the status stays FRESH as
              // loadPlaylist() left it.
              currentPlaylist = newPlaylist;

              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
              localBroadcastManager.sendBroadcast(broadcastIntent);
            }

            return;

          } else {

            // Broadcast a local intent to indicate that the playlist couldn't be loaded
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // Usually STALE, NOT_FOUND or ERROR_LOADING, as set by loadPlaylist(), so receivers
            // can tell why nothing was loaded.
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            localBroadcastManager.sendBroadcast(broadcastIntent);

            return;

          }
        }
      }

      // Broadcast loading error
      sendErrorBroadcast(filename, null);

    } else {
      if (ACTION_EXPAND.equals(action)) {

        setStatus(PlaylistStatus.EXPANDING);

        // A local copy, so a concurrent setCurrentPlaylist() cannot swap the source while the
        // expansion runs.
        final Playlist playlist = currentPlaylist;

        if (playlist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          sendErrorBroadcast(null, null);
          return;
        }

        final String playlistId = playlist.id;
        Playlist newPlaylist = null;
        // Callers must supply all four resource ids: getStringArray() throws
        // Resources.NotFoundException for an id of 0, and that exception is not caught here.
        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A null filename passes this test; savePlaylist() then rejects it with ERROR_SAVING and
        // an error broadcast.
        final boolean saveAfterExpanding = ! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

        // A cancel that arrived before the expansion started ends with CANCELLED_EXPANDING and
        // leaves currentPlaylist unchanged.
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          sendErrorBroadcast(null, playlist.id);
          return;
        } else {
          final Resources resources = getResources();
          if (resources != null) {
            // Stored in the field so that onStartCommand() and onDestroy() can cancel it while
            // expand() runs; the metadata of the source playlist is copied across below.
            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
            if (expander != null) {
              final String[] files = resources.getStringArray(filesResId);
              final String[] titles = resources.getStringArray(titlesResId);
              final String[] descriptions = resources.getStringArray(descriptionsResId);
              final String[] trackTypes = resources.getStringArray(trackTypesResId);
              expander.description = playlist.description;
              expander.artwork = playlist.artwork;
              expander.author = playlist.author;
              expander.category = playlist.category;
              newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
            }
          }
        }

        // A cancel can arrive during expand() or build(). This check makes sure a cancelled
        // expansion never replaces currentPlaylist.
        if (expander != null && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          sendErrorBroadcast(null, playlistId);
          return;
        }

        if (newPlaylist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService is told about the new playlist before currentPlaylist is replaced and the
          // broadcast goes out.
          AudioService.onPlaylistExpanded(newPlaylist);

          // Broadcast a local intent with information about the successfully expanded playlist.
          if (newPlaylist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            currentPlaylist = newPlaylist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
            localBroadcastManager.sendBroadcast(broadcastIntent);
          }
          if (saveAfterExpanding) {
            // The status then moves from EXPANDED to SAVING and on to SAVED or ERROR_SAVING.
            savePlaylist(newPlaylist, filename);
            // Returns from the savePlaylist() method after broadcasting PLAYLIST_SAVED_BROADCAST
            // or ERROR_BROADCAST.
          }
        } else {
          // Also reached when getResources() returned null.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          sendErrorBroadcast(null, playlistId);
        }

      } else {

        if (ACTION_SAVE.equals(action)) {

          setStatus(PlaylistStatus.SAVING);
          // savePlaylist() sets SAVING again and turns a null playlist or an empty filename into
          // ERROR_SAVING.
          savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

        } else {
          if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand()
          }
        }
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {

    if (intent != null) {
      final String action = intent.getAction();

      if (ACTION_CANCEL.equals(action)) {
        // This runs on the main thread, so it takes effect while the worker is still busy with an
        // earlier intent.
        cancelled = true;
        // Cancel any pending operations
        if (playlistFile != null) {
          playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }

    // The superclass queues every intent for onHandleIntent(), CANCEL included.
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Returns null unless the file loads, is neither cancelled nor failed, and passes the age test;
   * the status records which case happened.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

    Playlist playlist = null;
    playlistFile = new Playlist.PlaylistFile();
    if (playlistFile == null) return playlist;
    try {
      // Taken before load() so the time spent opening does not count toward the file's age.
      long timestamp = System.currentTimeMillis();

      playlistFile.load(this, filename);
      // If the file was cancelled but did not fail, no status is set here, so the status stays
      // LOADING until onHandleIntent() sets CANCELLED_LOADING.
      if (! playlistFile.isCancelled() && ! playlistFile.hasFailed()) {

        // Is the saved playlist too old?
        long age = timestamp - playlistFile.timestamp;

        // Example: with a maximum of 86,400,000 ms and a file saved 90,000,000 ms earlier, age >
        // max gives STALE and null. A negative age, meaning a timestamp in the future, is STALE
        // too.
        if (maxAgeMillisecs > 0 && (age < 0L || age > maxAgeMillisecs)) {
          setStatus(PlaylistStatus.STALE);
        } else {

          playlist = playlistFile.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);

          // This is called before onHandleIntent() checks for cancellation, so AudioService can
          // hear of a playlist that never becomes currentPlaylist.
          AudioService.onPlaylistLoaded(playlist);

        }
      } else if (playlistFile.hasFailed()) {
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    } catch (FileNotFoundException e) {
      // FileNotFoundException is a subclass of IOException, so it has to be caught first to get
      // its own status.
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }

    return playlist;
  }


  /**
   * Reads the same preferences file and key that saveStatus() writes, and returns UNKNOWN until a
   * status has been stored.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;

    final String prefsName = PACKAGE_PREFIX + SERVICE_NAME;
    SharedPreferences preferences = contextWrapper.getSharedPreferences(prefsName, MODE_PRIVATE);
    if (preferences != null && preferences.contains(CURRENT_PLAYLIST_STATUS)) {
      final String preferenceValue = preferences.getString(CURRENT_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name());
      currentStatus = PlaylistStatus.valueOf(preferenceValue);
    }

    return currentStatus;
  }

  /**
   * The preferences file name followed by a dot.
   */
  public static String getPreferencePrefix() {
    return PACKAGE_PREFIX + SERVICE_NAME + '.';
  }

  /**
   * Lets other code set the playlist that EXPAND and SAVE work on without loading a file.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }


  /**
   * Every path ends in exactly one broadcast: PLAYLIST_SAVED on success, or ERROR with
   * ERROR_SAVING for null or empty input or an IOException.
   */
  private void savePlaylist(Playlist playlist, String filename) {

    if (playlist != null && filename != null && ! "".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);

      // Stored in the field so onDestroy() can see it; onDestroy() leaves it alone while the
      // status is SAVING.
      playlistFile = new Playlist.PlaylistFile(playlist);
      if (playlistFile == null) { return; }
      try {
        playlistFile.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        // Broadcast a local intent to indicate that the playlist has been saved.
        sendSavedBroadcast(filename);

        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    setStatus(PlaylistStatus.ERROR_SAVING);
    sendErrorBroadcast(filename, null);

  }

  /**
   * The field feeds the broadcasts, and the preferences copy feeds the static readers in other
   * components.
   */
  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    saveStatus(CURRENT_PLAYLIST_STATUS, newStatus);
  }

  private void sendSavedBroadcast(String filename) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    localBroadcastManager.sendBroadcast(broadcastIntent);
  }

  private void saveStatus(String key, PlaylistStatus status) {
    final String prefsName = PACKAGE_PREFIX + SERVICE_NAME;

    SharedPreferences preferences = getSharedPreferences(prefsName, MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        // commit() writes synchronously, so readStatus() sees the new value as soon as setStatus()
        // returns.
        editor.commit();
      }
    }
  }

  private void sendErrorBroadcast(String filename, String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(ERROR_BROADCAST);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

    // Carries the status that the caller set just before this call.
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }

    localBroadcastManager.sendBroadcast(broadcastIntent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper contextWrapper) {
    return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
  }

  /**
   * Each of these helpers makes a fresh read from the preferences, not from the status field of a
   * running instance.
   */
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    final PlaylistStatus currentStatus = readStatus(contextWrapper);
    return (currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    final PlaylistStatus currentStatus = readStatus(contextWrapper);
    return (currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING);
  }

}
