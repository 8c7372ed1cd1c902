/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome through local broadcasts and also as a status name committed to private
 * shared preferences, which other components poll through readStatus and the is-helpers. A load
 * reads a file through a Playlist.PlaylistLoader, checks its age and publishes the result in the
 * static currentPlaylist. Expand and save then work from that playlist. A CANCEL intent is caught
 * in onStartCommand on the main thread, which sets a flag and cancels the active loader or
 * expander so the running handler stops early.
 */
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

public class Audio556317_PlaylistManager extends IntentService {

	/**
	 * Action and broadcast names are this prefix plus a suffix such as "action.LOAD" or
	 * "broadcast.ERROR". Extra keys are separate literal strings and are not built from this
	 * prefix.
	 */
	private static final String ACTION_PREFIX =
		"com.lantavel.rihanna.Audio556317.PlaylistManager.";
	
	/**
	 * Preference file under which the manager's status is stored, so it
	 * can be read by other components.
	 */
	private static final String PREFS_NAME =
		"com.lantavel.rihanna.Audio556317.PlaylistManager";
	
	private static final String STATUS_KEY = "STATUS";
	
	/**
	 * Current status of this service; setStatus() also writes it to the
	 * preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;	

	/**
	 * Both objects are written on the worker thread and read by onStartCommand and onDestroy on
	 * the main thread, so they are volatile to make the latest instance visible there.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader fileStore;
	
	/**
	 * Static, so it outlives any one service instance and can be read or replaced through
	 * getCurrentPlaylist and setCurrentPlaylist without a running service.
	 */
	private static volatile Playlist currentPlaylist = null;
	
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Only onStartCommand sets this, and nothing here resets it. Once set, later LOAD and EXPAND
	 * intents handled by the same instance end as cancelled.
	 */
	private volatile boolean cancelled = false;
	
	public Audio556317_PlaylistManager() {
		super("Audio556317_PlaylistManager");
	}

