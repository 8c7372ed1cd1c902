/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. A load reads a playlist file, rejects it when it is
 * older than a maximum age, and stores it in a static current playlist. An expand builds a larger
 * playlist from that current playlist plus four string-array resources, and can save the result. A
 * save writes the current playlist to a file. Every step records a PlaylistStatus in private
 * SharedPreferences, so other components can query progress through the static helpers; a CANCEL
 * intent is acted on in onStartCommand, before any queued work finishes.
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

public class Audio556231_PlaylistManager extends IntentService {    
    private static final String PREFERENCES_NAME = "com.lantavel.rihanna.Audio556231.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    private static final String ACTION_PREFIX = "com.lantavel.rihanna.Audio556231.PlaylistManager.";
    private static final String BROADCAST_ACTION_PREFIX = "com.lantavel.rihanna.Audio556231.PlaylistManager.broadcast.";
    private static final String EXTRA_PREFIX = "com.lantavel.rihanna.PlaylistManager.extra.";

    /**
     * Load, expand and save are dispatched in onHandleIntent; CANCEL is intercepted in
     * onStartCommand and does nothing once it reaches the queue.
     */
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Receivers of these actions get the filename and playlist id, or a status name, in the EXTRA_
     * keys above.
     */
    public static final String BROADCAST_PLAYLIST_SAVED  = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

    /**
     * Broadcasts go through LocalBroadcastManager, so only receivers registered in this app's
     * process get them.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because it is written on the worker thread and read on the main thread in
     * onDestroy; broadcastError copies its latest value into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Set on the main thread by a CANCEL intent and never cleared, so it stays true for the rest
     * of this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Static so the playlist outlives this service instance, which stops once its queue is empty;
     * a later expand or save uses it.
     */
    private static volatile Playlist currentPlaylist;

    /**
     * One loader field serves both loading and saving and is replaced on each call, so
     * cancellation reaches only the most recent operation.
     */
    private volatile Playlist.PlaylistLoader worker;
    
    private volatile Playlist.PlaylistExpander expander;
    
    public Audio556231_PlaylistManager() {
        super("Audio556231_PlaylistManager");
    }

    /**
     * Convenience method.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        // A max age of 0 turns off the staleness check in loadPlaylist, so this intent accepts a
        // playlist of any age.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio556231_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }
    
    /**
     * Attempt to load filename playlist, if it exists and is not too old. 
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;
        
        // The timestamp is taken before the file is read, so a playlist's age is measured from
        // when the request started.
        worker = new Playlist.PlaylistLoader();
        if (worker != null) {
            try {
                long currentTimeMillisecs = System.currentTimeMillis();
                
                worker.load(this, filename);
                
                // A cancelled load returns null without changing status, so status stays LOADING
                // for the caller to handle. A failed one is an ERROR_LOADING.
                if (worker.isCancelled()) {
                    return result;
                }
                
                if (worker.hasFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    return result;
                }

                // Example: with a one-day limit of 86,400,000 ms, an age of 90,000,000 ms gives
                // STALE; a negative age (timestamp after now) is also STALE.
                long playlistAge = currentTimeMillisecs - worker.timestamp;
                
                if (maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
                    updateStatus(PlaylistStatus.STALE);
                    return result;
                }

                // Only this path sets FRESH and tells AudioService; every other branch returns
                // null with the status explaining why.
                result = worker.getPlaylist(this);
                
                updateStatus(PlaylistStatus.FRESH);
                
                AudioService.onPlaylistLoaded(result);
            } catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return result;
    }
    
    /**
     * Reads the status last written by updateStatus; with no stored key it returns UNKNOWN.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        
        final SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(STATUS_KEY)) {
                final String statusValue = preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
                // Stored values come only from name() in updateStatus, so valueOf maps them back
                // to the same constants.
                result = PlaylistStatus.valueOf(statusValue);
            }
        }
        
        return result;
    }
    
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    
    /**
     * Lets other code replace the playlist that a later expand or save intent will work on.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        Audio556231_PlaylistManager.currentPlaylist = playlist;
    }
    
    /**
     * Save playlistToSave to filename if playlistToSave and filename are valid.
     */
    private void savePlaylist(final Playlist playlistToSave, final String filename) {
        // A missing playlist or an empty filename fails at once, with ERROR_SAVING and an error
        // broadcast carrying the filename when there is one.
        if (playlistToSave == null ||
            filename == null || "".equals(filename))
        {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            
            return;
        }
        
        updateStatus(PlaylistStatus.SAVING);
        
        // The loader is built around the playlist to write and stored in the field, so a cancel
        // during the write can reach it.
        worker = new Playlist.PlaylistLoader(playlistToSave);
        if (worker != null) {
            try {
                worker.save(this, filename);
                
                updateStatus(PlaylistStatus.SAVED);
                
                // Broadcast saved result.
                final Intent intent = new Intent();
                // The saved broadcast is sent only after SAVED is stored, so a receiver that calls
                // readStatus sees the final state.
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
    
                intent.putExtra(EXTRA_FILENAME, filename);
                
                broadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();

                updateStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }
    
    private void updateStatus(PlaylistStatus status) {
        // The field and the preference are updated together: the field feeds broadcastError, and
        // the preference feeds the static helpers.
        this.status = status;
        
        final SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                // commit() writes synchronously, so a readStatus call made after this returns sees
                // the new value.
                editor.commit();
            }
        }
    }
    
