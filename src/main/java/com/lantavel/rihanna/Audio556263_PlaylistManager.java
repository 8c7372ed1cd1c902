package com.lantavel.rihanna;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Load and save playlists. Also expand playlists read from string array resources. Execute
 * operations asynchronously, communicate results to caller by sending local broadcasts with
 * relevant information. Execute operation queue in the order received.
 */

public class Audio556263_PlaylistManager extends IntentService {
	/**
	 * IntentService runs every queued intent on one worker thread, one at a time, so load, expand
	 * and save requests never overlap.
	 */
	public Audio556263_PlaylistManager() {
		super("Audio556263_PlaylistManager");
	}
	
	/**
	 * The status is persisted in the preferences file of this name, so readStatus can report it
	 * from any context, even when no service instance is running.
	 */
	static final String PREFS_NAME = "com.lantavel.rihanna.Audio556263.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";
	private static final String ACTION_LOAD = "com.lantavel.rihanna.Audio556263.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.lantavel.rihanna.Audio556263.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.lantavel.rihanna.Audio556263.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.lantavel.rihanna.Audio556263.PlaylistManager.action.CANCEL";
	private static final String EXTRA_FILENAME = "com.lantavel.rihanna.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.lantavel.rihanna.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.lantavel.rihanna.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lantavel.rihanna.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lantavel.rihanna.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = "com.lantavel.rihanna.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.lantavel.rihanna.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.lantavel.rihanna.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lantavel.rihanna.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String BROADCAST_PLAYLIST_SAVED = "com.lantavel.rihanna.Audio556263.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.lantavel.rihanna.Audio556263.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.lantavel.rihanna.Audio556263.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.lantavel.rihanna.Audio556263.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = "com.lantavel.rihanna.Audio556263.PlaylistManager.broadcast.ERROR";
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Set on the main thread in onStartCommand and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;

