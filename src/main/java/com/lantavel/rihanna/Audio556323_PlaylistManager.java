/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while cancel requests are caught earlier, on the main thread, in onStartCommand. A load reads a
 * file through Playlist.PlaylistLoader and can reject it by age. An expand rebuilds the shared
 * current playlist with tracks from four string-array resources and can save it afterwards, and a
 * save writes the current playlist to a file. Each stage records a PlaylistStatus in a field and
 * in shared preferences, and each outcome goes out as a local broadcast. The static
 * currentPlaylist is set by loads, read and replaced by expands, and written out by saves.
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

/**
 * Audio556323_PlaylistManager loads, expands and saves playlists
 * in the background. Status and errors are reported back through
 * local broadcasts and kept in shared preferences.
 */
public class Audio556323_PlaylistManager extends IntentService {
    /**
     * Request actions: LOAD, EXPAND and SAVE are run by onHandleIntent, and CANCEL is acted on in
     * onStartCommand.
     */
    private static final String ACTION_LOAD =
        "com.lantavel.rihanna.Audio556323.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
        "com.lantavel.rihanna.Audio556323.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
        "com.lantavel.rihanna.Audio556323.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
        "com.lantavel.rihanna.Audio556323.PlaylistManager.action.CANCEL";

    /**
     * Outcome actions sent through LocalBroadcastManager, so only receivers registered in this
     * app's process get them.
     */
    private static final String ACTION_PLAYLIST_LOADED =
        "com.lantavel.rihanna.Audio556323.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
        "com.lantavel.rihanna.Audio556323.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED =
        "com.lantavel.rihanna.Audio556323.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED =
        "com.lantavel.rihanna.Audio556323.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR =
        "com.lantavel.rihanna.Audio556323.PlaylistManager.broadcast.ERROR";

    // Name of the shared preferences file holding the status
    private static final String PREFS_NAME =
        "com.lantavel.rihanna.Audio556323.PlaylistManager";

    /**
     * Prefix for every extra key below; senders and receivers of these intents must use the same
     * full strings.
     */
    private static final String PLAYLIST_MANAGER_ANDROID_PACKAGE = "com.lantavel.rihanna.PlaylistManager";

    // Note: Some of these are only used internally, some only in conjunction
    // with sender/receiver broadcast.
    private static final String EXTRA_FILENAME = PLAYLIST_MANAGER_ANDROID_PACKAGE + ".extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = PLAYLIST_MANAGER_ANDROID_PACKAGE + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = PLAYLIST_MANAGER_ANDROID_PACKAGE + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = PLAYLIST_MANAGER_ANDROID_PACKAGE + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =  PLAYLIST_MANAGER_ANDROID_PACKAGE + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =  PLAYLIST_MANAGER_ANDROID_PACKAGE + ".extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS =  PLAYLIST_MANAGER_ANDROID_PACKAGE + ".extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = PLAYLIST_MANAGER_ANDROID_PACKAGE + ".extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = PLAYLIST_MANAGER_ANDROID_PACKAGE + ".extra.PLAYLIST_ID";

    // Items required to implement broadcast notifications
    private LocalBroadcastManager broadcaster;

    // Cancellation flag and status of the current operation.
    private volatile boolean cancelled;
    /**
     * Volatile because the worker thread writes it while onDestroy on the main thread reads it.
     * broadcastError copies its current name into the error intent.
     */
    private volatile PlaylistStatus status;

    /**
     * Set only by an expand; onStartCommand and onDestroy cancel it from the main thread while it
     * runs on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Replaced by each load and save, so cancellation from the main thread reaches whichever
     * loader is running now.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Static, so it is shared by every instance of this service and by callers of
     * setCurrentPlaylist and getCurrentPlaylist; loads and expands replace it only after they
     * succeed.
     */
    static private volatile Playlist currentPlaylist;

    public Audio556323_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio556323_PlaylistManager");
        // Assume status is unknown to start with.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds an intent that loads the given playlist file regardless of its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit component intent, so it can only start this service.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio556323_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        // A zero age skips the staleness check in loadPlaylist, since that check needs
        // maxAgeMillisecs greater than zero; onHandleIntent falls back to one day only when this
        // extra is missing.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }

