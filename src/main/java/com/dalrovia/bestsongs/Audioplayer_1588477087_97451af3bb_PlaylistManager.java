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
 * IntentService that loads, expands and saves the playlist on one worker thread, one intent at a
 * time. Results go out as local broadcasts, and the status is copied into shared preferences so
 * other components can read it without binding.
 */
public class Audioplayer_1588477087_97451af3bb_PlaylistManager extends IntentService
{
	/**
	 * 24 * 60 * 60 * 1000 = 86400000. This is the max age used when a load intent omits
	 * EXTRA_MAX_AGE_MILLISECS.
	 */
	private static final long A_DAY = 86400000L; // milliseconds
	/**
	 * Zero or less turns off the age check in loadPlaylist, so a playlist of any age is accepted.
	 */
	private static final long ANY_AGE = 0; // milliseconds

	private static final String ACTION_PREFIX = "com.dalrovia.bestsongs.Audioplayer_1588477087_97451af3bb.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.dalrovia.bestsongs.PlaylistManager.";

	// Broadcast actions put on the Intent sent when the playlist has been loaded, saved or not loaded
	public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";	
	public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	// Command actions received to load or save the playlist
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";	
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Extras of command actions received to load/save a playlist
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";	
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";	
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";	
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";	
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";		

	// Extras of broadcast actions put on the Intent sent after the playlist has been loaded, not loaded, expanded or saved
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	/**
	 * The action prefix without its trailing dot.
	 */
	private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1); 
	public static final String PREFS_STATUS_KEY = "STATUS";

	// Status of the IntentService, initialized to UNKNOWN, which should map to what is saved in the preferences
	private static Playlist currentPlaylist;
	/**
	 * These fields are written on the worker thread and read or changed from onStartCommand and
	 * onDestroy on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;

	/**
	 * Creates the Intent with the appropriate action and extras to be sent to the PlayListManager service to load the
	 * playlist with the specified file name.
	 * 
	 * @param context
	 * @param filename
	 * @return Intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1588477087_97451af3bb_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		// ANY_AGE is 0, so loads started from this intent never end as STALE.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, ANY_AGE);

		return intent;
	}

	/**
	 * Loads the playlist in the file with the specified filename if the file exists, is in good shape and it's not older
	 * than the specified maxAge.
	 * 
	 * @param filename the name of the file to load the playlist from
	 * @param maxAge the maximum age acceptable for the playlist
	 * @return the Playlist that has been loaded or null if no valid playlist could be loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;

		// Kept in the field so onStartCommand and onDestroy can cancel the read in progress.
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try 
			{
				// Taken before the read so the time spent loading does not count towards the age.
				long currentTimeMillis = System.currentTimeMillis();

				playlistFile.load(this, filename);

				// On cancel or failure null is returned; onHandleIntent deals with the cancel.
				if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
					// A cancelled operation sets no status here, a failed one ERROR_LOADING
					if (playlistFile.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else {
					// If a maxAge was specified, make sure the playlist we got isn't too old
					long age = currentTimeMillis - playlistFile.timestamp;
					// With maxAge 86400000, a file aged 90000000 is STALE. A negative age (a
					// timestamp in the future) is also STALE unless maxAge is 0 or less.
					if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
						playlist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} 
			catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the status of the last loading, saving or expanding operation from the shared preferences and returns it,
	 * returning PlaylistStatus.UNKNOWN if the status cannot be read.
	 * 
	 * @param context
	 * @return the PlaylistStatus
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (preferences != null) {
			if (preferences.contains(PREFS_STATUS_KEY)) {
				// Values are written only by storeStatus as enum names, so valueOf can parse them
				// back.
				status = PlaylistStatus.valueOf(preferences.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	/**
	 * Default constructor, needed by the service framework.
	 */
	public Audioplayer_1588477087_97451af3bb_PlaylistManager() {
		// Name given to the worker thread.
		super("Audioplayer_1588477087_97451af3bb_PlaylistManager");
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Returns the currently loaded Playlist, which may be null
	 * 
	 * @return the current playlist or null if none is loaded
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Sets the current playlist.
	 * 
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns true if the status corresponds to an expanding operation.
	 * 
	 * @param context
	 * @return true or false
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns true if the status corresponds to a loading or expanding operation.
	 * 
	 * @param context
	 * @return
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		// EXPANDING counts as loading here and as saving in isSaving, since an expand can end with
		// a save.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Returns true if the status corresponds to a saving or expanding operation.
	 * 
	 * @param context
	 * @return
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A running save is left to finish, while a running load is cancelled.
		if (status != PlaylistStatus.SAVING) { // We want to save the playlist even if the service is stopping.
			if ((playlistFile != null) && (playlistFile.isPending() || playlistFile.isRunning())) {
				// If the playlist file is busy, cancel its operation
				playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
		}

		// An expansion is cancelled whatever the status.
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			// If the playlist is being expanded, cancel any operation in course as soon as possible
			expander.cancel();
		}		
		
		super.onDestroy();
	}

	/**
	 * Handles actions received on the service's worker thread.
	 * 
	 * @param intent an Intent whose action indicates what needs to be done
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread. ACTION_CANCEL also arrives here, but only after
		// onStartCommand has already acted on it.
		if (intent != null) {
			String action = intent.getAction();

			/*
			 * Load the playlist in the specified file if the file exists, is in good shape and it's not too old,
			 * otherwise fail with status ERROR_LOADING, NOT_FOUND or STALE
			 */
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;

				// Gets the specification of the playlist to load from the intent's extras
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A_DAY applies only when the extra is absent.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, A_DAY);

				if ((filename != null) && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
					// Cancel is checked before the result, so a playlist read just before a cancel
					// is reported as CANCELLED_LOADING and never becomes current.
					if (cancelled ||
							((playlistFile != null) && playlistFile.isCancelled()) ||	// Loading cancelled
							((expander != null) && expander.isCancelled())) {			// Expanding cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						broadcastPlaylistLoaded(playlist, filename);
					}
					else {
						// EXTRA_STATUS carries whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastPlaylistNotLoaded(filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);					
					broadcastError(filename, null);
				}
			} 
			/*
			 * Expand the track list in the current playlist using the information for each track cached in the app's resources.
			 * If saving after expanding is requested and the filename is not an empty string, the new playlist is saved to
			 * that file after expanding it.
			 */
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist oldPlaylist = currentPlaylist;

				if (oldPlaylist == null) {
					// There is no playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// Captured up front so every error broadcast below can name the playlist.
				String id = oldPlaylist.id;

				// The resource ids are necessary to retrieve the localized track names and descriptions
				int tracksResIds = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResIds = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResIds = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int typesResIds = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, and savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = (!"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				Playlist newPlaylist = null;
				Resources resources;
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylist.id);					
					newPlaylist = null;
					return;
				}
				else {
					// The new playlist is created from the old playlist and the localized track names and descriptions
					if (oldPlaylist != null) {
						// The resource ids of the cached track information retrieved from the intent are used to find 
						// the rights resources and complete the old playlist with this information.
						resources = this.getResources();
						if (resources != null) {
							// Kept in the field so a cancel from the main thread can reach it
							// during expansion.
							expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);

							if (expander != null) {
								String[] tracks = resources.getStringArray(tracksResIds);
								String[] titles = resources.getStringArray(titlesResIds);
								String[] descrs = resources.getStringArray(descriptionsResIds);
								String[] types = resources.getStringArray(typesResIds);
								expander.artwork = oldPlaylist.artwork;
								expander.author = oldPlaylist.author;
								expander.description = oldPlaylist.description;
								expander.category = oldPlaylist.category;
								newPlaylist = expander.expand(tracks, titles, descrs, types).build();
							}
						} 
					}
				}
				
				// A cancel that arrives while expand runs is caught here, before any result is
				// published.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);					
					broadcastError(null, id);
					return;
				}
				if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Order matters: status becomes EXPANDED, then broadcastPlaylistExpanded makes
					// the new playlist current, then the optional save moves the status on to
					// SAVING and then SAVED or ERROR_SAVING.
					AudioService.onPlaylistExpanded(newPlaylist);
					broadcastPlaylistExpanded(newPlaylist);

					if (saveAfterExpanding) {
						savePlaylist(newPlaylist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);					
				}
			}
			/*
			 * Save the current playlist in the file with the specified name.
			 */
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Gets the filename from the intent's extras
				String filename = intent.getStringExtra(EXTRA_FILENAME);			

				// Saves whatever playlist is current; if none is loaded, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Handles commands received on the service's main thread to cancel any loading, expanding or saving operation at hand.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent is delivered, so a cancel takes effect
		// while the worker is still busy with an earlier intent.
		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				// Never cleared: stopSelf below ends this instance, and a new instance starts with
				// false.
				cancelled = true;
				
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}
				
				// Ends the service so onDestroy runs; intents still queued are not handled.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Saves the playlist to disk.
	 *  
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = false;

		// A null playlist or a null or empty filename all end in ERROR_SAVING, with the filename
		// passed on as given.
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			// Set again because the expand path reaches here with status EXPANDED.
			setStatus(PlaylistStatus.SAVING);

			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile == null) return;
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} 
			catch (IOException ioe) {
				ioe.printStackTrace();
				error = true;
			} 
		}
		else {
			// We should always receive a non-empty and valid filename, so make this an error here.
			error = true;
		}

		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);					
		}
	}

	/**
	 * Sets the status of the loading, expanding or saving operation and saves it to the preference store.
	 * 
	 * @param status
	 */
	private void setStatus(PlaylistStatus status)
	{
		// Every state change goes through here so the stored copy matches the field. Broadcasts
		// read the field, so set the status before broadcasting.
		this.status = status;

		storeStatus(PREFS_STATUS_KEY, status);
	}

	/**************  Notifications in the form of intents broadcast to the UI (activities) to indicate loading, saving or expanding has completed or not, and the result of the operation if it was completed ***************/
	/**
	 * Broadcasts the fact that the playlist has been successfully expanded, with the playlist id as an extra.
	 * 
	 * @param playlist
	 */
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(Audioplayer_1588477087_97451af3bb_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
	
			// Made current before sending so receivers calling getCurrentPlaylist see this
			// playlist.
			currentPlaylist = playlist;
			intent.putExtra(Audioplayer_1588477087_97451af3bb_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
	
			broadcaster.sendBroadcast(intent);
		}
	}
	
	/**
	 * Broadcasts the fact that the playlist has been successfully loaded, with the file name and the playlist id as extras.
	 * 
	 * @param playlist
	 * @param filename
	 */
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(Audioplayer_1588477087_97451af3bb_PlaylistManager.ACTION_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			// Same ordering as in broadcastPlaylistExpanded.
			currentPlaylist = playlist;
			intent.putExtra(Audioplayer_1588477087_97451af3bb_PlaylistManager.EXTRA_FILENAME, filename);
			intent.putExtra(Audioplayer_1588477087_97451af3bb_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);

			broadcaster.sendBroadcast(intent);
		}
	}

	/**
	 * Broadcasts the fact that the playlist has been successfully saved to disk, with the name of the file as an extra.
	 * 
	 * @param filename
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(Audioplayer_1588477087_97451af3bb_PlaylistManager.ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(Audioplayer_1588477087_97451af3bb_PlaylistManager.EXTRA_FILENAME, filename);

		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Broadcasts the fact that the playlist has not been loaded and the current status describes the particular
	 * reason why it was not loaded.
	 * 
	 * @param filename the name of the file the playlist was loaded from
	 */
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(Audioplayer_1588477087_97451af3bb_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(Audioplayer_1588477087_97451af3bb_PlaylistManager.EXTRA_STATUS, status.name());
		intent.putExtra(Audioplayer_1588477087_97451af3bb_PlaylistManager.EXTRA_FILENAME, filename);

		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Broadcasts an error with the current status as the extra keyed by EXTRA_STATUS, indicating the particular
	 * reason why the operation failed.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Audioplayer_1588477087_97451af3bb_PlaylistManager.ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(Audioplayer_1588477087_97451af3bb_PlaylistManager.EXTRA_STATUS, status.name());

		if (filename != null) {
			intent.putExtra(Audioplayer_1588477087_97451af3bb_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(Audioplayer_1588477087_97451af3bb_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcaster.sendBroadcast(intent);
	}

	/************ Status storage in shared preferences *************/
	/**
	 * Stores into the shared preferences the specified status under the specified key.
	 * 
	 * @param key
	 * @param status
	 */
	private void storeStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus elsewhere sees the new value once
				// setStatus returns. It is only called from the worker thread.
				editor.commit();
			}
		}
	}

}
