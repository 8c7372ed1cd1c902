/*
 * Runs as an IntentService that handles one queued intent at a time on its worker thread, where
 * LOAD reads a playlist file through Playlist.PlaylistLoader and publishes it as currentPlaylist.
 * EXPAND takes currentPlaylist, rebuilds it with tracks from string-array resources through
 * Playlist.PlaylistExpander, and may then save it, while SAVE writes currentPlaylist to a file.
 * Each step records a PlaylistStatus through setStatus, both in a field and in shared preferences,
 * so other components can read it with getStatus and the is… helpers; results go out as local
 * broadcasts. CANCEL is acted on in onStartCommand on the main thread, because a queued intent
 * would only run after the current work ends. EXPAND and SAVE need a playlist set first by a LOAD
 * or by setCurrentPlaylist.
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

/**
 * Loads, expands and saves playlists on a worker thread and reports the
 * results as local broadcasts. The last status is kept in shared preferences.
 */
public class Audio556255_PlaylistManager extends IntentService {
    /**
     * Actions dispatched in onHandleIntent; CANCEL is the only one also checked in onStartCommand.
     */
    private static final String ACTION_LOAD = "com.lantavel.rihanna.Audio556255.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.lantavel.rihanna.Audio556255.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.lantavel.rihanna.Audio556255.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.lantavel.rihanna.Audio556255.PlaylistManager.action.CANCEL";

