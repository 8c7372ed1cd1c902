/*
 * Drives an audio playlist screen: it builds or loads a Playlist, shows it in a RecyclerView, and
 * sends play, pause, stop, previous and next requests to AudioService as intents while bound to it
 * to read state. Loading and expansion of the list run in Audio556312_PlaylistManager, which
 * answers through local broadcasts handled by PlaylistManagerReceiver, while AudioServiceReceiver
 * copies playback state into the seek bar, time labels and title. Binding to AudioCacheService
 * starts a CacheSyncTask that reconciles cache records with files on disk and with the item now
 * playing. Services and receivers are bound or registered in onStart and released in onStop, so
 * playlist, audioService and cacheService are shared state that any handler may find null.
 * Context-menu actions set a track as ringtone, notification or alarm after a write-settings step
 * and a storage-permission step, share text, show track info, or manage cached downloads.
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

import com.lantavel.rihanna.AudioService.PlaybackState;
import com.lantavel.rihanna.CacheItem.CacheState;
import com.lantavel.rihanna.Playlist.RepeatMode;
import com.lantavel.rihanna.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for every control button and as both the row click and row context
 * listener of the PlaylistAdapter that refreshPlaylistAdapter creates, which is why that adapter
 * is given this activity three times.
 */
public class Audio556312 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {
    private static boolean featureFlag = true;

    /**
     * Static, so it is shared by every instance of the screen; isParentReachable asks it with the
     * "material" key.
     */
    private static AndromoActivity.ParentHelper parentChecker = new AndromoActivity.ParentHelper();

    /**
     * True when Playlist.isExpandable reports that the track arrays must be expanded by the
     * manager. It decides whether onStop saves the list and whether onRestart reloads or
     * re-expands it, and it survives recreation under the PlaylistIsExpandable key.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    /**
     * The list shown on screen. It may be null until a load or expansion broadcast arrives, so
     * most handlers check it; it can be replaced by the service's own instance when the two match,
     * or by the manager's loaded playlist.
     */
    private Playlist playlist;
    private LocalBroadcastManager localBroadcastManager;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing and saved as
     * StatusText. Several paths compare it with R.string.no_track to decide whether the
     * placeholder is showing.
     */
    private String statusText;
    int defaultNameRes = 0xffffffff;
    /**
     * The ringtone request that spans the permission prompts: the type (1 ringtone, 2
     * notification, 3 alarm, as mapped in requestStorageThenSetAs) and the track index. -1 in both
     * means nothing pending; each completion, decline or cancel resets both.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Track whose info is being fetched for dialog 3. It is saved as GettingTrackInfo, and a
     * recreated screen that finds it loads the playlist with a max age of 0.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * Text shown in the track info dialog (id 2). showTrackInfoDialog fills these and
     * onPrepareDialog reads them; all are saved to the bundle so the dialog can be redrawn after
     * recreation. A null or empty field hides its heading, line and text views.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog's ScrollView, read from the view in onSaveInstanceState and
     * reapplied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * True from showTrackInfoDialog until the dialog's OK button or cancel clears it;
     * onSaveInstanceState only reads the live scroll position while it is set.
     */
    boolean showingTrackInfo;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both start at the same value; applyToolbarTheme replaces them from the toolbar theme or the
     * palette swatch. The active color tints play, pause, previous, next, the time labels and the
     * enabled indicators, the inactive one tints shuffle and repeat when off.
     */
    private int activeIconColor = 0xdfffffff;
    private int inactiveIconColor = 0xdfffffff;
    private int toolbarSwatchColor;

    /**
     * serviceBound is set only when the connection arrives, while bindRequested records that
     * bindService was already called, so onStart does not bind a second time during the wait.
     * onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * On connect it takes the service from the binder, redraws the controls, reconciles the
     * screen's playlist with the service's, runs any queued autoplay and redraws the mode icons,
     * in that order.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            refreshPlayerState();

            // The paused state shows no moving progress, so the elapsed-time label blinks instead;
            // onStop stops the blinker, so it must be restarted on each reconnect.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                boolean isPaused = audioService.getState() == PlaybackState.Paused;
                if (isPaused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                // Three cases: a service without tracks is handed this screen's list; a service
                // already holding a matching list keeps it and the screen adopts that instance, so
                // both share one current index and state; otherwise the service keeps its own list
                // and the screen keeps a separate one.
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setResumeEnabled(false);
                } else if (playlist.matches(svcPlaylist)) {
                    playlist = svcPlaylist;
                    audioService.errorCount = 0;
                    audioService.setResumeEnabled(false);
                    // The adapter still holds the old instance, so it must be pointed at the
                    // adopted list or rows would show a stale current track.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(svcPlaylist);
                    }
                }

                // autoPlayTrack comes from the AutoPlayTrack intent extra and wins over
                // pendingAutoPlay. It is cleared after use so a later reconnect does not replay
                // it; for example an extra of 3 plays index 3 once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            // Runs after any playlist swap above, so the icons reflect the stored modes even when
            // the service's list was adopted.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference, and onDestroy is what
            // drops it.
            serviceBound = false;
        }
    };
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private AudioCacheApi cacheApi;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Both calls on the cache service run before the sync task starts, so the task reads
            // records from audio_cache.dat after the switch and after the merge request for
            // Audio556312_cache.dat.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            cacheService.switchTo("audio_cache.dat");
            cacheService.requestMergeAndDelete("Audio556312_cache.dat");
            // A fresh task on every connect, which onStop cancels and drops. host must be set
            // before execute because doInBackground reads playlist, cacheService and audioService
            // through it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.host = Audio556312.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheApi = null;
        }
    };
    private CacheSyncTask cacheSyncTask;

    /**
     * Asks for track 0 to be played once both playlist and service are ready; onCreate clears it
     * and every path that acts on it clears it again.
     */
    private boolean pendingAutoPlay;
    private int autoPlayTrack = -1;
    /**
     * Records that the refresh spinner was requested before the options menu existed;
     * onCreateOptionsMenu starts it once refreshItem is found. Saved as
     * StartProgressWhenActionReady.
     */
    private boolean progressPending;
    private MenuItem refreshItem;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Whether the refresh menu entry is kept; set for expandable lists and saved as
     * NeedRefreshAction.
     */
    private boolean needRefreshAction;
    private boolean blinkVisible = false;
    /**
     * Each tick sets the elapsed-time label from blinkVisible and then flips the flag, so ticks
     * alternate between visible and invisible. stopBlinking stops the timer and forces the label
     * visible so it never stays hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private AudioService audioService;
    private final Handler handler = new Handler();
    /**
     * Copies the service position into the seek bar and label and reposts itself after 1000 ms
     * only while the service plays, so the chain ends by itself on pause or stop.
     * refreshPlayerState posts the first run, and the null checks end the chain once onStop clears
     * seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null || seekBar == null) {
                return;
            }
            int position = audioService.getCurrentPosition();
            // -1 means the service reports no position, so the label falls back to 0:00.
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                // call again in 1 second
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Saved as LastBad7Html; isNewBadHtml compares live-stream uris against it before a metadata
     * fetch is started.
     */
    volatile String lastBadHtml;

