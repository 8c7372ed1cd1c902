/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast whose action starts with getActionPrefix.
 * Every step records a PlaylistStatus in private SharedPreferences through setStatus, so other
 * components can query progress with the static helpers without holding an instance. A static
 * playlist field links the actions: LOAD stores a playlist, EXPAND reads and replaces it, and SAVE
 * writes it. CANCEL is handled in onStartCommand on the main thread, where it can flag the loader
 * or expander that the worker is running.
 */
package com.lantavel.rihanna;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio556312_PlaylistManager extends IntentService {

	/**
	 * The worker thread writes loader and expander, and the main thread reads them in
	 * onStartCommand and onDestroy, which is why they are volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only onStartCommand sets this, and nothing here resets it to false.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status;
	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

	/**
	 * Static, so a playlist stored by one LOAD or EXPAND is still there for later intents and for
	 * other service instances.
	 */
	static private volatile Playlist loadedPlaylist;

	public Audio556312_PlaylistManager() {
		super("Audio556312_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Returns a playlist only when it is marked FRESH; on every other outcome it returns null and
	 * leaves the reason in status. A maxAge of 0 skips the age check. For example, with the
	 * one-day default of 86,400,000 ms, a file stamped 25 hours ago gives an age of 90,000,000,
	 * which is STALE; a timestamp in the future gives a negative age and is also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;

		// Kept in the field so that a CANCEL or onDestroy can reach the load while it runs.
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}

		try {
			// Captured before the load, so the time spent reading does not count toward the file's
			// age.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			// A cancelled load returns without setting a status, and onHandleIntent then reports
			// it as CANCELLED_LOADING.
			if (loader.isCancelled() || loader.hasFailed()) {
				return null;
			}

			long age = now - loader.timestamp;
			if (maxAge > 0 && (age < 0 || age > maxAge)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}

			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * A null playlist or a null or empty filename is reported as ERROR_SAVING without touching any
	 * file.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// While the status is SAVING, onDestroy leaves the loader alone, so stopping the service
		// does not cancel the write.
		setStatus(PlaylistStatus.SAVING);

		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}

		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(getActionPrefix()
					+ "broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.lantavel.rihanna.PlaylistManager.extra.FILENAME", filename);
			localBroadcastManager.sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Stores the status under the "STATUS" key. commit writes synchronously, so getStatus sees the
	 * new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences.Editor editor;
		SharedPreferences prefs = getSharedPreferences("com.lantavel.rihanna.Audio556312.PlaylistManager",
				MODE_PRIVATE);
		if (prefs != null) {
			editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status field, so callers must call setStatus before this method.
	 */
	private void broadcastError(String filename, String playlistid) {
		Intent intent = new Intent();
		intent.setAction(getActionPrefix()
				+ "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lantavel.rihanna.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.lantavel.rihanna.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistid != null) {
			intent.putExtra("com.lantavel.rihanna.PlaylistManager.extra.PLAYLIST_ID", playlistid);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

	static public String getActionPrefix() {
		return "com.lantavel.rihanna.Audio556312.PlaylistManager.";
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * The max age of 0 turns off the staleness check; a LOAD intent without this extra gets a
	 * one-day limit instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionPrefix() + "action.LOAD",
				null, context, Audio556312_PlaylistManager.class);
		intent.putExtra("com.lantavel.rihanna.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.lantavel.rihanna.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. setStatus stores name(), which valueOf
	 * maps back to the constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctxWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctxWrapper.getSharedPreferences(
				"com.lantavel.rihanna.Audio556312.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
					status.name()));
		}
		return status;
	}

	/**
	 * This helper and the two below read only the stored status, so they work from any
	 * ContextWrapper.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper) {
		PlaylistStatus status = getStatus(ctxWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper ctxWrapper) {
		return (getStatus(ctxWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper ctxWrapper) {
		PlaylistStatus status = getStatus(ctxWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast path uses this manager, so it has to be set before any intent is
		// handled.
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager
				.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running load is cancelled, but a save is allowed to finish so the file is not left
		// half written.
		if (status != PlaylistStatus.SAVING &&
			loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.action = Playlist.PlaylistLoader.LoadAction.CANCEL;
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();

		// Stops with ERROR_LOADING on a missing or empty filename. After loading, a cancel flag on
		// the service, the loader or the expander outranks the result.
		if ((getActionPrefix() + "action.LOAD").equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			Playlist playlist = null;

			String filename = intent
					.getStringExtra("com.lantavel.rihanna.PlaylistManager.extra.FILENAME");
			long maxAge = intent.getLongExtra(
					"com.lantavel.rihanna.PlaylistManager.extra.MAX_AGE_MILLISECS",
					DateUtils.DAY_IN_MILLIS);
			if (filename != null && !"".equals(filename)) {
				playlist = loadPlaylist(filename, maxAge);
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (cancelled || (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (playlist != null) {
				Intent newIntent = new Intent();
				newIntent.setAction(getActionPrefix()
						+ "broadcast.PLAYLIST_LOADED");
				newIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The playlist is stored before the broadcast so that receivers can fetch it with
				// getLoadedPlaylist.
				Audio556312_PlaylistManager.setLoadedPlaylist(playlist);
				newIntent.putExtra("com.lantavel.rihanna.PlaylistManager.extra.FILENAME", filename);
				newIntent.putExtra("com.lantavel.rihanna.PlaylistManager.extra.PLAYLIST_ID",
						playlist.id);
				localBroadcastManager.sendBroadcast(newIntent);
			} else {
				Intent newIntent = new Intent();
				newIntent.setAction(getActionPrefix()
						+ "broadcast.PLAYLIST_NOT_LOADED");
				newIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries the reason loadPlaylist set: STALE, NOT_FOUND or ERROR_LOADING.
				newIntent.putExtra("com.lantavel.rihanna.PlaylistManager.extra.STATUS", status.name());
				newIntent.putExtra("com.lantavel.rihanna.PlaylistManager.extra.FILENAME", filename);
				localBroadcastManager.sendBroadcast(newIntent);
			}
		} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;

			// EXPAND works on the playlist stored by an earlier LOAD or EXPAND. Without one, it
			// reports ERROR_EXPANDING with no id.
			Playlist loadedPlaylist = Audio556312_PlaylistManager.getLoadedPlaylist();
			String playlistid = null;

			if (loadedPlaylist != null) {
				playlistid = loadedPlaylist.id;
				int filesId = intent.getIntExtra("com.lantavel.rihanna.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesId = intent.getIntExtra("com.lantavel.rihanna.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsId = intent.getIntExtra("com.lantavel.rihanna.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesId = intent.getIntExtra("com.lantavel.rihanna.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.lantavel.rihanna.PlaylistManager.extra.FILENAME");
				// An empty filename disables saving. A null filename still honours the flag, and
				// savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = "".equals(filename) ? false :
					intent.getBooleanExtra("com.lantavel.rihanna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylist.id);
					return;
				} else if (loadedPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(loadedPlaylist.id,
								loadedPlaylist.folder);
						// A cancel that came after the check above found no expander to stop.
						if (cancelled) {
							expander.cancel();
						}

						if (expander != null) {
							String[] files = resources.getStringArray(filesId);
							String[] titles = resources.getStringArray(titlesId);
							String[] descriptions = resources.getStringArray(descriptionsId);
							String[] trackTypes = resources.getStringArray(trackTypesId);

							expander.description = loadedPlaylist.description;
							expander.author = loadedPlaylist.author;
							expander.category = loadedPlaylist.category;
							expander.artwork = loadedPlaylist.artwork;
							playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// A cancel that arrives during addTracks overrides any playlist that was built.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistid);
					return;
				}

				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// This receives the expanded playlist before setLoadedPlaylist below publishes it.
					AudioService.onPlaylistExpanded(playlist);

					Intent newIntent = new Intent();
					newIntent.setAction(getActionPrefix()
							+ "broadcast.PLAYLIST_EXPANDED");
					newIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Replacing the stored playlist means a later SAVE writes the expanded tracks.
					Audio556312_PlaylistManager.setLoadedPlaylist(playlist);
					newIntent.putExtra("com.lantavel.rihanna.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					localBroadcastManager.sendBroadcast(newIntent);

					// The save runs in the same handler call after the EXPANDED broadcast, so the
					// status then moves on to SAVING and SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistid);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
			// savePlaylist repeats this status when its inputs are valid and overwrites it with
			// ERROR_SAVING when they are not.
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra("com.lantavel.rihanna.PlaylistManager.extra.FILENAME");
			savePlaylist(Audio556312_PlaylistManager.getLoadedPlaylist(), filename);
		} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent joins the queue, so CANCEL reaches the
		// work in progress instead of waiting behind it. stopSelf then ends the service and
		// triggers onDestroy.
		if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.action = Playlist.PlaylistLoader.LoadAction.CANCEL;
			}
			if (expander != null) {
				expander.cancel();
			}
			this.stopSelf();
		}

		// The CANCEL intent is still passed on and queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