    /**
     * Callers must call updateStatus first, since the status extra is read from the field at this
     * point.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * These helpers read the stored status rather than the field, so they work from any component
     * with a Context and no service instance.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left running when the service is destroyed; only a load is flagged
        // to cancel here.
        if (status != PlaylistStatus.SAVING) {
            if (worker != null && (worker.isLoading() || worker.isSaving())) {
                worker.action = Playlist.PlaylistLoader.LoadAction.CANCEL;
            }
        }
        
        // An expander is cancelled whether it is waiting or already running.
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

        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored before validation, so isLoadingOrExpanding reports true for the
            // whole request.
            updateStatus(PlaylistStatus.LOADING);
            
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day.
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            
            if (filename == null || "".equals(filename)) {
                updateStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                
                return;
            }
            
            // On a cancelled load, loadPlaylist returns null without changing the status, and the
            // check below reports it.
            Playlist result = loadPlaylist(filename, maxAgeMillisecs);
            
            // Report cancellation instead of a result.
            if (cancelled || (worker != null && worker.isCancelled() || (expander != null && expander.isCancelled()))) {
                updateStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                
                return;
            }
            
            if (result != null) {
                if (result != null) {
                    // Broadcast loaded playlist.
                    final Intent resultIntent = new Intent();
                    resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
    
                    // The loaded playlist becomes the current one before receivers hear about it,
                    // so an expand sent from a receiver finds it.
                    currentPlaylist = result;
                    resultIntent.putExtra(EXTRA_FILENAME, filename);
                    resultIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                    
                    broadcastManager.sendBroadcast(resultIntent);
                }
            } else {
                // Broadcast not loaded result.
                final Intent resultIntent = new Intent();
                resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // Set by loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
                resultIntent.putExtra(EXTRA_STATUS, status.name());
                resultIntent.putExtra(EXTRA_FILENAME, filename);

                broadcastManager.sendBroadcast(resultIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // Expanding needs a current playlist from an earlier load or setCurrentPlaylist;
            // without one the request ends in the final else branch.
            updateStatus(PlaylistStatus.EXPANDING);
            
            Playlist result = null;
            
            final Playlist playlistToExpand = currentPlaylist;

            String playlistId = null;

            if (playlistToExpand != null) {
                playlistId = playlistToExpand.id;
                
                // All four array IDs should be supplied; any missing one is read as 0.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename still counts as true here, and savePlaylist then rejects it with
                // ERROR_SAVING.
                final boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A cancel that arrived before this point stops the expand before any resources
                // are read.
                if (cancelled) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);

                    return;
                } else if (playlistToExpand != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The new playlist keeps the source's id and folder, and the lines below
                        // copy its description, category, author and artwork.
                        expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.folder);
                        // A cancel that came after the check above found no expander to stop.
                        if (cancelled) {
                            expander.cancel();
                        }
                        if (expander != null) {
                            String[] files        = resources.getStringArray(filesResId);
                            String[] titles       = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes   = resources.getStringArray(trackTypesResId);

                            expander.description = playlistToExpand.description;
                            expander.category = playlistToExpand.category;
                            expander.author = playlistToExpand.author;
                            expander.artwork = playlistToExpand.artwork;
    
                            // The four arrays are handed to addTracks together, so their entries
                            // are meant to match up by position.
                            result = expander
                                .addTracks(files, titles, descriptions, trackTypes)
                                .build();
                        }
                    }
                }
                
                // A cancel received during the build is reported as CANCELLED_EXPANDING, and its
                // result is dropped.
                if (expander != null && expander.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    
                    return;
                }
                
                if (result != null) {
                    // AudioService is told about the expanded playlist before the broadcast, and
                    // the current playlist is replaced before receivers run.
                    updateStatus(PlaylistStatus.EXPANDED);
                    
                    AudioService.onPlaylistExpanded(result);
                    
                    if (result != null) {
                        // Broadcast expanded playlist.
                        final Intent resultIntent = new Intent();
                        resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        
                        currentPlaylist = result;  
                        
                        resultIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
        
                        broadcastManager.sendBroadcast(resultIntent);
                    }
                    
                    // Saving afterwards moves the status from EXPANDED through SAVING to SAVED or
                    // ERROR_SAVING and sends a second broadcast.
                    if (saveAfterExpand) {
                        savePlaylist(result, filename);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                // No current playlist exists, so the error broadcast carries neither a filename
                // nor a playlist id.
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);

                return;
            }
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist stores SAVING again once its inputs pass validation; storing it here
            // covers the time before that.
            updateStatus(PlaylistStatus.SAVING);
            
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The save uses the static current playlist, so whatever the last load, expand or
            // setCurrentPlaylist stored is what gets written.
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
        
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread while onHandleIntent may be busy, so a cancel
        // takes effect at once instead of waiting in the queue.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            
            if (worker != null) {
                worker.action = Playlist.PlaylistLoader.LoadAction.CANCEL;
            }
            
            if (expander != null) {
                expander.cancel();
            }
            
            // stopSelf leads to onDestroy, which cancels the loader and the expander again if they
            // are still working.
            stopSelf();
        }
        
        // The cancel intent is still passed to the superclass, which queues it for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
