/*
 * Runs one audio playlist screen: it lists the tracks in a RecyclerView, mirrors the bound
 * AudioService in a bar with play/pause, seek bar and title, and offers per-track actions such as
 * setting a ringtone, sharing, downloading and showing track info. onStart binds AudioService and
 * AudioCacheService and registers three local broadcast receivers, and onStop undoes all of it, so
 * service fields and receivers can be null outside that window. The playlist is either built at
 * once from the track resource arrays or, when expandable, loaded, expanded and saved through
 * Audio556231_PlaylistManager, whose broadcasts replace the playlist field and pass it to the
 * service. Shuffle and repeat modes are stored in the preferences file named by getAppPreferences,
 * while list scroll position and playback state go into the activity's own preferences. Each time
 * the cache service connects, a CacheSyncTask checks cache entries against files on disk off the
 * main thread.
 */
package com.lantavel.rihanna;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * onClick serves the control-bar buttons registered in onCreate, and the two PlaylistAdapter
 * interfaces deliver row taps and context-menu creation, so this activity is the single listener
 * for every control on the screen.
 */
public class Audio556231 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {

    //******************************************************************************************************************
    //
    // Inner Classes
    //

    /**
     * Receiver for AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Receiver for AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        // Operations

        /**
         * Called when the broadcast is received.
         *
         * @param context A context.
         * @param intent  The intent.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Handle following events only if we are playing this playlist

            if (!isPlayingPlaylist()) {
                // isPlayingPlaylist is false while there is no service reference, no displayed
                // playlist, or the service holds a list that does not match this one, so
                // broadcasts from playback of another list leave this screen untouched.
                return;
            }

            // Each PlaybackState updates the seek bar, the time text, the play/pause pair and the
            // elapsed-time blink, and the switch is followed by a redraw of the whole list.
            if ("com.lantavel.rihanna.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.lantavel.rihanna.extra.STATE");

                // valueOf needs the STATE extra to be the exact name of a PlaybackState constant;
                // a missing extra gives null and valueOf then throws NullPointerException, and any
                // other name throws IllegalArgumentException.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    case Stopped:
                        // onStop clears the seekBar field, so it is looked up again here before
                        // being reset to zero.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);

                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // The title is cleared only when it shows a real track name; a title that
                        // already reads the no-track string keeps it, so the placeholder survives
                        // a stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // While a track is being prepared, the title comes straight from the service
                    // and the pause button is shown, so the user can pause before sound starts;
                    // position and time are reset to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // refreshPlaybackUi reloads duration, position and title and starts the
                    // one-second progressUpdater loop, which keeps itself running only while the
                    // service reports playing.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    // Pausing starts the elapsed-time blink; every other state calls
                    // stopTitleBlink, which stops it and forces the time visible again.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    default:
                        break;
                }

                // Rows reflect the playback state, so every state change redraws the whole list;
                // recyclerView is assigned in onCreate, before onStart registers this receiver.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.lantavel.rihanna.broadcast.POSITION_CHANGED".equals(action)) {
                // Progress and elapsed text both take the SEEK_POSITION extra, which is 0 when
                // absent; nothing is updated while the seek bar has not been looked up.
                if (seekBar != null) {
                    int val = intent.getIntExtra("com.lantavel.rihanna.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(val);
                    setCurrentTimeText(TimeFormatter.format(val));
                }

            } else if ("com.lantavel.rihanna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.lantavel.rihanna.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows the no-track string. A non-empty text is blanked
                // when the service is stopped and the title shows something other than no-track,
                // which matches the title clearing in the Stopped case.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);

                } else {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);

            } else if ("com.lantavel.rihanna.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.lantavel.rihanna.broadcast.ERROR".equals(action)) {
                // The error text replaces the track title and, through setTrackTitle, lands in
                // statusText, so it is saved with the instance state.
                String errorMessage = intent.getStringExtra("com.lantavel.rihanna.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }

    }

    /**
     * Receiver for SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        // Operations

        /**
         * Called when the broadcast is received.
         *
         * @param context A context.
         * @param intent  The intent.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lantavel.rihanna.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.lantavel.rihanna.SetRingtoneService.ERROR".equals(action)) {

            }
        }

    }

    /**
     * Receiver for PlaylistManager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        // Operations

        /**
         * Called when the broadcast is received.
         *
         * @param context A context.
         * @param intent  The intent.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Results of the playlist manager's load, expand and save requests arrive here; loaded
            // and expanded lists replace the playlist field and are handed to the service.
            String action = intent.getAction();
            if ("com.lantavel.rihanna.Audio556231.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(
                    action)) {
                // Must be computed before the playlist field is replaced below, because matches
                // compares against the list shown until now. A service with no playlist counts as
                // playing this one.
                boolean playingThis = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                // Save the shuffle and repeat mode

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                // Both modes come from preferences, not from the loaded file, so the user's
                // current choice is put on whatever list the manager returns.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                // getCurrentPlaylist reads the manager's static slot; a null result skips the
                // whole update.
                Playlist newPlaylist = Audio556231_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Update the player if it is open

                    attachPlaylistToService(playlist);

                    // Set up the playlist adapter

                    refreshPlaylistAdapter();

                    // The indicators are redrawn from preferences again; they hold the same values
                    // as the two locals above.
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // savePlaylist puts the updated list into the manager's slot and asks for it
                    // to be written to the JSON file in the background.
                    savePlaylist();

                    // When the service had no list or was playing the one shown before the reload,
                    // it is pointed at the new list and its error count reset.
                    if (playingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    // Redrawn after the swap because isPlayingPlaylist, which decides whether the
                    // seek bar is live, now compares against the new field.
                    refreshPlaybackUi();

                    // A list reloaded while its playback is paused gets the blinking elapsed time,
                    // as a Paused broadcast would give it.
                    if (audioService != null && isPlayingPlaylist() && audioService.getState()
                            == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }

            } else if ("com.lantavel.rihanna.Audio556231.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(
                    action)) {
                // With no usable saved list, expandPlaylist sends the EXPAND request and shows the
                // refresh progress, which the EXPANDED branch or an expanding ERROR hides again.
                expandPlaylist();

            } else if ("com.lantavel.rihanna.Audio556231.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(
                    action)) {
                // Same steps as PLAYLIST_LOADED except that nothing is saved here, because the
                // expand request already carries SAVE_AFTER_EXPANDING, and neither the playback UI
                // nor the blink is refreshed.
                boolean playingThis = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                // Save the shuffle and repeat mode

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist newPlaylist = Audio556231_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Update the player if it is open

                    attachPlaylistToService(playlist);

                    // Set up the playlist adapter

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (playingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                // Hidden whatever getCurrentPlaylist returned, so the refresh progress ends with
                // the expand request.
                hideRefreshAction();

            } else if ("com.lantavel.rihanna.Audio556231.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(
                    action)) {

            } else if ("com.lantavel.rihanna.Audio556231.PlaylistManager.broadcast.ERROR".equals(action)) {
                String strStatus = intent.getStringExtra("com.lantavel.rihanna.PlaylistManager.extra.STATUS");
                if (strStatus != null) {
                    // Same rule as for the playback state: the STATUS extra must name a PlaylistStatus
                    // constant, or valueOf throws.
                    PlaylistStatus status = PlaylistStatus.valueOf(strStatus);
                    // Only an expanding failure needs UI work, collapsing the refresh progress
                    // that expandPlaylist showed; loading and saving errors change nothing on
                    // screen.
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * Task to synchronize the cache list with disk files.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        // Fields

        /**
         * The activity.
         */
        Audio556231 activity;