	/**
	 * Also read by onDestroy and onStartCommand on the main thread while the worker thread may
	 * still be using them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	// current state of loading/expanding process
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// most recently loaded or expanded playlist
	private static volatile Playlist loadedPlaylist;
	
	public static String getPrefix() {
		return PREFS_NAME + ".";
	}
		
	/**
	 * Create an intent that loads a playlist from file, without an age limit.
	 * 
	 * @param context
	 * @param filename filename of existing saved playlist
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio556263_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// An explicit 0 turns the age check off. If the extra were absent, onHandleIntent would
		// fall back to its 24-hour default.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Load a playlist from file. Returns null if it is older than maxAge.
	 * 
	 * @param filename name of file to load playlist from
	 * @param maxAge maximum age of the playlist (milliseconds), no limit if not positive
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			PlaylistStatus result = null;
			try {
				// The time is taken before loading, so time spent reading the file does not count
				// toward the playlist's age.
				long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					// cancelled: leave the status unchanged; failed: report a load error
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				// check if loaded playlist is too old
				long age = currentTime - loader.timestamp;
				// With maxAge 86,400,000 and a file written 25 hours ago, age is 90,000,000, so
				// the result is STALE and null is returned. A negative age, meaning a timestamp in
				// the future, is also treated as stale.
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					result = PlaylistStatus.STALE;
				} else {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				}
			} catch (FileNotFoundException e) {
				result = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) { 
				e.printStackTrace();
				result = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(result);
		}
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN if no status was ever written. valueOf throws if the stored name matches no
	 * PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus cachedStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			String statusName = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			cachedStatus = PlaylistStatus.valueOf(statusName);
		}
		return cachedStatus;
	}

	/**
	 * Set the loaded playlist.
	 * 
	 * @param playlist
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/** 
	 * Save a playlist to a file and broadcast the result.
	 * 
	 * @param playlist playlist to save
	 * @param filename name of the file to write
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// SAVING must be set before writing starts, because onDestroy checks it to avoid
		// cancelling a save in progress.
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(intent);
		} catch (IOException e) {
			// indicate that there was a save error, send a broadcast
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field is updated first and then persisted. commit() writes synchronously, so a
	 * readStatus call made afterwards sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends whatever this.status holds, so callers set the error status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// PlaylistStatus name can be used with PlaylistStatus.valueOf(name) to get status
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);			
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// IntentService calls onCreate before any onHandleIntent, so every send path can rely on
		// this being set.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// don't interrupt a save in progress
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			// if still reading or parsing, cancel loading
			loader.action = Playlist.PlaylistLoader.LoadAction.CANCEL;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			// if still reading or parsing, cancel expanding
			expander.cancel();
		}
		super.onDestroy();
	}

	/** 
	 * Handle load, expand and save requests on the worker thread, one at a time.
	 * 
	 * @param intent Intent with the requested action and its extras
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// 24 hours, in milliseconds
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			if (filename == null || "".equals(filename)) {
				// indicate that there was a load error, send a broadcast
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// A cancellation reported here wins even when loadPlaylist returned a playlist.
			if (cancelled || (loader != null && loader.isCancelled()) || 
					(expander != null && expander.isCancelled())) {
				// loading was cancelled
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				if (playlist != null) {
					// broadcast the loaded playlist
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before broadcasting, so receivers calling getLoadedPlaylist get this
					// playlist.
					loadedPlaylist = playlist;
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcast);
				}
			} else {
				// failure to load, send a broadcast with the current status
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries the status left by loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
				broadcast.putExtra(EXTRA_STATUS, this.status.name());
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			Resources resources = null;
			// Taken once into a local, so the whole expansion works on the same playlist even if
			// loadedPlaylist is replaced meanwhile.
			final Playlist plainPlaylist = loadedPlaylist;
			if (plainPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String plainPlaylistId = plainPlaylist.id;
			// ResIDs of string arrays
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			boolean savePlaylist = false;
			// Only an empty filename disables saving. A null filename still lets the flag through,
			// and savePlaylist then reports ERROR_SAVING.
			if (!"".equals(filename)) {
				savePlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			}
			if (cancelled) {
				// expanding was cancelled before it started
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, plainPlaylist.id);
				return;
			} else {
				resources = getResources();
				if (resources != null) {
					expander = new Playlist.PlaylistExpander(plainPlaylist.id, plainPlaylist.folder);
					// a cancel that came after the check above found no expander to stop
					if (cancelled) {
						expander.cancel();
					}
					if (expander != null) {
						String[] fileNames = resources.getStringArray(filesResId);
						String[] trackTitles = resources.getStringArray(titlesResId);
						String[] trackDescription = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						// Carries the plain playlist's metadata over, so the expanded playlist
						// keeps it.
						expander.description = plainPlaylist.description;
						expander.category = plainPlaylist.category;
						expander.author = plainPlaylist.author;
						expander.artwork = plainPlaylist.artwork;
						playlist = expander.addTracks(fileNames, trackTitles, trackDescription, trackTypes).build();
					}
				}
			}
			// A cancellation during expansion wins over any result build() produced.
			if (expander != null && expander.isCancelled()) {
				// expanding was cancelled
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, plainPlaylistId);
				return;
			}
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, plainPlaylistId);
				return;
			}
			setStatus(PlaylistStatus.EXPANDED);
			AudioService.onPlaylistExpanded(playlist);
			if (playlist != null) {
				// broadcast the expanded playlist
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				loadedPlaylist = playlist;
				broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(broadcast);
			}
			// Saving happens only after the EXPANDED broadcast. The status then moves on to SAVING
			// and then SAVED or ERROR_SAVING.
			if (savePlaylist) {
				savePlaylist(playlist, filename);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// handled in onStartCommand()
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread, so a cancel reaches an operation already running on the
		// worker thread instead of waiting in the queue.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// set cancelled flag, cancel running operations and stop the service
			cancelled = true;
			if (loader != null) {
				loader.action = Playlist.PlaylistLoader.LoadAction.CANCEL;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stopping triggers onDestroy, which cancels any loader or expander that is still
			// reading or parsing.
			stopSelf();
		}
		// The CANCEL intent is still queued by the superclass. onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
}