	/**
	 * Creates a new Intent for loading a playlist, given its filename.
	 * 
	 * @param ctx context the intent is created for
	 * @param filename name of the playlist file to load
	 * @return the LOAD intent, with no maximum age
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		Intent loadIntent =
			new Intent(ACTION_PREFIX + "action.LOAD",
					   null,
					   ctx,
					   Audio556317_PlaylistManager.class);
		
		loadIntent.putExtra("com.lantavel.rihanna.PlaylistManager.extra.FILENAME", filename);
		// A maximum age of 0 turns off the staleness check in loadPlaylist, because that check
		// needs maxAgeMillis > 0. An intent without this extra gets a default of one day instead.
		loadIntent.putExtra(
				"com.lantavel.rihanna.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L);
		
		return loadIntent;
	}
	
	/**
	 * Returns a playlist only when the loader neither cancelled nor failed and the file is young
	 * enough; otherwise it returns null with the status set. A cancelled, non-failed load returns
	 * null and leaves the status at LOADING, and onHandleIntent's cancellation check handles that
	 * case.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		
		Playlist playlist = null;
		
		fileStore = new Playlist.PlaylistLoader();
		if (null == fileStore) return null;
		
		try {
			long loadStartMillis = System.currentTimeMillis();
			
			fileStore.load(this, filename);
			
			if (! fileStore.isCancelled() && ! fileStore.hasFailed()) {
				
				// Age is measured from when the load began. For example, with a one-day limit
				// (86,400,000 ms) and a file timestamp two days earlier, age is 172,800,000 ms, so
				// the status becomes STALE and null is returned. A timestamp later than the start
				// gives a negative age, which is also stale.
				long ageMillis = loadStartMillis - fileStore.timestamp;
				if (maxAgeMillis > 0 &&
						(ageMillis < 0 || ageMillis > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = fileStore.getPlaylist(this);
					
					// If successfully made, use it.
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told here, before onHandleIntent broadcasts PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				}
			} else if (fileStore.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();

			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * The status is stored as the enum constant's name, so renaming a PlaylistStatus constant makes
	 * valueOf() throw IllegalArgumentException for a value that is already saved.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Reads the same file and key that setStatus writes, so any component's context can query
		// the status even when the service is not running.
		SharedPreferences prefs =
			ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (null != prefs) {
			// When nothing has been saved yet, the status is UNKNOWN.
			if (prefs.contains(STATUS_KEY)) {
				status = PlaylistStatus.valueOf(
						prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING. On success it sends
	 * PLAYLIST_SAVED with the filename. While the status is SAVING, onDestroy leaves this
	 * fileStore uncancelled.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (null == playlist || null == filename ||
			"".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		fileStore = new Playlist.PlaylistLoader(playlist);
		if (null == fileStore) return;
		
		try {
			fileStore.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent savedIntent = new Intent();
			savedIntent.setAction(ACTION_PREFIX +
					"broadcast.PLAYLIST_SAVED");
			savedIntent.addCategory(Intent.CATEGORY_DEFAULT);

			savedIntent.putExtra("com.lantavel.rihanna.PlaylistManager.extra.FILENAME", filename);
			
			broadcaster.sendBroadcast(savedIntent);
			
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast in this class goes through this manager, so it must be set before any
		// intent is handled. IntentService calls onCreate before onHandleIntent.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	private void setStatus(PlaylistStatus newStatus) {
		// The field is updated first because broadcastError reads status for its STATUS extra.
		// commit() writes synchronously, so readStatus sees the new value once this returns.
		status = newStatus;
		SharedPreferences prefs =
			getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (null != prefsEditor) {
				prefsEditor.putString(STATUS_KEY, newStatus.name());
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * The broadcast carries the current status, so each caller sets the status before calling. The
	 * filename and playlist ID are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_PREFIX +
				"broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(
				"com.lantavel.rihanna.PlaylistManager.extra.STATUS", status.name());
		if (null != filename) {
		errorIntent.putExtra(
				"com.lantavel.rihanna.PlaylistManager.extra.FILENAME", filename);
		}
		if (null != playlistId) {
			errorIntent.putExtra(
					"com.lantavel.rihanna.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
			
		broadcaster.sendBroadcast(errorIntent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These helpers read the committed preference rather than the field, so they work without a
	 * service instance and show the last status written.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return (readStatus(ctx) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onDestroy() {
		// Cancel loading file, if necessary. If in the middle of saving,
		// let that finish.
		if (status != PlaylistStatus.SAVING &&
			null != fileStore &&
			(fileStore.isLoading() || fileStore.isSaving())) {
			fileStore.action = Playlist.PlaylistLoader.LoadAction.CANCEL;
		}
		if (null != expander &&
			(expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (null != intent) {
			final String action = intent.getAction();

			if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(
						"com.lantavel.rihanna.PlaylistManager.extra.FILENAME");
				// Defaults to one day when the extra is absent; createLoadIntent always passes 0.
				long maxAgeMillis = intent.getLongExtra(
						"com.lantavel.rihanna.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS);
				
				if (null == filename || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMillis);

				// Stop here if a cancel was requested or the load was cancelled.
				if (cancelled ||
					(null != fileStore && fileStore.isCancelled()) ||
					(null != expander && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if (null != playlist) {
					if (null != playlist) {
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PREFIX +
								"broadcast.PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Set before the broadcast, so receivers calling getCurrentPlaylist get
						// the new playlist.
						currentPlaylist = playlist;
						
						broadcast.putExtra("com.lantavel.rihanna.PlaylistManager.extra.FILENAME", filename);
						broadcast.putExtra(
								"com.lantavel.rihanna.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							
						broadcaster.sendBroadcast(broadcast);
					}
			
				} else {
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_PREFIX +
							"broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here tells receivers why nothing loaded, such as STALE, NOT_FOUND
					// or ERROR_LOADING.
					broadcast.putExtra(
							"com.lantavel.rihanna.PlaylistManager.extra.STATUS", status.name());
					
					broadcast.putExtra(
							"com.lantavel.rihanna.PlaylistManager.extra.FILENAME", filename);
						
					broadcaster.sendBroadcast(broadcast);					
				}
			} else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion builds on the playlist from an earlier load or from
				// setCurrentPlaylist; without one it fails at once.
				Playlist oldPlaylist = currentPlaylist;
				if (null == oldPlaylist) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				String oldPlaylistId = oldPlaylist.id;
				// An absent resource extra gives 0, which Resources.getStringArray rejects with
				// Resources.NotFoundException.
				int filesResId = intent.getIntExtra(
						"com.lantavel.rihanna.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra(
						"com.lantavel.rihanna.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra(
						"com.lantavel.rihanna.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra(
						"com.lantavel.rihanna.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String savePlaylistFilename =
					intent.getStringExtra("com.lantavel.rihanna.PlaylistManager.extra.FILENAME");
				// Needs the flag set and a filename that is not the empty string. A null filename
				// passes this test, and savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpand = ! "".equals(savePlaylistFilename) &&
					intent.getBooleanExtra(
						"com.lantavel.rihanna.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
						false);

				Playlist newPlaylist = null;
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylist.id);
					return;
				} else if (null != oldPlaylist) {
					Resources res = getResources();
					if (null != res) {
						// Stored in the field so that onStartCommand and onDestroy can cancel it.
						// The new playlist keeps the old playlist's ID and folder.
						expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.folder);
						// a cancel that came after the check above found no expander to stop
						if (cancelled) {
							expander.cancel();
						}
						if (null != expander) {
							String[] files =
								res.getStringArray(filesResId);
							String[] titles =
								res.getStringArray(titlesResId);
							String[] descriptions =
								res.getStringArray(descriptionsResId);
							String[] trackTypes =
								res.getStringArray(trackTypesResId);
							
							// carry over the old playlist's description, category, author and artwork
							expander.description = oldPlaylist.description;
							expander.category = oldPlaylist.category;
							expander.author = oldPlaylist.author;
							expander.artwork = oldPlaylist.artwork;
							
							newPlaylist = expander
								.addTracks(files, titles, descriptions, trackTypes)
								.build();
						}
					}
				}
				
				// Catches a cancel that arrived while the tracks were being added or the playlist
				// built.
				if (null != expander && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylistId);
					return;
				}
				
				if (null != newPlaylist) {
					
					setStatus(PlaylistStatus.EXPANDED);

					// broadcast the swap before the potentially long save
					AudioService.onPlaylistExpanded(newPlaylist);
					
					if (null != newPlaylist) {
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PREFIX +
								"broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						
						currentPlaylist = newPlaylist;
						
						broadcast.putExtra(
								"com.lantavel.rihanna.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
							
						broadcaster.sendBroadcast(broadcast);
					}
					
					// save potentially-long expanded results SECOND
					if (saveAfterExpand) {
						
						// The status moves from EXPANDED to SAVING and then to SAVED or
						// ERROR_SAVING, after receivers have already seen PLAYLIST_EXPANDED.
						savePlaylist(newPlaylist, savePlaylistFilename);
					}
					
					return;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, oldPlaylistId);
					return;
				}

			} else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever currentPlaylist holds; when it is null, the outcome is
				// ERROR_SAVING and an error broadcast.
				savePlaylist(currentPlaylist,
						intent.getStringExtra("com.lantavel.rihanna.PlaylistManager.extra.FILENAME"));
				return;
			} else if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
				// deliberately empty. In onStartCommand(), we'll see this
				// action and notify onHandleIntent() instances to bail 
				// when they get a chance.
			}
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches work that is
	 * already in progress. The CANCEL intent is still passed to super, queued, and reaches the
	 * empty branch in onHandleIntent. stopSelf() then asks the system to stop the service, which
	 * leads to onDestroy.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// Intercept actions that should be handled concurrently, ahead of
		// normal (blocking) operations
		if (null != intent &&
			(ACTION_PREFIX + "action.CANCEL").equals(intent.getAction())) {
			
			cancelled = true;
			
			if (null != fileStore) {
				fileStore.action = Playlist.PlaylistLoader.LoadAction.CANCEL;
			}
			
			if (null != expander) {
				expander.cancel();
			}
			
			stopSelf();
		}	
		
		return super.onStartCommand(intent, flags, startId);
	}     
}