    // Reads the last status saved to preferences
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Returned when the preferences hold no status yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs =
            contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        // Get status from preferences
        if (prefs != null) {
            // Must match the key written by setStatus. The stored string must be the exact name of
            // a PlaylistStatus constant, because valueOf throws IllegalArgumentException for any
            // other name.
            final String PREF_STATUS = "STATUS";
            if (prefs.contains(PREF_STATUS))
                status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * PREFS_PREFIX is a compile-time constant, so reading it here works even though it is declared
     * further down the class.
     */
    public static String getPrefsPrefix() {
        return PREFS_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Load and return a fresh playlist, or null if it is stale, missing or unreadable.
     */
    private Playlist loadPlaylist(
        final String filename, long maxAgeMillisecs
    ) {
        // Kept in the field rather than a local so that onStartCommand and onDestroy can cancel
        // this load.
        loader = new Playlist.PlaylistLoader();

        Playlist result = null;

        if (loader != null) {
            // Try to load from filename, and return an existing playlist
            try {
                // Taken before the load, so time spent reading the file does not count toward the
                // age.
                long nowMillisecs = System.currentTimeMillis();
                loader.load(this, filename);

                if (! loader.isCancelled() && ! loader.hasFailed()) {
                    // Example: maxAgeMillisecs is one day (86,400,000) and the file's timestamp is
                    // two days old, so the age is 172,800,000. That exceeds the limit, so the
                    // status becomes STALE and null is returned. A negative age, meaning a
                    // timestamp in the future, is also treated as stale.
                    long ageMillisecs = nowMillisecs - loader.timestamp;
                    // Check that the file is not too old
                    if ((maxAgeMillisecs > 0)
                        && (ageMillisecs < 0l || ageMillisecs > maxAgeMillisecs)
                        ) {
                        setStatus(PlaylistStatus.STALE);
                        result = null;
                    } else {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist before onHandleIntent publishes it
                        // as currentPlaylist.
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (loader.hasFailed()) {
                    // A cancelled load that did not fail leaves the status unchanged and returns
                    // null.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Must come before the IOException catch, since FileNotFoundException is a
                // subclass and would otherwise be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    // Return the current or loading status of the service
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // These checks read the status saved in preferences, not the instance field, so callers
        // can query it without a reference to the running service.
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Obtain the support library's LocalBroadcastManager
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Loader cancellation is skipped while the status is SAVING, so a save that is running
        // when the service is destroyed still finishes.
        if (status != PlaylistStatus.SAVING
            && loader != null && (loader.isLoading() || loader.isSaving())) {
            // Saves are not cancelled, as an interrupted save would leave a truncated file.
            loader.action = Playlist.PlaylistLoader.LoadAction.CANCEL;
        }

        if (expander != null && (expander.isRunning()
                || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Saved before the filename is checked, so isLoadingOrExpanding reports true for
                // the whole time this request runs.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAgeMillisecs =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);

                // A missing or empty filename never reaches the loader and is reported as
                // ERROR_LOADING with no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // The cancel checks run before the playlist is looked at, so a playlist that
                    // loaded in full is still dropped if a cancel arrived during the load.
                    if (! cancelled && (loader == null || (! loader.isCancelled()))
                        && (expander == null || (! expander.isCancelled()))) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(ACTION_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                                // Published only on success; STALE, NOT_FOUND or error outcomes
                                // leave the previous current playlist in place.
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(broadcast);
                            }
                        } else {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);

                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // Tells receivers why nothing loaded, for example STALE, NOT_FOUND or
                            // ERROR_LOADING as set inside loadPlaylist.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);

                            broadcaster.sendBroadcast(broadcast);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Copied once, so a setCurrentPlaylist call from another thread during the expand
                // cannot change which playlist is expanded.
                final Playlist current = currentPlaylist;

                if (current != null) {
                    final String playlistId = current.id;
                    // Each resource id defaults to 0 when the extra is absent, and each one is
                    // passed to getStringArray below.
                    final int tracksRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String saveAfterExpandingFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename still lets this be true, because "".equals(null) is
                    // false; savePlaylist then rejects the null name and reports ERROR_SAVING.
                    final boolean saveAfterExpanding = ! "".equals(saveAfterExpandingFilename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel may arrive on the main thread before this request started; the flag
                    // stays set for the rest of this service instance.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        playlist = null;
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the current playlist's id and folder, and
                            // its description, category, author and artwork are copied over below.
                            expander = new Playlist.PlaylistExpander(current.id, current.folder);
                            // A cancel that came after the check above found no expander to stop.
                            if (cancelled) {
                                expander.cancel();
                            }
                            if (expander != null) {
                                String tracks[] = resources.getStringArray(tracksRes);
                                String titles[] = resources.getStringArray(titlesRes);
                                String descriptions[] = resources.getStringArray(descriptionsRes);
                                String trackTypes[] = resources.getStringArray(trackTypesRes);

                                expander.description = current.description;
                                expander.category = current.category;
                                expander.author = current.author;
                                expander.artwork = current.artwork;

                                // The four arrays are handed over together, so entry i of each one
                                // is expected to describe the same track.
                                playlist = expander.addTracks(tracks, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }

                    // Cancellation is checked before the result, so an expander cancelled during
                    // build is reported as CANCELLED_EXPANDING even if it returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the expanded playlist. It replaces
                        // currentPlaylist only after that.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            // Publish the expanded playlist
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }

                        if (saveAfterExpanding) {
                            // Runs on the same worker thread after the EXPANDED broadcast, so
                            // receivers see PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save
                            // error.
                            savePlaylist(playlist, saveAfterExpandingFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // If no playlist has been loaded or set yet, this is null, and savePlaylist
                // reports ERROR_SAVING.
                playlist = currentPlaylist;
                savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null filename or an empty filename all skip the save and fall through
        // to the ERROR_SAVING report at the end.
        if (playlist != null && filename != null && ! "".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                // SAVED is set and broadcast only after save returns without an exception.
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(ACTION_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcast);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached only when the guard fails or save throws, because the success path returns
        // early.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel requests are handled here, as onHandleIntent runs only one intent at a time.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // The flag is checked by a load when it finishes and by an expand before and after it
            // builds its expander.
            cancelled = true;
            if (loader != null) {
                loader.action = Playlist.PlaylistLoader.LoadAction.CANCEL;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf runs before super.onStartCommand, yet the CANCEL intent is still queued;
            // onHandleIntent does nothing with it.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    // Prefix returned by getPrefsPrefix()
    private static final String PREFS_PREFIX = (PREFS_NAME + ".");

    /**
     * Updates the field and the preferences together, and commit writes synchronously, so
     * readStatus callers see the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
            MODE_PRIVATE);

        // Set status to preferences
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }

    /**
     * Sends the status currently held in the field, so callers must call setStatus before this.
     * The filename and playlist id extras are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }
}
