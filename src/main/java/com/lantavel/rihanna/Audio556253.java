/*
 * Shows one fixed audio playlist as a scrolling list with play, pause, previous, next, shuffle and
 * repeat controls, plus a seek bar and a title line. Playback happens in AudioService, which the
 * activity binds in onStart, hands its Playlist to, and drives with explicit action intents.
 * Download records live in AudioCacheService, bound alongside it; once that connects,
 * CacheSyncTask reconciles those records with the files on disk. The activity follows playback
 * through local broadcasts from the audio service. Audio556253_PlaylistManager loads, expands and
 * saves the playlist file, and hands the finished list back through a static holder plus a
 * broadcast. Ringtone, notification and alarm assignment chains the system write-settings screen,
 * a storage permission request and SetRingtoneService, carrying the chosen action and track in two
 * pending fields.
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
import android.graphics.drawable.Drawable;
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
 * The activity is its own click listener for the control buttons and its own item and context-menu
 * listener for the PlaylistAdapter rows, so every row tap and long press lands in onItemClick and
 * onCreateItemContextMenu below.
 */
public class Audio556253 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {

    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether a parent screen can be reached
     * under the "material" key.
     */
    private static AndromoActivity.ParentHelper activityHelper =
            new AndromoActivity.ParentHelper();
    /**
     * The three receivers are created and registered in onStart and unregistered and nulled in
     * onStop; the null checks there keep a receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * -1 means the app-name resource has not been looked up yet; onCreate fills it once, and the
     * share actions pass it to AppInfo.getAppName for their fallback text.
     */
    int defaultNameRes = -1;
    /**
     * Action code for the sound-setting request in flight (1 ringtone, 2 notification, 3 alarm),
     * or -1 for none; it survives the round trips through the settings screen and the permission
     * dialog.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist index the pending sound action applies to, or -1; every path that ends or abandons
     * the request resets it together with pendingRequestCode.
     */
    private int pendingTrackIndex = -1;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Reassigned from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Set by serviceConnection when the bind completes and cleared in onDestroy, so each use below
     * checks it for null first.
     */
    private AudioService audioService;
    /**
     * One Toast reused by showToast, so a new shuffle or repeat message replaces the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * The inflated track-info dialog body, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * Last text put on the title line; saved under "StatusText" and compared with the no_track
     * string to decide whether a new title may overwrite it.
     */
    private String statusText;
    /**
     * Tint for the main controls and time labels; applyColorTheme replaces this starting value in
     * onCreate and again when a toolbar swatch arrives.
     */
    private int primaryColor = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat indicators when they are off; applyColorTheme derives it
     * from the toolbar theme.
     */
    private int secondaryColor = 0xDFFFFFFF;
    private int toolbarColor;
    /**
     * Looked up again on every updatePlaybackUi call and nulled in onStop, which also stops
     * progressUpdater because that runnable checks it.
     */
    private SeekBar seekBar;
    /**
     * Found lazily by setCurrentTimeText; the blink timer toggles this view's visibility while
     * playback is paused.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Nulled in onStop and in playTrackAt so setTrackTitle looks the view up again.
     */
    private TextView trackTitleView;
    private boolean serviceBound = false;
    /**
     * These flags gate both the context-menu entries and their handlers in onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Flipped on every blink tick; the view is shown when it is true and hidden when false.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created on the thread that builds the activity and used to post dialog work from track-info
     * callbacks back to that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate, or -1 when no display is available.
     */
    private int displayRotation = -1;
    /**
     * Polls the service once a second while it plays; each run reschedules itself only if the
     * service still reports playing, so a pause ends the loop and updatePlaybackUi restarts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                // -1 from getCurrentPosition means the service has no position to report, so the
                // label falls back to 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    String positionString = TimeFormatter.format(position);
                    setCurrentTimeText(positionString);
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                // seekBar.postDelayed ties the callback to the view's queue; with seekBar nulled
                // in onStop the next run exits without rescheduling.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1; it is consumed, and
     * reset to -1, by onServiceConnected or updatePlaylistView, whichever finds both a playlist
     * and a service first.
     */
    private int autoPlayTrack = -1;
    /**
     * Asks those same two paths to start at track 0; it is cleared once acted on.
     */
    private boolean startFromBeginning;
    /**
     * Held only while the options menu shows the refresh action; startRefreshAnimation and
     * stopRefreshAnimation expand and collapse it.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a refresh animation was requested before the menu existed, so onCreateOptionsMenu
     * can start it late; saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh action; set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefresh;
    /**
     * Set before bindService so onStart does not bind a second time while a connection is pending;
     * onStop resets it with serviceBound.
     */
    private boolean serviceBinding = false;
    /**
     * Holds bindService's result, so a failed bind leaves it false and the next onStart tries
     * again.
     */
    private boolean cacheBound;
    /**
     * On connection it points the cache service at its data files and then starts CacheSyncTask;
     * the task reads audioCacheService, so it cannot start before this callback.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // Switches the service to "audio_cache.dat" and asks it to merge and delete
            // "Audio556253_cache.dat", the two file names as given.
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.requestMergeAndDelete("Audio556253_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio556253.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheApi = null;
        }
    };
    private AudioCacheService audioCacheService;
    private Playlist playlist;
    private AudioCacheApi cacheApi;
    private ServiceConnection serviceConnection = new ServiceConnection() {

        // Runs when the audio service bind completes: it refreshes the controls, resumes the
        // paused blink, reconciles the playlist with the service's copy, and carries out any
        // pending auto-play.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // update the playback UI
            updatePlaybackUi();

            // if we're already playing and paused, we might need to
            // display the pause state
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                // A Paused state that was already in place when the bind finished gets no
                // STATE_CHANGED broadcast, so the blink is started here instead.
                if (blinkTimer != null)
                    blinkTimer.start();
            }

            // check to see if we need to update our local playlist
            if (playlist != null && audioService != null) {
                // A service playlist that is null or empty counts as no playlist, and the local
                // one is handed over.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // if the service holds our playlist, use its copy
                    if (playlist.matches(servicePlaylist)) {
                        // Adopting the service's object means later changes to the current index
                        // and playback state are seen by both sides.
                        playlist = servicePlaylist;
                        // The error count is reset and resume is turned off, so playback of this
                        // list does not resume from a stored position.
                        audioService.errorCount = 0;
                        audioService.setResumeEnabled(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // otherwise, hand our playlist to the service
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setResumeEnabled(false);
                }

                // Auto-play runs only after the playlist has been handed to the service, since
                // playTrackAt sends its track index against that list.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    startFromBeginning = false;
                } else if (startFromBeginning) {
                    playTrackAt(0);
                    startFromBeginning = false;
                }
            }

            // update shuffle/repeat icons
            updateShuffleIcon(getShuffleMode());
            // Both icons are re-read through the getters, which prefer the stored preference over
            // the playlist.
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };
    /**
     * Resolves the shuffle mode from the "PLAYLIST_MODE" preference, falling back to SEQUENTIAL
     * when nothing is stored. Enum valueOf throws IllegalArgumentException for a stored name that
     * matches no constant. The later fallbacks run only if no preferences object was returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeValue = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeValue);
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
     * Vertical scroll offset of the track-info dialog, saved on rotation and restored by a post in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* strings hold what the info dialog shows; showTrackInfo fills them,
     * onSaveInstanceState saves them, and an empty or null value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched; a non-null value saved under "GettingTrackInfo" tells
     * onCreate that a fetch was under way.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask pendingTrackTask;
    /**
     * A stream URI to skip: onPrepareDialog shows empty metadata for it instead of downloading
     * again; saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is open; both of its buttons clear it, and onCreate uses it to
     * pick the playlist load age.
     */
    boolean showingTrackInfo;
    /**
     * Resolves the repeat mode from the "REPEAT_MODE" preference the same way as getShuffleMode,
     * defaulting to OFF when nothing is stored.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeValue = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeValue);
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
     * Decided in onCreate from the track type and file arrays; it selects between loading or
     * expanding through the playlist manager and building the list directly, and it gates saving
     * in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;

    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, so devices without a phone never offer it.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Request code 50 comes only from requestWriteSettingsPermission; on return the write
        // permission is checked again and, if granted, the storage step follows with the saved
        // action and track.
        switch (requestCode) {
            case 50:
                // A user who backs out of the settings screen lands in the else branch, which
                // drops the pending request.
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        applyWithStoragePermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        if (v == null)
            return;
        switch (v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    // The local playlist is handed over first so the track index sent next refers
                    // to this list; with no playlist the index sent is 0.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.lantavel.rihanna.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.lantavel.rihanna.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
                break;
            case R.id.prev:
                // Previous and next go to the service only when it is playing this playlist;
                // otherwise they move the local selection and redraw the rows.
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    this.startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    this.startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                // Shuffle toggles between its two modes; the repeat button cycles OFF to ONE_TRACK
                // to ALL_TRACKS and back to OFF, each with its own toast.
                shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                repeatMode = getRepeatMode();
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
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem track;
        Intent intent;

        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        // The sound actions need write-settings first, then storage access; each
                        // step that is missing stores the action and index and asks for it.
                        if (canWriteSettings()) {
                            applyWithStoragePermission(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    return true;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            applyWithStoragePermission(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    return true;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            applyWithStoragePermission(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    return true;
                case 4:
                    if (shareMenuEnabled) {
                        int errorMessageId = 0;
                        if (playlist != null) {
                            track = playlist.getItem(trackIndex);
                            if (track != null) {
                                // buildNowPlayingText yields listening_to with an empty argument
                                // when the track has neither a title nor a URI, and that exact
                                // string is caught here.
                                String text = buildNowPlayingText(track);
                                if (text.equals(getString(R.string.listening_to, ""))) {
                                    // fall back to a generic text when there is no track text
                                    text = getString(R.string.listening_to, AppInfo.getAppName(this, defaultNameRes));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                intent = null;
                                errorMessageId = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            intent = null;
                            errorMessageId = R.string.error_no_playlist;
                        }
                        // A failure shows a toast and no share intent is sent, because intent
                        // stays null on those branches.
                        if (errorMessageId != 0) {
                            Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    return true;
                // Stores the track and opens the progress dialog; onPrepareDialog for id 3 starts
                // the actual fetch.
                case 6: {
                    if (playlist != null) {
                        track = playlist.getItem(trackIndex);
                        if (track != null) {
                            pendingTrackItem = track;
                            showDialog(3);
                        }
                    }
                    return true;
                }
                case 10:
                    break;
                // Download-then-play: a PendingIntent that plays this index in AudioService, with
                // a second PendingIntent that reloads "Audio556253_playlist.json", is handed to
                // the cache download so playback can start when the file is ready.
                case 11:
                    if (playlist != null) {
                        track = playlist.getItem(trackIndex);
                        if (track != null && track.isDownloadable()) {
                            // Live streams have no file to download, so these groups do nothing
                            // for them.
                            if (!track.type.isLive()) {
                                // A fresh request code from IdGenerator keeps this PendingIntent
                                // distinct from earlier ones, since PendingIntents with the same
                                // code and an equal intent are reused.
                                int requestCode = IdGenerator.next();
                                Playlist list = playlist;
                                String trackName = track.title;
                                intent = new Intent(Audio556253.this, AudioService.class);
                                intent.setAction("com.lantavel.rihanna.audio.action.PLAY");
                                intent.putExtra("com.lantavel.rihanna.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.lantavel.rihanna.extra.PLAYER_TYPE", 0);
                                if (list != null)
                                    intent.putExtra("com.lantavel.rihanna.extra.PLAYLIST_ID", list.id);
                                intent.putExtra("com.lantavel.rihanna.extra.PLAYLIST_MANAGER_PREFIX", Audio556253_PlaylistManager.getActionPrefix());
                                if (trackName != null && !trackName.isEmpty())
                                    intent.putExtra("com.lantavel.rihanna.extra.TITLE", trackName);

                                String playlistFile = "Audio556253_playlist.json";
                                Intent loadIntent = Audio556253_PlaylistManager.createLoadIntent(Audio556253.this, playlistFile);
                                PendingIntent loadCallback = PendingIntent.getService(Audio556253.this, IdGenerator.next(), loadIntent, 0);
                                intent.putExtra("com.lantavel.rihanna.extra.PLAYLIST_LOAD_INTENT", loadCallback);

                                PendingIntent pi = PendingIntent.getService(Audio556253.this, requestCode, intent, 0);
                                if (pi != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(track.uri, false, true, pi);
                                    } else {
                                        // With the cache service not bound, the download goes out
                                        // as a start-service intent carrying the same source URI
                                        // and autoplay callback.
                                        intent = new Intent("com.lantavel.rihanna.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.lantavel.rihanna.extra.FROM_URI", track.uri);
                                        intent.putExtra("com.lantavel.rihanna.extra.AUTOPLAY", true);
                                        intent.putExtra("com.lantavel.rihanna.extra.AUTOPLAY_INTENT", pi);
                                        this.startService(intent);
                                    }
                                } else {
                                    String s = getString(R.string.error_unable_to_start_audio_service);
                                    Toast.makeText(this, s, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    return true;
                // Downloads without autoplay, by the bound service or by intent.
                case 12:
                    if (playlist != null) {
                        track = playlist.getItem(trackIndex);
                        if (track != null && track.isDownloadable()) {
                            if (!track.type.isLive()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(track.uri);
                                } else {
                                    intent = new Intent("com.lantavel.rihanna.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.lantavel.rihanna.extra.FROM_URI", track.uri);
                                    intent.putExtra("com.lantavel.rihanna.extra.AUTOPLAY", false);
                                    this.startService(intent);
                                }
                            }
                        }
                    }
                    return true;
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        track = playlist.getItem(trackIndex);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.uri);
                        }
                    }
                    return true;
                case 14:
                case 15:
                    playTrackAt(trackIndex);
                    return true;
                // Pause (16) and stop (17) act only when the service's playlist matches this one
                // and this index is the current one, so they never stop some other track.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean playingThisTrack = playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(trackIndex);
                        if (playingThisTrack) {
                            audioService.errorCount = 0;
                            audioService.setResumeEnabled(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            this.startService(intent);
                        }
                    }
                    return true;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean playingThisTrack = playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(trackIndex);
                        if (playingThisTrack) {
                            audioService.errorCount = 0;
                            audioService.setResumeEnabled(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            this.startService(intent);
                        }
                    }
                    return true;
                // Rewinds a track: when it is playing, the service seeks to 0 and its cached
                // progress is reset; otherwise only the cached progress is reset, which needs the
                // cache service. Rows redraw only if something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        boolean playingThisTrack = playlist.matches(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(trackIndex);

                        if (playingThisTrack) {
                            audioService.errorCount = 0;
                            audioService.setResumeEnabled(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                String cacheFilename = playlist.getUri(trackIndex);
                                audioCacheService.setProgress(cacheFilename, 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            String cacheFilename = playlist.getUri(trackIndex);
                            audioCacheService.setProgress(cacheFilename, 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    return true;
                // Deletes the cached copy through the bound service or by a DELETE intent.
                case 19:
                    if (playlist != null) {
                        track = playlist.getItem(trackIndex);
                        if (track != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(track.uri);
                            } else {
                                intent = new Intent("com.lantavel.rihanna.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.lantavel.rihanna.extra.FROM_URI", track.uri);
                                this.startService(intent);
                            }
                        }
                    }
                    return true;
                default:
                    break;
            }
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio556253_activity_title);

        // inflate the bottom controls
        ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicStub != null) {
            musicStub.setLayoutResource(R.layout.music_controls);
            musicStub.setInflatedId(View.NO_ID);
            View view = musicStub.inflate();
            if (view == null) {
                musicStub.setVisibility(View.GONE);
            }
        }

        // find the UI elements
        ImageButton imageButton = (ImageButton) findViewById(R.id.play);
        playButton = imageButton;
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.pause);
        pauseButton = imageButton;
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes never change the list's size on screen, which lets RecyclerView skip a
        // relayout on each notifyDataSetChanged.
        recyclerView.setHasFixedSize(true);

        // layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means the app name has not been looked up yet.
        if (defaultNameRes == -1) {
            defaultNameRes = AppInfo.getAppNameResId(this);
        }

        // Records whether a track-info fetch was under way before recreation; together with
        // showingTrackInfo it decides the playlist load age below.
        boolean savedGettingInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                savedGettingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // A restored title is shown at once instead of waiting for the service to reconnect.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is missing, which means no auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        startFromBeginning = false;

        // check if we're loading or expanding
        if (!Audio556253_PlaylistManager.isLoadingOrExpanding(this)) {
            // we need to start the intent service to load the playlist
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio556253_track_types,
                    R.array.Audio556253_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                long maxAge = 0L;
                // While restoring track-info state, 0 is passed instead.
                if (!showingTrackInfo && !savedGettingInfo) {
                    // max age of 24 hours
                    maxAge = DateUtils.DAY_IN_MILLIS;
                }
                loadPlaylistFile(maxAge);
            } else {
                // non-expandable playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Key for the list built directly from the four resource arrays; expandPlaylist
                // uses the same key.
                expander.key = "Audio556253/playlist_999119_802633_556253";
                expander = expander.addTracks(this,
                        R.array.Audio556253_track_files,
                        R.array.Audio556253_track_titles,
                        R.array.Audio556253_track_descriptions,
                        R.array.Audio556253_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClass = this.getClass().getName();

                // The list exists now, so the adapter can be attached at once; the service gets it
                // in onServiceConnected.
                playlist = expander.build();
                updatePlaylistView();
            }
        } else {
            // we are either loading or expanding
            if (savedInstanceState == null) {
                // Only a first creation recomputes these; after recreation the values restored
                // from the bundle stand.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio556253_track_types,
                        R.array.Audio556253_track_files);
                needRefresh = playlistExpandable;
            }

            if (Audio556253_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // set the volume control buttons to affect the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // initialize the ad helper
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the current rotation for this instance.
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // set/apply the color theme
        applyColorTheme(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        // use the extracted toolbar/primary color
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }

        // re-adjust our color theme as needed
        applyColorTheme(accentColor);
    }
    private ImageButton playButton;
    private ImageButton pauseButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Set when the activity is retained for a configuration change and cleared in onPause.
     */
    private boolean configChangePending;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // setup custom view for the dialog
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated with no parent because AlertDialog supplies the container; the
                // reference feeds onPrepareDialog and the scroll save.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing by either button or by cancel clears the flag, so a
                                // later rotation does not bring the dialog back.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                return builder.create();