    // Broadcast actions
    private static final String BROADCAST_PLAYLIST_LOADED = "com.lantavel.rihanna.Audio556255.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Carries the status name set during loading, so receivers can tell STALE, NOT_FOUND and
     * ERROR_LOADING apart.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.lantavel.rihanna.Audio556255.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.lantavel.rihanna.Audio556255.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.lantavel.rihanna.Audio556255.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.lantavel.rihanna.Audio556255.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a prefix without the Audio556255 segment, so getActionPrefix does not match
     * them.
     */
    private static final String EXTRA_FILENAME = "com.lantavel.rihanna.PlaylistManager.extra.FILENAME";
    /**
     * Milliseconds; zero or below turns off the staleness check in loadPlaylist, and an absent
     * extra means one day.
     */
    private static final String EXTRA_MAX_AGE = "com.lantavel.rihanna.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.lantavel.rihanna.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.lantavel.rihanna.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lantavel.rihanna.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lantavel.rihanna.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lantavel.rihanna.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.lantavel.rihanna.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Public so receivers can read the status name from NOT_LOADED and ERROR broadcasts.
     */
    public static final String EXTRA_STATUS = "com.lantavel.rihanna.PlaylistManager.extra.STATUS";
    /**
     * Preferences file and key holding the last status, which outlive any one service instance.
     */
    private static final String PREFS = "com.lantavel.rihanna.Audio556255.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so the playlist outlives a destroyed service instance and is reachable through
     * getCurrentPlaylist and setCurrentPlaylist; volatile because the worker thread writes it and
     * other threads read it.
     */
    private static volatile Playlist currentPlaylist;
    /**
     * Mirrors the stored status; broadcastError and the NOT_LOADED broadcast read this field, not
     * the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Written on the main thread in onStartCommand and read on the worker thread, hence volatile;
     * only ever set to true, so a new service instance starts uncancelled.
     */
    private volatile boolean cancelled;
    /**
     * Hold the running worker objects so that onStartCommand and onDestroy can cancel them from
     * another thread; loader is also replaced by savePlaylist.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Creates an intent that makes this service load the given playlist file
     * regardless of its age.
     */
    static Intent newLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD);
        intent.setClass(context, Audio556255_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of zero skips the age check in loadPlaylist, so even an old file is returned.
        intent.putExtra(EXTRA_MAX_AGE, 0L); // Load it whenever
        return intent;
    }

    public Audio556255_PlaylistManager() {
        // The name is given to the worker thread that runs onHandleIntent.
        super("Audio556255_PlaylistManager");
    }

    /**
     * Reads the stored status, so callers need no running service; gives UNKNOWN when nothing has
     * been stored yet.
     */
    static PlaylistStatus getStatus (ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = cw.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(PREF_STATUS)) {
            // The stored text must match a PlaylistStatus constant name, because valueOf throws on any
            // other name. Renaming a constant breaks reading a status saved earlier.
            status = PlaylistStatus.valueOf(sharedPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        // Matches the start of every action and broadcast string above, which lets receivers
        // filter on it.
        return "com.lantavel.rihanna.Audio556255.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        // Lets other code supply the playlist that a later EXPAND or SAVE works on.
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any intent is handled, since every broadcast goes through this manager.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left alone so a save in progress can finish; any other load
        // is told to cancel, and a pending or running expander is always cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.action = Playlist.PlaylistLoader.LoadAction.CANCEL;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist loadedPlaylist;
        if (intent == null)
            return;
        // Intents with an unknown action fall through every branch and do nothing.
        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Absent extra defaults to one day; newLoadIntent always passes zero.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
            // A null or empty name ends as ERROR_LOADING; broadcastError adds the filename only
            // when it is non-null.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            // Runs synchronously; loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING
            // before returning.
            loadedPlaylist = loadPlaylist(filename, maxAge);
            // Cancellation is checked before the null result, so a load cancelled after it built a
            // playlist still reports CANCELLED_LOADING and does not replace currentPlaylist.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else
            if (loadedPlaylist == null) { // Stale, missing or failed to load; the status tells which
                final Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
            } else {
                if (loadedPlaylist != null) {
                    final Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before the broadcast so a receiver calling getCurrentPlaylist sees the
                    // new playlist.
                    currentPlaylist = loadedPlaylist;
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }
        } else
        if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Read once into a local, so a concurrent setCurrentPlaylist cannot change the
            // playlist being expanded.
            loadedPlaylist = currentPlaylist;
            if (loadedPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            Playlist expandedPlaylist = null;
            String origPlaylistId = null;
            String filename = "";
            boolean saveAfterExpanding = false;
            int filesResId = 0;
            int titlesResId = 0;
            int descriptionsResId = 0;
            int trackTypesResId = 0;
            Resources res = null;
            if (loadedPlaylist != null) {
                origPlaylistId = loadedPlaylist.id;
                // An absent extra yields 0, which is not a valid resource ID, so callers must
                // supply all four array IDs.
                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test; savePlaylist then rejects it and sets
                // ERROR_SAVING.
                saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            }
            // A cancel that arrived before the expander existed is caught here, with no expander
            // to stop.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, loadedPlaylist.id);
                return;
            } else if (loadedPlaylist != null) {
                res = getResources();
                if (res == null) {
                    expandedPlaylist = null;
                } else {
                    // The new expander is stored in the field first, so that onStartCommand and
                    // onDestroy can reach it while tracks are added.
                    expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.folder);
                    // A cancel that came after the check above found no expander to stop.
                    if (cancelled)
                        expander.cancel();
                    if (expander != null) {
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        // Carry the current playlist's state over to the expander before it rebuilds the items
                        expander.description = loadedPlaylist.description;
                        expander.category = loadedPlaylist.category;
                        expander.author = loadedPlaylist.author;
                        expander.artwork = loadedPlaylist.artwork;
                        // The build result becomes the candidate playlist; it is kept only if the
                        // expander was not cancelled meanwhile.
                        expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // Checked before the result, so a partly built playlist from a cancelled run is
            // discarded.
            if (expander != null && expander.isCancelled()) { // Because it was cancelled mid-way
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, origPlaylistId);
            } else if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is told first; currentPlaylist is replaced only afterwards, just
                // before the broadcast.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null) {
                    final Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
                if (saveAfterExpanding) {
                    // Status then moves from EXPANDED to SAVING and on to SAVED or ERROR_SAVING,
                    // each with its own broadcast.
                    savePlaylist(expandedPlaylist, filename); // Runs in background
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, origPlaylistId);
            }
        } else
        if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // With no current playlist, savePlaylist sets ERROR_SAVING and broadcasts an error.
            savePlaylist(currentPlaylist, filename);
        } else
        if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as CANCEL arrives, while the worker may still be busy
        // with an earlier intent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.action = Playlist.PlaylistLoader.LoadAction.CANCEL;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping leads to onDestroy, which cancels a loader or expander again unless a save
            // is running.
            stopSelf();
        }
        // The CANCEL intent is still queued by super; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Reads the stored status, so a run that ended without a final status still reads as its last
     * stage.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus priorStatus = Audio556255_PlaylistManager.getStatus(cw);
        return priorStatus == PlaylistStatus.LOADING || priorStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus priorStatus = Audio556255_PlaylistManager.getStatus(cw);
        return priorStatus == PlaylistStatus.SAVING || priorStatus == PlaylistStatus.EXPANDING;
    }

    /** Returns null if the saved copy is older than the given maximum age (when that is above zero). */
    private Playlist loadPlaylist(final String filename, long cachedPlaylistMaxAge) {
        // Built fresh for each load and kept in the field so a cancel can reach it.
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return null;
        try {
            // Time taken before the load, so the time the read takes does not add to the age.
            long dateNow = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled load that did not fail leaves the status at LOADING; onHandleIntent
            // detects it through isCancelled.
            if (loader.isCancelled() || loader.hasFailed()) {
                // Nothing to build; a failed read is an ERROR_LOADING
                if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            } else {
                // With a maximum of 86,400,000 ms and a timestamp 90,000,000 ms old, the age
                // exceeds the maximum and gives STALE; a timestamp later than now gives a negative
                // age, which is also STALE.
                long cacheAge = dateNow - loader.timestamp;
                if (cachedPlaylistMaxAge > 0 && (cacheAge < 0 || cacheAge > cachedPlaylistMaxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                // The audio service is told before onHandleIntent sends the LOADED broadcast.
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ione) {
            ione.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * commit writes synchronously, so getStatus in another component sees the new value as soon as
     * this returns.
     */
    private void setStatus (PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPrefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (sharedPrefs == null)
            return;
        SharedPreferences.Editor prefEditor = sharedPrefs.edit();
        if (prefEditor == null)
            return;
        prefEditor.putString(PREF_STATUS, status.name());
        prefEditor.commit();
    }

    /** Runs on background thread */
    private void savePlaylist(Playlist playlist, String filename) {
        // Save the playlist
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any loader left from an earlier load, so a cancel or onDestroy now reaches
            // this save.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                final Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
                // Returning here keeps success away from the shared failure path below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached for a null playlist, a null or empty filename, or a failed write.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Reads the status field, so callers set the error status first, as every call site does.
     */
    private void broadcastError (String filename, String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Null until a load succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
}
