/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, driven by LOAD, EXPAND,
 * SAVE and CANCEL action intents built from getActionPrefix(). onHandleIntent dispatches each
 * action, and loadPlaylist and savePlaylist do the file I/O through a Playlist.PlaylistLoader.
 * Each status change goes both to a field and to private SharedPreferences, so the static helpers
 * can read the state from other components. Results go out as local broadcasts and through the
 * static loadedPlaylist, which EXPAND and SAVE read, so a LOAD or setLoadedPlaylist must come
 * first. CANCEL is caught in onStartCommand on the calling thread and sets flags that the worker
 * checks between steps.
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

public class Audio556259_PlaylistManager extends IntentService 
{
	/**
	 * A MAX_AGE of 0 turns off the staleness check in loadPlaylist, which needs maxAgeMillis > 0.
	 * A LOAD intent without this extra instead gets a default of one day in onHandleIntent.
	 */
	static final Intent createLoadIntent(final Context context, final String filename)
	{
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio556259_PlaylistManager.class);
		intent.putExtra("com.lantavel.rihanna.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.lantavel.rihanna.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Written by onStartCommand and read by the worker thread, hence volatile. Nothing in this
	 * class clears it once set.
	 */
	private volatile boolean cancelled = false;
	
	/**
	 * The loader and expander of the current operation are kept so that onStartCommand and
	 * onDestroy can cancel them from another thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * setStatus mirrors this field to preferences. broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives a service instance. It holds the LOAD result, which is the input to
	 * EXPAND and SAVE.
	 */
	private static volatile Playlist loadedPlaylist;
	
	public Audio556259_PlaylistManager() {
		super("Audio556259_PlaylistManager");
	}
	
	/**
	 * Returns null when the load is cancelled, fails, is missing or is stale; all but a cancel
	 * change the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		
		if (loader == null)
			return(null);
		
		this.loader = loader;
		
		Playlist playlist = null;
		
		try
		{
			// Example: with maxAgeMillis of one day (86400000) and a loader timestamp two days
			// before now, age is 172800000, which is over the limit, so the result is STALE. A
			// timestamp later than now gives a negative age and is also treated as stale.
			long now = System.currentTimeMillis();
			
			loader.load(this, filename);
			
			// A cancelled load leaves the status unchanged, so onHandleIntent can set
			// CANCELLED_LOADING itself.
			if (loader.hasFailed())
				setStatus(PlaylistStatus.ERROR_LOADING);
			
			if ((loader.isCancelled()) || (loader.hasFailed()))
				return(null);
			
			long age = now - loader.timestamp;
			
			if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis)))
			{
				setStatus(PlaylistStatus.STALE);
				
				return(null);
			}
			
			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			
			// AudioService is told about the new playlist before onHandleIntent sends its
			// broadcast.
			AudioService.onPlaylistLoaded(playlist);
		}
		catch (FileNotFoundException fnfe)
		{
			// This is caught ahead of the general IOException, so a missing file is reported as
			// NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
			
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return(playlist);
	}
	
	/**
	 * The status is read from preferences rather than from an instance, so any component with a
	 * ContextWrapper can call this. A stored name that is not a PlaylistStatus constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	static final PlaylistStatus getStatus(final ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sp = contextWrapper.getSharedPreferences("com.lantavel.rihanna.Audio556259.PlaylistManager", Context.MODE_PRIVATE);
		
		if ((sp != null) && (sp.contains("STATUS")))
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return(status);
	}

	/**
	 * @return the actionPrefix
	 */
	public static String getActionPrefix()
	{
		return "com.lantavel.rihanna.Audio556259.PlaylistManager.";
	}

	/**
	 * @param playlist the loadedPlaylist to set
	 */
	static final void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// Invalid input is reported as ERROR_SAVING with an error broadcast. In that case the
		// status never passes through SAVING.
		if ((playlist == null) || (filename == null) || ("".equals(filename)))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			broadcastError(filename, null);
			
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		final Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(playlist);
		
		if (saver == null)
			return;
		
		// The saver is stored in loader so the cancel paths can reach it. onDestroy, however,
		// skips the cancel while the status is SAVING.
		loader = saver;
		
		try
		{
			loader.save(this, filename);
			
			setStatus(PlaylistStatus.SAVED);
			
			Intent intent = new Intent();
			intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.lantavel.rihanna.PlaylistManager.extra.FILENAME", filename);
			
			broadcastManager.sendBroadcast(intent);
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
			
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			broadcastError(filename, null);
			
			return;
		}
		
	}