    /**
     * Registered in onStart for the SetRingtoneService actions; its onReceive takes no action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors service broadcasts into the controls: state, position, now-playing text and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @SuppressWarnings("deprecation")
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts describe whatever list the service plays; when that list does not match
            // the one shown, every action is ignored so this screen's controls stay idle.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.lantavel.rihanna.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.lantavel.rihanna.extra.STATE");
                // valueOf throws IllegalArgumentException for a name outside PlaybackState and
                // NullPointerException when the extra is missing.
                PlaybackState state = PlaybackState.valueOf(stateName);
                switch (state) {
                case Stopped:
                    // onStop clears seekBar, so it is looked up again here before being reset.
                    if (seekBar == null)
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTime("0:00");
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    // Stopping clears the title unless it already shows the no-track placeholder,
                    // which is kept.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                case Playing:
                    // refreshPlayerState sets the bar's max to the duration and restarts the
                    // progress poller, which the other states do not need.
                    refreshPlayerState();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinker != null) {
                        blinker.start();
                    }
                    break;
                // Buttons switch to the playing look before audio starts, and the bar and label
                // are reset for the new track.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTime("0:00");
                    break;
                default:
                    break;
                }

                // Rows show playback state, so every state change redraws the list; recyclerView
                // is assumed present, as onCreate set it.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.lantavel.rihanna.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The bar is only moved when it exists; a missing position extra counts as 0.
                    int position = intent.getIntExtra("com.lantavel.rihanna.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.lantavel.rihanna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.lantavel.rihanna.extra.NOW_PLAYING_TEXT");
                String text;
                // Three cases: empty text shows the no-track placeholder; a stopped service with a
                // title other than the placeholder clears it, matching the Stopped case above;
                // otherwise the text is shown.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                } else {
                    text = nowPlayingText;
                }
                setTrackTitle(text);
                return;
            }
            if ("com.lantavel.rihanna.broadcast.ERROR".equals(action)) {
                String error = intent
                        .getStringExtra("com.lantavel.rihanna.extra.ERROR_MESSAGE");
                // A missing message leaves the current title in place.
                if (error != null) {
                    setTrackTitle(error);
                }
                return;
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to the manager's broadcasts: a loaded or expanded list replaces the shown one, a
     * missing saved list triggers expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @SuppressWarnings("deprecation")
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lantavel.rihanna.Audio556312.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the list is replaced: the service has no list or holds one
                // matching the old screen list. Only then does the new list go to the service
                // below.
                boolean wasPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // The modes are read before the swap and written onto the loaded list so stored
                // shuffle and repeat settings outlive each reload.
                RepeatMode repeat = getRepeatMode();
                ShuffleMode shuffle = getShuffleMode();
                Playlist loaded = Audio556312_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    mergeWithServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // savePlaylist also puts this list into the manager's loaded slot, so the
                    // saved file matches what is shown.
                    savePlaylist();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    refreshPlayerState();
                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        boolean isPaused = audioService.getState() == PlaybackState.Paused;
                        if (isPaused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.lantavel.rihanna.Audio556312.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved list was usable, so the list is built from the track resources;
                // expandPlaylist also starts the spinner.
                expandPlaylist();

            } else if ("com.lantavel.rihanna.Audio556312.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same handling as a loaded list, except no save here, since expandPlaylist asks
                // the manager to save after expanding, and no player refresh.
                boolean wasPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                RepeatMode repeat = getRepeatMode();
                ShuffleMode shuffle = getShuffleMode();
                Playlist loaded = Audio556312_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    mergeWithServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                // The spinner stops whether or not a list came back.
                stopRefreshAnimation();

            } else if (!"com.lantavel.rihanna.Audio556312.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.lantavel.rihanna.Audio556312.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches here, since any action equal to ERROR differs from
                // SAVED. A status name outside PlaylistStatus throws from valueOf; only
                // ERROR_EXPANDING has an effect, stopping the spinner that expandPlaylist started.
                String statusName = intent.getStringExtra("com.lantavel.rihanna.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    case ERROR_LOADING:
                        break;
                    case ERROR_SAVING:
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * doInBackground returns a Boolean that tells onPostExecute whether any cache record changed
     * and the rows need redrawing. It reads the host's fields from the background thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio556312 host;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (host.playlist != null && host.cacheService != null) {
                // The first setting gates the on-disk file checks, the second lets queued items
                // start downloading.
                boolean shouldVerify = CachePrefs.isEnabled();
                boolean shouldManage = CachePrefs.isAutoDownloadEnabled();
                if (host.audioService != null) {
                    // When the service plays another list, currentItem is the empty item; the
                    // later test also needs playing, so no row is treated as current in that case.
                    boolean playing = host.playlist.matches(host.audioService.getPlaylist());
                    AudioItem currentItem = playing ? host.audioService.getCurrentItem() : AudioItem.empty();
                    String currentUri;
                    int count = host.playlist.size();
                    // The loop stops early when cancelled, which onStop does.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = host.playlist.getItem(i);
                        if (item != null) {
                            currentUri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (host.cacheService.contains(currentUri)) {
                                CacheItem cacheItem = host.cacheService.getItem(currentUri);
                                // Reconciles flags with disk: a record flagged downloaded whose
                                // file is not found is unflagged; a record in DOWNLOADED state
                                // without the flag gets the flag when the file exists or falls
                                // back to NONE. A file counts as found only when verification is
                                // enabled and cachedFileExists finds it.
                                if (cacheItem.downloaded) {
                                    boolean fileExists = shouldVerify
                                            && host.cachedFileExists(cacheItem.fileName);
                                    if (!fileExists) {
                                        host.cacheService.setDownloaded(currentUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    boolean fileExists = shouldVerify
                                            && host.cachedFileExists(cacheItem.fileName);
                                    if (fileExists) {
                                        host.cacheService.setDownloaded(currentUri, true);
                                    } else {
                                        host.cacheService.setItemState(currentUri, CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // Queued items start downloading only when auto-download is on and
                                // the item is downloadable and not live.
                                if (shouldManage && cacheItem.state == CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        host.cacheService.download(item.uri);
                                    }
                                } else if (cacheItem.state == CacheState.PLAYING
                                        || cacheItem.state == CacheState.STREAMING) {
                                    // This else belongs to the queued test, so it also runs with
                                    // auto-download off. A record left in PLAYING or STREAMING for
                                    // an item the service is not playing becomes STOPPED.
                                    boolean isPlaying = playing && isCurrentItem;
                                    if (!isPlaying) {
                                        host.cacheService.setItemState(currentUri, CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Any other service state skips it
                            // through continue, leaving changed untouched.
                            if (playing && isCurrentItem) {
                                if (host.audioService.isPlaying()) {
                                    host.cacheService.setItemState(
                                            currentUri,
                                            host.audioService.isStreaming()
                                                    ? CacheState.STREAMING
                                                    : CacheState.PLAYING);
                                } else if (host.audioService.isPaused()) {
                                    host.cacheService.setItemState(currentUri, CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // no audio service connected
                    int count = host.playlist.size();
                    // Without a service no item can be current, so only the file reconciliation
                    // runs.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = host.playlist.getItem(i);
                        if (item != null) {
                            String currentUri = item.uri;
                            if (host.cacheService.contains(currentUri)) {
                                CacheItem cacheItem = host.cacheService.getItem(currentUri);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = shouldVerify
                                            && host.cachedFileExists(cacheItem.fileName);
                                    if (!fileExists) {
                                        host.cacheService.setDownloaded(currentUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    boolean fileExists = shouldVerify
                                            && host.cachedFileExists(cacheItem.fileName);
                                    if (fileExists) {
                                        host.cacheService.setDownloaded(currentUri, true);
                                    } else {
                                        host.cacheService.setItemState(currentUri, CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The cast relies on doInBackground always returning a Boolean.
            boolean changed = (Boolean) result;
            // A cancelled task or one with no changes leaves the list as it is.
            if (!isCancelled() && changed) {
                if (host.recyclerView != null) {
                    RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio556312_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Parent reachability is decided by the shared checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 50 is the request code used for the system write-settings screen in
        // requestWriteSettingsThenSetAs. If the permission is now granted the stored type and
        // index go on to the storage step; otherwise both are reset.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // permission must have been just granted, so continue
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStorageThenSetAs(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            // The shown list is handed to the service first, so the TRACK_INDEX extra refers to
            // this list. The index is the list's current index, or 0 without a list.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.lantavel.rihanna.extra.TRACK_INDEX",
                        trackIndex);
                intent.putExtra("com.lantavel.rihanna.extra.PLAYER_TYPE", 0);
                startService(intent);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service plays this list it moves the track; otherwise only the local
            // current index changes and the rows are redrawn, without starting playback.
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                startService(intent);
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
        } else if (id == R.id.next) {
            // Mirrors previous: the service advances only when it plays this list, else the local
            // index moves with a MANUAL reason.
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(intent);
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
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, storing the mode and showing a
            // toast.
            ShuffleMode mode = getShuffleMode();
            if (mode == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; each step stores the
            // mode and shows a toast.
            RepeatMode mode = getRepeatMode();
            switch (mode) {
            case OFF:
                setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            default:
                break;
            }
        }
    }

    /**
     * The group id carries the action and the item id carries the row position, which
     * onContextItemSelected reads back: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            // A null item still gets the set-as and share entries under a generic header; only the
            // info entry needs an item.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only where hasPhone reports a phone type.
            if (ringtoneMenuEnabled && hasPhone()) {
                menu.add(1, position, Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int idx = item.getItemId();
        // A position of -1 would mark a menu item not built by onCreateItemContextMenu.
        if (idx == -1) { // not a context menu item
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
        case 6:
            // Stores the item and shows the progress dialog 3; onPrepareDialog for that id starts
            // the fetch.
            if (playlist != null) { // it's the track info menu item
                AudioItem playlistItem = playlist.getItem(idx);
                if (playlistItem != null) {
                    pendingItem = playlistItem;
                    showDialog(3);
                }
            }
            break;

        // Ringtone, notification and alarm share a two-step path: write-settings permission first,
        // through the system screen when missing, then storage permission, then setAsRingtoneType.
        // The group number travels as the request type and later as the permission request code.
        case 1:
            if (ringtoneMenuEnabled) {
                if (canWriteSettings()) {
                    requestStorageThenSetAs(1, idx);
                } else {
                    // request permissions and try again
                    requestWriteSettingsThenSetAs(1, idx);
                }
            }
            break;

        case 2:
            if (notificationMenuEnabled) {
                if (canWriteSettings()) {
                    requestStorageThenSetAs(2, idx);
                } else {
                    // request permissions and try again
                    requestWriteSettingsThenSetAs(2, idx);
                }
            }
            break;

        case 3:
            if (alarmMenuEnabled) {
                if (canWriteSettings()) {
                    requestStorageThenSetAs(3, idx);
                } else {
                    // request permissions and try again
                    requestWriteSettingsThenSetAs(3, idx);
                }
            }
            break;

        case 4:
            if (shareMenuEnabled) {
                // buildNowPlayingText wraps its text in listening_to. When the item has neither
                // title nor uri the result equals listening_to with an empty argument, so the app
                // name is used instead; a title T with artist A shares listening_to of "T (A)".
                String textToShare = "";
                Intent intent = null;
                if (playlist != null) {
                    AudioItem audio = playlist.getItem(idx);
                    if (audio != null) {
                        textToShare = buildNowPlayingText(audio);
                        if (textToShare.equals(getString(R.string.listening_to, ""))) {
                            String appName = AppInfo.getAppName(this, defaultNameRes);
                            textToShare = getString(R.string.listening_to, appName);
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, textToShare);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
            }
            break;

        // Download then play: a play intent for this row, with the list id, manager prefix, title
        // and a PendingIntent that reloads the saved list, is wrapped in a PendingIntent the cache
        // service fires after the download. Separate IdGenerator request codes keep each
        // PendingIntent from being matched to an earlier one with the same intent, whose old
        // extras would be reused.
        case 11: {
            if (playlist != null) {
                AudioItem downItem = playlist.getItem(idx);
                if (downItem != null && downItem.isDownloadable() && !downItem.type.isLive()) {
                    int requestCode = IdGenerator.next();
                    Playlist oldList = playlist;
                    String trackTitle = downItem.title;
                    Intent playIntent = new Intent(
                            "com.lantavel.rihanna.audio.action.PLAY", null, this,
                            AudioService.class);
                    playIntent.putExtra("com.lantavel.rihanna.extra.TRACK_INDEX",
                            idx);
                    playIntent.putExtra("com.lantavel.rihanna.extra.PLAYER_TYPE", 0);
                    if (oldList != null) {
                        playIntent.putExtra(
                                "com.lantavel.rihanna.extra.PLAYLIST_ID",
                                oldList.id);
                    }
                    playIntent.putExtra(
                            "com.lantavel.rihanna.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio556312_PlaylistManager.getActionPrefix());
                    if (trackTitle != null && !trackTitle.isEmpty()) {
                        playIntent.putExtra("com.lantavel.rihanna.extra.TITLE",
                                trackTitle);
                    }
                    Intent loadIntent = Audio556312_PlaylistManager.createLoadIntent(
                            this, "Audio556312_playlist.json");
                    PendingIntent loadCallback = PendingIntent.getService(this, IdGenerator.next(),
                            loadIntent, 0);
                    playIntent.putExtra(
                            "com.lantavel.rihanna.extra.PLAYLIST_LOAD_INTENT",
                            loadCallback);
                    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                            playIntent, 0);
                    // The item is consumed even when the service intent could not be built; a
                    // toast reports it.
                    if (pendingIntent == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                    // A bound cache service is called directly; otherwise the download is started
                    // through an intent to AudioCacheService with AUTOPLAY set.
                    if (cacheService != null) {
                        cacheService.startDownload(downItem.uri, false, true, pendingIntent);
                    } else {
                        Intent intent = new Intent(
                                "com.lantavel.rihanna.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.lantavel.rihanna.extra.FROM_URI", downItem.uri);
                        intent.putExtra("com.lantavel.rihanna.extra.AUTOPLAY", true);
                        intent.putExtra("com.lantavel.rihanna.extra.AUTOPLAY_INTENT", pendingIntent);
                        startService(intent);
                    }
                }
            }
        }
            break;

        // Download only, without autoplay; the break inside the bound case leaves the switch.
        case 12: {
            if (playlist != null) {
                AudioItem downItem = playlist.getItem(idx);
                if (downItem != null && downItem.isDownloadable() && !downItem.type.isLive()) {
                    if (cacheService != null) {
                        cacheService.download(downItem.uri);
                        break;
                    }
                    Intent intent = new Intent(
                            "com.lantavel.rihanna.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.lantavel.rihanna.extra.FROM_URI", downItem.uri);
                    intent.putExtra("com.lantavel.rihanna.extra.AUTOPLAY", false);
                    startService(intent);
                }
            }
        }
            break;

        // Cancelling needs the bound cache service; without it nothing happens.
        case 13: {
            if (playlist != null && cacheService != null) {
                AudioItem downItem = playlist.getItem(idx);
                if (downItem != null) {
                    cacheService.cancelDownload(downItem.uri);
                }
            }
        }
            break;

        case 14: // fall-through
        case 15: {
            playTrack(idx);
        }
            break;

        // Pause only when this row is the service's current track in a matching list.
        case 16: {
            if (audioService != null && playlist != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                boolean playing = playlist.matches(svcPlaylist) && playlist.isCurrentIndex(idx);
                if (playing) {
                    audioService.errorCount = 0;
                    audioService.setResumeEnabled(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            }
        }
            break;

        // Stop follows the same rule as pause: only for the row the service is playing.
        case 17: {
            if (audioService != null && playlist != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                boolean playing = playlist.matches(svcPlaylist) && playlist.isCurrentIndex(idx);
                if (playing) {
                    audioService.errorCount = 0;
                    audioService.setResumeEnabled(false);

                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            }
        }
            break;

        // For the playing row the service seeks to 0 and the cached progress is reset; for any
        // other row only the cached progress is reset, which needs the cache service. Rows are
        // redrawn when either changed.
        case 18: {
            if (audioService != null && playlist != null) {
                boolean changed = false;
                Playlist svcPlaylist = audioService.getPlaylist();
                boolean playing = playlist.matches(svcPlaylist) && playlist.isCurrentIndex(idx);
                if (playing) {
                    audioService.errorCount = 0;
                    audioService.setResumeEnabled(false);
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(idx), 0);
                    }
                    changed = true;
                } else if (cacheService != null) {
                    cacheService.setProgress(playlist.getUri(idx), 0);
                    changed = true;
                }
                if (changed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
            break;

        // Deletes the cached copy, directly through a bound service or through a DELETE intent.
        case 19: {
            if (playlist != null) {
                AudioItem audio = playlist.getItem(idx);
                if (audio != null) {
                    if (cacheService != null) {
                        cacheService.deleteCached(audio.uri);
                        break;
                    }
                    Intent intent = new Intent(
                            "com.lantavel.rihanna.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.lantavel.rihanna.extra.FROM_URI", audio.uri);
                    startService(intent);
                }
            }
        }
            break;

        default:
            return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio556312_activity_title);

        // Local copy of the restored flag; together with wasGettingTrack it picks the max age
        // passed to loadPlaylist.
        boolean showingTrackInfo = false;
        boolean wasGettingTrack = false;

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // With NO_ID the inflated root keeps the id from its own layout, which
            // onToolbarSwatchReady later looks up.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each control that exists is wired to onClick; missing views are skipped.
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
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // recyclerView is assumed present; several methods call getAdapter on it without a null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // content changes don't affect the layout size
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // 0xffffffff marks the value as unset; AppInfo.getAppNameResId supplies it. The share paths
        // pass it to AppInfo.getAppName.
        if (defaultNameRes == 0xffffffff) {
            defaultNameRes = AppInfo.getAppNameResId(this);
        }

        // Restores the track-info state, the title, the spinner request and the expandable flag
        // saved by onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            wasGettingTrack = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no autoplay was asked for.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        pendingAutoPlay = false;

        // While the manager is already loading or expanding no second request is made: its
        // broadcast will deliver the list. Flags are computed only on a fresh start, since a
        // restored bundle already holds them, and the spinner runs only during expansion.
        boolean pendingExpand = Audio556312_PlaylistManager.isLoadingOrExpanding(this);
        if (pendingExpand) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio556312_track_types,
                        R.array.Audio556312_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio556312_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            // An expandable list is loaded from the saved file; if the manager finds none it
            // answers PLAYLIST_NOT_LOADED and the receiver expands it.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio556312_track_types,
                    R.array.Audio556312_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Max age is 0 when recreating with the track info dialog open or its fetch
                // running. Otherwise it is one day.
                loadPlaylist(showingTrackInfo || wasGettingTrack ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                // build the playlist directly from the track resources
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // The same key is used by expandPlaylist and as the asset folder fallback in
                // onPrepareDialog.
                builder.key = "Audio556312/playlist_999119_802633_556312";
                Playlist.PlaylistExpander tracks = builder.addTracks(this,
                        R.array.Audio556312_track_files,
                        R.array.Audio556312_track_titles,
                        R.array.Audio556312_track_descriptions,
                        R.array.Audio556312_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClass = getClass().getName();
                this.playlist = tracks.build();
                refreshPlaylistAdapter();
            }
        }

        // The volume keys then change the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme read the colors from the toolbar theme.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        // The info view is inflated on each creation and kept in trackInfoView for onPrepareDialog
        // and onSaveInstanceState. OK and cancel both clear showingTrackInfo so a recreated screen
        // does not reopen it.
        case 2: {
            trackInfoView = LayoutInflater.from(this)
                    .inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(
                            trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int button) {
                                    showingTrackInfo = false;
                                }
                            })
                    .setOnCancelListener(
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                            });
            return builder.create();
        }

        case 3: {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            // Cancelling stops the running fetch and removes the dialog, so the next showDialog(3)
            // builds and prepares a fresh one; nothing happens when no task is pending.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }
            });
            return dialog;
        }

        default:
            return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            // Share action in action bar
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshItem is kept for the spinner; a spinner requested before the menu existed starts
        // now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels any info fetch so its listener does not act on a destroyed screen; unbinding
        // already happened in onStop.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.refresh:
            // The scroll position and playback state are saved before the list is rebuilt.
            savePlaybackState();
            expandPlaylist();
            handled = true;
            break;

        case R.id.goto_current_track:
            // This entry always answers with the no-current-track toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        case R.id.share: {
            String textToShare = "";
            // First, check to see if we're playing
            if (audioService != null && audioService.hasTrack()) {
                String text = audioService.getNowPlayingText();
                if (text != null && text.length() > 0) {
                    if (!text.equals(getString(R.string.no_track))) {
                        textToShare = getString(R.string.listening_to, text);
                    }
                }
                AudioItem current = audioService.getCurrentItem();
                if (current != null && current.isStream()) {
                    textToShare = textToShare.length() > 0 ? textToShare + " " : textToShare;
                    textToShare += current.uri;
                }
            } else {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem current = playlist.getCurrentItem();
                    textToShare = buildNowPlayingText(current);
                }
            }
            if (textToShare.length() == 0) {
                String appName = AppInfo.getAppName(this, defaultNameRes);
                textToShare = getString(R.string.listening_to, appName);
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, textToShare);
            startActivity(intent);
            handled = true;
            break;
        }

        case R.id.shuffle_mode_on: {
            // handled stays false for both shuffle entries, so the item is also passed to super.
            setShuffleMode(ShuffleMode.SHUFFLE, null);
            break;
        }

        case R.id.shuffle_mode_off: {
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            break;
        }

        case R.id.repeat_mode_off:
            // Repeat entries take effect only with a list present.
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;

        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
            // Stop is reported handled even without a service.
            handled = true;
            break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved on each pause so refreshPlaylistAdapter can restore the scroll position later.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills the info dialog: the title is always shown, falling back to a placeholder, while
        // artist, album, year, trackInfoShoutcast and description each show heading, line and text
        // only when non-empty.
        if (id == 2) {
            // Nothing is filled once the dialog was dismissed or before its view exists.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                String value = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                        : getString(R.string.track_has_no_title);

                titleText.setText(value);
            }
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }

            View heading2 = trackInfoView.findViewById(R.id.album_heading);
            View line2 = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading2 != null) {
                    heading2.setVisibility(View.VISIBLE);
                }
                if (line2 != null) {
                    line2.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading2 != null) {
                    heading2.setVisibility(View.GONE);
                }
                if (line2 != null) {
                    line2.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }

            View heading3 = trackInfoView.findViewById(R.id.year_heading);
            View line3 = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading3 != null) {
                    heading3.setVisibility(View.VISIBLE);
                }
                if (line3 != null) {
                    line3.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading3 != null) {
                    heading3.setVisibility(View.GONE);
                }
                if (line3 != null) {
                    line3.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }

            View heading4 = trackInfoView.findViewById(R.id.shoutcast_heading);
            View line4 = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading4 != null) {
                    heading4.setVisibility(View.VISIBLE);
                }
                if (line4 != null) {
                    line4.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (heading4 != null) {
                    heading4.setVisibility(View.GONE);
                }
                if (line4 != null) {
                    line4.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }

            View heading5 = trackInfoView.findViewById(R.id.description_heading);
            View line5 = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) trackInfoView
                    .findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading5 != null) {
                    heading5.setVisibility(View.VISIBLE);
                }
                if (line5 != null) {
                    line5.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    final ScrollView scrollView = (ScrollView) trackInfoView
                            .findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the scroll runs after the new text is laid out; scrolling at
                        // once would be limited by the old content height.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (heading5 != null) {
                    heading5.setVisibility(View.GONE);
                }
                if (line5 != null) {
                    line5.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingItem;
            // With no item to fetch, an empty-result runnable is posted instead.
            if (item == null) {
                if (handler != null) {
                    handler.post(new Audio556312_TrackInfoEmptyRunnable(this));
                }
                return;
            }
            // Stream metadata is fetched only when this uri is not the last one that came back
            // empty. A failed lookup (codes -1 and -3) records the uri in lastBadHtml, so the next
            // request for it shows the dialog at once with empty metadata.
            if (item.type.isLive()) {
                // A live uri fetched fresh starts a Downloader; one matching lastBadHtml, or a
                // null uri, goes straight to the dialog with empty metadata.
                if (isNewBadHtml(item.uri)) {
                    pendingItem = item;
                    pendingTask = new Downloader(new Audio556312_TrackInfoDownloadListener(this, item));
                    ((Downloader) pendingTask).execute(new String[] { item.uri });
                    return;
                } else {
                    showTrackInfoDialog(item, TrackMetadata.empty());
                    return;
                }
            } else {
                pendingItem = item;
                DialogCallback callback = new Audio556312_TrackInfoLoadListener(this, item);
                // Assets are read through an AssetFileDescriptor, any other uri is fetched by
                // FetchInfoTask.
                if (item.isAsset()) {
                    pendingTask = new AssetInfoTask(
                            callback);
                    try {
                        String url = item.uri;
                        // A screen restored while its list still loads has its assets in its own folder.
                        String path = playlist != null ? playlist.folder
                                : "Audio556312/playlist_999119_802633_556312";
                        // Folder "f" and uri "a.mp3" open "f/a.mp3"; a null or empty folder leaves
                        // the uri as is.
                        if (path != null && !"".equals(path)) {
                            url = path + "/" + url;
                        }
                        ((AssetInfoTask) pendingTask).execute(new AssetFileDescriptor[] { getAssets()
                                .openFd(
                                        url) });
                    } catch (IOException e) {
                        // openFd throws when the asset is missing; pending state is cleared and an
                        // error runnable is posted so the dialog is dismissed with a message.
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Audio556312_TrackInfoErrorRunnable(this, item));
                        }
                        return;
                    }
                } else {
                    pendingTask = new FetchInfoTask(callback);
                    ((FetchInfoTask) pendingTask).execute(new String[] { item.uri });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the stored shuffle mode and the one for the stored
        // repeat mode, with repeat off as the default.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                ShuffleMode shuffleMode;
                MenuItem whichShuffle;
                shuffleMode = getShuffleMode();
                whichShuffle = shuffleSubMenu
                        .findItem(shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);
                if (whichShuffle != null) {
                    whichShuffle.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                default:
                    break;
                }
                MenuItem whichRepeat = repeatSubMenu.findItem(id);
                if (whichRepeat != null) {
                    whichRepeat.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Request codes 1 to 3 are the set-as types; the index stored earlier picks the track.
        switch (requestCode) {
        case 1: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        }
        case 2: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        }
        case 3: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        }
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Runs for every code, including those passed to super, so a result always ends the
        // pending request.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are refreshed on return: an EXPANDED status re-runs expansion,
        // SAVED reloads with a one-day max age, any other status leaves the list.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio556312_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll position is read only while the dialog shows; otherwise nothing is
        // written and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bound once per start; the START action carries player type 0.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.lantavel.rihanna.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.lantavel.rihanna.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // bindService returns true when the bind was accepted, before the connection arrives, so a
        // second onStart does not bind again.
        if (!cacheServiceBound) {
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created only when null; onStop unregisters and nulls them, so each start
        // registers exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lantavel.rihanna.broadcast.STATE_CHANGED");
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

        if (ringtoneReceiver == null) {
            // register SetRingtone service receiver
            IntentFilter filter = new IntentFilter("com.lantavel.rihanna.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lantavel.rihanna.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.lantavel.rihanna.Audio556312.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lantavel.rihanna.Audio556312.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lantavel.rihanna.Audio556312.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lantavel.rihanna.Audio556312.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lantavel.rihanna.Audio556312.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Draws the controls at once; before the connection arrives audioService may be null,
        // which shows the idle state.
        refreshPlayerState();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Skipped while the manager is saving or expanding, since expansion saves its own result.
        if (playlistExpandable && !Audio556312_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also covers a bind still waiting for its connection.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheService = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared so lazy lookups find fresh views after a restart; progressUpdater returns early
        // once seekBar is null, ending its repost chain.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
        // onServiceConnected starts it again on the next start while paused.
        stopBlinking();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchTitleColor, int activeTextColor) {
        // -1 means no swatch color; the controls keep their background.
        if (swatchTitleColor != -1) {
            toolbarSwatchColor = swatchTitleColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarTheme(activeTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
    }

    private int displayRotation = -1;

    private View trackInfoView;

    private boolean canWriteSettings() {
        // Before Android M the write-settings permission needs no runtime grant, so true is
        // returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        // The stored name wins, with OFF when unset; the list and service fallbacks apply only
        // when prefs is null. valueOf throws for a stored name outside RepeatMode.
        RepeatMode mode = prefs != null ? RepeatMode.valueOf(
                prefs.getString("REPEAT_MODE", RepeatMode.OFF.name())) : null;
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = RepeatMode.OFF;
        }
        return mode;
    }

    private ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        // Same rule as repeat, under the PLAYLIST_MODE key with SEQUENTIAL as default.
        ShuffleMode mode = prefs != null ? ShuffleMode.valueOf(
                prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name())) : null;
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * The manager loads the file in the background and answers PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED; maxage 0 comes from recreation with track info open.
     */
    private void loadPlaylist(long maxage) {
        // the playlist manager loads the playlist in the background
        Intent loadIntent = new Intent("com.lantavel.rihanna.Audio556312.PlaylistManager.action.LOAD", null, this,
                Audio556312_PlaylistManager.class);
        loadIntent.putExtra("com.lantavel.rihanna.PlaylistManager.extra.FILENAME",
                "Audio556312_playlist.json");
        loadIntent.putExtra("com.lantavel.rihanna.PlaylistManager.extra.MAX_AGE_MILLISECS", maxage);
        startService(loadIntent);
    }

