/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome through local broadcasts and through a status name kept in private
 * shared preferences. A load reads a file through Playlist.PlaylistLoader, checks its age and, on
 * success, stores the result in the static currentPlaylist. An expand needs that loaded playlist:
 * it builds a new one from it plus four resource string arrays, hands it to AudioService, makes it
 * current and can then save it. Cancel intents are acted on in onStartCommand on the main thread,
 * so they can stop a request that is still running.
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

public class Audio556225_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives each service instance; load and expand write it, while expand and
     * save read it through getCurrentPlaylist.
     */
    private static volatile Playlist currentPlaylist;

    private static final String ACTION_PREFIX = "com.lantavel.rihanna.Audio556225.PlaylistManager.";

    static final String ACTION_LOAD     = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_CANCEL   = ACTION_PREFIX + "action.CANCEL";
    static final String ACTION_EXPAND   = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE     = ACTION_PREFIX + "action.SAVE";

    static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    static final String EXTRA_PREFIX = "com.lantavel.rihanna.PlaylistManager.extra.";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * The loader and expander fields are volatile because onStartCommand reads them on the main
     * thread while onHandleIntent replaces them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcaster;
    /**
     * Instance copy of the persisted status; broadcastError and the not-loaded broadcast read it,
     * so it must be set before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only in onStartCommand and never cleared, so it stays true for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled;

    public Audio556225_PlaylistManager() {
        super("Audio556225_PlaylistManager");
    }

    /**
     * The max age of 0 turns off the staleness check in loadPlaylist, unlike the one-day default
     * used when the extra is absent.
     */
    static Intent createLoadIntent(Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio556225_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Writes the field first for this instance's broadcasts, then persists the name with commit,
     * which writes synchronously, so getStatus callers see it at once.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.lantavel.rihanna.Audio556225.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;
        editor.putString("STATUS", status.name());
        editor.commit();
    }

    /**
     * Reads the persisted name rather than an instance field, so callers need no running service;
     * an absent key gives UNKNOWN, and a stored name that matches no constant makes valueOf throw.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.lantavel.rihanna.Audio556225.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static boolean isExpanding(final ContextWrapper wrapper) {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads prefs once, so both comparisons see the same value.
     */
    static boolean isSavingOrExpanding(final ContextWrapper wrapper) {
        PlaylistStatus _status = getStatus(wrapper);
        return (_status == PlaylistStatus.SAVING || _status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper wrapper) {
        PlaylistStatus _status = getStatus(wrapper);
        return (_status == PlaylistStatus.LOADING || _status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled; every broadcast path relies on it being non-null.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent startIntent) {

        // A null intent does nothing and sends no broadcast.
        if (startIntent != null) {

            final String action = startIntent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // Set before the filename check so isLoadingOrExpanding reports true for the whole
                // request, failures included.
                setStatus(PlaylistStatus.LOADING);

                final String source = startIntent.getStringExtra(EXTRA_FILENAME);
                // The default of one day applies only when the extra is absent.
                final long maxAgeMillisecs = startIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // A null source still gets an error broadcast, but broadcastError then leaves out
                // the filename extra.
                if (source == null || "".equals(source)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(source, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(source, maxAgeMillisecs);

                // Checked after the load returns, so a cancel that arrived mid-load wins even if a
                // playlist was read; an expander left over from an earlier expand also counts.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(source, null);
                    return;
                }

                if (playlist != null) {

                    // Broadcast the ID of the playlist which was just loaded

                    if (playlist != null) {
                        final Intent broadcastLoadedIntent = new Intent();
                        broadcastLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Assigned before sending so receivers that call getCurrentPlaylist see
                        // the new playlist.
                        currentPlaylist = playlist;
                        broadcastLoadedIntent.putExtra(EXTRA_FILENAME, source);
                        broadcastLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastLoadedIntent);
                    }

                } else {

                    // Tell listeners that the playlist could not be loaded
                    final Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status explains the failure: STALE, NOT_FOUND or ERROR_LOADING.
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, source);
                    broadcaster.sendBroadcast(notLoadedIntent);

                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                final Playlist playlist = getCurrentPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String id = playlist.id;

                // A missing extra gives 0, which is never a valid resource id, so getStringArray
                // would throw; callers must supply all four ids.
                final int filesResId = startIntent.getIntExtra(Audio556225_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                final int titlesResId = startIntent.getIntExtra(Audio556225_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = startIntent.getIntExtra(Audio556225_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = startIntent.getIntExtra(Audio556225_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = startIntent.getStringExtra(Audio556225_PlaylistManager.EXTRA_FILENAME);
                // An empty filename turns off the follow-up save, but a null one does not: it
                // reaches savePlaylist, which rejects it with ERROR_SAVING.
                final boolean saveAfterExpanding = (!"".equals(filename) && startIntent.getBooleanExtra(Audio556225_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false));

                Playlist expandedPlaylist = null;

                // The cancel flag is checked before any expander exists, so this path returns
                // early with CANCELLED_EXPANDING and the source playlist's id.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    expandedPlaylist = null;
                    return;
                } else if (playlist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
                        // A cancel that came after the check above found no expander to stop.
                        if (cancelled) {
                            expander.cancel();
                        }
                        if (expander != null) {
                            final String[] files            = resources.getStringArray(filesResId);
                            final String[] titles           = resources.getStringArray(titlesResId);
                            final String[] descriptions     = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes       = resources.getStringArray(trackTypesResId);
                            // Carries over the source playlist's description, category, author
                            // and artwork to the expanded build.
                            expander.description = playlist.description;
                            expander.category = playlist.category;
                            expander.author = playlist.author;
                            expander.artwork = playlist.artwork;
                            // Builds the expanded playlist on the worker thread; a cancel from
                            // onStartCommand during this call is seen by the isCancelled check
                            // below.
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Checked before the null check, so a cancelled build reports CANCELLED_EXPANDING
                // rather than ERROR_EXPANDING.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                    return;
                }

                if (expandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                    return;
                }

                // EXPANDED is persisted before AudioService and the receivers learn of the result,
                // so status checks made while they react already see it.
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService receives the expanded playlist. currentPlaylist switches to it
                // just below.
                AudioService.onPlaylistExpanded(expandedPlaylist);

                if (expandedPlaylist != null) {
                    final Intent broadcastExpandedIntent = new Intent();
                    broadcastExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    broadcastExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcaster.sendBroadcast(broadcastExpandedIntent);
                }

                // Runs after the expanded broadcast, so the status then moves on through SAVING to
                // SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }

            } else if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);

                // A null current playlist or a missing filename ends in ERROR_SAVING and an error
                // broadcast.
                savePlaylist(getCurrentPlaylist(), startIntent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {

                // Handled in onStartCommand.
            }
        }
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the loader is left running so the file can be finished;
        // otherwise an active load or save is told to stop. A pending or running expander is
        // always cancelled.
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
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Runs on the main thread before super queues the intent, so it reaches the loader
                // or expander of the request now being handled. The queued cancel intent itself
                // does nothing in onHandleIntent.
                cancelled = true;
                if (loader != null) {
                    loader.action = Playlist.PlaylistLoader.LoadAction.CANCEL;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stops the service after signalling; the running onHandleIntent still returns
                // through its own cancel checks.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * EXTRA_STATUS comes from the status field, so callers set the failure status first; the
     * filename and playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(localIntent);
    }

    private Playlist loadPlaylist(final String sourceFilename, final long maxAgeMillisecs) {

        Playlist playlist = null;

        // Stored in the field before loading so onStartCommand and onDestroy can signal this
        // loader while load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {

            try {
                // The time is taken before the load, so the time spent reading is not counted in
                // the age. Example: with a max age of 86,400,000 ms (one day) and a timestamp
                // 90,000,000 ms before checkTime, the age exceeds the limit, the status is STALE
                // and null is returned.
                final long checkTime = System.currentTimeMillis();
                loader.load(this, sourceFilename);

                // A cancelled loader that has not failed sets no status here, so LOADING stays
                // until the caller's cancel check sets CANCELLED_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {

                    // With a max age set, a playlist older than it (or dated in the future) is stale

                    final long age = checkTime - loader.timestamp;
                    // A negative age means the timestamp is after checkTime; that also counts as
                    // stale, but only when a positive max age is given.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }

                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ffe) {
                // This catch must come before the IOException one because FileNotFoundException is
                // a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {

        // A null playlist, a null filename or an empty filename skips the save and falls through
        // to the error broadcast below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field lets a cancel from onStartCommand reach this save, while
            // onDestroy leaves it alone because the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    // Broadcast an intent on playlist saved
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(intent);
                    // Returning here is the only way to skip the error broadcast below; every
                    // other path, a caught IOException included, ends in ERROR_SAVING.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Broadcast an intent on save error
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

}
