/*
 * Runs an audio playlist screen: a RecyclerView of tracks, a control bar with play, pause, seek,
 * shuffle and repeat, and per-track context actions for ringtones, sharing, downloads and track
 * info. Playback goes to AudioService and cached downloads to AudioCacheService, both bound in
 * onStart and unbound in onStop, while three local broadcast receivers registered in the same pair
 * keep the controls in step. The Playlist is either built at once from resource arrays or loaded
 * and expanded by Audio556323_PlaylistManager, whose broadcasts replace the field and pass it to
 * the service through syncServicePlaylist. Shuffle and repeat modes persist in a shared
 * preferences file.
 */
package com.lantavel.rihanna;

import android.Manifest;
import android.app.Activity;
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

public class Audio556323
    extends AndromoActivity
    implements
            View.OnClickListener,
            PlaylistAdapter.ItemClickListener,
            PlaylistAdapter.ItemContextListener
{
    /**
     * Name of the shared preferences file returned by getPrefs, which holds the shuffle and repeat
     * modes; the list position and playback state go to getPreferences instead, the activity's own
     * private file.
     */
    private static final String PREFS_CLASS_NAME = "com.lantavel.rihanna.AudioActivity";
    /**
     * Used as the playlist key when building playlists, and by onPrepareDialog as the asset folder
     * when no playlist has been loaded yet.
     */
    private static final String PLAYLIST_KEY = "Audio556323/playlist_999119_802633_556323";

    /**
     * Keys in the getPrefs file. The values are enum names written by setShuffleMode and
     * setRepeatMode and parsed back with valueOf, so renaming an enum constant would make valueOf
     * throw on a previously stored value.
     */
    private static final String MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_KEY = "REPEAT_MODE";

    /**
     * Adapter position of the first fully visible row, written by savePlaybackState and used by
     * refreshAdapter to scroll back to the same place; 0 when nothing was stored.
     */
    private static final String INDEX_KEY = "listIndex";

    /**
     * Written by savePlaybackState next to the list position, and only when a playlist exists: the
     * playlist's current index and the name of its playback state.
     */
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    private static final String PLAYER_STATE_KEY = "playerState";

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate, which restores these values into the
     * fields of the same names when the activity is recreated.
     */
    private static final String SAVED_LAST_BAD_HTML = "LastBad7Html";

    private static final String SAVED_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SAVED_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SAVED_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVED_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVED_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVED_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVED_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVED_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVED_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    private static final String SAVED_NEED_REFRESH = "NeedRefreshAction";
    private static final String SAVED_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String SAVED_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

    private static final String SAVED_STATUS_TEXT = "StatusText";

    /**
     * Managed dialog ids: onCreateDialog builds each dialog once, and onPrepareDialog refills it
     * every time showDialog is called with the id.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Group id of the track info context item. Groups 1 to 4 and 11 to 19 select the other actions
     * in onContextItemSelected, so this value has to stay outside those numbers.
     */
    private static final int TRACK_INFO_CONTEXT_MENU_CATEGORY = 6;

    private static boolean sEnabled = true;
    /**
     * Shared by every instance of the screen; isParentReachable asks it whether the parent screen
     * can be navigated to.
     */
    private static ParentHelper parentHelper = new ParentHelper();

    /**
     * Root of the track info dialog's layout, inflated in onCreateDialog; onPrepareDialog fills
     * its text views and onSaveInstanceState reads the scroll offset of its ScrollView.
     */
    private View trackInfoView;

    /**
     * Content of the track info dialog. showTrackInfo sets these, onPrepareDialog copies them into
     * the views, and they travel through the saved bundle so a dialog open during recreation shows
     * the same data and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. Non-null means the progress dialog is waiting for a
     * result; it is saved as a parcelable so onCreate can tell that a fetch was cut off by
     * recreation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch, kept so that cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of a live stream whose info page failed to load, compared by isNewHtml so that URL is
     * not downloaded again; volatile makes a write from another thread visible to the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resource arrays need expansion by the playlist manager; it chooses the
     * load, expand and save paths in onCreate, onRestart and onStop, and whether the refresh menu
     * item appears.
     */
    private boolean playlistExpandable;
    protected RecyclerView list;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 until onCreate resolves the app name resource id; the app name is the fallback text when
     * there is nothing else to share.
     */
    int defaultNameRes = -1;
    private int toolbarColor;
    /**
     * Ringtone type (1 ringtone, 2 notification, 3 alarm) and playlist position kept while
     * permission dialogs or the system settings screen are open. -1 in both means no request is
     * pending, and every outcome of the permission flow resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Reused by showToast, which changes its text and shows it again instead of creating a new
     * Toast for each message.
     */
    private Toast toast = null;
    private int accentColor = -536870913;
    private int iconColor = -536870913;
    /**
     * serviceBound turns true in onServiceConnected and serviceBinding is set just before
     * bindService. onStart binds only when both are false, and onStop unbinds when either is true,
     * so a bind still in flight is released too.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Gate which context menu entries onCreateItemContextMenu adds and which onContextItemSelected
     * acts on; all start enabled.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private AudioService audioService;

    /**
     * Chooses in onCreateOptionsMenu between showing share as an always-visible action icon and
     * removing the share item.
     */
    private boolean shareActionEnabled = true;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Refresh menu item whose action view shows progress. It stays null until the menu exists, and
     * is set back to null when the playlist needs no refresh item.
     */
    private MenuItem refreshItem;
    /**
     * progressWhenReady records a refresh animation requested before the menu existed; needRefresh
     * decides whether the refresh item is kept. Both are saved across recreation.
     */
    private boolean progressWhenReady;
    private boolean needRefresh;
    /**
     * True while the track info dialog is open; both dialog buttons clear it, and onPrepareDialog
     * refuses to fill the dialog without it.
     */
    boolean showingTrackInfo;
    private boolean blinkVisible = false;
    /**
     * Created with the looper of the thread that builds the activity, the UI thread, so runnables
     * posted to it touch views and dialogs there.
     */
    private final Handler handler = new Handler();
    private Playlist playlist;
    private AudioCacheApi cacheApi;
    private AudioCacheService cacheService;
    private PlaylistSyncTask cacheTask;
    private boolean cacheBound;
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, -1 when absent; refreshAdapter or the
     * player connection plays it once and then resets it to -1.
     */
    private int autoPlayTrack = -1;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * On connection the cache service is switched to the shared cache file, the per-screen file is
     * requested to be merged into it, and PlaylistSyncTask starts. cacheService must be set before
     * execute, because the task reads it from its background thread.
     */
    private ServiceConnection cacheConnection =
            new ServiceConnection() {

                @Override
                public final void onServiceConnected(ComponentName className,
                                                     IBinder service)
                {
                    ServiceBinder binder = (ServiceBinder)service;
                    cacheService = (AudioCacheService)binder.serviceRef.get();
                    cacheBound = true;
                    cacheService.switchTo("audio_cache.dat");
                    cacheService.requestMergeAndDelete("Audio556323_cache.dat");
                    cacheTask = new PlaylistSyncTask();
                    cacheTask.activity = Audio556323.this;
                    cacheTask.execute();
                }

                @Override
                public final void onServiceDisconnected(ComponentName className) {
                    // Clearing cacheBound lets the next onStart bind the cache service again.
                    cacheBound = false;
                    cacheApi = null;
                }
            };

    private boolean pendingPlay;
    /**
     * Set while the activity retains state for a configuration change, and cleared in onPause.
     */
    private boolean configChanging;

    /**
     * Request code 50 comes from requestWriteSettingsPermission, which opens the system
     * write-settings screen. The grant is rechecked with canWriteSettings rather than taken from
     * resultCode; if allowed and a ringtone request is still pending, it goes on to the storage
     * permission step, otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data)
    {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1
                    && pendingPosition != -1)
                {
                    checkStoragePermissionAndSet(pendingRequestCode, pendingPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Each control dispatches on its view id; a view the switch does not list does nothing.
        if (v != null) {
            switch (v.getId()) {
                case R.id.play: {
                    // The screen's playlist is handed to the service before the play intent so
                    // that playback uses these tracks, starting from the playlist's current index,
                    // or 0 without a playlist. The error count goes back to 0 for a fresh attempt.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                        Intent playIntent =
                                new Intent(audioService.getPlayAction(), null,
                                        this, audioService.getClass());
                        playIntent.
                                putExtra("com.lantavel.rihanna.extra.TRACK_INDEX",
                                        playlist != null
                                                ? playlist.getCurrentIndex()
                                                : 0);
                        playIntent.putExtra("com.lantavel.rihanna.extra.PLAYER_TYPE", 0);
                        startService(playIntent);
                    }
                    break;
                }
                case R.id.pause: {
                    if (audioService != null) {
                        Intent pauseIntent =
                                new Intent(audioService.getPauseAction(), null,
                                        this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        Intent intent =
                                new Intent(audioService.getStopAction(), null,
                                        this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case R.id.prev: {
                    // When the service is playing this playlist it moves to the track itself;
                    // otherwise only the local selection moves, the rows are redrawn, and nothing
                    // starts playing. Without a playlist a toast explains why nothing happened.
                    if (isPlayingThisPlaylist()) {
                        Intent intent =
                                new Intent(audioService.getPreviousAction(), null,
                                        this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = list.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.next: {
                    if (isPlayingThisPlaylist()) {
                        Intent intent =
                                new Intent(audioService.getNextAction(), null,
                                        this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = list.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.indicator_shuffle: {
                    // Toggles between the two shuffle modes, with a toast naming the new state.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                case R.id.indicator_repeat: {
                    // Each tap advances repeat from OFF to ONE_TRACK to ALL_TRACKS and back to
                    // OFF, with a toast naming the new mode.
                    Playlist.RepeatMode mode = getRepeatMode();
                    switch (mode) {
                        case OFF: {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK: {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        }
                        case ALL_TRACKS: {
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                        }
                    }
                    break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Items added in onCreateItemContextMenu carry the playlist position as their item id and
        // the action as their group id.
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }
        // The group id selects the action; onCreateItemContextMenu assigns the groups 1 to 4 and
        // the track info group.
        int category = menuItem.getGroupId();
        if (category == TRACK_INFO_CONTEXT_MENU_CATEGORY) {
            // Only shows the progress dialog; onPrepareDialog then starts the fetch for
            // pendingTrackInfoItem.
            if (playlist != null) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    pendingTrackInfoItem = item;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        switch (category) {
            // Setting a sound needs two grants: system write-settings first, then storage. Without
            // the first, the request is parked in pendingRequestCode and pendingPosition and
            // resumed from onActivityResult once the user returns from the settings screen.
            case 1: {
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                    return true;
                }
                break;
            }
            case 2: {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                    return true;
                }
                break;
            }
            case 3: {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                    return true;
                }
                break;
            }
            case 4: {
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            // nowPlayingText returns listening_to with an empty argument when the
                            // item has neither a title nor a URI; that case is replaced with the
                            // app name so the shared text always names something.
                            String text = nowPlayingText(item);
                            if (text.equals(getString(R.string.listening_to, ""))) {
                                text = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, defaultNameRes));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            }
            // Download then play: a PLAY intent for this position and playlist is wrapped in a
            // PendingIntent and handed to the cache service, which can fire it once the file is
            // cached. Live streams and non-downloadable items fall through and still report the
            // item as handled.
            case 11: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLive()) {
                        // Fresh request codes from IdGenerator keep each PendingIntent distinct,
                        // since the system hands back an existing PendingIntent when request code
                        // and intent match an earlier one.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.lantavel.rihanna.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.lantavel.rihanna.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.lantavel.rihanna.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.lantavel.rihanna.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.lantavel.rihanna.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio556323_PlaylistManager.getPrefsPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.lantavel.rihanna.extra.TITLE", title);
                        }
                        // A load request for this screen's playlist file travels with the play
                        // intent as a second PendingIntent, together with the manager's preference
                        // prefix and the playlist id.
                        Intent loadIntent = Audio556323_PlaylistManager.createLoadIntent(this,
                                "Audio556323_playlist.json");
                        playIntent.putExtra("com.lantavel.rihanna.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // goes out as a DOWNLOAD intent carrying the URI, autoplay flag and
                            // play PendingIntent, which starts the service.
                            if (cacheService != null) {
                                cacheService.startDownload(item.uri, false, true, service);
                            } else {
                                Intent downloadIntent = new Intent("com.lantavel.rihanna.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.lantavel.rihanna.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.lantavel.rihanna.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.lantavel.rihanna.extra.AUTOPLAY_INTENT", service);
                                startService(downloadIntent);
                            }
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            }
            // Download only, with autoplay off; the same direct call or intent fallback as the
            // previous action.
            case 12: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLive()) {
                        if (cacheService != null) {
                            cacheService.download(item.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.lantavel.rihanna.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.lantavel.rihanna.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.lantavel.rihanna.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            }
            // Cancelling needs a bound cache service; without it the case falls through and still
            // reports handled.
            case 13: {
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                break;
            }
            case 14:
            case 15: {
                playTrack(position);
                return true;
            }
            // Pause and stop act only when the chosen row is the current track of the playlist the
            // service is playing; any other row falls through. Resume is disabled and the error
            // count reset before the intent goes out.
            case 16: {
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position))
                {
                    audioService.errorCount = 0;
                    audioService.setResumeEnabled(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position))
                {
                    audioService.errorCount = 0;
                    audioService.setResumeEnabled(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                    return true;
                }
                break;
            }
            // Restart from the beginning: the current track is seeked to 0, and for any track the
            // cache's saved progress for its URI is zeroed when the cache service is bound. The
            // rows are redrawn so progress indicators reset.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position))
                    {
                        audioService.errorCount = 0;
                        audioService.setResumeEnabled(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = list.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            // Deletes the cached copy, directly through the bound cache service or through a
            // DELETE intent when it is not bound.
            case 19: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(item.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.lantavel.rihanna.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.lantavel.rihanna.extra.FROM_URI", item.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        // Known categories whose conditions fail end here and still count as handled.
        return true;
    }

    /**
     * Inflates the controls before looking up their buttons, restores dialog and refresh state
     * from the bundle, then obtains the playlist: synchronously from resource arrays, or by asking
     * the playlist manager to load or expand it, whose result arrives by broadcast once onStart
     * has registered the receiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio556323_activity_title);

        // The control bar sits in a ViewStub and must be inflated before findViewById can find its
        // buttons; NO_ID keeps the id the inflated layout's root already carries.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // The layout has to contain the recycler, since it is used without a null check. Fixed
        // size tells RecyclerView its own size does not depend on the adapter's contents.
        list = (RecyclerView)findViewById(R.id.recycler);
        list.setHasFixedSize(true);

        layoutManager = new android.support.v7.widget.LinearLayoutManager(this);
        list.setLayoutManager(layoutManager);

        // The app name resource is resolved only once per instance.
        if (defaultNameRes == -1) {
            defaultNameRes = AppInfo.getAppNameResId(this);
        }

        // wasGettingTrackInfo remembers that a track info fetch was cut off by recreation; it
        // shortens the playlist load age below.
        boolean wasGettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean
                    (SAVED_SHOWING_TRACK_INFO);
            // lastBadHtml is restored so a stream URL that already failed is still skipped after
            // recreation.
            lastBadHtml = savedInstanceState.getString(SAVED_LAST_BAD_HTML);
            pendingTrackInfoItem =
                    savedInstanceState.
                        getParcelable(SAVED_GETTING_TRACK_INFO);

            if (pendingTrackInfoItem != null) {
                wasGettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.
                    getString(SAVED_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.
                    getString(SAVED_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.
                    getString(SAVED_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.
                    getString(SAVED_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.
                    getString(SAVED_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.
                    getString(SAVED_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.
                    getInt(SAVED_TRACK_INFO_SCROLL_Y, 0);
            // The title row text is reapplied at once, so it survives recreation even before the
            // service reconnects.
            statusText = savedInstanceState.getString(SAVED_STATUS_TEXT);

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady =
                    savedInstanceState.getBoolean
                        (SAVED_START_PROGRESS_WHEN_READY);

            needRefresh =
                    savedInstanceState.getBoolean
                        (SAVED_NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean
                    (SAVED_PLAYLIST_EXPANDABLE);
        }

        // -1 means no track should start automatically.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        pendingPlay = false;

        // While the manager is already loading or expanding, no new request is made here; its
        // broadcast will deliver the playlist to PlaylistManagerReceiver.
        if (!Audio556323_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio556323_track_types,
                            R.array.Audio556323_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // The maximum age for the saved playlist file is one day. It
                // drops to 0 while a track info dialog is shown, or was being fetched when the
                // state was saved.
                loadPlaylist(!showingTrackInfo && !wasGettingTrackInfo
                        ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A non-expandable playlist is built here from the four parallel resource arrays
                // with the stored shuffle and repeat modes, and shown immediately without the
                // manager.
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.key = PLAYLIST_KEY;
                expander = expander.addTracks(this,
                        R.array.Audio556323_track_files,
                        R.array.Audio556323_track_titles,
                        R.array.Audio556323_track_descriptions,
                        R.array.Audio556323_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClass = this.getClass().getName();
                playlist = expander.build();

                refreshAdapter();
            }
        } else {
            // On a fresh start while the manager is busy, the expandable flags are computed here,
            // because a restored bundle already carries them.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable =
                        Playlist.isExpandable
                                (this,
                                R.array.Audio556323_track_types,
                                R.array.Audio556323_track_files);
            }

            // The spinner follows an expansion that is already running.
            if (Audio556323_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes the accent come from the toolbar theme until onToolbarSwatchReady supplies a
        // colour.
        applyThemeColors(-1);
    }

    /**
     * Builds each managed dialog once; the content is filled in onPrepareDialog on every
     * showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO : {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(
                        ) {
                            @Override
                            public final void onClick(DialogInterface dialog,
                                                      int id)
                            {
                                // Clearing the flag marks the dialog closed, so onPrepareDialog
                                // and the saved state no longer treat it as open.
                                showingTrackInfo = false;
                            }
                        }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }
                        )
                        .create();
            }
            case DIALOG_GETTING_TRACK_INFO : {
                ProgressDialog progressDialog =
                        new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch, drops the pending item and
                // removes the dialog, so the next showDialog builds a fresh one instead of reusing
                // the cached instance.
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener(){
                            @Override
                            public final void onCancel(
                                    DialogInterface dialog
                            ){
                                if(trackInfoTask!=null){
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        }
                );
                return progressDialog;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Share is forced into the action bar with its icon. The refresh item is kept only when
     * needRefresh is set, and an animation requested earlier through progressWhenReady starts now
     * that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu,
                menu);
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction
                        (MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction
                            (MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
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
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running track info fetch and drops the pending item and the service reference
     * before the activity goes away.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Items not handled here go to the superclass; the shuffle items always do, after their mode
     * has been applied.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        String trackTitle = null;
        AudioItem currentItem;

        String textToShare;

        switch (item.getItemId()) {
            case R.id.share: {
                textToShare = "";

                // Share text comes from the service while it holds a track, else from the local
                // playlist's current item, else the app name. For example, now playing text Song
                // on a stream item gives listening_to(Song), a space, then the stream's URI.
                if (audioService != null
                        && audioService.hasTrack())
                {
                    trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null
                            && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track)))
                    {
                        textToShare =
                                getString(R.string.listening_to,
                                        trackTitle);
                    }

                    currentItem = audioService.getCurrentItem();
                    if (currentItem != null
                            && currentItem.isStream())
                    {
                        if (textToShare.length() > 0)
                            textToShare += " ";
                        textToShare += currentItem.uri;
                    }
                } else if (playlist != null
                        && playlist.getCurrentIndex() != -1)
                {
                    textToShare =
                            nowPlayingText(playlist.getCurrentItem());
                }

                if (textToShare.length() == 0) {
                    textToShare =
                            getString(R.string.listening_to,
                                    AppInfo.getAppName(Audio556323.this, defaultNameRes));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent =
                            new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // Saves the scroll position and playback state first, then rebuilds the playlist
            // through the manager; the spinner runs until PLAYLIST_EXPANDED or an expansion error
            // arrives.
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
            if (handled)
                return true;
            return false;
        }
        return true;
    }

    /**
     * Persists scroll position and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        configChanging = false;
    }

    /**
     * Starts the fetch that suits pendingTrackInfoItem each time the progress dialog is shown, and
     * fills the track info dialog from the trackInfo fields each time it is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem item = pendingTrackInfoItem;
                if (item != null) {
                    // Live streams fetch their info page with Downloader, unless the URL already
                    // failed once, in which case the info dialog opens at once with empty
                    // metadata.
                    if (item.type.isLive()) {
                        if (isNewHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            Downloader task = new Downloader(new Audio556323_TrackInfoDownloadListener(this, item));
                            trackInfoTask = task;
                            task.execute(new String[] { item.uri });
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                        return;
                    }
                    pendingTrackInfoItem = item;
                    DialogCallback infoListener = new Audio556323_TrackInfoLoadListener(this, item);
                    // Assets are opened through AssetManager.openFd, resolved under the playlist
                    // folder. For example, folder "music" and uri "a.mp3" give "music/a.mp3".
                    // openFd throws for assets stored compressed.
                    if (item.isAsset()) {
                        // Asset tracks read their metadata from a file descriptor. If opening
                        // fails, the request is cleared and the error runnable is posted, so the
                        // dialog change happens after this method has returned.
                        AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                        trackInfoTask = assetTask;
                        try {
                            String basePath = item.uri;
                            // A screen restored while its list still loads has its assets in its own folder.
                            String folder = playlist != null ? playlist.folder : PLAYLIST_KEY;
                            if (folder != null && !"".equals(folder)) {
                                basePath = folder + "/" + basePath;
                            }
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(basePath) });
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio556323_TrackInfoErrorRunnable(this, item));
                            }
                        }
                        return;
                    }
                    // Any other track has its info fetched from its URI in the background.
                    FetchInfoTask remoteTask = new FetchInfoTask(infoListener);
                    trackInfoTask = remoteTask;
                    remoteTask.execute(new String[] { item.uri });
                    return;
                }
                // With no pending item, as after a restore where no fetch was saved, the empty
                // runnable is posted instead.
                if (handler != null) {
                    handler.post(new Audio556323_TrackInfoEmptyRunnable(this));
                }
                break;
            }
            case DIALOG_TRACK_INFO: {
                // Without the flag or the inflated view there is nothing to fill.
                if (!showingTrackInfo
                        || trackInfoView == null)
                {
                    return;
                }
                TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // A null or empty title shows the track_has_no_title text instead.
                    String title =
                            trackInfoTitle != null
                                    && trackInfoTitle.length() > 0
                                    ? trackInfoTitle
                                    : getString(R.string.track_has_no_title);
                    titleTextView.setText(title);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each optional section, artist, album, year, shoutcast and description, shows its
                // heading, divider and text only when its value is non-empty and hides all three
                // otherwise, so a dialog reused for another track loses rows left over from the
                // previous one.
                if (trackInfoArtist != null
                        && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null
                        && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null
                        && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null
                        && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null
                        && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after layout, when the ScrollView knows
                        // its content height. trackInfoScrollY is 0 for new info and the saved
                        // offset after recreation.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            }
                            );
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
                break;
            }
        }
    }

    /**
     * Checks the submenu item that matches the current shuffle and repeat modes each time the menu
     * opens; any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.ShuffleMode shuffleMode;
        MenuItem item;
        SubMenu subMenu;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                shuffleMode = getShuffleMode();
                int which;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    which = R.id.shuffle_mode_off;
                } else {
                    which = R.id.shuffle_mode_on;
                }
                item = subMenu.findItem(which);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int which = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK: {
                        which = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        which = R.id.repeat_mode_all;
                        break;
                    }
                }
                item = subMenu.findItem(which);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the ringtone types that checkStoragePermissionAndSet used as codes,
     * so a grant resumes setRingtone for pendingPosition. The pending request is cleared whatever
     * the result, and after any other code as well.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * After a stop, an expandable playlist is refreshed according to the manager's recorded
     * status: expanded again when it was expanded, reloaded from the file when it was saved; any
     * other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio556323_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // The same one-day maximum age as in onCreate.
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

    /**
     * Flags a configuration change in progress; onPause resets it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The pending item is written only when present, so a missing key on restore means no fetch
     * was running. The scroll offset is read from the live ScrollView only while the dialog shows;
     * otherwise the key is absent and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable(SAVED_GETTING_TRACK_INFO,
                    pendingTrackInfoItem);
        }
        outState.putString(SAVED_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SAVED_SHOWING_TRACK_INFO,
                showingTrackInfo);
        if (showingTrackInfo
                && trackInfoView != null)
        {
            View scrollView = trackInfoView.
                    findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(SAVED_TRACK_INFO_SCROLL_Y,
                        trackInfoScrollY);
            }
        }
        outState.putString(SAVED_TRACK_INFO_TITLE,
                trackInfoTitle);
        outState.putString(SAVED_TRACK_INFO_ALBUM,
                trackInfoAlbum);
        outState.putString(SAVED_TRACK_INFO_ARTIST,
                trackInfoArtist);
        outState.putString(SAVED_TRACK_INFO_YEAR,
                trackInfoYear);
        outState.putString(SAVED_TRACK_INFO_SHOUTCAST,
                trackInfoShoutcast);
        outState.putString(SAVED_TRACK_INFO_DESCRIPTION,
                trackInfoDescription);
        outState.putBoolean(SAVED_START_PROGRESS_WHEN_READY,
                progressWhenReady);
        outState.putBoolean(SAVED_NEED_REFRESH,
                needRefresh);
        outState.putBoolean(SAVED_PLAYLIST_EXPANDABLE,
                playlistExpandable);
        outState.putString(SAVED_STATUS_TEXT, statusText);
    }

    /**
     * Binds the player and cache services, registers the three local receivers once each, and
     * redraws the controls. Every step is guarded, so a repeated onStart does not bind or register
     * twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType =
                PodcastPreferences.getPlayerType(this);

        if (!serviceBound
                && !serviceBinding
        ) {
            // serviceBinding is set before bindService so a second onStart that comes before the
            // connection does not bind again.
            serviceBinding = true;
            Intent intent =
                    new Intent(
                            "com.lantavel.rihanna.audio.action.START", null, this,
                            AudioService.class
                    );
            intent.putExtra("com.lantavel.rihanna.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes bindService's return value, which is true once the bind request is
            // accepted, before the connection itself arrives.
            cacheBound = bindService(new Intent(this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter audioFilter =
                    new IntentFilter(
                            "com.lantavel.rihanna.broadcast.STATE_CHANGED"
                    );
            audioFilter.addAction("com.lantavel.rihanna.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.lantavel.rihanna.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.lantavel.rihanna.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.lantavel.rihanna.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver,
                        audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.lantavel.rihanna.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lantavel.rihanna.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver,
                        filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.lantavel.rihanna.Audio556323.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lantavel.rihanna.Audio556323.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lantavel.rihanna.Audio556323.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lantavel.rihanna.Audio556323.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lantavel.rihanna.Audio556323.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver,
                        filter);
            }
        }

        // Shows the idle or playing state from whatever service reference is held now;
        // playerConnection redraws again once it connects.
        refreshPlaybackUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds both services, unregisters the receivers and
     * drops cached views so they are looked up again later.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable
            &&!Audio556323_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
        // onServiceConnected starts it again on the next start while paused.
        stopBlinking();
    }

    /**
     * A background of -1 leaves the control bar colour alone; otherwise the bar matches the
     * toolbar. The accent is applied either way, where -1 means it is taken from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor,
                                        int accentColor)
    {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Runtime WRITE_SETTINGS approval exists from API 23; earlier versions grant it at install
     * time, so true is returned there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Second step of setting a sound. With storage permission held, the sound is set at once and
     * the pending request cleared. Otherwise the system is asked, after an explanation dialog when
     * it recommends one, and onRequestPermissionsResult finishes with the type as request code.
     * Example: type 2 at position 5 with permission held calls setRingtone(5, TYPE_NOTIFICATION).
     */
    private void checkStoragePermissionAndSet(final int type, final int position) {
        pendingRequestCode = type;
        pendingPosition = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // The positive answer requests the permission with
                                    // pendingRequestCode, the type stored above, so the result
                                    // comes back under that code.
                                    case DialogInterface.BUTTON_POSITIVE : {
                                        // Request WRITE_EXTERNAL_STORAGE permission
                                        ActivityCompat.requestPermissions(Audio556323.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                        break;
                                    }
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }
                        });
            } else {
                // Request permission for WRITE_EXTERNAL_STORAGE
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission has already been granted
            switch (type) {
                case 1: {
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            // Nothing waits for a callback on this path, so the pending request is cleared right
            // away.
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON file no older than the given age; the
     * result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to
     * expansion.
     */
    private void loadPlaylist(final long expirationMillisecs) {
        Intent loadIntent =
                new Intent("com.lantavel.rihanna.Audio556323.PlaylistManager.action.LOAD",
                        null, this,
                        Audio556323_PlaylistManager.class);
        loadIntent.
                putExtra("com.lantavel.rihanna.PlaylistManager.extra.FILENAME",
                        "Audio556323_playlist.json");
        loadIntent.
                putExtra("com.lantavel.rihanna.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        expirationMillisecs);
        startService(loadIntent);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
    }

    /**
     * Adds one item per enabled action, each with the action as group id and the row position as
     * item id, the pair that onContextItemSelected decodes. An invalid position or a missing
     * playlist adds no items at all.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null
            ||!playlist.isValidIndex(position))
        {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(TRACK_INFO_CONTEXT_MENU_CATEGORY,
                    position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry is offered only on devices with a phone radio.
        if (ringtoneMenuEnabled && hasPhoneService()) {
            menu.add(1,
                    position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(2,
                    position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3,
                    position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled) {
            menu.add(4,
                    position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio556323_activity_title);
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

    /**
     * A null URL never counts as new, and a URL equal to the last failed one is not fetched again.
     */
    private boolean isNewHtml(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private void applyThemeColors(final int menuColor) {
        // A menuColor of -1 means the accent is taken from the primary text colour of the toolbar
        // theme. If that attribute does not resolve, the accent keeps its current value.
        if (menuColor == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                Context themedContext = ThemeUtils.resolveTheme(this, themeId);
                this.accentColor = ThemeUtils.getPrimaryTextColor(themedContext);
            }
        } else {
            this.accentColor = menuColor;
        }

        // The shuffle and repeat indicators use the icon colour, which is the theme's secondary
        // text colour, or the accent when it has none. All other controls use the accent.
        this.iconColor = accentColor;
        int themeColorsId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeColorsId != 0) {
            Context themedContext =
                    ThemeUtils.resolveTheme(this, themeColorsId);
            iconColor = ThemeUtils.getSecondaryTextColor(themedContext,
                    accentColor);
        }

        // SRC_IN tints every opaque pixel of the icon with the colour while keeping the icon's
        // shape.
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.
                    setColorFilter(accentColor,
                            PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.
                    setColorFilter(accentColor,
                            PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(accentColor);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor,
                            PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor,
                            PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(iconColor,
                            PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(iconColor,
                            PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid position, not a live stream,
     * and for TYPE_RINGTONE a phone radio; the first failure shows a toast and stops. The work
     * itself is done by SetRingtoneService, given the item, the playlist folder and the type.
     */
    private void setRingtone(final int position, final int type) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLive()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        Intent ringtoneIntent =
                new Intent(this, SetRingtoneService.class);
        ringtoneIntent.putExtra("com.lantavel.rihanna.SetRingtoneService.AUDIO_ITEM",
                item);
        ringtoneIntent.putExtra("com.lantavel.rihanna.SetRingtoneService.AUDIO_FOLDER",
                playlist.folder);
        ringtoneIntent.putExtra("com.lantavel.rihanna.SetRingtoneService.RINGTONE_TYPE", type);
        startService(ringtoneIntent);
    }

    /**
     * Only the three RingtoneManager types used by this class are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        int titleId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE : {
                titleId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION : {
                titleId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM : {
                titleId = R.string.alarm_sound;
                break;
            }
            default : {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return this.getString(titleId);
    }

    /**
     * Clears the pending request immediately, then on the UI thread removes the progress dialog,
     * fills the trackInfo fields and opens the info dialog.
     */
    void showTrackInfo(final AudioItem item,
                                final TrackMetadata metadata)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // metadata is compared by identity with TrackMetadata.empty(), so only that
                    // exact instance counts as having no data.
                    if (metadata != null
                            && metadata != TrackMetadata.empty())
                    {
                        // line.separator is the platform's line break, used between all the lines
                        // built below.
                        String newLine = System.getProperty("line.separator");
                        String title;

                        // The stream's current title goes under the track title after a blank
                        // line; for example Radio and Song give Radio, two line separators, then
                        // Song.
                        if (metadata.getStreamTitle().length() > 0) {
                            title = item.title
                                    + newLine + newLine
                                    + metadata.getStreamTitle();
                        } else {
                            title = item.title;
                        }
                        trackInfoTitle = title;

                        int statusId;
                        // Any nonzero status counts as online.
                        if (metadata.status != 0) {
                            statusId = R.string.metadata_status_online;
                        } else {
                            statusId = R.string.metadata_status_offline;
                        }
                        // This gives five lines: online status, current and unique listeners, peak,
                        // maximum, and bitrate.
                        trackInfoShoutcast =
                                getString(statusId)
                                        + newLine
                                        + getString(R.string.metadata_current_listeners,
                                            metadata.currentListeners,
                                            metadata.uniqueListeners)
                                        + newLine
                                    + getString(R.string.metadata_peak_listeners,
                                            metadata.peakListeners)
                                        + newLine
                                    + getString(R.string.metadata_max_listeners,
                                            metadata.maxListeners)
                                        + newLine
                                    + getString(R.string.metadata_bitrate,
                                            metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blank here, so onPrepareDialog hides those
                    // rows; the description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            }
            );
        }
    }

    /**
     * The track-info listeners (Audio556323_TrackInfoLoadListener, Audio556323_TrackInfoErrorRunnable) clear the pending request as showTrackInfo
     * does.
     */
    void clearTrackInfoRequest() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * The fields are read into the views by onPrepareDialog when showDialog(DIALOG_TRACK_INFO)
     * runs, so nothing is left to refresh here.
     */
    void refreshTrackInfoViews() {
    }

    /**
     * New track info opens at its top, as in showTrackInfo.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Builds listening_to text for an item. The title gets a bracketed suffix of whichever of
     * artist, album and year are non-empty, joined by comma and space, and streams append a space
     * and their URI. Example: title Song, no artist, album B, year 1999 gives Song (B, 1999).
     * Without a title only the URI is used; with neither, or a null item, the argument is empty.
     */
    private String nowPlayingText(AudioItem item) {
        String text = "";
        String title;
        String artist;
        String album;
        String year;

        boolean hasArtist;
        boolean hasAlbum;
        boolean hasYear;

        if (item != null) {
            title = item.title;
            if (title != null
                    && title.length() > 0)
            {
                artist = item.artist;
                album = item.album;
                year = item.year;

                hasArtist = artist != null && artist.length() > 0;
                hasAlbum = album != null && album.length() > 0;
                hasYear = year != null && year.length() > 0;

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
                text = title;
                if (item.isStream()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null
                        && url.length() > 0)
                {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Called from PlaylistSyncTask's background thread. False when the cache service is not bound
     * or the name is empty; otherwise checks the file at the path the service maps the entry name
     * to.
     */
    private boolean cacheFileExists(String path) {
        return cacheService != null
                && path != null
                && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a playlist there is nothing to hand over.
        if (audioService == null || newPlaylist == null) {
            return;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.prepare();
            // The identity check reads the playlist field, which both callers set to newPlaylist
            // first. When the service holds a different playlist that does not match, the method
            // returns and the service keeps its own.
            if (!servicePlaylist.isIdentical(playlist)) {
                if (!servicePlaylist.matches(newPlaylist)) {
                    return;
                }
                // The service's current index is kept only while it still points at the item the
                // service is playing; otherwise that item is looked up in the new list by item,
                // then by URI, and a result of -1 leaves the index unchanged.
                int position = servicePlaylist.getCurrentIndex();
                if (position == -1
                        || !AudioItem.areSame(servicePlaylist.getItem(position),
                        audioService.getCurrentItem()))
                {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        position = newPlaylist.indexOf(currentItem);
                        if (position == -1) {
                            position = newPlaylist.indexOfUri(currentItem.uri);
                        }
                    } else {
                        position = -1;
                    }
                }
                if (newPlaylist.isValidIndex(position)) {
                    newPlaylist.setCurrentIndex(position);
                }
            }
            // The new list takes over the service's playback state before it is handed to the
            // service.
            newPlaylist.playbackState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.errorCount = 0;
    }

    /**
     * Attaches the playlist to the list, creating the adapter on first use, scrolls to the saved
     * row (0 by default), then starts any pending auto-play once the service is bound.
     */
    private void refreshAdapter() {
        if (list == null) {
            return;
        }
        PlaylistAdapter adapter;
        if (list.getAdapter() == null) {
            adapter = new
                    PlaylistAdapter(this, this, this, playlist,
                            R.layout.audio_list_row_audio556323);
            list.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter)list.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        int listIndex = -1;

        SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
        if (prefs != null) {
            listIndex =
                    prefs.getInt(INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist == null) {
            return;
        }

        boolean playlistsMatch = true;

        // Auto-play needs the service; without it autoPlayTrack stays set and playerConnection
        // plays it on connection.
        if (audioService == null) {
            return;
        } else {
            // Auto-play starts only when the service is stopped, or is paused on a different
            // playlist. A track already playing from this playlist is not restarted. autoPlayTrack
            // is cleared either way, so it fires at most once.
            if (autoPlayTrack >= 0) {
                playlistsMatch = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !playlistsMatch))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingPlay) {
                // pendingPlay plays the first track under the same idle condition as auto-play.
                playlistsMatch = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !playlistsMatch))
                {
                    playTrack(0);
                }
            } else {
                return;
            }
        }

        // Reached only when an auto-play or pending-play branch ran.
        pendingPlay = false;
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_CLASS_NAME, Activity.MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, OFF when none is stored; valueOf throws for an unknown name.
     * The playlist, service and OFF fallbacks apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            String name =
                    prefs.getString(REPEAT_KEY,
                            Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }

        if (mode == null) {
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
     * Same as getRepeatMode, with SEQUENTIAL as the default shuffle mode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            String name =
                    prefs.getString(MODE_KEY,
                            Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }

        if (mode == null) {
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
     * Stores the first fully visible row, 0 when none is, as with an empty list, plus the
     * playlist's playback state and current index when a playlist exists. commit writes
     * synchronously before returning.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int position =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(INDEX_KEY, position);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The time and title views are looked up lazily and cached; a missing view makes the call do
     * nothing.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when the view is missing, so the text is saved and can be
        // reapplied later.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Hands the manager a playlist with this screen's key, modes and owner, built without tracks
     * from the arrays, then starts EXPAND with the four resource array ids. SAVE_AFTER_EXPANDING
     * makes the manager store the result, and PLAYLIST_EXPANDED carries it back. The base playlist
     * is set before the service is started.
     */
    private void expandPlaylist() {
        Intent expandIntent =
                new Intent("com.lantavel.rihanna.Audio556323.PlaylistManager.action.EXPAND",
                        null, getApplicationContext(), Audio556323_PlaylistManager.class);
        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);
        expander.key = PLAYLIST_KEY;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = this.getClass().getName();
        Audio556323_PlaylistManager.setCurrentPlaylist
                (expander.build());

        expandIntent.putExtra("com.lantavel.rihanna.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio556323_track_files);
        expandIntent.putExtra("com.lantavel.rihanna.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio556323_track_titles);
        expandIntent.putExtra("com.lantavel.rihanna.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio556323_track_descriptions);
        expandIntent.putExtra("com.lantavel.rihanna.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio556323_track_types);
        expandIntent.putExtra("com.lantavel.rihanna.PlaylistManager.extra.FILENAME",
                "Audio556323_playlist.json");
        expandIntent.putExtra("com.lantavel.rihanna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * The manager reads the playlist from its static slot, so it is placed there before the SAVE
     * request starts.
     */
    private void savePlaylist() {
        Intent saveIntent =
                new Intent("com.lantavel.rihanna.Audio556323.PlaylistManager.action.SAVE",
                        null, this, Audio556323_PlaylistManager.class);
        saveIntent.
                putExtra("com.lantavel.rihanna.PlaylistManager.extra.FILENAME",
                        "Audio556323_playlist.json");
        Audio556323_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Turning shuffle on reorders the local playlist and redraws the rows; turning it off only
     * changes the flag. The service's playlist is reshuffled only when its order differs from the
     * local one, so a list shared by both after playerConnection is not shuffled twice. The mode
     * is then stored and announced.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                RecyclerView.Adapter adapter = list.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(MODE_KEY, mode.name());
                editor.commit();
            }
        }

        if (message != null
                && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The dialog's negative button and cancel both drop the pending request.
     */
    private void requestWriteSettingsPermission(final int type, final int position) {
        pendingRequestCode = type;
        pendingPosition = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE : {
                                // Request permission to edit settings
                                Intent permIntent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                permIntent.setData
                                        (Uri.parse("package:com.lantavel.rihanna"));
                                startActivityForResult(permIntent,
                                        50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
    }

    /**
     * A missing TelephonyManager counts as having phone service; PHONE_TYPE_NONE, a device without
     * a phone radio, does not.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null
                || manager.getPhoneType()
                != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Null or empty messages show nothing.
     */
    private void showToast(String message) {
        if (message != null
                && message.length() > 0)
        {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Expands the refresh item's action view to show progress, or records the request in
     * progressWhenReady for onCreateOptionsMenu when the item does not exist yet.
     */
    private void startRefreshAnimation() {
        progressWhenReady = false;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * The deferred request is cleared even when there is no menu item.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stopping also forces the time text visible, so it does not stay hidden after an off phase of
     * the blink.
     */
    private void stopBlinking() {
        if (blinker != null
                && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick toggles the current time text between visible and invisible; blinkVisible holds
     * the state to apply next.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.
                    setVisibility(blinkVisible
                            ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    }
    );

    /**
     * Looks up the seek bar afresh and redraws the controls. When the service is absent or playing
     * another playlist, everything resets to the idle state with the no_track title. Otherwise the
     * bar spans the track duration, shows the position, and schedules progressUpdater while
     * playing.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null
                    || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = list.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.
                        setMax(audioService.getDuration());
                    // The title is replaced only when nothing meaningful is shown, so a text
                    // already set by a broadcast is kept.
                    if (titleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String text;
                    int position = audioService.getCurrentPosition();
                    // A position of -1 from the service shows as 0 and 0:00; a duration of -1
                    // likewise shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTime(text);
                    int duration = audioService.getDuration();
                    if (duration == -1) {
                        text = "0:00";
                    } else {
                        text = TimeFormatter.format(duration);
                    }
                    setTotalTime(text);
                    if (audioService.isPlaying()) {
                        seekBar.
                            postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.
                    setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener(
                        ) {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                // Only drags by the user seek, and only while this playlist is
                                // playing; setProgress calls made by code are ignored here.
                                if (fromUser && audioService != null) {
                                    if (isPlayingThisPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTime(TimeFormatter.format(progress));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) { }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) { }
                        }
                    );
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Updates the bar and time label, then reschedules itself every 1000 ms while the service
     * keeps playing; it ends on pause or stop, and refreshPlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null
                    && seekBar != null)
            {
                String text;
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    text = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(position);
                    text = "0:00";
                }
                setCurrentTime(text);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Exactly one of play and pause is visible; pause shows only when the service plays and its
     * playlist is this one.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The current index is set before any check, so a missing item or service still moves the
     * selection. Otherwise the playlist goes to the service with resume disabled and a PLAY intent
     * for the position is sent.
     */
    private void playTrack(final int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem item = null;
        RecyclerView.Adapter adapter = list.getAdapter();
        if (adapter != null) {
            item = (AudioItem)((PlaylistAdapter)adapter).getItem(position);
        }
        if (item == null) {
            return;
        }
        if (audioService == null) {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.errorCount = 0;
        audioService.setResumeEnabled(false);
        Intent playIntent =
                new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
        playIntent.
                putExtra("com.lantavel.rihanna.extra.TRACK_INDEX", position);
        startService(playIntent);
        // Clearing titleView makes setTrackTitle look the view up again.
        titleView = null;

        // If the service is not bound yet, binding with the play intent lets playerConnection
        // redraw the controls once it connects.
        if (!serviceBound) {
            serviceBinding = true;
            bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
        } else {
            refreshPlaybackUi();
        }
    }

    /**
     * True only when both sides exist and the service's playlist matches this screen's playlist.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService == null
                || playlist == null)
        {
            return false;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        return (playlist.matches(servicePlaylist));
    }

    /**
     * On connection the controls are redrawn, the time blinks when paused on this playlist, and
     * the playlists are reconciled: an empty service gets this playlist, a matching service
     * playlist replaces the local field so both share one object, and any other playlist is left
     * alone. Pending auto-play then runs.
     */
    private ServiceConnection playerConnection =
            new ServiceConnection() {

                @Override
                public final void onServiceConnected(ComponentName className,
                                                     IBinder service)
                {
                    ServiceBinder binder = (ServiceBinder)service;
                    audioService = (AudioService)binder.serviceRef.get();
                    serviceBound = true;
                    refreshPlaybackUi();

                    if (audioService != null
                            && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }

                    if (playlist != null) {
                        if (audioService != null) {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            if (servicePlaylist == null
                                    || servicePlaylist.size() == 0)
                            {
                                audioService.setPlaylist(playlist);
                                audioService.errorCount = 0;
                                audioService.setResumeEnabled(false);
                            } else {
                                if (playlist.matches(servicePlaylist)) {
                                    playlist = servicePlaylist;
                                    audioService.errorCount = 0;
                                    audioService.setResumeEnabled(false);
                                    PlaylistAdapter adapter =
                                            (PlaylistAdapter)list.getAdapter();
                                    if (adapter != null) {
                                        adapter.setPlaylist(servicePlaylist);
                                    }
                                }
                            }

                            // Auto-play fires once here and clears both pending flags.
                            if (autoPlayTrack >= 0) {
                                playTrack(autoPlayTrack);
                                autoPlayTrack = -1;
                                pendingPlay = false;
                            } else if (pendingPlay) {
                                playTrack(0);
                                pendingPlay = false;
                            }
                        }
                    }
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                }

                @Override
                public final void onServiceDisconnected
                        (ComponentName componentName)
                {
                    // Only the bound flag is cleared; audioService keeps its last reference.
                    serviceBound = false;
                }
            };

    /**
     * Applies the mode to the service and the local playlist, updates the icon, stores the mode
     * and shows the message when non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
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
                editor.putString(REPEAT_KEY, mode.name());
                editor.commit();
            }
        }
        if (message != null
                && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * OFF and ALL_TRACKS share the plain repeat icon and differ by tint, the icon colour for OFF
     * and the accent for ALL_TRACKS; ONE_TRACK uses its own icon with the accent.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            int color;
            switch (mode) {
                case OFF: {
                    repeat.setImageDrawable
                            (getResources().getDrawable
                                    (R.drawable.ic_repeat_black_24dp));
                    color = iconColor;
                    break;
                }
                case ONE_TRACK: {
                    repeat.setImageDrawable
                            (getResources().getDrawable
                                    (R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                }
                case ALL_TRACKS: {
                    repeat.setImageDrawable
                            (getResources().getDrawable
                                    (R.drawable.ic_repeat_black_24dp));
                    repeat.
                            setColorFilter(ThemeUtils.getAttrColor
                                            (this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                }
                default: {
                    repeat.setImageDrawable
                            (getResources().getDrawable
                                    (R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            repeat.setColorFilter(color,
                        PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only takes the accent tint; SEQUENTIAL resets the
     * drawable with the icon colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffle =
                (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL: {
                    shuffle.setImageDrawable
                            (getResources().getDrawable
                                    (R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
                    break;
                }
                case SHUFFLE: {
                    color = accentColor;
                    break;
                }
                default: {
                    shuffle.setImageDrawable
                            (getResources().getDrawable
                                    (R.drawable.ic_shuffle_black_24dp));
                    shuffle.
                            setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Text last shown on the title row; the no_track string there means nothing is playing. Saved
     * in the bundle.
     */
    private String statusText;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {}
    }

    /**
     * Applies player broadcasts to the controls; every broadcast is ignored while the service
     * plays a different playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String text;
            int position;
            String track;

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.lantavel.rihanna.broadcast.STATE_CHANGED".equals(action)) {
                String name =
                    intent.
                        getStringExtra
                            ("com.lantavel.rihanna.extra.STATE");
                // The state extra carries an enum name. The switch updates buttons, blinking and
                // time for the state, then the rows are redrawn so they show it.
                AudioService.PlaybackState state =
                    AudioService.PlaybackState.valueOf(name);
                switch (state) {
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar =
                                    (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A stopped track leaves an empty title row, unless no_track is already
                        // shown.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                }
                RecyclerView.Adapter adapter =
                        list.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.lantavel.rihanna.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    position =
                            intent.getIntExtra("com.lantavel.rihanna.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    text = TimeFormatter.format(position);
                    setCurrentTime(text);
                }
            } else if ("com.lantavel.rihanna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                track =
                        intent.getStringExtra("com.lantavel.rihanna.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While stopped with a real title on screen, new text
                // is blanked instead of shown.
                if (track == null
                        || track.length() == 0)
                {
                    track = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track)))
                    {
                        track = "";
                    }
                }
                setTrackTitle(track);
            } else if ("com.lantavel.rihanna.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.lantavel.rihanna.broadcast.ERROR".equals(action)) {
                // Error messages replace the title row text.
                track =
                        intent.getStringExtra("com.lantavel.rihanna.extra.ERROR_MESSAGE");
                if (track != null) {
                    setTrackTitle(track);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns playlist manager results into screen state.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent){
            String action = intent.getAction();
            String status;
            boolean matching;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist playlist;

            if("com.lantavel.rihanna.Audio556323.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)){
                // matching is decided against the old playlist before it is replaced: true when
                // the service has no playlist or plays the previous one, in which case the new
                // list is handed to it.
                matching =
                        (audioService != null
                                && (audioService.
                                        getPlaylist() == null
                                || audioService.getPlaylist().
                                        matches(Audio556323.this.playlist)));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                playlist = Audio556323_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    // The stored shuffle and repeat modes override those carried by the loaded
                    // playlist. It is then synced with the service, shown, and saved again.
                    Audio556323.this.playlist = playlist;
                    Audio556323.this.playlist.repeatMode = repeatMode;
                    Audio556323.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio556323.this.playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    if (matching) {
                        audioService.setPlaylist(Audio556323.this.playlist);
                        audioService.errorCount = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null
                            && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            }else if("com.lantavel.rihanna.Audio556323.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)){
                // When the manager could not load the saved file, the playlist is rebuilt by
                // expansion.
                expandPlaylist();
            }else if("com.lantavel.rihanna.Audio556323.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)){
                // Same as the loaded case without saving, since expansion was requested with
                // SAVE_AFTER_EXPANDING. The spinner stops even when no playlist came back.
                matching =
                        (audioService != null
                                && (audioService.
                            getPlaylist() == null
                                || audioService.getPlaylist().
                                    matches(Audio556323.this.playlist)));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                playlist = Audio556323_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio556323.this.playlist = playlist;
                    Audio556323.this.playlist.repeatMode = repeatMode;
                    Audio556323.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio556323.this.playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (matching) {
                        audioService.setPlaylist(Audio556323.this.playlist);
                        audioService.errorCount = 0;
                    }
                }
                stopRefreshAnimation();
            }else if("com.lantavel.rihanna.Audio556323.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)){
            }else if("com.lantavel.rihanna.Audio556323.PlaylistManager.broadcast.ERROR".equals(action)){
                // Only an expansion error changes the screen, by stopping the spinner; save and
                // load errors are ignored.
                status =
                        intent.getStringExtra("com.lantavel.rihanna.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus =
                            PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING :
                        case ERROR_LOADING : {
                            break;
                        }
                        case ERROR_EXPANDING : {
                            stopRefreshAnimation(); break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache entries for every playlist track with the files on disk and with the
     * player, off the UI thread. The activity field must be set before execute; the task reads the
     * activity's playlist and services from its background thread.
     */
    final class PlaylistSyncTask
            extends AsyncTask
    {

        Audio556323 activity;

        @Override
        protected final void onCancelled(){

        }

        @Override
        protected final Object doInBackground
                (Object[] params)
        {
            boolean changed = false;

            if (activity.playlist != null
                    && activity.cacheService != null)
            {
                // With the cache disabled, every downloaded entry is treated as missing.
                boolean cacheEnabled = CachePrefs.isEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    Playlist servicePlaylist =
                            activity.audioService.getPlaylist();
                    boolean matching = activity.playlist.matches(servicePlaylist);
                    // When the service plays another playlist, the current item is
                    // AudioItem.empty(); the checks using sameUrl also require matching, so it
                    // only matters for this playlist.
                    AudioItem currentItem =
                            (matching ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int count = activity.playlist.size();
                    // The loop checks isCancelled on each track, so the cancel in onStop ends it
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        CacheItem cacheItem;
                        CacheItem.CacheState state;
                        boolean exists;
                        AudioItem item =
                                activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUrl = item.uri;
                            boolean sameUrl = item.isSameAs(currentItem);
                            if (activity.cacheService.contains(itemUrl)) {
                                cacheItem = activity.cacheService.getItem(itemUrl);
                                // A downloaded entry whose file is gone, or whose cache is
                                // disabled, is marked not downloaded. A downloaded entry whose
                                // file still exists is left unchanged.
                                if (cacheItem.downloaded) {
                                    // A downloaded entry keeps its flag only while the cache is
                                    // enabled and its file still exists.
                                    exists = cacheEnabled
                                            && activity.cacheFileExists(cacheItem.fileName);
                                    if (!exists) {
                                        activity.cacheService.setDownloaded(itemUrl, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    exists = cacheEnabled
                                            && activity.cacheFileExists(cacheItem.fileName);
                                    if (exists) {
                                        activity.cacheService.setDownloaded(itemUrl, true);
                                    } else {
                                        activity.cacheService.setItemState(itemUrl, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                state = cacheItem.state;
                                // With auto-download on, queued tracks that are downloadable and
                                // not live start downloading.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()
                                            && !item.type.isLive())
                                    {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                {
                                    // A PLAYING or STREAMING mark on any track other than the
                                    // service's current one is stale and becomes STOPPED.
                                    if (!matching
                                            || !sameUrl)
                                    {
                                        activity.cacheService.setItemState(itemUrl, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the service; a stopped service leaves it as is and does not count as
                            // a change.
                            if (matching && sameUrl) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemState(itemUrl, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemState(itemUrl, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemState(itemUrl, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player service only the downloaded flags are reconciled.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        CacheItem cacheItem;
                        boolean exists;
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUrl = item.uri;
                            if (activity.cacheService.contains(itemUrl)) {
                                cacheItem = activity.cacheService.getItem(itemUrl);
                                if (cacheItem.downloaded) {
                                    exists = cacheEnabled
                                            && activity.cacheFileExists(cacheItem.fileName);
                                    if (!exists) {
                                        activity.cacheService.setDownloaded(itemUrl, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    exists = cacheEnabled
                                            && activity.cacheFileExists(cacheItem.fileName);
                                    if (exists) {
                                        activity.cacheService.setDownloaded(itemUrl, true);
                                    } else {
                                        activity.cacheService.setItemState(itemUrl, CacheItem.CacheState.NONE);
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

        /**
         * Runs on the UI thread; the rows are redrawn only when something changed and the task was
         * not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result){
            if (!isCancelled()) {
                if (((Boolean)result).booleanValue()) {
                    if (activity.list != null) {
                        RecyclerView.Adapter adapter =
                            activity.list.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}
