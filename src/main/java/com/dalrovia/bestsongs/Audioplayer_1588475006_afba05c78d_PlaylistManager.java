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
 * Operations on playlists run here:
 * <ul>
 * <li>{@link #ACTION_CANCEL Cancel} - Cancel any current long-running action (e.g. load, expand)
 * <li>{@link #ACTION_LOAD Load} - Loads a previously saved playlist from a file
 * <li>{@link #ACTION_SAVE Save} - Saves the current playlist to a file
 * <li>{@link #ACTION_EXPAND Expand} - Expands the current playlist from track resource arrays
 * </ul>
 * <p>
 * Only one of these can be performed at a time. Results are sent as local
 * broadcasts ({@link #BROADCAST_PLAYLIST_LOADED},
 * {@link #BROADCAST_PLAYLIST_NOT_LOADED}, {@link #BROADCAST_PLAYLIST_EXPANDED},
 * {@link #BROADCAST_PLAYLIST_SAVED} or {@link #BROADCAST_ERROR}); the status
 * is also written to the shared preferences.
 */
public class Audioplayer_1588475006_afba05c78d_PlaylistManager extends IntentService {
	/**
	 * Action names are private, so only this class can build intents that start these operations.
	 */
	private static final String ACTION_LOAD = "com.dalrovia.bestsongs.Audioplayer_1588475006_afba05c78d.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.dalrovia.bestsongs.Audioplayer_1588475006_afba05c78d.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.dalrovia.bestsongs.Audioplayer_1588475006_afba05c78d.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.dalrovia.bestsongs.Audioplayer_1588475006_afba05c78d.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = "com.dalrovia.bestsongs.Audioplayer_1588475006_afba05c78d.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dalrovia.bestsongs.Audioplayer_1588475006_afba05c78d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.dalrovia.bestsongs.Audioplayer_1588475006_afba05c78d.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.dalrovia.bestsongs.Audioplayer_1588475006_afba05c78d.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.dalrovia.bestsongs.Audioplayer_1588475006_afba05c78d.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.dalrovia.bestsongs.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.dalrovia.bestsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.dalrovia.bestsongs.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.dalrovia.bestsongs.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.dalrovia.bestsongs.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.dalrovia.bestsongs.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dalrovia.bestsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dalrovia.bestsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dalrovia.bestsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** One day */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/** Preferences key of the status */
	private static final String STATUS = "STATUS";
	/**
	 * readStatus and writeStatus both open this preferences file; renaming it loses any status
	 * already stored.
	 */
	private static final String PREFS_NAME = "com.dalrovia.bestsongs.Audioplayer_1588475006_afba05c78d.PlaylistManager";

	/** The "current" playlist loaded or expanded (and maybe saved) most recently */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 * broadcastError reports this field.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Also holds the writer during a save, so a CANCEL or onDestroy can reach whichever file
	 * operation started last.
	 */
	private volatile Playlist.PlaylistFile playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/** Set when an {@link #ACTION_CANCEL} intent is received */
	private volatile boolean cancelled;

	/** Client broadcaster for events */
	private LocalBroadcastManager broadcaster;

	/** Used to name the worker thread. */
	public Audioplayer_1588475006_afba05c78d_PlaylistManager() {
        super("Audioplayer_1588475006_afba05c78d_PlaylistManager");
	}

	/**
	 * Handles {@link #ACTION_CANCEL CANCEL} right away, outside the worker
	 * thread, so that a running load or expand can be stopped.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent carries no action, so there is nothing to cancel.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// checked in onHandleIntent
				cancelled = true;
				// stop the running loader and expander from outside the worker thread
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// super still queues this CANCEL intent, and on the worker thread it reaches the
				// empty CANCEL branch.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// unless saving, stop a running loader
		if (PlaylistStatus.SAVING != status) {
			if (null != playlistLoader) {
				// Only a loader still reading or writing is marked cancelled; a finished one keeps
				// its state.
				if (playlistLoader.isPending() || playlistLoader.isRunning()) {
					playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending()
			 || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Runs one of the operations on the worker thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();

		if ( ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing extra means one day (24 × 60 × 60 × 1000 = 86,400,000 ms). A value of 0 or
			// less accepts a file of any age, as createLoadIntent asks.
			final long maxAgeMilliseconds
					= intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			// if no filename specified, don't even try to load file
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlistResult = loadPlaylist(filename, maxAgeMilliseconds);
			// cancelled is never reset in this instance, so after one CANCEL every later load here
			// is reported as cancelled. The expander check also catches a cancel that reached an
			// earlier expand.
			if (cancelled
					|| (playlistLoader != null && playlistLoader.isCancelled())
					|| playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			} else if (playlistResult != null) {
				if (playlistResult != null) {
					// prepare "loaded" broadcast for client
					Intent broadcastIntent = new Intent();
					// currentPlaylist is replaced before the broadcast, so a receiver calling
					// getCurrentPlaylist gets this playlist.
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// reference to loaded playlist
					currentPlaylist = playlistResult;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistResult.id);
					// tell client it's loaded
					broadcaster.sendBroadcast(broadcastIntent);
				}
			} else {
				// prepare "not loaded" broadcast for client
				Intent broadcastIntent = new Intent();
				// The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
				// ERROR_LOADING.
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// set status
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				// tell client it's not loaded (and why)
				broadcaster.sendBroadcast(broadcastIntent);
			}
		} else if ( ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
				
			// currentPlaylist is read once, so a later setCurrentPlaylist does not change the
			// source during this expansion.
			Playlist result = null;
			// start with the current playlist
			Playlist emptyPlaylist = currentPlaylist;
			String sourcePlaylistId = null;

			if (emptyPlaylist != null) {
				sourcePlaylistId = emptyPlaylist.id;
				// A missing extra gives 0, which is not a valid resource id, and getStringArray
				// then throws Resources.NotFoundException. All four ids must be passed.
				int trackFilenamesArrayResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int trackTitlesArrayResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int trackDescriptionsArrayResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesArrayResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename counts as saveable here; savePlaylist then reports ERROR_SAVING
				// for it.
				boolean hasSaveable = "".equals(filename) == false;
				boolean saveExpandedPlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && hasSaveable;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylistId);
					return;
				} else if (emptyPlaylist != null) {
					Resources res = getResources();
					if (null != res){
						if (emptyPlaylist != null) {
							// Kept in the field so that a CANCEL or onDestroy can stop it while
							// expand runs.
							playlistExpander = new Playlist.PlaylistExpander(emptyPlaylist.id,
									emptyPlaylist.name);
						}
						if (playlistExpander != null) {
							String[] trackFilenames = res.getStringArray(trackFilenamesArrayResourceId);
							String[] trackTitles = res.getStringArray(trackTitlesArrayResourceId);
							String[] trackDescriptions = res.getStringArray(trackDescriptionsArrayResourceId);
							String[] trackTypes = res.getStringArray(trackTypesArrayResourceId);
							// copy fields from playlist to expander
							playlistExpander.description = emptyPlaylist.description;
							playlistExpander.artwork = emptyPlaylist.artwork;
							playlistExpander.author  = emptyPlaylist.author;
							playlistExpander.category  = emptyPlaylist.category;
							result = playlistExpander.expand(trackFilenames, trackTitles, trackDescriptions, trackTypes).build();
						}
					}
				}
				// A cancel during expand wins over any result, so no EXPANDED broadcast is sent.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylistId);
					return;
				}
				if (result != null) {
					// The status is written and currentPlaylist is replaced before the broadcast,
					// so receivers see the new state.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(result);
					if (result != null) {
						// prepare "expanded" broadcast for client
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// reference to expanded playlist
						currentPlaylist = result;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
						// tell client its ready to work with
						broadcaster.sendBroadcast(broadcastIntent);
					}
					// save the expanded playlist if it was asked for
					if (saveExpandedPlaylist) {
						// This runs after the expanded broadcast, so clients get a second
						// broadcast (saved or error), and the status moves on from EXPANDED.
						savePlaylist(result, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, sourcePlaylistId);
				}
			} else {
				// no current playlist to expand
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				// sourcePlaylistId is still null here, so the error carries only the status.
				broadcastError(null, sourcePlaylistId);
				return;
			}
		} else if ( ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist is current, including one set through setCurrentPlaylist. A
			// null playlist ends in ERROR_SAVING.
			Playlist playlist = currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		} else if ( ACTION_CANCEL.equals(action))  {
			// handled in onStartCommand
		}
	}
	
	// Get Status
	
	/** Reads the last status written to the preferences. */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			// The key must match STATUS as written by writeStatus. A stored value that is not a
			// PlaylistStatus name makes valueOf throw IllegalArgumentException.
			status = prefs.contains(STATUS)
					? PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()))
					: PlaylistStatus.UNKNOWN;
		}
		return status;
	}

	/**
	 * These checks read the preferences, so they work without a running service. A status stays
	 * until the next write, even after the process ends.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}
	
	// Load/Save/Expand
	
	/**
	 * Loads the playlist from the given file. Returns null when loading is
	 * cancelled, the file is missing, too old or can't be read; the status
	 * is set accordingly.
	 * @param filename The filename to load.
	 * @param maxAgeMilliseconds Maximum age of the saved playlist; 0 or less for any age.
	 * @return Playlist The playlist loaded, or null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistFile();
		if (playlistLoader != null){
			try {
				long now = System.currentTimeMillis();
				playlistLoader.load(this,filename);
				// A file that holds no playlist returns null with ERROR_LOADING.
				if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (playlistLoader.isCancelled()
					|| playlistLoader.hasFailed()) {
					return playlist;
				}
				// With a max age of 86,400,000 ms, a file saved 90,000,000 ms ago is STALE. A
				// timestamp later than now gives a negative age, which is also STALE.
				long ageMilliseconds = now - playlistLoader.timestamp;
    			if (maxAgeMilliseconds > 0 &&
    				(ageMilliseconds < 0 || ageMilliseconds > maxAgeMilliseconds)) {
    				setStatus(PlaylistStatus.STALE);
    				return playlist;
    			}
    			playlist = playlistLoader.getPlaylist(this);
    			setStatus(PlaylistStatus.FRESH);
    			AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch (FileNotFoundException fnfe) {
				// Caught before IOException, which it extends.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}
	
	/**
	 * Saves the playlist to the given file and broadcasts the result.
	 * @param playlist The playlist to save.
	 * @param filename The filename to save to.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
		} else { // have a filename and a playlist
		    Playlist.PlaylistFile localFile = null;
		    setStatus(PlaylistStatus.SAVING);
		    localFile = new Playlist.PlaylistFile(playlist);
    		// Stored in the loader field so a CANCEL can reach the writer. onDestroy leaves it
    		// alone while the status is SAVING.
    		playlistLoader = localFile;
    		if (localFile == null) {
    			return;
    		}
	        try {
				// On IOException, control falls through to the ERROR_SAVING report below.
				localFile.save(this, filename);

				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);

				return;
			} catch (IOException ioe) {
					ioe.printStackTrace();
			}
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
		}
	}

	private void broadcastSaved(String filename) {
		// prepare "saved" broadcast
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Write the status to the named preferences under the given key.
	 * Does no broadcasting.
	 * @param key Name to write the value to.
	 * @param value Value to write to name.
	 */
	private void writeStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows.
				editor.commit();
			}
		}
	}

	/**
	 * The field serves this instance and broadcastError; the preference serves the static readers.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(STATUS, status);
	}

	private void broadcastError(String filename, String playlistId) {
		// prepare "error" broadcast
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// This reports the status field, so every caller sets the status first.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	public static String getPrefsName() {
		return PREFS_NAME;
	}

	/**
	 * currentPlaylist is static: it is shared by every instance and kept after the service stops,
	 * for as long as the process lives.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 loads the file regardless of its age.
		return new Intent(ACTION_LOAD, null, context, Audioplayer_1588475006_afba05c78d_PlaylistManager.class)
				.putExtra(EXTRA_FILENAME, filename)
				.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	}
}