    /**
     * Second step of set-as. Type and index are stored first because the permission result arrives
     * later. Three paths: a rationale dialog, a direct request whose request code is the type, or,
     * when already granted, the set-as call followed by a reset.
     */
    private void requestStorageThenSetAs(int type, int idx) {
        this.permissionRequestCode = type;
        pendingTrackIndex = idx;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // explain why storage access is needed before asking
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read at click time from
                                        // permissionRequestCode, which still holds the type.
                                        ActivityCompat.requestPermissions(
                                                Audio556312.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,},
                                                permissionRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }

                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // request the permission directly
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Permissions are already granted
            switch (type) {
            case 1:
                setAsRingtoneType(idx, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsRingtoneType(idx, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsRingtoneType(idx, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
            }

            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * First step of set-as: asks before opening the system write-settings screen for this package
     * with request code 50; onActivityResult continues from there.
     */
    private void requestWriteSettingsThenSetAs(int type, int idx) {
        this.permissionRequestCode = type;
        this.pendingTrackIndex = idx;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(
                                    android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.lantavel.rihanna"));
                            startActivityForResult(intent, 50);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private SharedPreferences getPrefs() {
        // A fixed file name, unlike getPreferences in savePlaybackState, which is keyed to this
        // activity class.
        return getSharedPreferences("com.lantavel.rihanna.AudioActivity",
                Context.MODE_PRIVATE);
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            // Looked up lazily so the view can be found after the controls stub has inflated.
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.lantavel.rihanna.Audio556312.PlaylistManager.action.SAVE", null, this,
                Audio556312_PlaylistManager.class);
        saveIntent.putExtra("com.lantavel.rihanna.PlaylistManager.extra.FILENAME",
                "Audio556312_playlist.json");
        // The manager saves the list from its static loaded slot, so the slot must be set before
        // the service starts.
        Audio556312_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    private String buildNowPlayingText(AudioItem item) {

        String string = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Title T with artist A and year Y gives "T (A, Y)"; album B alone gives "T (B)".
                // A stream then appends a space and its uri.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                string = item.isStream()
                        ? (title.length() > 0 ? title + " " : title) + item.uri
                        : title;
            } else {
                // Without a title the uri alone is used; with neither, the empty string is
                // wrapped, which the share paths detect.
                if (item.uri != null && item.uri.length() > 0) {
                    string = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, string);
    }

    void showTrackInfoDialog(final AudioItem item,
            final TrackMetadata metadata) {
        // Called by the info listeners when a fetch ends. Pending state is cleared first; the rest
        // runs on the main thread through handler.
        pendingTask = null;
        pendingItem = null;
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public final void run() {
                removeDialog(3);
                // Empty metadata is detected by reference against TrackMetadata.empty(); it leaves
                // the title alone and trackInfoShoutcast blank.
                if (metadata == null || metadata == TrackMetadata.empty()) {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                } else {
                    String eol = System.getProperty("line.separator");
                    // Title T with stream title S gives T, two line separators, then S; an empty
                    // stream title keeps T alone.
                    trackInfoTitle = metadata.getStreamTitle().length() > 0 ? item.title
                            + eol
                            + eol
                            + metadata.getStreamTitle() : item.title;
                    // Status reads online when status is non-zero, followed by current and unique,
                    // peak, max listeners and bitrate, one per line.
                    trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)
                            + eol
                            + getString(R.string.metadata_current_listeners,
                                    metadata.currentListeners,
                                    metadata.uniqueListeners)
                            + eol
                            + getString(R.string.metadata_peak_listeners,
                                    metadata.peakListeners)
                            + eol
                            + getString(R.string.metadata_max_listeners,
                                    metadata.maxListeners)
                            + eol
                            + getString(R.string.metadata_bitrate,
                                    metadata.bitrate);
                }
                // Artist, album and year are always blank here, so onPrepareDialog hides those
                // sections.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
            }
        });
    }

    /**
     * The track-info listeners (Audio556312_TrackInfoLoadListener, Audio556312_TrackInfoErrorRunnable) clear what is pending as showTrackInfoDialog
     * does.
     */
    void clearTrackInfoRequest() {
        pendingTask = null;
        pendingItem = null;
    }

    /**
     * The fields are read into the views by onPrepareDialog(2) when showDialog(2) runs, so nothing
     * is left to refresh here.
     */
    void refreshTrackInfoDialog() {
    }

    /**
     * New track info opens at its top, as in showTrackInfoDialog.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    private boolean isNewBadHtml(String url) {
        // A null uri counts as not new; any other uri differing from lastBadHtml is fetched.
        return url != null && !url.equals(lastBadHtml);
    }

    private boolean cachedFileExists(String fileName) {
        // An empty or null file name, or no bound cache service, counts as missing.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    private void applyToolbarTheme(int color) {
        // -1 reads the primary text color of the toolbar theme; without that attribute
        // activeIconColor keeps its value.
        if (color == -1) {
            int themeRes = ThemeUtils.getAttrResourceId(this,
                    R.attr.toolbar_theme);
            if (themeRes != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.resolveTheme(this, themeRes));
                activeIconColor = color;
            }
        } else {
            activeIconColor = color;
        }
        inactiveIconColor = activeIconColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this,
                R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            // The inactive color is the theme's secondary text color, derived with the active one;
            // without a theme it equals the active color.
            inactiveIconColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.resolveTheme(this, toolbarTheme), activeIconColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(activeIconColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeIconColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeIconColor);
        }
    }

    private void setAsRingtoneType(int idx, int type) {
        String state = Environment.getExternalStorageState();
        // Setting needs mounted external storage; live streams are refused, and so is a ringtone
        // on a device without a phone, with toasts naming the type.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(idx) ?
                        playlist.getItem(idx) : null;
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(
                                        this,
                                        getString(R.string.unable_to_set_live_stream,
                                                getRingtoneTypeName(type)),
                                        Toast.LENGTH_LONG)
                                .show();
                    } else if (!hasPhone()
                            && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService receives the item, the list folder and the
                        // RingtoneManager type.
                        Intent service = new Intent(this, SetRingtoneService.class);
                        service.putExtra("com.lantavel.rihanna.SetRingtoneService.AUDIO_ITEM", item);
                        service.putExtra("com.lantavel.rihanna.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        service.putExtra("com.lantavel.rihanna.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(service);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String description = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type));
            Toast.makeText(this,
                    description,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the RingtoneManager ringtone, notification and alarm types are valid; anything else
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int strId;
        switch (type) {
        case RingtoneManager.TYPE_ALARM:
            strId = R.string.alarm_sound;
            break;

        case RingtoneManager.TYPE_RINGTONE:
            strId = R.string.ringtone;
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            strId = R.string.notification_sound;
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(strId);
    }

    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener buttonClickHandler, DialogInterface.OnCancelListener cancelHandler) {

        // One handler serves both buttons and tells them apart by the which argument; the cancel
        // listener covers back and outside touches.
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonClickHandler)
                .setNegativeButton(android.R.string.cancel, buttonClickHandler)
                .setOnCancelListener(cancelHandler);

        AlertDialog dlg = builder.create();
        dlg.show();
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // One Toast is reused so rapid toggles replace its text instead of queueing several.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setRepeatMode(RepeatMode mode, String toastMessage) {
        // The mode goes to service, list, icon and prefs; commit writes synchronously before a
        // toast shows.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void updateRepeatIcon(RepeatMode mode) {
        ImageView v = (ImageView) findViewById(R.id.indicator_repeat);
        if (v != null) {
            // Repeat-all and repeat-one use the active tint with different icons; OFF shows the
            // plain icon in the inactive tint.
            switch (mode) {
            case ALL_TRACKS:
                v.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                v.setColorFilter(ThemeUtils.getAttrColor(this,
                        R.attr.colorPrimary));
                v.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                v.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                v.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                v.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                v.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private void setShuffleMode(ShuffleMode mode, String toastMessage) {
        // The shown list is reshuffled every time SHUFFLE is chosen.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        Playlist shuffleList = audioService != null
                ? audioService.getPlaylist() : null;
        if (shuffleList != null) {
            shuffleList.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when its order differs from the shown one
                // or no list is shown, so a list the two share is not shuffled twice.
                boolean playlistChanged = playlist != null
                        ? !shuffleList.hasSameOrder(playlist)
                        : true;
                if (playlistChanged) {
                    // generate a new shuffle list
                    shuffleList.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void updateShuffleIcon(ShuffleMode mode) {
        ImageButton v = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (v != null) {
            // SHUFFLE keeps the current drawable and only changes its tint.
            switch (mode) {
            case SEQUENTIAL:
                v.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_shuffle_black_24dp));
                v.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                v.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                v.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_shuffle_black_24dp));
                v.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    private void savePlaybackState() {
        int firstVisible = RecyclerView.NO_POSITION;
        if (layoutManager != null) {
            // Saves the first fully visible row, with -1 stored as 0, plus the list's playback
            // state and current index; nothing is saved without a layout manager.
            firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean show) {
        // Pause shows only when playing is asked for and the service plays this list; exactly one
        // of the two buttons is visible.
        boolean enabled = show && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (enabled) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (enabled) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.lantavel.rihanna.Audio556312.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio556312_PlaylistManager.class);
        // The manager's slot is seeded with a list carrying the key, modes and owner before
        // expansion starts; the resource ids say which arrays to read, and SAVE_AFTER_EXPANDING
        // makes it save when done.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio556312/playlist_999119_802633_556312";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
        Audio556312_PlaylistManager.setLoadedPlaylist(builder.build());
        expandIntent.putExtra("com.lantavel.rihanna.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio556312_track_files);
        expandIntent.putExtra("com.lantavel.rihanna.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio556312_track_titles);
        expandIntent.putExtra("com.lantavel.rihanna.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio556312_track_descriptions);
        expandIntent.putExtra("com.lantavel.rihanna.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio556312_track_types);
        expandIntent.putExtra("com.lantavel.rihanna.PlaylistManager.extra.FILENAME",
                "Audio556312_playlist.json");
        expandIntent.putExtra("com.lantavel.rihanna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // Stopped by PLAYLIST_EXPANDED or ERROR_EXPANDING in PlaylistManagerReceiver.
        startRefreshAnimation();
    }

    private void startRefreshAnimation() {
        // Without a menu yet, progressPending defers the spinner to onCreateOptionsMenu.
        boolean pending = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        }
        progressPending = pending;
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    private void mergeWithServicePlaylist(Playlist newPlaylist) {
        // Hands the new list to the service while keeping its current track. A service list that
        // differs from the shown one and does not match the new one is left alone, and the method
        // returns without handing over.
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.prepare();
                if (!svcPlaylist.isIdentical(playlist)) {
                    if (!svcPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // keep the service's current track selected in the new playlist
                    int prev = svcPlaylist.getCurrentIndex();
                    // The service's index is kept only while it still points at its current item;
                    // otherwise that item is looked up in the new list, then by uri. If the
                    // service index 4 no longer holds its item and the item sits at 2 in the new
                    // list, index 2 is selected.
                    if (prev == -1
                            || !AudioItem.areSame(svcPlaylist.getItem(prev),
                                    audioService.getCurrentItem())) {
                        AudioItem prevItem = audioService.getCurrentItem();
                        if (prevItem != null) {
                            prev = newPlaylist.indexOf(prevItem);
                            if (prev == -1) {
                                prev = newPlaylist.indexOfUri(prevItem.uri);
                            }
                        } else {
                            prev = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(prev)) {
                        newPlaylist.setCurrentIndex(prev);
                    }
                }
                // The new list takes the service's playback state so rows draw it right.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once and later only given the new list.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio556312);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // restore last list position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Restores the first visible row saved by savePlaybackState, 0 when none was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            boolean startPlayback = false;
            if (autoPlayTrack >= 0) {
                boolean playing = playlist.matches(audioService.getPlaylist());
                // Autoplay starts only when the service is stopped, or paused on another list, so
                // a playing service is never interrupted. autoPlayTrack is cleared whether or not
                // it played.
                startPlayback = audioService.isStopped()
                        || (audioService.isPaused() && !playing);
                if (startPlayback) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                boolean playing = playlist.matches(audioService.getPlaylist());
                startPlayback = audioService.isStopped()
                        || (audioService.isPaused() && !playing);
                if (startPlayback) {
                    playTrack(0);
                }
            } else {
                // Nothing was requested, so pendingAutoPlay is left as is.
                return;
            }

            pendingAutoPlay = false;
        }
    }

    private void playTrack(int idx) {
        if (playlist != null) {
            playlist.setCurrentIndex(idx);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // The item comes from the adapter, which holds the list; a null item or adapter means
        // nothing plays.
        AudioItem item = adapter != null ? (AudioItem) ((PlaylistAdapter) adapter).getItem(
                idx) : null;
        if (item == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setResumeEnabled(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            playIntent.putExtra("com.lantavel.rihanna.extra.TRACK_INDEX", idx);
            startService(playIntent);

            // Cleared so the next setTrackTitle looks the view up again.
            titleView = null;
            // A service that is not bound yet is bound with the same play intent; a bound one is
            // read for state at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerState();
            }
        }
    }

    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private boolean hasPhone() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A null TelephonyManager is treated as having a phone.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void stopBlinking() {
        // Needs the time label, which setCurrentTime looks up lazily; before that nothing is
        // stopped.
        if (blinker == null || currentTimeView == null) {
            return;
        }
        blinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    private void refreshPlayerState() {
        // Looked up on every call, since onStop clears it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        // With no service, or one playing another list, the controls show the idle state.
        if (audioService == null || !isCurrentPlaylistPlaying()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());

            // The title is replaced only when no title view or text exists yet or the placeholder
            // shows, so an error message already set stays.
            if (titleView == null || statusText == null ||
                    statusText != null && statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            String currentTimeText = "";
            int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                currentTimeText = TimeFormatter.format(position);
            } else {
                seekBar.setProgress(0);
                currentTimeText = "0:00";
            }
            setCurrentTime(currentTimeText);
            int durationMs = audioService.getDuration();
            // A duration of -1 is shown as 0:00.
            String duration = durationMs != -1 ? TimeFormatter.format(durationMs) : "0:00";
            setTotalTime(duration);

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {
                // Only user drags seek, and only while the service plays this list; the label
                // follows the drag either way.
                if (!fromUser || audioService == null) {
                    return;
                }
                if (isCurrentPlaylistPlaying()) {
                    audioService.seekTo(progress);
                }
                setCurrentTime(TimeFormatter.format(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

        });

        updatePlayPauseButtons(audioService.isPlaying());
    }

    private boolean isCurrentPlaylistPlaying() {
        // True whenever the service's list matches the shown one, whatever the playback state,
        // including paused or stopped.
        return audioService != null && playlist != null
                ? playlist.matches(audioService.getPlaylist())
                : false;
    }
}