        // Operations

        @Override
        protected Boolean doInBackground(Void... unused) {
            // Runs on a background thread and touches only the cache service and the file system;
            // changed records whether any entry was rewritten, so onPostExecute can skip a
            // needless list redraw.
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both settings are read once per run. With caching disabled, fileExists stays
                // false for every entry, so each entry flagged downloaded has that flag cleared.
                boolean cacheEnabled  = CachePrefs.isEnabled();
                boolean autoDownload  = CachePrefs.isAutoDownloadEnabled();

                // Two loops: with an audio service the scan also fixes the play state of the
                // current track; without one only the disk check runs.
                if (activity.audioService != null) {
                    // When the service is not on this list, currentItem becomes AudioItem.empty(),
                    // so each row's isSameAs check compares against an empty item instead of the
                    // service's track.
                    boolean playingThis = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (playingThis) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    final int count = activity.playlist.size();

                    for (int i = 0; i < count; i++) {
                        // Cancellation from onStop is polled once per track, so a cancel ends the
                        // scan at the next item.
                        if (isCancelled()) {
                            break;
                        }

                        // Update state from disk files

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            // Cache entries are keyed by the track's uri, the same key used by
                            // download, setProgress and deleteCached.
                            String key = item.uri;
                            boolean currentTrack = item.isSameAs(currentItem);

                            if (activity.audioCacheService.contains(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);
                                // An entry flagged downloaded must still have its file; when
                                // caching is off, the file name is null or empty, or the file is
                                // gone, the flag is cleared.
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if (cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String filePath = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                        if (new File(filePath).exists()) {
                                            fileExists = true;
                                        }
                                    }

                                    // Make sure file exists

                                    if (!fileExists) {
                                        activity.audioCacheService.setDownloaded(key, false);
                                        changed = true;
                                    }

                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An entry in the DOWNLOADED state without the downloaded flag
                                    // is reconciled either way: the flag is set when the file
                                    // exists, otherwise the state drops to NONE, and both count as
                                    // a change.
                                    boolean fileExists = false;
                                    if (cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String filePath = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                        if (new File(filePath).exists()) {
                                            fileExists = true;
                                        }
                                    }

                                    // Reverse downloaded flag if file exists

                                    if (fileExists) {
                                        activity.audioCacheService.setDownloaded(key, true);
                                    } else {
                                        activity.audioCacheService.setItemState(key, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a QUEUED track starts downloading here
                                // unless it is a live stream or not downloadable.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {

                                    // Download track if auto-download enabled

                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        activity.audioCacheService.download(item.uri);
                                    }

                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark on any row other than the
                                    // service's current track of this list is turned into STOPPED.
                                    if (!playingThis || !currentTrack) {
                                        activity.audioCacheService.setItemState(key, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }

                            }

                            // Restore current state

                            if (playingThis && currentTrack) {
                                // The current track's entry is then set from the live service:
                                // STREAMING or PLAYING while it plays, PAUSED while paused; a
                                // stopped service leaves it unchanged. This runs even when the
                                // cache had no entry for the key.
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheState state;
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                    activity.audioCacheService.setItemState(key, state);
                                    changed = true;

                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(key, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the disk check runs; entries whose file is
                    // present, or that are neither flagged downloaded nor DOWNLOADED, continue to
                    // the next track so changed is not set for them.
                    final int count = activity.playlist.size();

                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        // Update state from disk files

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;

                            if (activity.audioCacheService.contains(key)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(key);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if (cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String filePath = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                        if (new File(filePath).exists()) {
                                            fileExists = true;
                                        }
                                    }

                                    // Make sure file exists

                                    if (!fileExists) {
                                        activity.audioCacheService.setDownloaded(key, false);
                                    } else {
                                        continue;
                                    }

                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String filePath = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                        if (new File(filePath).exists()) {
                                            fileExists = true;
                                        }
                                    }

                                    // Reverse downloaded flag if file exists

                                    if (fileExists) {
                                        activity.audioCacheService.setDownloaded(key, true);
                                    } else {
                                        activity.audioCacheService.setItemState(key, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }

                                changed = true;
                            }
                        }
                    }
                }

            }

            // The primitive is boxed to match the AsyncTask result type Boolean.
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // Runs on the main thread, so the adapter can be told to redraw; it does so only when
            // at least one cache entry was rewritten.
            if (!isCancelled()) {
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

    }

    //******************************************************************************************************************
    //
    // Fields
    //

    private static boolean verbose = true;

    /**
     * Static, so one helper serves every instance; isParentReachable asks it about this activity.
     */
    private static AndromoActivity.ParentHelper activityHelper = new AndromoActivity.ParentHelper();

    /**
     * True while the track-info dialog (id 2) is meant to be open; saved with the instance state,
     * set by showTrackInfo and cleared by the dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;
    /**
     * Set from Playlist.isExpandable; when true the list comes through the playlist manager and a
     * refresh menu action is offered, otherwise it is built directly from the resource arrays.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once the service connects or the playlist adapter refreshes;
     * both paths clear it after acting.
     */
    private boolean startPlaybackPending;

    private boolean retainingConfig;

    /**
     * The recycler.
     */
    protected RecyclerView recyclerView;

    /**
     * The list layout manager.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action in the options menu.
     */
    private MenuItem refreshMenuItem;

    /**
     * Remembers a refresh-progress request made while refreshMenuItem was still null;
     * onCreateOptionsMenu replays it, and it is saved with the instance state.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; it follows playlistExpandable when the list
     * is loaded or expanded in onCreate.
     */
    private boolean needRefreshAction;

    /**
     * The image button to start or resume playback.
     */
    private ImageButton playButton;

    /**
     * The image button to pause playback.
     */
    private ImageButton pauseButton;

    /**
     * The seek bar.
     */
    private SeekBar seekBar;

    /**
     * The text field for the current time.
     */
    private TextView currentTimeView;

    /**
     * The text field for the total duration.
     */
    private TextView totalTimeView;

    /**
     * Cached title view; cleared in onStop and playTrack so setTrackTitle looks it up again.
     */
    private TextView trackTitleView;

    /**
     * Last swatch color applied as the music-controls background.
     */
    private int toolbarColor;

    /**
     * The text shown as the track title.
     */
    private String statusText;

    /**
     * String resource id of the app's name, used in the share text.
     */
    int defaultNameRes = -1;

    /**
     * The playlist to play.
     */
    private Playlist playlist;

    /**
     * Context-menu group (1 ringtone, 2 notification, 3 alarm) waiting on a permission, with
     * pendingTrackIndex as its row; -1 means nothing is pending. Both are reset after
     * onRequestPermissionsResult and whenever a permission dialog is declined or dismissed.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One reusable toast, so quick mode changes replace the text instead of stacking several
     * toasts.
     */
    private Toast toast = null;

    /**
     * Tint for active controls; applyToolbarTheme replaces it with the toolbar theme's primary
     * text color or the color passed from the swatch.
     */
    private int highlightColor = -536870913;
    /**
     * Tint for the inactive shuffle and repeat indicators; applyToolbarTheme derives it from
     * highlightColor.
     */
    private int dimColor = -536870913;

    /**
     * The audio service.
     */
    private AudioService audioService;

    /**
     * The audio cache service.
     */
    private AudioCacheService audioCacheService;

    /**
     * Flag for whether we are bound to the service.
     */
    private boolean serviceBound = false;
    /**
     * Set from bindService's return value in onStart and again in onServiceConnected, so it is
     * true as soon as the bind request is accepted.
     */
    private boolean cacheServiceBound;

    /**
     * True from a bindService call in onStart or playTrack until onStop, so a second bind is not
     * requested while the connection is pending and onStop unbinds even if onServiceConnected
     * never ran.
     */
    private boolean serviceBindingRequested = false;

    /**
     * Flags for feature availability.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Flipped on every blink tick; its value at a tick decides whether the time is shown or
     * hidden.
     */
    private boolean blinkVisible = false;

    /**
     * Created during construction on the main thread, so posted runnables run there; used to defer
     * dialog work out of onPrepareDialog and task callbacks.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    /**
     * An optional track to start playing after started.
     */
    private int autoPlayTrack = -1;

    /**
     * The view for displaying information about a track.
     */
    private View trackInfoView;

    /**
     * Scroll offset of the track-info dialog, saved in onSaveInstanceState, restored in onCreate
     * and applied by onPrepareDialog(2); reset to 0 for newly fetched info.
     */
    int trackInfoScrollY;

    /**
     * Texts for the track-info dialog, filled by setTrackInfo and kept in the instance state; a
     * null or empty value hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Read by isNewHtml: a live item whose uri equals it skips the download and shows empty
     * metadata. volatile makes a write from another thread visible to the main thread.
     */
    volatile String lastBadHtml;

    /**
     * Track whose info is being fetched; kept in the instance state so onPrepareDialog(3) finds it
     * again after recreation, and cleared when the fetch ends or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running info task, cancelled by the progress dialog's cancel handler and by onDestroy.
     */
    TrackInfoTask currentTask;

    /*
     * The cache synchronization task.
     */
    private CacheSyncTask cacheSyncTask;

    private AudioCacheApi cacheApi;

    /**
     * Each receiver field is non-null only while registered with localBroadcastManager: onStart
     * creates and registers it, onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Each tick flips the elapsed-time view between visible and invisible, giving the blinking
     * time while paused; stopTitleBlink halts it and shows the view again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Connection to the service
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Runs on the main thread when a bind from onStart or playTrack completes; it redraws the
        // controls, reconciles the displayed list with the service's list and fires any queued
        // playback.
        @Override
        public void onServiceConnected(ComponentName name, IBinder returned) {
            ServiceBinder binder = (ServiceBinder) returned;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Set up the player

            refreshPlaybackUi();

            // Blink the elapsed time while playback is paused

            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // Set up the playlist adapter

            if (playlist != null && audioService != null) {
                Playlist playingList = audioService.getPlaylist();
                // A service with no list, or an empty one, adopts the displayed list, with its
                // error count reset and resume disabled.
                if (playingList == null || playingList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setResumeEnabled(false);

                } else {
                    if (playlist.matches(playingList)) {
                        // Merge changed list into player so that download state etc is up to date

                        playlist = playingList;
                        audioService.errorCount = 0;
                        audioService.setResumeEnabled(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playingList);
                        }
                    }
                }

                // A track named by the launching intent takes precedence over
                // startPlaybackPending, and both are consumed so playback starts only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;

                } else if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }

            // Set up indicators

            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference stays until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        // Operations

        @Override
        public void onServiceConnected(ComponentName name, IBinder returned) {
            ServiceBinder binder = (ServiceBinder) returned;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.switchTo("audio_cache.dat");

            audioCacheService.requestMergeAndDelete("Audio556231_cache.dat");

            // A new sync task starts on every connection; the task reads activity in
            // doInBackground at once, so the reference is set before execute, and onStop cancels
            // the task.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio556231.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Android calls this only when the connection is lost unexpectedly, not on
            // unbindService; onStop clears audioCacheService.
            cacheServiceBound = false;
            cacheApi = null;
        }
    };

    /**
     * Reposts itself every 1000 ms while the service is playing, so the loop ends by itself after
     * a pause or stop; refreshPlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    // getCurrentPosition gives -1 when there is no position; the seek bar then
                    // gets -1, which ProgressBar clamps to its minimum, and the time reads 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    //******************************************************************************************************************
    //
    // Overridden Methods
    //

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Called when the activity is starting.
     *
     * @param state The state of the activity when it was closed.
     */
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio556231_activity_title);

        // The music controls come from a stub; View.NO_ID keeps the ids from the inflated layout,
        // and the stub is hidden if inflation yields nothing.
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated controls keep the id from their own layout.
            vs.setInflatedId(View.NO_ID);

            // Inflate controls

            View view = vs.inflate();
            if (view == null) {
                vs.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached because updatePlayPauseButtons toggles them often;
        // the other controls only need this activity as click listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton v = (ImageButton) findViewById(R.id.prev);
        if (v != null) {
            v.setOnClickListener(this);
        }

        v = (ImageButton) findViewById(R.id.next);
        if (v != null) {
            v.setOnClickListener(this);
        }

        // Handle shuffle and repeat icons

        v = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (v != null) {
            v.setOnClickListener(this);
        }

        v = (ImageButton) findViewById(R.id.indicator_repeat);
        if (v != null) {
            v.setOnClickListener(this);
        }

        // Display list
        
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that adapter changes do not alter its own size, so content
        // updates skip a full relayout.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        // Look up the app name for the share text once

        if (defaultNameRes == -1) {
            defaultNameRes = AppInfo.getAppNameResId(this);
        }
        
        // Load initial state

        boolean gettingTrackInfo;
        // A saved state restores the track-info texts, the status title and the refresh flags
        // written by onSaveInstanceState under the same keys.
        if (state != null) {
            gettingTrackInfo = state.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = state.getString("LastBad7Html");

            // A pending info fetch counts as getting track info, which makes loadPlaylist below
            // use a maximum age of 0 instead of one day.
            pendingItem = state.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);

            statusText = state.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = state.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");

        } else {
            gettingTrackInfo = false;
        }

        // Handle intent launched from notification

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means the launch named no track; otherwise that index is played once the service
            // connects or the adapter refreshes.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        startPlaybackPending = false;

        // Restore playlist

        if (Audio556231_PlaylistManager.isLoadingOrExpanding(this)) {
            // While the manager is still loading or expanding, its broadcast will bring the list,
            // so only the flags are set here, and after recreation they were already restored from
            // the state.
            if (state == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio556231_track_types, R.array.Audio556231_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio556231_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }

        } else {
            // isExpandable reports whether the list can be expanded. Only then is a
            // playlist file loaded and a refresh action offered.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio556231_track_types, R.array.Audio556231_track_files);

            // Load playlist in background, refreshing it when older than 24 hours

            if (playlistExpandable) {
                needRefreshAction = true;
                // A maximum age of one day is used normally; while track info is shown or being
                // fetched it is 0.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);

            } else {
                // A non-expandable list is built synchronously from the four resource arrays, with
                // the same key, source and owner that expandPlaylist gives its expander.
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.key = "Audio556231/playlist_999119_802633_556231";
                pe = pe.addTracks(this, R.array.Audio556231_track_files, R.array.Audio556231_track_titles,
                        R.array.Audio556231_track_descriptions, R.array.Audio556231_track_types);
                pe.source = Playlist.PlaylistSource.AUTOMATIC;
                pe.shuffleMode = loadShuffleMode();
                pe.repeatMode = loadRepeatMode();
                pe.ownerClass = this.getClass().getName();
                playlist = pe.build();
                refreshPlaylistAdapter();
            }
        }

        // Specify the stream that volume controls should change

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show the banner ad when configured

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember display rotation

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Support theming

        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Dialog id 2 is the track-info dialog and 3 the indeterminate progress shown while info
        // is fetched; both are managed dialogs, so onPrepareDialog runs on each showDialog call.
        switch (id) {
            case 2:
                // Kept in a field because onPrepareDialog fills its children and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress stops the fetch and removes dialog 3 so the next
                        // showDialog(3) builds it again; with no task running the cancel does
                        // nothing more.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        // Remove share item if option is disabled

        if (shareActionEnabled) {
            // With sharing on, the share item is pinned to the action bar with its share icon;
            // otherwise the item is removed from the menu.
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Show refresh action if needed

        if (needRefreshAction) {
            // refreshMenuItem is captured so showRefreshAction and hideRefreshAction can expand or
            // collapse its action view, and a progress request made before the menu existed is
            // replayed here.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Unbinding already happened in onStop; here the info task is cancelled and the service
        // reference dropped so nothing keeps acting on this finished activity.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Respond to selection of a menu item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        final int itemId = item.getItemId();
        switch (itemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.share:
                String msg = "";

                // The share text prefers what the service reports as now playing, with the stream
                // uri appended; for example, title Song on a stream gives listening_to with Song,
                // a space and the uri.
                if (audioService != null && audioService.hasTrack()) {
                    String playingText = audioService.getNowPlayingText();
                    if (playingText != null && playingText.length() > 0 && !playingText.equals(getString(R.string.no_track))) {

                        // Has track title, set message to track title

                        msg = getString(R.string.listening_to, playingText);
                    }

                    // Add stream URL

                    AudioItem playingTrack = audioService.getCurrentItem();
                    if (playingTrack != null && playingTrack.isStream()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += playingTrack.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    msg = buildNowPlayingText(playlist.getCurrentItem());
                }

                // Still empty means nothing usable was found, so the app name is shared instead.
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, AppInfo.getAppName(this, defaultNameRes));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.refresh:
                // Scroll position and playback state are saved before the list is rebuilt from
                // resources.
                savePlaybackState();
                expandPlaylist();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // Each repeat choice needs a displayed list; without one handled stays false and
                // the item goes to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            default:
                break;
        }

        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Called when the activity is no longer in the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Saving on each pause gives refreshPlaylistAdapter the list position to scroll back to.
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            // The track-info dialog is filled only while showingTrackInfo is set. The title falls
            // back to a no-title string, and each of artist, album, year, shoutcast and
            // description has a heading, underline and text that are shown together when the value
            // is non-empty and hidden together otherwise.
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                            tv.setText(getString(R.string.track_has_no_title));
                        } else {
                            tv.setText(trackInfoTitle);
                        }
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View underline = trackInfoView.findViewById(R.id.artist_line);
                    TextView content = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (underline != null) {
                            underline.setVisibility(View.VISIBLE);
                        }
                        if (content != null) {
                            content.setText(trackInfoArtist);
                            content.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (underline != null) {
                            underline.setVisibility(View.GONE);
                        }
                        if (content != null) {
                            content.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    underline = trackInfoView.findViewById(R.id.album_line);
                    content = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (underline != null) {
                            underline.setVisibility(View.VISIBLE);
                        }
                        if (content != null) {
                            content.setText(trackInfoAlbum);
                            content.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (underline != null) {
                            underline.setVisibility(View.GONE);
                        }
                        if (content != null) {
                            content.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    underline = trackInfoView.findViewById(R.id.year_line);
                    content = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (underline != null) {
                            underline.setVisibility(View.VISIBLE);
                        }
                        if (content != null) {
                            content.setText(trackInfoYear);
                            content.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (underline != null) {
                            underline.setVisibility(View.GONE);
                        }
                        if (content != null) {
                            content.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    underline = trackInfoView.findViewById(R.id.shoutcast_line);
                    content = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    // The shoutcast section holds the online status and listener counts built by
                    // setTrackInfo; it is empty for non-live tracks.
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (underline != null) {
                            underline.setVisibility(View.VISIBLE);
                        }
                        if (content != null) {
                            content.setText(trackInfoShoutcast);
                            content.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (underline != null) {
                            underline.setVisibility(View.GONE);
                        }
                        if (content != null) {
                            content.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    underline = trackInfoView.findViewById(R.id.description_line);
                    content = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (underline != null) {
                            underline.setVisibility(View.VISIBLE);
                        }
                        if (content != null) {
                            content.setText(trackInfoDescription);
                            content.setVisibility(View.VISIBLE);

                            // The saved offset is applied in a posted runnable, after the new text
                            // has been laid out, since scrolling before layout has no content
                            // height to move within.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (underline != null) {
                            underline.setVisibility(View.GONE);
                        }
                        if (content != null) {
                            content.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                // Preparing dialog 3 starts the fetch for pendingItem: a Downloader for live
                // streams, AssetInfoTask for bundled assets, and FetchInfoTask for any other uri.
                final AudioItem item = pendingItem;
                if (item != null) {

                    if (item.type.isLive()) {

                        // Get track info from shoutcast

                        if (isNewHtml(item.uri)) {
                            pendingItem = item;

                            Downloader task = new Downloader(new Audio556231_TrackInfoDownloadListener(this, item));
                            currentTask = task;
                            task.execute(new String[]{item.uri});

                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }

                    } else {

                        // Get ID3 tags from asset or file

                        pendingItem = item;

                        DialogCallback tagCallback = new Audio556231_TrackInfoLoadListener(this, item);

                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(tagCallback);
                            currentTask = task;
                            try {
                                String path = item.uri;
                                // Asset paths are relative to the playlist folder when one is set.
                                // For example, folder "audio" and uri "a.mp3" open "audio/a.mp3".
                                // A screen restored while its list still loads has them in its own folder.
                                String audioFolder = playlist != null ? playlist.folder : "Audio556231/playlist_999119_802633_556231";
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    path = audioFolder + "/" + path;
                                }
                                // openFd throws FileNotFoundException, an IOException, for a
                                // missing or compressed asset, which lands in the catch below.
                                task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});

                            } catch (IOException ex) {
                                // On failure the pending state is cleared and the error runnable
                                // is posted to the handler, so it runs after onPrepareDialog has
                                // returned.
                                ex.printStackTrace();
                                currentTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Audio556231_TrackInfoErrorRunnable(this, item));
                                }
                            }

                        } else {
                            FetchInfoTask task = new FetchInfoTask(tagCallback);
                            currentTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }

                } else {
                    // With no pending item an empty-info runnable is posted, so the progress
                    // dialog does not stay open with nothing to fetch.
                    if (handler != null) {
                        handler.post(new Audio556231_TrackInfoEmptyRunnable(this));
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Called prior to the options menu being displayed.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the radio button for the stored shuffle mode

        MenuItem item = menu.findItem(R.id.shuffle_mode);
        // The radio state is read from preferences with loadShuffleMode, the same source the
        // shuffle indicator uses, so the menu and indicator agree.
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    item = submenu.findItem(R.id.shuffle_mode_off);
                } else {
                    item = submenu.findItem(R.id.shuffle_mode_on);
                }
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Check the radio button for the stored repeat mode

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                // OFF and any mode not listed below check the off item.
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes equal the context-menu groups, 1 ringtone, 2 notification and 3 alarm; a
        // grant continues startSetRingtone for pendingTrackIndex, a denial does nothing, and the
        // pending values are cleared afterwards in every case.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Called when the activity is restarted after being stopped.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Returning from the background re-reads an expandable list: after an expand it is
        // expanded again, after a save it is loaded with the one-day limit, and any other status
        // leaves it alone.
        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus status = Audio556231_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Called when the activity is restored from a bundle.
     */
    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Called when the activity starts or comes to the front.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Called to save the state of the activity to a bundle.
     *
     * @param state The state of the activity.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        // Keys here must match those read in onCreate; a null pendingItem is not written, so
        // onCreate reads null back.
        if (pendingItem != null) {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }

        state.putString("LastBad7Html", lastBadHtml);

        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise the
        // key is not written and onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        state.putString("StatusText", statusText);
    }

    /**
     * Called when the activity starts or comes to the front.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Initialize player type

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to AudioService
        
        if (!serviceBound && !serviceBindingRequested) {
            // Binding is requested once; the flag stays set until onStop, so a second onStart
            // before the connection arrives does not bind again.
            serviceBindingRequested = true;

            Intent playIntent = new Intent("com.lantavel.rihanna.audio.action.START", null,
                    this, AudioService.class);
            playIntent.putExtra("com.lantavel.rihanna.extra.PLAYER_TYPE", 0);
            bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // bindService returns true when the request is accepted, so the flag is set before
            // onServiceConnected runs and a failed bind leaves it false for the next onStart.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class),
                    cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Create receiver for AudioService

        if (audioServiceReceiver == null) {
            // Registered with LocalBroadcastManager, so only broadcasts sent through it within
            // this process reach the receiver.
            IntentFilter filter = new IntentFilter(
                    "com.lantavel.rihanna.broadcast.STATE_CHANGED");
            filter.addAction("com.lantavel.rihanna.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lantavel.rihanna.broadcast.POSITION_CHANGED");
            filter.addAction("com.lantavel.rihanna.broadcast.TRACK_CHANGED");
            filter.addAction("com.lantavel.rihanna.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.lantavel.rihanna.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lantavel.rihanna.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.lantavel.rihanna.Audio556231.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lantavel.rihanna.Audio556231.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lantavel.rihanna.Audio556231.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lantavel.rihanna.Audio556231.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lantavel.rihanna.Audio556231.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // With no service reference yet, this shows the disabled, no-track controls until
        // onServiceConnected redraws them.
        refreshPlaybackUi();
    }

    /**
     * Called when the activity is becoming invisible to the user.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio556231_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            // cancel(true) may interrupt the worker, and the loop also polls isCancelled once per
            // track.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from AudioService

        if (serviceBound || serviceBindingRequested) {
            // Unbinds even when only the request was made, since an accepted bindService already
            // registered the connection.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindingRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            audioCacheService = null;
        }

        // Remove AudioService receiver

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Remove SetRingtoneService receiver

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Remove PlaylistManager receiver

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The views are dropped so the next start looks them up again in setTrackTitle and
        // refreshPlaybackUi.
        trackTitleView = null;
        seekBar = null;

        // The refresh progress is collapsed and progressWhenReady cleared, so it is not replayed
        // when the menu is built again.
        hideRefreshAction();

        // onServiceConnected starts it again on the next start while paused.
        stopTitleBlink();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    //******************************************************************************************************************
    //
    // Implementations
    //

    /**
     * Callback for the item click listener.
     *
     * @param position The position of the item that was clicked.
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
    }

    /**
     * Called to create the context menu for the selected item.
     *
     * @param menu     The menu to populate.
     * @param position The position of the selected item.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu,
            final int position) {
        // Each menu entry carries the action in its group id and the row in its item id, which
        // onContextItemSelected reads back; groups 1 to 4 and 6 are added here.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs a phone radio; hasTelephony reports true when no
            // TelephonyManager is found.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Called when the menu for the item selected.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set in onCreateItemContextMenu; -1 means no row.
        int position = item.getItemId();
        if (position != -1) {
            Intent intent = null;

            switch (item.getGroupId()) {
                case 1: // Ringtone
                    if (ringtoneMenuEnabled) {
                        // On Android 6 and later a sound can be set only with write-settings
                        // access; with it the storage permission is checked next, without it the
                        // user is asked to grant it in system settings.
                        if (canWriteSystemSettings()) {
                            requestStoragePermissionAndSet(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;

                case 2: // Notification sound
                    if (notificationMenuEnabled) {
                        if (canWriteSystemSettings()) {
                            requestStoragePermissionAndSet(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;

                case 3: // Alarm sound
                    if (alarmMenuEnabled) {
                        if (canWriteSystemSettings()) {
                            requestStoragePermissionAndSet(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;

                case 4: // Share
                    if (shareMenuEnabled) {
                        AudioItem selectedItem;
                        if (playlist != null) {
                            selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {
                                String msg = buildNowPlayingText(selectedItem);
                                // buildNowPlayingText returns listening_to with an empty argument
                                // when the item has neither title nor uri, and that text is
                                // replaced with the app name.
                                if (msg.equals(getString(R.string.listening_to, ""))) {
                                    msg = getString(R.string.listening_to, AppInfo.getAppName(this, defaultNameRes));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, msg);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case 6: // Track info
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            // Setting pendingItem before showDialog(3) matters: onPrepareDialog(3)
                            // reads it to start the fetch.
                            pendingItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;

                case 11: // Download and play
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);

                        if (track != null && track.isDownloadable() && !track.type.isLive()) {
                            // Distinct request codes keep these PendingIntents apart, since
                            // PendingIntents with the same request code and equal intents are
                            // shared.
                            int requestCode = IdGenerator.next();

                            // Create intent for download and play

                            Playlist p = playlist;
                            String title = track.title;
                            // The play intent carries the row, the list id, the manager prefix, an
                            // optional title and a PendingIntent for loading the saved list;
                            // wrapped in a PendingIntent, it is given to the cache service as the
                            // action to run after downloading.
                            Intent playIntent = new Intent("com.lantavel.rihanna.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra("com.lantavel.rihanna.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.lantavel.rihanna.extra.PLAYER_TYPE", 0);
                            if (p != null) {
                                playIntent.putExtra("com.lantavel.rihanna.extra.PLAYLIST_ID", p.id);
                            }
                            playIntent.putExtra("com.lantavel.rihanna.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio556231_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.lantavel.rihanna.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio556231_PlaylistManager
                                    .createLoadIntent(this, "Audio556231_playlist.json");
                            playIntent.putExtra("com.lantavel.rihanna.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent
                                    .getService(this, requestCode, playIntent, 0);
                            // Without a PendingIntent nothing is downloaded and the user sees an
                            // error toast.
                            if (pendingIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                        .show();
                                break;
                            }

                            // Start downloading right away in this process

                            if (audioCacheService != null) {
                                audioCacheService.startDownload(track.uri, false, true, pendingIntent);

                            } else {
                                // Or queue for downloading

                                Intent cacheIntent = new Intent("com.lantavel.rihanna.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.lantavel.rihanna.extra.FROM_URI", track.uri);
                                cacheIntent.putExtra("com.lantavel.rihanna.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.lantavel.rihanna.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                case 12: // Queue for downloading
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);

                        if (track != null && track.isDownloadable() && !track.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri);

                            } else {
                                Intent cacheIntent = new Intent("com.lantavel.rihanna.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.lantavel.rihanna.extra.FROM_URI", track.uri);
                                cacheIntent.putExtra("com.lantavel.rihanna.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                case 13: // Cancel download
                    // Cancelling needs the bound cache service; while it is unbound the entry does
                    // nothing.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.uri);
                        }
                    }
                    break;

                case 14: // Play this track
                case 15: // Play and queue for downloading
                    playTrack(position);
                    break;

                case 16: // Pause
                    // Pause and stop only act when the service plays this list and the row is
                    // its current track.
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.errorCount = 0;
                        audioService.setResumeEnabled(false);
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;

                case 17: // Stop
                    if (audioService != null && playlist != null
                            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.errorCount = 0;
                        audioService.setResumeEnabled(false);
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;

                case 18: // Restart from beginning
                    // Only the current track of the playing list is sought to 0; for any other row
                    // just the saved cache progress is reset. The list redraws in both cases.
                    boolean updateAdapter = false;
                    if (audioService != null && playlist != null) {
                        boolean valid = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (valid) {

                            // Set play position of currently playing track to 0

                            audioService.errorCount = 0;
                            audioService.setResumeEnabled(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }

                            updateAdapter = true;

                        } else if (audioCacheService != null) {

                            // Set play position of track to 0

                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            updateAdapter = true;
                        }

                        if (updateAdapter) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19: // Delete
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);

                        // Deletion goes through the bound cache service when possible, otherwise
                        // as a DELETE intent to start it.
                        if (track != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(track.uri);

                            } else {
                                Intent cacheIntent = new Intent("com.lantavel.rihanna.AudioCache.action.DELETE",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.lantavel.rihanna.extra.FROM_URI", track.uri);
                                this.startService(cacheIntent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }
        
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the return from the write-settings screen opened by
        // requestWriteSettingsPermission; if access is now granted the pending request continues
        // with the storage permission, otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSystemSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
                }

            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            final int viewId = v.getId();

            // Start playback and update play or pause UI

            if (viewId == R.id.play) {
                // Play hands the displayed list to the service and plays its current index; index
                // 0 is sent when there is no list.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.lantavel.rihanna.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.lantavel.rihanna.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }

            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }

            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

            } else if (viewId == R.id.prev) {
                // When the service is on this list, previous and next are done by the service;
                // otherwise only the displayed list's current index moves and the rows redraw,
                // with no playback.
                if (isPlayingPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (viewId == R.id.indicator_shuffle) {
                // Tapping the shuffle indicator toggles between SEQUENTIAL and SHUFFLE based on
                // the stored mode, not on the displayed list's own flag.
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step
                // announced with a toast.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Sets the layout of this activity.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int highlightColor) {

        // Tint music controls

        if (swatchColor != -1) {
            // A swatch of -1 is treated as no color and leaves the controls background unchanged.
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(highlightColor);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio556231_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    //******************************************************************************************************************
    //
    // Helper Methods
    //

    private String buildNowPlayingText(AudioItem item) {
        // Builds the title followed by the present parts of artist, album and year in parentheses,
        // then a space and the uri for streams. Example: title A, album B, year 1999 and no artist
        // gives A (B, 1999). Without a title the uri alone is used, and the result is wrapped in
        // listening_to.
        String msg = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {

                // Get artist, album and year

                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Build artist and album line for local files

                if (hasArtist || hasAlbum || hasYear) {
                    msg = item.title + " (";

                    if (hasArtist) {
                        msg += artist;

                        if (hasAlbum) {
                            msg += ", " + album;
                        }

                        if (hasYear) {
                            msg += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            msg += album;

                            if (hasYear) {
                                msg += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                msg += year;
                            }
                        }
                    }

                    msg += ")";
                } else {
                    msg = item.title;
                }

                // Append stream URL

                if (item.isStream()) {
                    if (msg.length() > 0) {
                        msg += " ";
                    }
                    msg += item.uri;
                }

            } else {
                // An item with neither title nor uri leaves msg empty, so the caller gets
                // listening_to with an empty argument.
                if (item.uri != null && item.uri.length() > 0) {
                    msg = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, msg);
    }

    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        // The request is stored before the dialog so onActivityResult can resume it; OK opens the
        // system write-settings screen for this package with request code 50, while Cancel or
        // dismissal clears it.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.lantavel.rihanna"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelHandler);
    }

    /**
     * With storage permission granted, the sound is set at once; if a rationale is due, a dialog
     * explains first and OK requests the permission, otherwise the system request is made
     * directly. The request code doubles as the sound type for onRequestPermissionsResult.
     */
    private void requestStoragePermissionAndSet(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Audio556231.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelHandler);

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * the dialog calls cancelListener.
     */
    private void showPermissionDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Posting defers the dialog swap to the handler's thread; dialog 3 is removed rather than
     * dismissed so it is built afresh next time, and showingTrackInfo must be set before
     * showDialog(2) for onPrepareDialog to fill it.
     */
    void showTrackInfo(final AudioItem track, final TrackMetadata result) {
        currentTask = null;
        pendingItem = null;

        if (handler != null) {

            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    setTrackInfo(track, result);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(2);
                }
            });
        }
    }

    /**
     * The track-info listeners (Audio556231_TrackInfoLoadListener, Audio556231_TrackInfoErrorRunnable) clear what is pending as showTrackInfo does.
     */
    void dismissTrackInfoProgress() {
        currentTask = null;
        pendingItem = null;
    }

    /**
     * The fields are read into the views by onPrepareDialog(2) when showDialog(2) runs, so nothing
     * is left to refresh here.
     */
    void updateTrackInfoViews() {
    }

    /**
     * New track info opens at its top, as in showTrackInfo.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Live metadata puts the stream title under the track title after a blank line and builds a
     * five-line listener summary; null or TrackMetadata.empty() gives just the title. Artist,
     * album and year are set to empty here in every case, so their dialog sections stay hidden.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata result) {
        String shoutcast;
        if (result != null && result != TrackMetadata.empty()) {
            String lineFeed = System.getProperty("line.separator");
            trackInfoTitle = result.getStreamTitle().length() > 0
                    ? item.title + lineFeed + lineFeed + result.getStreamTitle() : item.title;

            // Show if shoutcast server is online

            shoutcast = getString(result.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + lineFeed
                    + getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners),
                    Integer.valueOf(result.uniqueListeners)) + lineFeed
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)) + lineFeed
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)) + lineFeed
                    + getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the track it is playing.
     *
     * @param newPlaylist The loaded playlist.
     */
    private void attachPlaylistToService(Playlist newPlaylist) {
        // Callers assign the playlist field before calling, so playlist and newPlaylist are the
        // same object at the identity check below.
        if (audioService != null && newPlaylist != null) {

            // Does the player have a playlist?

            Playlist playingList = audioService.getPlaylist();
            if (playingList != null) {
                Playlist.prepare();
                // When the service's list is not identical to the displayed one, it must at least
                // match the new list; otherwise the method returns and the service keeps its own
                // list.
                if (!playingList.isIdentical(playlist)) {
                    if (!playingList.matches(newPlaylist)) {
                        return;
                    }

                    // Is the current track the same as the track that the player service
                    // thought it was playing?

                    int index = playingList.getCurrentIndex();
                    // The service's idea of its current track wins. If the old list's index 3
                    // still holds the playing item, the new list gets index 3; if it does not, the
                    // track is searched in the new list with indexOf and then by uri, and finding
                    // it at 5 sets 5.
                    if (index == -1 || !AudioItem.areSame(playingList.getItem(index),
                            audioService.getCurrentItem())) {

                        // No. Look for the current track in the newly loaded playlist

                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            index = newPlaylist.indexOf(currentTrack);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new list's own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Carry over the player state

                newPlaylist.playbackState = audioService.getState();
            }

            // Hook up the new playlist

            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is, plus the playlist's playback state
     * name and current index, into the activity's own preferences; refreshPlaylistAdapter scrolls
     * back to listIndex.
     */
    private void savePlaybackState() {
        // Get visible row of track list

        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            // Save track list position

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously on the calling thread.
                    editor.commit();
                }
            }
        }
    }

    /**
     * A highlight of -1 means take the toolbar theme's primary text color; without that theme
     * attribute the previous highlightColor stays. dimColor is the theme's secondary text color,
     * or the highlight itself when there is no theme.
     */
    private void applyToolbarTheme(int highlightColor) {

        // Pick the highlight color from the toolbar theme when none is given

        if (highlightColor == -1) {
            int controlsTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (controlsTheme != 0) {
                this.highlightColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.resolveTheme(this, controlsTheme));
            }
        } else {
            this.highlightColor = highlightColor;
        }

        dimColor = this.highlightColor;
        int controlsTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (controlsTheme != 0) {
            dimColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveTheme(this, controlsTheme), this.highlightColor);
        }

        int viewId;

        viewId = R.id.play;
        ImageView iv = (ImageView) findViewById(viewId);
        if (iv != null) {
            iv.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
        }

        viewId = R.id.pause;
        iv = (ImageView) findViewById(viewId);
        if (iv != null) {
            iv.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
        }

        // Set selected text item color

        viewId = R.id.track_title;
        TextView tv = (TextView) findViewById(viewId);
        if (tv != null) {
            tv.setTextColor(this.highlightColor);
        }
        viewId = R.id.time_current;
        tv = (TextView) findViewById(viewId);
        if (tv != null) {
            tv.setTextColor(this.highlightColor);
        }

        // Tint buttons in music controls

        viewId = R.id.prev;
        iv = (ImageView) findViewById(viewId);
        if (iv != null) {
            iv.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
        }

        viewId = R.id.next;
        iv = (ImageView) findViewById(viewId);
        if (iv != null) {
            iv.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start with the dim tint; the indicator update methods switch them to
        // the highlight when their mode is active.
        viewId = R.id.indicator_shuffle;
        iv = (ImageView) findViewById(viewId);
        if (iv != null) {
            iv.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }

        viewId = R.id.indicator_repeat;
        iv = (ImageView) findViewById(viewId);
        if (iv != null) {
            iv.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }

        // Set selected text item color

        viewId = R.id.time_total;
        tv = (TextView) findViewById(viewId);
        if (tv != null) {
            tv.setTextColor(this.highlightColor);
        }
    }

    /**
     * Needs mounted external storage, a playlist and a valid row; live streams are refused, and
     * SetRingtoneService gets the item, the playlist folder and the RingtoneManager type.
     */
    private void startSetRingtone(int index, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {

            if (playlist != null)  {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null)  {
                    boolean live = item.type.isLive();
                    if (live) {
                        String msg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type));
                        Toast toast = Toast.makeText(this, msg,
                                Toast.LENGTH_LONG);
                        toast.show();

                    } else {
                        // Notification and alarm sounds are allowed without telephony; only a
                        // ringtone on such a device is refused with a toast.
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.lantavel.rihanna.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.lantavel.rihanna.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.lantavel.rihanna.SetRingtoneService.RINGTONE_TYPE", type);

                            startService(intent);
                        } else {
                            Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            String msg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type));
            Toast.makeText(
                    this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * False for a null url or one equal to lastBadHtml; a null lastBadHtml lets every non-null url
     * through.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Applies the mode to the service, the displayed list and the indicator, then persists it
     * under REPEAT_MODE, which loadRepeatMode reads back.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {

        // Set repeat mode on audioService

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        // Set repeat mode on currently displayed playlist

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        // Store repeat mode in preferences

        SharedPreferences pref = getAppPreferences();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Switching to SHUFFLE reshuffles the displayed list and redraws it; switching to SEQUENTIAL
     * only changes the flag, with no reordering here.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {

        // Shuffle the playlist and store shuffle mode on currently displayed playlist

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        // Apply the shuffle mode to the playlist of the audio service

        Playlist playingPlaylist = null;

        if (audioService != null) {
            playingPlaylist = audioService.getPlaylist();
        }

        if (playingPlaylist != null) {
            playingPlaylist.shuffleMode = mode;

            // Shuffle the playlist that the service is using unless it is the displayed playlist

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service's list has the same order as the displayed one, as when it is
                // the same list just shuffled above, it is left alone; otherwise it is shuffled on
                // its own.
                if (playlist == null ? true : !playingPlaylist.hasSameOrder(playlist)) {
                    playingPlaylist.shuffle();
                }
            }

        }
        updateShuffleIndicator(mode);

        // Store shuffle mode in preferences

        SharedPreferences pref = getAppPreferences();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * The single toast is created on first use and its text replaced on each later call.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Starts playing a track.
     *
     * @param position The position (in the playlist) of the track to start playing.
     */
    private void playTrack(int position) {

        // Set the track index in the playlist

        if (playlist != null) {
            // The index is set first so the list handed to the service already has this row as
            // current.
            playlist.setCurrentIndex(position);
        }

        // Start playing track

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The adapter lookup confirms the row exists; with no item or no service nothing is played
        // and nothing is bound.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setResumeEnabled(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.lantavel.rihanna.extra.TRACK_INDEX", position);
            startService(intent);

            // trackTitleView is cleared so setTrackTitle finds it again. If the service is not
            // bound, the play intent itself is used to bind and onServiceConnected redraws the UI;
            // otherwise the UI is redrawn here.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindingRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Loads the playlist from the given JSON file.
     *
     * @param maxAge The maximum age of the file in milliseconds.
     */
    private void loadPlaylist(long maxAge) {
        // The manager reads the JSON file in the background; its result comes back as a broadcast
        // handled by PlaylistManagerReceiver.
        Intent intent = new Intent("com.lantavel.rihanna.Audio556231.PlaylistManager.action.LOAD", null,
                this, Audio556231_PlaylistManager.class);
        intent.putExtra("com.lantavel.rihanna.PlaylistManager.extra.FILENAME",
                "Audio556231_playlist.json");
        intent.putExtra("com.lantavel.rihanna.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    private SharedPreferences getAppPreferences() {
        // A fixed file name independent of this class, unlike getPreferences, which holds this
        // activity's list position.
        return getSharedPreferences("com.lantavel.rihanna.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE with OFF as default, and the stored text must name a RepeatMode constant
     * for valueOf; the later fallbacks apply only when the preferences object is null.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences appPreferences = getAppPreferences();
        if (appPreferences != null) {
            String modeStr = appPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeStr);
        }
        if (mode == null)  {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same pattern as loadRepeatMode with PLAYLIST_MODE and SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences appPreferences = getAppPreferences();
        if (appPreferences != null) {
            mode = Playlist.ShuffleMode.valueOf(appPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null)  {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * The manager takes the list from its static slot, so setCurrentPlaylist has to run before the
     * SAVE request is sent.
     */
    private void savePlaylist() {
        // Save playlist in background

        Intent intent = new Intent("com.lantavel.rihanna.Audio556231.PlaylistManager.action.SAVE", null,
                this, Audio556231_PlaylistManager.class);
        intent.putExtra("com.lantavel.rihanna.PlaylistManager.extra.FILENAME",
                "Audio556231_playlist.json");

        Audio556231_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * An expander with only key, source, modes and owner becomes the manager's current playlist;
     * the four resource array ids travel in the intent.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.lantavel.rihanna.Audio556231.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio556231_PlaylistManager.class);
        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.key = "Audio556231/playlist_999119_802633_556231";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = loadShuffleMode();
        playlistBuilder.repeatMode = loadRepeatMode();
        playlistBuilder.ownerClass = getClass().getName();
        Audio556231_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.lantavel.rihanna.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio556231_track_files);
        intent.putExtra("com.lantavel.rihanna.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio556231_track_titles);
        intent.putExtra("com.lantavel.rihanna.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio556231_track_descriptions);
        intent.putExtra("com.lantavel.rihanna.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio556231_track_types);
        intent.putExtra("com.lantavel.rihanna.PlaylistManager.extra.FILENAME",
                "Audio556231_playlist.json");
        // Asks the manager to write the expanded list to the same JSON file that loadPlaylist
        // reads.
        intent.putExtra("com.lantavel.rihanna.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use, else swaps its playlist; then scrolls to the saved
     * listIndex and, once a service is known, fires a queued autoPlayTrack or
     * startPlaybackPending.
     */
    private void refreshPlaylistAdapter() {
        // Create playlist adapter and attach recycler to receive item events

        if (recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter == null) {
                adapter = new PlaylistAdapter(this,
                        this, this, playlist, R.layout.audio_list_row_audio556231);
                recyclerView.setAdapter(adapter);
            } else {
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    ((PlaylistAdapter) adapter).setPlaylist(playlist);
                }
            }

            // Restore track position

            int listPosition = 0;
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                listPosition = preferences.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listPosition);
                }
            }

            // If we are waiting to start playback, start it if connected service is stopped, or
            // paused on another playlist

            if (playlist != null && audioService != null) {

                // The queued track plays only when the service is stopped, or paused on another
                // list; a service playing anything keeps going, and autoPlayTrack is consumed
                // either way.
                if (autoPlayTrack >= 0) {
                    Playlist playingList = audioService.getPlaylist();
                    boolean playingThis = playlist.matches(playingList);
                    if (audioService.isStopped() || (audioService.isPaused() && !playingThis)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;

                } else {
                    if (startPlaybackPending) {
                        Playlist playingList = audioService.getPlaylist();
                        boolean playingThis = playlist.matches(playingList);
                        if (audioService.isStopped() || (audioService.isPaused() && !playingThis)) {
                            playTrack(0);
                        }
                    } else {
                        return;
                    }
                }
                startPlaybackPending = false;
            }
        }
    }

    /**
     * Expanding the refresh item's action view shows the progress; before onCreateOptionsMenu has
     * run, the request is kept in progressWhenReady and replayed there.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;

        } else {
            progressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * matches is called on the displayed list with the service's list, which may itself be null.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null &&
                playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Updates the play and pause buttons.
     *
     * @param isPlaying Flag for whether the player is playing.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause is shown only when playing and the service is on this list; in every other case
        // the play button is shown instead.
        boolean enablePause = isPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (enablePause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (enablePause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Before Android 6 there is no write-settings grant, so access counts as granted.
     */
    private boolean canWriteSystemSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * True when no TelephonyManager is available; only PHONE_TYPE_NONE counts as a device without
     * telephony.
     */
    private boolean hasTelephony() {
        boolean telephonyAvailable = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            int type = manager.getPhoneType();
            if (type == TelephonyManager.PHONE_TYPE_NONE) {
                telephonyAvailable = false;
            }
        }
        return telephonyAvailable;
    }

    /**
     * Throws IllegalArgumentException for anything other than the three RingtoneManager types
     * passed by startSetRingtone.
     */
    private String getRingtoneTypeLabel(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * statusText is updated even when the view is missing, so it is what onSaveInstanceState
     * stores and what the receivers compare with the no-track string.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String value) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    private void setTotalTimeText(String value) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon with the highlight tint; OFF and ALL_TRACKS share the
     * repeat icon, dimmed for OFF and highlighted for ALL_TRACKS.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = dimColor;
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = highlightColor;
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = highlightColor;
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SHUFFLE keeps the drawable already set and only changes the tint to the highlight color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    ib.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    color = dimColor;
                    break;
                case SHUFFLE:
                    color = highlightColor;
                    break;
                default:
                    ib.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            ib.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Fetches the seek bar again on each call. For this list with a loaded track it sets the
     * maximum to the duration, shows position and times, fills the title when unset or no-track,
     * and starts the progress loop while playing; otherwise it resets the controls to the no-track
     * state and redraws the list.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title is taken only when no title view was cached or the title
                    // is missing or the no-track text, so an error message shown in the title is
                    // kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // A duration of -1 shows 0:00 as total time.
                    pos = audioService.getDuration();
                    if (pos != -1) {
                        setTotalTimeText(TimeFormatter.format(pos));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }

                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on every refresh; only drags by the user seek, and only
                // while this list is the service's.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar bar, int value, boolean fromUser) {
                        // The elapsed text follows the drag even when the service is on another
                        // list and no seek is sent.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(value);
                            }
                            setCurrentTimeText(TimeFormatter.format(value));
                        }
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Needs both the timer and the time view; the view is forced visible because the last tick may
     * have left it hidden.
     */
    private void stopTitleBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
}