            case 3:
                // use the progress dialog to indicate that we're getting track info
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface progress) {
                        // Cancelling stops the fetch and clears its item, then removeDialog(3)
                        // drops the managed instance so the next request builds a fresh one.
                        if (pendingTrackTask != null) {
                            pendingTrackTask.cancel(true);
                            pendingTrackTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progress;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // hide the Share action if we've been told to
        if (shareActionEnabled) {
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

        // hide/show the refresh action
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the ad into the same container onCreate used.
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        if (pendingTrackTask != null) {
            pendingTrackTask.cancel(true);
            pendingTrackTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
            case R.id.repeat_mode_single:
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    switch (item.getItemId()) {
                        case R.id.repeat_mode_single:
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            break;
                        case R.id.repeat_mode_all:
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            break;
                        case R.id.repeat_mode_off:
                        default:
                            repeatMode = Playlist.RepeatMode.OFF;
                            break;
                    }
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_on:
            case R.id.shuffle_mode_off:
                shuffleMode = null;
                switch (item.getItemId()) {
                    case R.id.shuffle_mode_on:
                        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        break;
                    case R.id.shuffle_mode_off:
                        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                        break;
                }
                setShuffleMode(shuffleMode, null);
                break;

            // This entry always just shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(i);
                }
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position and current track are saved before the playlist is rebuilt,
                // so updatePlaylistView can scroll back to the same row.
                savePlaybackPosition();
                expandPlaylist();
                handled = true;
                break;

            case R.id.share:
                // Share text source order: the service's now-playing text with the stream URI
                // appended, then the local current item, then a generic line built from the app
                // name.
                String status = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // A title equal to the no_track string counts as no title, so "listening to"
                    // never names that placeholder.
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        status = getString(R.string.listening_to, title);
                    }

                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isStream()) {
                        if (status.length() > 0) {
                            status += " ";
                        }
                        // Only stream items add their URI; for example title "T" on a stream gives
                        // listening_to("T") followed by a space and the item's uri.
                        status += current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    status = buildNowPlayingText(playlist.getCurrentItem());
                }

                // fall back to a generic text when there is no track text
                if (status.length() == 0) {
                    status = getString(R.string.listening_to,
                            AppInfo.getAppName(this, defaultNameRes));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, status);
                this.startActivity(intent);
                handled = true;
                break;
        }

        return (handled ? true : super.onOptionsItemSelected(item));
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackPosition();

        configChangePending = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Does nothing unless the info dialog is meant to be showing and its view exists.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }

                // set the current title
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    String title = trackInfoTitle;
                    // An empty or null title shows track_has_no_title in its place.
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleTextView.setText(title);
                }

                // set the current artist
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, rule and text are shown only when its string is
                // non-empty and hidden otherwise; artist, album and year follow the same pattern.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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

                // set the current album
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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

                // set the current year
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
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

                // set the current shoutcast info
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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

                // set the current description
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out; trackInfoScrollY is 0 for fresh info and the saved offset after
                            // rotation.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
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

            case 3:
                // A progress dialog restored with nothing to fetch is closed through a posted
                // runnable instead of starting work.
                if (pendingTrackItem == null) {
                    if (handler != null)
                        handler.post(new Audio556253_TrackInfoEmptyRunnable(this));
                    return;
                }
                final AudioItem item = pendingTrackItem;
                // Live streams have their metadata downloaded by Downloader, unless the URI
                // matches lastBadHtml, in which case empty metadata is shown at once.
                if (item.type.isLive()) {
                    if (isDifferentFromLastBad(item.uri)) {
                        pendingTrackItem = item;
                        Downloader task = new Downloader(new Audio556253_TrackInfoDownloadListener(this, item));
                        pendingTrackTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    DialogCallback callbacks = new Audio556253_TrackInfoLoadListener(this, item);
                    // Assets are read from a file descriptor opened here, and any other item is
                    // fetched by FetchInfoTask from its URI; both report to the same load
                    // listener.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callbacks);
                        pendingTrackTask = task;
                        try {
                            AssetFileDescriptor afd = null;
                            String filePath = item.uri;
                            // A screen restored while its list still loads has its assets in its own folder.
                            String assetFolder = playlist != null ? playlist.folder : "Audio556253/playlist_999119_802633_556253";
                            if (assetFolder != null && !"".equals(assetFolder))
                                filePath = assetFolder + "/" + filePath;
                            afd = getAssets().openFd(filePath);
                            task.execute(new AssetFileDescriptor[] {
                                    afd
                            });
                        } catch (IOException e) {
                            // When the asset cannot be opened, the request is cleared and an error
                            // runnable is posted to close the progress dialog.
                            e.printStackTrace();

                            pendingTrackTask = null;
                            pendingTrackItem = null;
                            if (handler != null)
                                handler.post(new Audio556253_TrackInfoErrorRunnable(this, item));
                        }
                    } else {
                        FetchInfoTask task = new FetchInfoTask(callbacks);
                        pendingTrackTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                boolean isSequential = mode == Playlist.ShuffleMode.SEQUENTIAL;
                int checkItemId = isSequential ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = subMenu.findItem(checkItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkItemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        checkItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkItemId = R.id.repeat_mode_all;
                        break;
                }
                menuItem = subMenu.findItem(checkItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the pending action code. pendingTrackIndex holds the track index to
     * apply it to.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        // An empty results array, which a cancelled request gives, leaves the sound unset; the
        // pending fields are reset after any code is handled.
        switch (requestCode) {
            case 1:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, results);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus status = Audio556253_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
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
        configChangePending = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // save the track info scroll position
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // save the track info
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // save refresh state
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);

        // save playlist-is-expandable state
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // save status text
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The type is read here, on each start.
        playerMode = PodcastPreferences.getPlayerType(this);

        // connect to audio service
        if (!serviceBound && !serviceBinding) {
            // if we haven't already bound to the service
            // bind to the MediaService
            serviceBinding = true;

            // Sends the START action with player type 0; BIND_AUTO_CREATE creates the service if
            // it is not yet running.
            Intent intent = new Intent("com.lantavel.rihanna.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.lantavel.rihanna.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class),
                    cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // setup the audio service local broadcast receiver
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lantavel.rihanna.broadcast.STATE_CHANGED");
            filter.addAction("com.lantavel.rihanna.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lantavel.rihanna.broadcast.POSITION_CHANGED");
            filter.addAction("com.lantavel.rihanna.broadcast.TRACK_CHANGED");
            filter.addAction("com.lantavel.rihanna.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        // setup the local broadcast receiver for ringtone/alarm/notification sound service
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lantavel.rihanna.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lantavel.rihanna.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        // setup the local broadcast receiver for the playlist manager
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lantavel.rihanna.Audio556253.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lantavel.rihanna.Audio556253.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lantavel.rihanna.Audio556253.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lantavel.rihanna.Audio556253.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lantavel.rihanna.Audio556253.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // update the playback UI
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // save the playlist
        if (playlistExpandable && !Audio556253_PlaylistManager.isSavingOrExpanding(this)) {
            // The save goes through the playlist manager, so the saved file reflects the current
            // order and modes.
            savePlaylist();
        }

        // cancel any running tasks
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // disconnect from the audio service
        if (serviceBound || serviceBinding) {
            // Unbinds a completed or a pending connection; both flags are reset so that onStart
            // binds again.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            audioCacheService = null;
        }

        // disconnect the audio service local broadcast receiver
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // disconnect the ringtone service local broadcast receiver
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // disconnect the local broadcast receiver for the playlist manager
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // clear our references to the UI
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
        // stop blinking; onServiceConnected starts it again on the next start while paused
        resetTitleBlink();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Builds share text for a track: the title plus a bracketed list of whichever of artist, album
     * and year exist, then the URI for streams. For example, title "T", artist "A" and year "Y"
     * with no album gives "T (A, Y)". A track with no title falls back to its URI. The result is
     * always wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem track) {
        String status = "";

        if (track != null) {
            // use the track's title unless it's empty
            String nowPlayingText = track.title;
            if (nowPlayingText != null && nowPlayingText.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;

                boolean hasArtist = (artist != null && artist.length() > 0) ? true : false;
                boolean hasAlbum = (album != null && album.length() > 0) ? true : false;
                boolean hasYear = (year != null && year.length() > 0) ? true : false;

                if (hasArtist || hasAlbum || hasYear) {
                    // append artist, album, year if they're available
                    nowPlayingText += " (";
                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }

                // append the track's uri when it should be shared
                if (track.isStream()) {
                    if (nowPlayingText.length() > 0)
                        nowPlayingText += " ";
                    nowPlayingText += track.uri;
                }

                status = nowPlayingText;
            } else {
                // otherwise, use the URI if we have one
                String uri = track.uri;
                if (uri != null && uri.length() > 0) {
                    status = track.uri;
                }
            }
        }

        // put the final track string together
        return getString(R.string.listening_to, status);
    }

    /**
     * Second step of the sound flow: the action is stored first so the permission callback can
     * finish it, then the storage permission is checked. When it is already granted, the sound is
     * applied at once and the pending fields are reset.
     */
    private void applyWithStoragePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale is due, a dialog explains it first; OK asks for the
            // permission with the stored code, and cancel or back drops the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio556253.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(msg, dialogListener, cancelListener);
            } else {
                // The request code doubles as the action code, which onRequestPermissionsResult
                // maps back to a ringtone type.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * A named store, not the per-activity one savePlaybackPosition uses, so the modes are kept
     * apart from the scroll state.
     */
    private SharedPreferences getPrefs() {
        String name = "com.lantavel.rihanna.AudioActivity";

        return this.getSharedPreferences(name, android.content.Context.MODE_PRIVATE);
    }

    /**
     * Applies a shuffle mode to the local list and to the service's copy, updates the icon,
     * persists the mode under "PLAYLIST_MODE" and shows the optional toast. Switching to SHUFFLE
     * reorders the local list right away and redraws the rows.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String text) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's copy is reshuffled only when its order differs from the local
                // list's; when both are the same object, adopted in onServiceConnected, it has
                // already been shuffled just above.
                boolean needsShuffle = playlist != null ? !audioPlaylist.hasSameOrder(playlist) : true;
                if (needsShuffle) {
                    audioPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences.Editor editor = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Null or empty text shows nothing.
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
     * First step of the sound flow: stores the action, then explains why write-settings is needed;
     * OK opens the system write-settings screen for this package with request code 50, handled in
     * onActivityResult.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // display a dialog to the user
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String msg = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent grantIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        grantIntent.setData(Uri.parse("package:com.lantavel.rihanna"));
                        startActivityForResult(grantIntent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(msg, dialogListener, cancelListener);
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument.
     */
    private void showPermissionDialog(String msg,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * When playing is set and this playlist is the one playing, the pause button is shown and the
     * play button hidden. Otherwise it is the reverse.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPauseButton = false;
        if (playing && isPlayingThisPlaylist()) {
            showPauseButton = true;
        }

        // The buttons are looked up lazily in case onCreate ran before the controls were inflated.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null URI counts as bad, so no download is started for it.
     */
    private boolean isDifferentFromLastBad(String uri) {
        if (uri == null || uri.equals(lastBadHtml)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * False when the cache service is unbound or the name is empty; otherwise the cache service
     * resolves the name to a path that is checked on disk.
     */
    private boolean cacheFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0 &&
                new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Ends an info fetch: the pending request is cleared at once, and the dialog work is posted to
     * the handler so it runs on the thread that created the activity. Non-empty metadata adds the
     * stream title under the item title, and lists status, listeners and bitrate. Artist, album
     * and year are set empty, so those sections stay hidden.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        pendingTrackTask = null;
        pendingTrackItem = null;

        if (handler != null)
            handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);

                String title;
                String trackInfoMisc;
                // TrackMetadata.empty() is compared by reference, so only that exact object means
                // there is no metadata.
                if (metadata != null && metadata != TrackMetadata.empty()) {
                    String separator = System.getProperty("line.separator");
                    if (metadata.getStreamTitle().length() > 0) {
                        // For example, item title "Radio" and stream title "News" become "Radio",
                        // two line separators, then "News".
                        title = item.title + separator + separator + metadata.getStreamTitle();
                    } else {
                        title = item.title;
                    }
                    trackInfoMisc = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                            getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + separator +
                            getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator +
                            getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator +
                            getString(R.string.metadata_bitrate, metadata.bitrate);
                } else {
                    title = item.title;
                    trackInfoMisc = "";
                }
                String artist = "";
                String album = "";
                String year = "";

                trackInfoTitle = title;
                trackInfoShoutcast = trackInfoMisc;
                trackInfoArtist = artist;
                trackInfoAlbum = album;
                trackInfoYear = year;
                trackInfoDescription = item.description;
                // Fresh info always opens scrolled to the top.
                trackInfoScrollY = 0;
                showingTrackInfo = true;

                showDialog(2);
            }
        });
    }

    /**
     * The track-info listeners (Audio556253_TrackInfoLoadListener, Audio556253_TrackInfoErrorRunnable) clear what is pending as showTrackInfo does.
     */
    void clearTrackInfoRequest() {
        pendingTrackTask = null;
        pendingTrackItem = null;
    }

    /**
     * New track info opens at its top, as in showTrackInfo.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Unlike shuffle, repeat is pushed to the service through its setter and copied to the local
     * list, then persisted under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences.Editor editor = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Chooses the icon and tint for a repeat mode: OFF gets the plain icon in the secondary
     * colour, ONE_TRACK the single-track icon in the primary colour, and ALL_TRACKS the plain icon
     * in the primary colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        int drawableId = R.drawable.ic_repeat_black_24dp;
        int color = secondaryColor;
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (mode) {
                case OFF:
                    drawableId = R.drawable.ic_repeat_black_24dp;
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    drawableId = R.drawable.ic_repeat_one_black_24dp;
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    drawableId = R.drawable.ic_repeat_black_24dp;
                    repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
            }
            Drawable newDrawable = getResources().getDrawable(drawableId);
            repeatIcon.setImageDrawable(newDrawable);
            repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SEQUENTIAL resets the drawable and tints it secondary; SHUFFLE keeps the current drawable
     * and tints it primary.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible) in the activity's own
     * preferences, plus the playlist's playback state and current index when a playlist exists.
     */
    private void savePlaybackPosition() {
        if (layoutManager == null)
            return;
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION)
            listIndex = 0;
        SharedPreferences prefs = null;
        prefs = getPreferences(android.content.Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String stateValue = null;
                int track = -1;
                editor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    stateValue = playlist.playbackState.name();
                    track = playlist.getCurrentIndex();
                    editor.putString("playerState", stateValue);
                    editor.putInt("currentTrack", track);
                }
                editor.commit();
            }
        }
    }

    /**
     * Attaches or refreshes the list adapter, scrolls to the saved row, and runs a pending
     * auto-play once both playlist and service exist. Auto-play runs only when the service is
     * stopped, or paused on another playlist, so it never interrupts playback that is running.
     */
    private void updatePlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // replace the playlist
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio556253));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // default positioning
        int listIndex = 0;

        // restore the saved position
        SharedPreferences prefs = null;
        prefs = getPreferences(android.content.Context.MODE_PRIVATE);
        if (prefs != null) {
            listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // start playing if we are supposed to
                boolean playingThis = playlist.matches(audioService.getPlaylist());
                // For example, with the service already playing this list, the request is dropped
                // but autoPlayTrack is still reset to -1.
                if (audioService.isStopped() || (audioService.isPaused() && !playingThis)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (startFromBeginning) {
                // start playing if we're supposed to
                boolean playingThis = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThis)) {
                    playTrackAt(0);
                }
            } else {
                return;
            }
            startFromBeginning = false;
        }
    }

    /**
     * Asks the playlist manager to expand the resource arrays into a full list. An empty template
     * carrying the key, modes and owner class is placed in the manager's static holder first,
     * since the service reads it from there. The result comes back as a PLAYLIST_EXPANDED
     * broadcast and is saved to "Audio556253_playlist.json".
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.lantavel.rihanna.Audio556253.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio556253_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio556253/" + "playlist_999119_802633_556253";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = this.getClass().getName();
        Playlist list = expander.build();
        Audio556253_PlaylistManager.setCurrentPlaylist(list);

        intent.putExtra("com.lantavel.rihanna.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio556253_track_files);
        intent.putExtra("com.lantavel.rihanna.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio556253_track_titles);
        intent.putExtra("com.lantavel.rihanna.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio556253_track_descriptions);
        intent.putExtra("com.lantavel.rihanna.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio556253_track_types);
        intent.putExtra("com.lantavel.rihanna.PlaylistManager.extra.FILENAME",
                "Audio556253_playlist.json");
        intent.putExtra("com.lantavel.rihanna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner runs until PLAYLIST_EXPANDED or an expanding error arrives.
        startRefreshAnimation();
    }

    /**
     * Uses Playlist.matches, so a separately built copy of the same list also counts as this
     * playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API 23 WRITE_SETTINGS is granted at install time, so no runtime check is needed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            return Settings.System.canWrite(this);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio556253_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A device whose TelephonyManager cannot be obtained is treated as having telephony.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Names the sound type for messages; any type other than ringtone, notification or alarm
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int msgId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                msgId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                msgId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                msgId = R.string.alarm_sound;
                break;

            default:
                throw new java.lang.IllegalArgumentException("Invalid type: " + type);
        }

        return getString(msgId);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * When the refresh item does not exist yet, the request is remembered in
     * startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean refreshButtonNotAvailable = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshButtonNotAvailable = false;
        }
        startProgressWhenReady = refreshButtonNotAvailable;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    /**
     * statusText is updated even when the view cannot be found, so the text is still saved and
     * restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Resolves both tints and paints the controls. An accent of -1 takes the primary text colour
     * of the toolbar theme; any other value is used as given. The secondary colour stays equal to
     * the primary unless the toolbar theme can be resolved, in which case it is derived from that
     * theme. Play, pause, previous, next and the time labels get the primary colour; shuffle and
     * repeat get the secondary one.
     */
    private void applyColorTheme(int accentColor) {
        int colorSwatchId = 0;

        if (accentColor == -1) {
            // no theme was specified, use the defaults
            colorSwatchId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (colorSwatchId != 0) {
                primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.resolveTheme(this, colorSwatchId));
            }
        } else {
            primaryColor = accentColor;
        }

        secondaryColor = primaryColor;
        colorSwatchId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (colorSwatchId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveTheme(this, colorSwatchId), primaryColor);
        }

        ImageView controlButton = (ImageView)findViewById(R.id.play);
        if (controlButton != null)
            controlButton.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        controlButton = (ImageView)findViewById(R.id.pause);
        if (controlButton != null)
            controlButton.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(primaryColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(primaryColor);
        controlButton = (ImageView)findViewById(R.id.prev);
        if (controlButton != null)
            controlButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        controlButton = (ImageView)findViewById(R.id.next);
        if (controlButton != null)
            controlButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        controlButton = (ImageView)findViewById(R.id.indicator_shuffle);
        if (controlButton != null)
            controlButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        controlButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (controlButton != null)
            controlButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(primaryColor);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Each tick shows or hides the current-time label; the timer is started on Paused and stopped
     * by resetTitleBlink, which also leaves the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                if (titleBlinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });
    private void resetTitleBlink() {
        // The label is made visible again so stopping mid-blink never leaves it hidden.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Moves the selection to index, hands the playlist to the service and sends PLAY with that
     * index. The track is taken from the adapter, so nothing is sent when the adapter has no item
     * there or no service is bound.
     */
    private void playTrackAt(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (track != null && audioService != null) {
            // tell the service to play the playlist item at this position
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setResumeEnabled(false);
            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.lantavel.rihanna.extra.TRACK_INDEX", index);
            this.startService(i);

            // clear our reference to the track title so it gets looked up again
            trackTitleView = null;

            // An unbound service is bound with the same intent; otherwise the UI is refreshed at
            // once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Last step of the sound flow: needs mounted external storage, a valid index and a non-live
     * track. A ringtone additionally needs telephony. The item, its folder and the type go to
     * SetRingtoneService; every failure shows a toast naming the reason.
     */
    private void setAsSound(int trackIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex))
                    item = playlist.getItem(trackIndex);
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent sendIntent = new Intent(this, SetRingtoneService.class);
                        sendIntent.putExtra("com.lantavel.rihanna.SetRingtoneService.AUDIO_ITEM", item);
                        sendIntent.putExtra("com.lantavel.rihanna.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        sendIntent.putExtra("com.lantavel.rihanna.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(sendIntent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Both time labels are looked up lazily and skipped if the controls have not been inflated.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * Redraws the playback area from the service state. When the service is not playing this
     * playlist everything is reset to 0:00 and no_track. Otherwise the seek bar takes the track's
     * duration and position, progress polling starts if playing, and user drags are forwarded as
     * seeks.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                // hook up the seekBar
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // get the total duration
                    seekBar.setMax(audioService.getDuration());

                    // The service's title is applied only when no real title is showing, so an
                    // error or stream text set by a broadcast is not overwritten.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String position;

                    // set the current position
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        position = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        position = "0:00";
                    }
                    setCurrentTimeText(position);

                    // set the total time
                    int duration = audioService.getDuration();
                    // A duration of -1 means unknown and shows 0:00.
                    if (duration != -1) {
                        position = TimeFormatter.format(duration);
                    } else {
                        position = "0:00";
                    }
                    setTotalTimeText(position);

                    // update the progress if we're playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // hook up the seekbar listener
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        // let the service know we moved the SeekBar
                        if (fromUser && audioService != null) {
                            // Dragging while another playlist plays moves only the label, not the
                            // other playback.
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * The playlist is placed in the manager's static holder before the SAVE intent goes out,
     * because the service reads it from there.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.lantavel.rihanna.Audio556253.PlaylistManager.action.SAVE", null,
                this, Audio556253_PlaylistManager.class);
        intent.putExtra("com.lantavel.rihanna.PlaylistManager.extra.FILENAME",
                "Audio556253_playlist.json");
        Audio556253_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    // passes the loaded playlist to the audio service, keeping its current track when it is the same playlist
    private void syncServicePlaylist(Playlist list) {
        if (audioService != null && list != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service still holds exactly the old local list, the index transfer is
                // skipped.
                if (!servicePlaylist.isIdentical(playlist)) {
                    // A service playing some other playlist keeps its own list; the method returns
                    // without handing this one over.
                    if (!servicePlaylist.matches(list)) {
                        return;
                    }
                    // The service's index is kept when the item at it is the one playing;
                    // otherwise the playing item is searched for in the new list, first as an item
                    // and then by URI. For example, a playing track now at row 5 of the new list
                    // moves the index to 5.
                    int activeTrack = servicePlaylist.getCurrentIndex();
                    if (activeTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(activeTrack), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            activeTrack = list.indexOf(current);
                            if (activeTrack == -1) {
                                activeTrack = list.indexOfUri(current.uri);
                            }
                        } else {
                            activeTrack = -1;
                        }
                    }
                    if (list.isValidIndex(activeTrack)) {
                        list.setCurrentIndex(activeTrack);
                    }
                }
                // Carries the service's playback state into the new list so the rows show it.
                list.playbackState = audioService.getState();
            }
            // Reached when the service has no playlist, or when the branch above did not return
            // early; either way the new list replaces the service's copy and the error count is
            // reset to 0.
            audioService.setPlaylist(list);
            audioService.errorCount = 0;
        }
    }

    /**
     * Background pass that reconciles the cache records of each playlist track with the files on
     * disk and with what the service is playing, and starts queued downloads when auto-download is
     * on. It returns whether any record changed; onPostExecute then redraws the list. It reads the
     * activity's fields from the worker thread.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute by cacheServiceConnection.
         */
        Audio556253 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean dataChanged = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // check if we're allowed to cache items
                boolean cacherEnabled = CachePrefs.isEnabled();
                boolean shouldAutoDownload = CachePrefs.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playingThis = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When another playlist plays, a placeholder item is compared against each
                    // track.
                    AudioItem currentItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // loop through all items in the playlist
                    int maxTracks = activity.playlist.size();
                    // The loop checks isCancelled on every step, so onStop's cancel ends it early.
                    for (int i = 0; i < maxTracks && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String filepath = item.uri;
                        boolean itemMatch = item.isSameAs(currentItem);
                        if (activity.audioCacheService.contains(filepath)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(filepath);

                            // A record marked downloaded whose file is gone, or with caching
                            // disabled, loses the mark.
                            if (cacheItem.downloaded) {
                                // marked as downloaded but the local file is missing
                                if (!(cacherEnabled && activity.cacheFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setDownloaded(filepath, false);
                                    dataChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacherEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setDownloaded(filepath, true);
                                } else {
                                    activity.audioCacheService.setItemState(filepath, CacheItem.CacheState.NONE);
                                }
                                dataChanged = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;

                            // check if we need to start any downloads
                            if (shouldAutoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLive()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) &&
                                    (!playingThis || !itemMatch)) {
                                // clear any orphaned cache playing records
                                activity.audioCacheService.setItemState(filepath, CacheItem.CacheState.STOPPED);
                                dataChanged = true;
                            }
                        }

                        // if we're playing this item in the playlist, update its cache status
                        if (playingThis && itemMatch) {
                            if (activity.audioService.isPlaying()) {
                                CacheItem.CacheState playingState;
                                if (activity.audioService.isStreaming())
                                    playingState = CacheItem.CacheState.STREAMING;
                                else
                                    playingState = CacheItem.CacheState.PLAYING;
                                activity.audioCacheService.setItemState(filepath, playingState);
                                dataChanged = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemState(filepath, CacheItem.CacheState.PAUSED);
                                dataChanged = true;
                            }
                        }
                    }
                } else {
                    // check that all cached files exist and are marked correctly
                    int maxTracks = activity.playlist.size();
                    for (int i = 0; i < maxTracks && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;
                        String filepath = item.uri;
                        if (activity.audioCacheService.contains(filepath)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(filepath);

                            if (cacheItem.downloaded) {
                                if (cacherEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setDownloaded(filepath, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cacherEnabled && activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setDownloaded(filepath, true);
                                } else {
                                    activity.audioCacheService.setItemState(filepath, CacheItem.CacheState.NONE);
                                }
                            }
                            dataChanged = true;
                        }
                    }
                }
            }

            return new Boolean(dataChanged);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean dataChanged = (Boolean) result;
            if (!isCancelled()) {
                if (dataChanged && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private CacheSyncTask cacheSyncTask;

    /**
     * Turns audio service broadcasts into UI updates; everything is ignored unless the service is
     * playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // only deal with broadcasts if we're the currently playing playlist
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.lantavel.rihanna.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.lantavel.rihanna.extra.STATE");
                // Enum valueOf throws for a missing or unknown state string.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);
                switch (state) {
                    // Preparing shows the new title and the pause button and resets the position
                    // to 0:00 before any audio plays.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;

                    // Stopped resets the position and clears the title to "", unless it already
                    // shows no_track.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetTitleBlink();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // notify the recycler view
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.lantavel.rihanna.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.lantavel.rihanna.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String positionString = TimeFormatter.format(position);
                    setCurrentTimeText(positionString);
                }
            } else if ("com.lantavel.rihanna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.lantavel.rihanna.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; while stopped, incoming text is blanked so a stopped
                // player keeps the empty title the Stopped handler left.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped &&
                                statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.lantavel.rihanna.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.lantavel.rihanna.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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
     * maxAge is in milliseconds; a non-expandable list never comes through here.
     */
    private void loadPlaylistFile(long maxAge) {
        Intent intent = new Intent("com.lantavel.rihanna.Audio556253.PlaylistManager.action.LOAD", null,
                this, Audio556253_PlaylistManager.class);
        intent.putExtra("com.lantavel.rihanna.PlaylistManager.extra.FILENAME",
                "Audio556253_playlist.json");
        intent.putExtra("com.lantavel.rihanna.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED adopt the manager's list with
     * the stored modes, sync the service and redraw. LOADED also saves the list again and restores
     * the paused blink. NOT_LOADED falls back to expansion, and an expanding error stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lantavel.rihanna.Audio556253.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // the service only gets the new list if it is playing ours or nothing
                boolean playingThisList = true;
                if (audioService == null ||
                        audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().matches(playlist)) {
                    playingThisList = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist list = Audio556253_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    // The repeat and shuffle modes come from preferences, not from the loaded
                    // file, so the user's current choice wins.
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Saving right after loading writes back the list with the stored modes
                    // applied.
                    savePlaylist();

                    // re-sync with the audio service
                    if (playingThisList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    // update the UI
                    updatePlaybackUi();

                    // if we're already playing and paused, we might need to
                    // display the pause state
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            } else if ("com.lantavel.rihanna.Audio556253.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // the playlist has to be expanded first
                expandPlaylist();
            } else if ("com.lantavel.rihanna.Audio556253.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // the service only gets the new list if it is playing ours or nothing
                boolean playingThisList = true;
                if (audioService == null ||
                        audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().matches(playlist)) {
                    playingThisList = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist list = Audio556253_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // re-sync with the audio service
                    if (playingThisList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                // The spinner stops whether or not a list was available.
                stopRefreshAnimation();
            } else if ("com.lantavel.rihanna.Audio556253.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.lantavel.rihanna.Audio556253.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.lantavel.rihanna.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Enum valueOf throws for a status string that names no PlaylistStatus.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

}