	/**
	 * The field is set first, then the value is written with commit(), which is synchronous, so a
	 * getStatus call made right afterwards sees the new value.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		
		SharedPreferences sp = this.getSharedPreferences("com.lantavel.rihanna.Audio556259.PlaylistManager", Context.MODE_PRIVATE);
		
		if (sp == null)
			return;
		
		SharedPreferences.Editor editor = sp.edit();
		
		if (editor == null)
			return;
		
		editor.putString("STATUS", status.name());
		
		editor.commit();
	}
	
	/**
	 * The current status rides along so receivers can tell which failure happened. The filename
	 * and ID extras are added only when they are non-null.
	 */
	private void broadcastError(final String filename, final String playlistID)
	{
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lantavel.rihanna.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null)
			intent.putExtra("com.lantavel.rihanna.PlaylistManager.extra.FILENAME", filename);
		if (playlistID != null)
			intent.putExtra("com.lantavel.rihanna.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		
		broadcastManager.sendBroadcast(intent);
	}

	static final Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static final boolean isExpanding(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = getStatus(contextWrapper);
		return(status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Like the other two checks, this reads the persisted status, not the field of a running
	 * instance.
	 */
	static final boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = getStatus(contextWrapper);
		
		return((status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING));
	}

	static final boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = getStatus(contextWrapper);
		
		return((status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A save that is in progress is left to finish, while a running load or expansion is
		// cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isLoading()) || (loader.isSaving())))
		{
			loader.action = Playlist.PlaylistLoader.LoadAction.CANCEL;
		}
		
		if ((expander != null) && ((expander.isPending()) || (expander.isRunning())))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
			return;
		
		final String action = intent.getAction();
		
		if ((getActionPrefix() + "action.LOAD").equals(action))
		{
			// LOADING is set before the filename is checked, so readers of the preferences see
			// activity at once.
			setStatus(PlaylistStatus.LOADING);
			
			String filename = intent.getStringExtra("com.lantavel.rihanna.PlaylistManager.extra.FILENAME");
			long maxAgeMillis = intent.getLongExtra("com.lantavel.rihanna.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
			
			if ((filename == null) || ("".equals(filename)))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				
				broadcastError(filename, null);
				
				return;
			}
			
			Playlist result = loadPlaylist(filename, maxAgeMillis);
			
			// Cancellation is checked after the load, so a cancel that arrives once loading is
			// done still discards the result as CANCELLED_LOADING, even though AudioService was
			// already notified.
			if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled())))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				
				broadcastError(filename, null);
				
				return;
			}
			if (result != null)
			{
				if (result != null)
				{
					Intent broadcast = new Intent();
					broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					
					loadedPlaylist = result;
					broadcast.putExtra("com.lantavel.rihanna.PlaylistManager.extra.FILENAME", filename);
					broadcast.putExtra("com.lantavel.rihanna.PlaylistManager.extra.PLAYLIST_ID", result.id);
					
					broadcastManager.sendBroadcast(broadcast);
				}
			}
			else
			{
				Intent broadcast = new Intent();
				broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// The status tells receivers why nothing loaded, for example STALE, NOT_FOUND or
				// ERROR_LOADING.
				broadcast.putExtra("com.lantavel.rihanna.PlaylistManager.extra.STATUS", status.name());
				broadcast.putExtra("com.lantavel.rihanna.PlaylistManager.extra.FILENAME", filename);
				
				broadcastManager.sendBroadcast(broadcast);
			}
		}
		else if ((getActionPrefix() + "action.EXPAND").equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			
			Playlist result = null;
			
			String playlistID = null;
			
			// The static is copied into a local so that a concurrent setLoadedPlaylist cannot swap
			// the playlist in the middle of an expansion.
			Playlist playlist = loadedPlaylist;
			if (playlist != null)
			{
				playlistID = playlist.id;
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				
				broadcastError(null, null);
				
				return;
			}
			
			// Each ID defaults to 0, which is never a valid resource, so a missing extra makes
			// getStringArray throw Resources.NotFoundException.
			int filesResourceID = intent.getIntExtra("com.lantavel.rihanna.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResourceID = intent.getIntExtra("com.lantavel.rihanna.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResourceID = intent.getIntExtra("com.lantavel.rihanna.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResourceID = intent.getIntExtra("com.lantavel.rihanna.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			
			String filename = intent.getStringExtra("com.lantavel.rihanna.PlaylistManager.extra.FILENAME");
			// A save needs SAVE_AFTER_EXPANDING to be true and a filename that is not empty. A
			// null filename passes this test, and savePlaylist then reports ERROR_SAVING.
			boolean save = ((!"".equals(filename)) && (intent.getBooleanExtra("com.lantavel.rihanna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)));

			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				
				broadcastError(null, (playlist != null) ? playlist.id : null);
				
				return;
			}
			else if (playlist != null)
			{
				Resources resources = this.getResources();
				
				if (resources != null)
				{
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
					
					// A cancel that came after the check above found no expander to stop.
					if (cancelled)
						expander.cancel();
					
					if (expander != null)
					{
						String[] files = resources.getStringArray(filesResourceID);
						String[] titles = resources.getStringArray(titlesResourceID);
						String[] descriptions = resources.getStringArray(descriptionsResourceID);
						String[] trackTypes = resources.getStringArray(trackTypesResourceID);
							
						// The description, category, author and artwork are copied so the expanded playlist
						// keeps them.
						expander.description = playlist.description;
						expander.category = playlist.category;
						expander.author = playlist.author;
						expander.artwork = playlist.artwork;

						// The four parallel string arrays supply the track data. addTracks returns
						// a builder whose build() produces the expanded playlist.
						Playlist.PlaylistExpander builder = expander.addTracks(files, titles, descriptions, trackTypes);
					
						result = builder.build();
					}
				}
			}

			// This catches a cancel that arrived while build() was running.
			if ((expander != null) && (expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				
				broadcastError(null, playlistID);
				
				return;
			}
			
			if (result != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				
				// AudioService is notified first. Then loadedPlaylist is replaced, so a later SAVE
				// writes the expanded playlist.
				AudioService.onPlaylistExpanded(result);
				
				if (result != null)
				{
					Intent broadcast = new Intent();
					broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					
					loadedPlaylist = result;
					broadcast.putExtra("com.lantavel.rihanna.PlaylistManager.extra.PLAYLIST_ID", result.id);
					
					broadcastManager.sendBroadcast(broadcast);
				}
				
				if (save)
				{
					// savePlaylist moves the status on to SAVING and then SAVED or ERROR_SAVING,
					// so after an expand and save the stored status reflects the save, not
					// EXPANDED.
					savePlaylist(result, filename);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				
				broadcastError(null, playlistID);
			}
		}
		else if ((getActionPrefix() + "action.SAVE").equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			
			// SAVE writes whatever loadedPlaylist holds. When it is null, savePlaylist reports
			// ERROR_SAVING.
			Playlist playlist = loadedPlaylist;
			String filename = intent.getStringExtra("com.lantavel.rihanna.PlaylistManager.extra.FILENAME");
			
			savePlaylist(playlist, filename);
		}
		else if ((getActionPrefix() + "action.CANCEL").equals(action))
		{
			// cancellation is handled in onStartCommand()
		}
	}

	/**
	 * This runs on the main thread while onHandleIntent may still be busy. It raises the flags
	 * that the worker checks, then calls stopSelf(), which also brings onDestroy's cancellation.
	 * The CANCEL intent is still passed to super, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		/*
		 * Handle a "cancel" request immediately, before the
		 * intent is queued for onHandleIntent()
		 */
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if ((getActionPrefix() + "action.CANCEL").equals(action))
			{
				cancelled = true;
				
				if (loader != null)
				{
					loader.action = Playlist.PlaylistLoader.LoadAction.CANCEL;
				}
				
				if (expander != null)
				{
					expander.cancel();
				}
				
				stopSelf();
			}
		}
		
		return(super.onStartCommand(intent, flags, startId));
	}

}
