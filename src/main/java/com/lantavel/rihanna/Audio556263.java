/*
 * Drives one audio playlist screen. It binds AudioService for playback and AudioCacheService for
 * downloads, hears local broadcasts from the service, the ringtone service and
 * Audio556263_PlaylistManager, and mirrors them in the controls, seek bar and list. The playlist
 * is either built at once from resource arrays or loaded and expanded by the manager, which passes
 * it back through getLoadedPlaylist. Context-menu groups route a row to playback, cache, share,
 * track info or set-as-sound, the last gated by permission flows that share pendingPermissionType
 * and pendingPermissionTrack. Bindings and receivers live from onStart to onStop.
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

import com.lantavel.rihanna.Playlist.RepeatMode;
import com.lantavel.rihanna.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio556263
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextListener
{
    /**
     * -1 until onCreate resolves the app name resource; share text falls back to that name when no
     * track label can be built.
     */
    int defaultNameRes = -1;

    /**
     * A set-as-sound request waiting on a permission: type 1 ringtone, 2 notification, 3 alarm,
     * and the playlist row. -1 means nothing is pending. The type doubles as the permission
     * request code, so onRequestPermissionsResult can turn it back into a sound type.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    private PlayerType playbackType = PlayerType.STREAM;
    private static boolean enabledFlag = true;
    /**
     * One toast reused for every short message, so quick taps on shuffle or repeat replace its
     * text instead of queueing several toasts.
     */
    private Toast shortToast = null;
    /**
     * Starting values that applyToolbarTheme replaces. primaryColor tints play, pause, prev, next,
     * the times, the title and active mode icons. tintColor tints inactive shuffle and repeat
     * icons.
     */
    private int primaryColor = -536870913;
    private int tintColor = -536870913;
    private int toolbarColor;
    /**
     * serviceBound turns true only in onServiceConnected. serviceBindRequested marks a bindService
     * call whose connection may not have arrived yet. onStart skips a second bind while either is
     * set, and onStop unbinds in both cases.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Switches for context-menu entries and the share menu item. All start true and no code in
     * this class changes them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flipped on every blink tick; it decides whether the next tick shows or hides the
     * current-time text.
     */
    private boolean blinkVisible = false;
    /**
     * Built while the activity is constructed on the main thread, so runnables posted here run on
     * the UI thread even when the poster is on another thread.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Row to auto-play, taken from the launching intent's AutoPlayTrack extra, or -1.
     * onServiceConnected or refreshPlaylistAdapter, whichever has both service and playlist first,
     * uses it once and resets it to -1.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * The list shown by the adapter. onServiceConnected may replace it with the service's matching
     * instance, and the playlist-manager broadcasts may replace it with a loaded or expanded one.
     */
    private Playlist playlist;
    /**
     * Last text given to the title view, kept even when the view is missing. It is saved in the
     * instance state and compared with no_track to decide whether a fresh title is needed.
     */
    private String statusText;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Each receiver is registered with the local broadcast manager in onStart and unregistered and
     * set to null in onStop; null means not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Background cache check started when the cache service connects, and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * When true, row 0 is played as soon as the service and the playlist are both ready; onCreate
     * sets it to false.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    /**
     * Refresh menu item whose expanded action view shows progress; null before the menu is built
     * or when the menu drops the refresh entry.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that refresh progress was asked for before refreshMenuItem existed, so
     * onCreateOptionsMenu can show it once the item is found.
     */
    private boolean progressWhenReady;
    /**
     * needRefreshAction keeps the refresh menu item; playlistExpandable says the track arrays need
     * expanding by the manager. Both are saved across recreation.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioCacheApi cacheApi;
    /**
     * True while dialog 2 should display track info. Its OK button and cancel clear it, and it is
     * saved so recreation knows the dialog was open.
     */
    boolean showingTrackInfo;
    /**
     * Content view of dialog 2, set in onCreateDialog; onPrepareDialog and onSaveInstanceState
     * look up its children.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info text, saved from the live ScrollView and reapplied after the
     * description is laid out.
     */
    int trackInfoScrollY;
    /**
     * A stream url recorded as failing; hasNewHtml compares against it so that url is not fetched
     * again. It is saved and restored with the instance state.
     */
    volatile String lastBadHtml;
    /**
     * Text for dialog 2, set before showDialog(2) and copied into the views by onPrepareDialog. A
     * null or empty field hides its heading, divider line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; set before dialog 3 opens and saved so a recreated
     * activity knows a fetch was in progress.
     */
    AudioItem pendingTrackItem;
    /**
     * Running fetch task, kept so cancelling dialog 3 or onDestroy can cancel it.
     */
    TrackInfoTask pendingTrackTask;
    private LocalBroadcastManager broadcastManager;

    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen is reachable.
     */
    private static AndromoActivity.ParentHelper activityHelper = new AndromoActivity.ParentHelper();

    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The service is read out of the binder's serviceRef; audioService may still be null
            // after this, which is why the steps below check it.
            ServiceBinder audioServiceBinder = (ServiceBinder) service;
            audioService = (AudioService) audioServiceBinder.serviceRef.get();
            serviceBound = true;
            // Controls are refreshed first so the seek bar and title reflect the service before
            // the two playlists are reconciled.
            updateControls();
            // A paused session of this playlist restarts the blinking time display that onStop
            // stopped.
            if ((audioService != null) && isPlayingCurrentPlaylist())
            {
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (blinkTimer != null)
                    {
                        blinkTimer.start();
                    }
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service playlist is simply replaced by the activity's own,
                // with the error count reset and resume turned off.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setResumeEnabled(false);
                }
                else
                {
                    // When both describe the same playlist, the activity adopts the service's
                    // instance so the current index and playback state are shared, and the adapter
                    // is repointed. A different non-empty service playlist is left untouched.
                    if (playlist.matches(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.errorCount = 0;
                        audioService.setResumeEnabled(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // Auto-play runs only after the playlists are reconciled. An explicit index wins
                // over autoPlayPending, and both are cleared so it happens once.
                if (autoPlayTrackIndex >= 0)
                {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // The icons are drawn from the stored preferences once the service reference is known.
            updateShuffleIcon(getPlaylistMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag drops; audioService keeps its last reference until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder cacheBinder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) cacheBinder.serviceRef.get();
            cacheServiceBound = true;
            // The service is pointed at audio_cache.dat and asked to merge and delete
            // Audio556263_cache.dat, then CacheSyncTask checks the playlist against the cache on a
            // background thread.
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.requestMergeAndDelete("Audio556263_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // The task reads this activity's playlist and both services through this field, so it
            // must be set before execute.
            cacheSyncTask.activity = Audio556263.this;
            cacheSyncTask.execute();
        }


        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // cacheApi is dropped here; audioCacheService stays set until onStop clears it.
            cacheServiceBound = false;
            cacheApi = null;
        }
    };

    /**
     * Each tick toggles the current-time text between visible and invisible, making the time blink
     * while paused. stopBlinking stops the timer and forces the text back on.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = ! blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second. It reposts itself only while isPlaying() is true,
     * so a pause or stop ends the loop. A position of -1 goes to the seek bar as is, with 0:00
     * shown.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    private String buildTrackDescription(AudioItem audioItem)
    {
        // Stays empty when the item is null or has neither title nor uri, giving the bare
        // listening_to text that the share action checks for.
        String description = "";
        if (audioItem != null)
        {
            // Titled items show the title with any of artist, album and year in parentheses,
            // comma-joined. Title T, artist A, year 1999, no album gives T (A, 1999); title only
            // gives T.
            if ((audioItem.title != null) && (audioItem.title.length() > 0))
            {
                String trackTitle = audioItem.title;
                String trackAlbum = audioItem.album;
                String trackArtist = audioItem.artist;
                String trackYear = audioItem.year;
                boolean hasAlbum = (trackAlbum != null) && (trackAlbum.length() > 0);
                boolean hasArtist = (trackArtist != null) && (trackArtist.length() > 0);
                boolean hasYear = (trackYear != null) && (trackYear.length() > 0);
                if (hasAlbum || hasArtist || hasYear)
                {
                    description = trackTitle + " (";
                    if (hasArtist)
                    {
                        description += trackArtist;
                        if (hasAlbum)
                        {
                            description += ", " + trackAlbum;
                        }
                        if (hasYear)
                        {
                            description = description + ", " + trackYear;
                        }
                    }
                    else if (hasAlbum)
                    {
                        description += trackAlbum;
                        if (hasYear)
                        {
                            description = description + ", " + trackYear;
                        }
                    }
                    else if (hasYear)
                    {
                        description += trackYear;
                    }
                    description += ")";
                }
                else
                {
                    description = trackTitle;
                }
                if (audioItem.isStream())
                {
                    description += (description.length() > 0 ? " " : "") + audioItem.uri;
                }
            }
            else if ((audioItem.uri != null) && (audioItem.uri.length() > 0))
            {
                description = audioItem.uri;
            }
        }
        // The description is passed as the format argument of listening_to.
        return getString(R.string.listening_to, description);
    }

    private void requestWriteAndSet(final int type, final int track)
    {
        // The request is stored first so the permission result and the rationale dialog can read
        // it back after this method returns.
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            // After an earlier denial, a confirm dialog explains the request first. OK then asks
            // the system; Cancel, any other button or dismissing the dialog clears the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // user previously denied, so explain and confirm
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code comes from the stored pendingPermissionType,
                                // which holds this call's type unless another request replaced it
                                // while the dialog was open.
                                ActivityCompat.requestPermissions
                                        (
                                                Audio556263.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingPermissionType
                                        );
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            }
            else
            {
                // request the permission
                ActivityCompat.requestPermissions
                        (
                                this,
                                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                type
                                // The callback receives the same request code so that the caller
                                // can properly associate the result with the request.
                        );
            }
        }
        else
        {
            // permission is currently granted
            switch(type)
            {
                // With storage already granted the sound is set at once: types 1, 2 and 3 map to
                // ringtone, notification and alarm. Any other type sets nothing but still clears
                // the pending request.
                case 1:
                    setAsSound(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(track, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    private void requestWriteSettings(final int type, final int track)
    {
        // The request is stored so onActivityResult can resume it once the user returns from the
        // settings screen.
        pendingPermissionType = type;
        pendingPermissionTrack = track;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system screen where the user grants this package
                        // WRITE_SETTINGS. Request code 50 is the one onActivityResult watches for.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.lantavel.rihanna"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialogInterface)
            {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    private void loadPlaylist(long maxAgeMilliseconds)
    {
        // Asks the playlist manager service to load the saved JSON playlist. The MAX_AGE_MILLISECS
        // extra comes from the caller: onCreate passes 0 while track info is showing or being
        // fetched and a day otherwise, and onRestart passes a day. PlaylistManagerReceiver handles
        // the LOADED and NOT_LOADED broadcasts.
        Intent intent = new Intent
                (
                        "com.lantavel.rihanna.Audio556263.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Audio556263_PlaylistManager.class
                );
        intent.putExtra("com.lantavel.rihanna.PlaylistManager.extra.FILENAME", "Audio556263_playlist.json");
        intent.putExtra("com.lantavel.rihanna.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata)
    {
        // Pending state is cleared at once on the calling thread; the dialog swap is posted so it
        // runs on the handler's UI thread.
        pendingTrackTask = null;
        pendingTrackItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    String title = "";
                    String description = "";
                    removeDialog(3);
                    // Empty metadata, recognised by identity with TrackMetadata.empty(), or null
                    // metadata gives only the item's title. Otherwise a non-empty stream title
                    // goes under the item title after a blank line, and the server figures make up
                    // the shoutcast text, one per line.
                    if ((metadata != null) && (metadata != TrackMetadata.empty()))
                    {
                        // shoutcast stream, store metadata for display later
                        String newLine = System.getProperty("line.separator");
                        if (metadata.getStreamTitle().length() > 0)
                        {
                            title = audioItem.title + newLine + newLine + metadata.getStreamTitle();
                        }
                        else
                        {
                            title = audioItem.title;
                        }
                        // Any nonzero status counts as online.
                        String serverStatus = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String currentListeners = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        String bitrateKbitsPerSec = getString(R.string.metadata_bitrate, metadata.bitrate);
                        description = serverStatus              + newLine +
                                currentListeners + newLine +
                                peakListeners    + newLine +
                                maxListeners     + newLine +
                                bitrateKbitsPerSec;
                    }
                    else
                    {
                        title = audioItem.title;
                    }
                    // Artist, album and year are blanked so nothing from a previously shown file
                    // track remains, and the scroll resets to the top for the new text.
                    trackInfoTitle = title;
                    trackInfoShoutcast = description;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * The track-info listeners (Audio556263_TrackInfoLoadListener, Audio556263_TrackInfoErrorRunnable) clear what is pending as showTrackInfo does.
     */
    void clearTrackInfoView()
    {
        pendingTrackTask = null;
        pendingTrackItem = null;
    }

    /**
     * The fields are read into the views by onPrepareDialog(2) when showDialog(2) runs, so nothing
     * is left to refresh here.
     */
    void refreshTrackInfoView()
    {
    }

    /**
     * New track info opens at its top, as in showTrackInfo.
     */
    void showTrackInfoDialog()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Both buttons share one listener that switches on which, so callers treat BUTTON_NEGATIVE and
     * any other value as a decline. Dismissing the dialog without a button goes to cancelListener
     * instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener yesNoListener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, yesNoListener)
                .setNegativeButton(android.R.string.cancel, yesNoListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of play and pause is visible: pause only when isPlaying is true and the service
     * holds this playlist, play otherwise. Both buttons are looked up on first need and cached in
     * fields.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        if (isPlaying && isPlayingCurrentPlaylist())
        {
            // hide the play button
            if (playButton == null)
            {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null)
            {
                playButton.setVisibility(View.GONE);
            }
            // show the pause button
            if (pauseButton == null)
            {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            // show the play button
            if (playButton == null)
            {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null)
            {
                playButton.setVisibility(View.VISIBLE);
            }
            // hide the pause button
            if (pauseButton == null)
            {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null)
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean hasNewHtml(String uri)
    {
        // False for a null uri and for the url stored in lastBadHtml, so such a stream gets empty
        // metadata instead of a new fetch.
        return ((uri != null) && (! uri.equals(lastBadHtml)));
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the playing track selected. With
     * no service playlist the new one is set directly. Otherwise the index is carried over only
     * when the service playlist is not the activity's own object; if it also does not match the
     * new list, the method returns without changing the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // Callers set the playlist field to newPlaylist before calling, so this identity
                // test is against the new list itself.
                if (! servicePlaylist.isIdentical(playlist))
                {
                    if (! servicePlaylist.matches(newPlaylist))
                    {
                        return;
                    }
                    // keep the track the service is playing selected in the new playlist
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if ((trackIndex == -1) || (! AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1)
                            {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex))
                    {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The service's playback state is copied so the new list shows the same playing or
                // paused marker.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    @Override
    public final void onItemClick(final int index)
    {
        // Negative positions are ignored.
        if (index < 0) return;
        playTrackAt(index);
    }

    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position)
    {
        // Each entry uses the action as group id and the row position as item id;
        // onContextItemSelected reads both back. A row with no item gets a generic header and no
        // track-info entry but still gets the sound and share entries.
        if ((playlist != null) && playlist.isValidIndex(position))
        {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            
            // can't set ringtones on non-phone devices
            if (ringtoneEnabled && isPhoneDevice())
            {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled)
            {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio556263_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Asks the shared helper whether the parent screen can be reached for the material style.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Check which request we're responding to
        if (requestCode == 50)
        {
            // see whether the request was granted
            if (canWriteSettings())
            {
                // A stored request resumes with the storage step; if the grant was refused, the
                // request is dropped. The superclass sees every result afterwards.
                if ((pendingPermissionType != -1) && (pendingPermissionTrack != -1))
                {
                    requestWriteAndSet(pendingPermissionType, pendingPermissionTrack);
                }
            }
            else
            {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View v)
    {
        if (v != null)
        {
            int id = v.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // Play hands this playlist to the service with a fresh error count and sends
                    // the play action for its current index, or index 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    Intent intent = new Intent
                            (
                                    audioService.getPlayAction(),
                                    null,
                                    this,
                                    audioService.getClass()
                            );
                    // play the current track (or 0 if there is no playlist)
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.lantavel.rihanna.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.lantavel.rihanna.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                // When the service holds this playlist, previous and next go to the service.
                // Otherwise only the local index moves and the list is redrawn, with no playback
                // started.
                if (isPlayingCurrentPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast naming the new
                // state.
                ShuffleMode shuffleMode = getPlaylistMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, each with a toast.
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the row position and the group id the action. An id of -1 goes to the
        // superclass unhandled.
        int position = item.getItemId();
        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId())
        {
            case 1:
                // ringtone; check WRITE_SETTINGS permission for API 23+
                if (ringtoneEnabled)
                {
                    // With settings writable the flow goes straight to the storage check;
                    // otherwise requestWriteSettings stores type and row and onActivityResult
                    // resumes it.
                    if (canWriteSettings())
                    {
                        requestWriteAndSet(1, position);
                    }
                    else
                    {
                        requestWriteSettings(1, position);
                    }
                }
                break;

            case 2:
                // notification sound; check WRITE_SETTINGS permission for API 23+
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestWriteAndSet(2, position);
                    }
                    else
                    {
                        requestWriteSettings(2, position);
                    }
                }
                break;

            case 3:
                // alarm sound; check WRITE_SETTINGS permission for API 23+
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestWriteAndSet(3, position);
                    }
                    else
                    {
                        requestWriteSettings(3, position);
                    }
                }
                break;

            case 6:
                // track info
                if (playlist != null)
                {
                    final AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null)
                    {
                        // The item is parked in pendingTrackItem and dialog 3 is shown;
                        // onPrepareDialog(3) then starts the fetch for it.
                        pendingTrackItem = selectedItem;
                        showDialog(3);
                    }
                }
                break;

            case 4:
                // share
                if (shareEnabled)
                {
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null)
                        {
                            String trackLabel = buildTrackDescription(selectedItem);
                            // An item with neither title nor uri yields the bare listening_to
                            // text, which is replaced by one naming the app.
                            if (trackLabel.equals(getString(R.string.listening_to, "")))
                            {
                                trackLabel = getString(R.string.listening_to, AppInfo.getAppName(this, defaultNameRes));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, trackLabel);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null)
                    {
                        this.startActivity(shareIntent);
                    }
                }
                break;

            case 11:
                // download, then play
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    // Only downloadable items that are not live streams are fetched; others do
                    // nothing.
                    if ((audioItem != null) && audioItem.isDownloadable() && (! audioItem.type.isLive()))
                    {
                        // Separate ids from IdGenerator give each PendingIntent its own request
                        // code, so it is not merged with an earlier PendingIntent built from an
                        // equal intent.
                        int uniqueId = IdGenerator.next();
                        String trackTitle = audioItem.title;
                        Intent playIntent = new Intent
                                (
                                        "com.lantavel.rihanna.audio.action.PLAY",
                                        null,
                                        this,
                                        AudioService.class
                                );
                        // The play intent names the row, the playlist id and the manager prefix,
                        // so AudioService can tell which playlist the row belongs to when the
                        // download finishes.
                        playIntent.putExtra("com.lantavel.rihanna.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.lantavel.rihanna.extra.PLAYER_TYPE", 0);
                        if (playlist != null)
                        {
                            playIntent.putExtra("com.lantavel.rihanna.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra
                                (
                                        "com.lantavel.rihanna.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio556263_PlaylistManager.getPrefix()
                                );
                        if ((trackTitle != null) && (! trackTitle.isEmpty()))
                        {
                            playIntent.putExtra("com.lantavel.rihanna.extra.TITLE", trackTitle);
                        }
                        // reload after service restart
                        Intent loadPlaylistIntent = Audio556263_PlaylistManager.createLoadIntent
                                (
                                        this,
                                        "Audio556263_playlist.json"
                                );
                        playIntent.putExtra
                                (
                                        "com.lantavel.rihanna.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0)
                                );
                        final PendingIntent playerIntent = PendingIntent.getService
                                (
                                        this,
                                        uniqueId,
                                        playIntent,
                                        0
                                );
                        if (playerIntent != null)
                        {
                            // With the cache service bound, the download starts directly and
                            // carries the play PendingIntent. Otherwise an intent to
                            // AudioCacheService carries the same uri, autoplay flag and
                            // PendingIntent as extras, built on the application context.
                            if (audioCacheService != null)
                            {
                                audioCacheService.startDownload
                                        (
                                                audioItem.uri,
                                                false,
                                                true,
                                                playerIntent
                                        );
                            }
                            else
                            {
                                Intent cacheIntent = new Intent
                                        (
                                                "com.lantavel.rihanna.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class
                                        );
                                cacheIntent.putExtra("com.lantavel.rihanna.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.lantavel.rihanna.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.lantavel.rihanna.extra.AUTOPLAY_INTENT", playerIntent);
                                startService(cacheIntent);
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                // download only
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isDownloadable() && (! audioItem.type.isLive()))
                    {
                        // Download-only uses the bound service when present and otherwise a
                        // DOWNLOAD intent with AUTOPLAY false.
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(audioItem.uri);
                        }
                        else
                        {
                            Intent intent = new Intent
                                    (
                                            "com.lantavel.rihanna.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class
                                    );
                            intent.putExtra("com.lantavel.rihanna.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.lantavel.rihanna.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case 13:
                // pause download
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 19:
                // delete download
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        // Deleting falls back to a DELETE intent to the cache service when it is
                        // not bound.
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCached(audioItem.uri);
                        }
                        else
                        {
                            Intent intent = new Intent
                                    (
                                            "com.lantavel.rihanna.AudioCache.action.DELETE",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class
                                    );
                            intent.putExtra("com.lantavel.rihanna.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            // Both 14 and 15 play the row.
            case 14:
            case 15:
                // play track
                playTrackAt(position);
                break;
                
            case 16:
                // pause the selected track if it is the current one
                if ((audioService != null) && (playlist != null) && isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position))
                {
                    audioService.errorCount = 0;
                    audioService.setResumeEnabled(false);
                    Intent intent = new Intent
                            (
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass()
                            );
                    startService(intent);
                }
                break;
                
            case 17:
                // stop the selected track if it is the current one
                if ((audioService != null) && (playlist != null) && isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position))
                {
                    audioService.errorCount = 0;
                    audioService.setResumeEnabled(false);
                    Intent intent = new Intent
                            (
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass()
                            );
                    startService(intent);
                }
                break;
                
            case 18:
                // clear saved playback progress
                if ((audioService != null) && (playlist != null))
                {
                    boolean updateList = false;
                    // For the row now playing, playback also seeks to 0. Without a cache service,
                    // a row that is not current is left unchanged and the list is not redrawn.
                    if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position))
                    {
                        audioService.errorCount = 0;
                        audioService.setResumeEnabled(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        updateList = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        updateList = true;
                    }
                    if (updateList)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        // Every group that reaches the end returns true, even when its action did nothing.
        return true;
    }

    /**
     * Wires the controls, restores track-info and title state, reads the auto-play index and
     * starts the playlist. A manager already loading or expanding is left to finish, an expandable
     * list is loaded through the manager, and a static one is built at once from resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio556263_activity_title);

        // set up music playback controls
        ViewStub contentStub = (ViewStub) findViewById(R.id.music_controls);
        if (contentStub != null)
        {
            contentStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated layout with its own root id instead of giving it a new
            // one.
            contentStub.setInflatedId(View.NO_ID);
            View inflated = contentStub.inflate();
            if (inflated == null)
            {
                contentStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // set up list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once; a value set before onCreate is kept.
        if (defaultNameRes == -1)
        {
            defaultNameRes = AppInfo.getAppNameResId(this);
        }

        boolean isGettingTrackInfo = false;
        if (savedInstanceState != null)
        {
            // restore track info dialog state
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The keys match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved pending item means a fetch was running; isGettingTrackInfo then makes the
            // load below ask for a max age of 0.
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
            {
                isGettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // restore player title
            statusText = savedInstanceState.getString("StatusText");
            // A restored title is shown at once, before any service connection.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 when the extra is absent.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;
        
        // load playlist
        if (Audio556263_PlaylistManager.isLoadingOrExpanding(this))
        {
            // While the manager is busy, no new request is sent. Expandability is computed only on
            // a fresh start, since a restored state brings its saved flags.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio556263_track_types, R.array.Audio556263_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion in progress shows refresh progress, or remembers to once the menu
            // exists.
            if (Audio556263_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }
        else
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio556263_track_types, R.array.Audio556263_track_files);
            if (playlistExpandable)
            {
                // playlist is expandable
                needRefreshAction = true;
                // The max age is 0 while track info is showing or being fetched, otherwise one
                // day.
                loadPlaylist((! showingTrackInfo && ! isGettingTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0);
            }
            else
            {
                // static playlist load is blocking, so load it here
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The key names the asset folder that holds the playlist's files.
                expander.key = "Audio556263/playlist_999119_802633_556263";
                // addTracks returns the expander to configure further; the built list takes the
                // stored shuffle and repeat modes and this class name as owner.
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Audio556263_track_files, R.array.Audio556263_track_titles, R.array.Audio556263_track_descriptions, R.array.Audio556263_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClass = this.getClass().getName();
                playlist = resourceExpander.build();
                // The adapter gets the new list at once, which also restores the saved list
                // position.
                refreshPlaylistAdapter();
            }
        }

        // set volume control to affect audio stream only
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // get current screen rotation, if available
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme derive the colors from the toolbar theme.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        switch (dialogId)
        {
            case 2:
                // track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
                // getting track info
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the fetch task, clears pending state and removes the
                        // dialog so it is built afresh next time. With no task, the cancel changes
                        // no state.
                        if (pendingTrackTask != null)
                        {
                            pendingTrackTask.cancel(true);
                            pendingTrackTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
        }
        return super.onCreateDialog(dialogId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is pinned to the toolbar with its own icon; with sharing off it is
        // removed.
        if (shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needed. If showRefreshAction ran before the menu
        // existed, its progress is shown now.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // A running fetch is cancelled and pending track state dropped; audioService is set to
        // null here, while unbinding happens in onStop.
        if (pendingTrackTask != null)
        {
            pendingTrackTask.cancel(true);
            pendingTrackTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    boolean handled = false;
	    switch (item.getItemId())
	    {
            // goto_current_track only shows the no_current_track toast.
            case (R.id.goto_current_track):
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case (R.id.refresh):
                // Refresh saves the list position and state, then asks the manager to expand the
                // list again.
                savePlaybackState();
                expandPlaylist();
                handled = true;
                break;
	        case (R.id.share):
                String trackLabel = "";
                // Share text prefers what the service is playing: its now-playing text unless it
                // is no_track, plus the uri for a stream. Next comes this playlist's current item,
                // and last the app name.
                if ((audioService != null) && audioService.hasTrack())
                {
                    // can get title if currently playing
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track))))
                    {
                        trackLabel = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    if ((trackItem != null) && trackItem.isStream())
                    {
                        trackLabel += (((trackLabel.length() > 0) ? " " : "") + trackItem.uri);
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    // if nothing is playing, but playlist exists, use the current track for label
                    trackLabel = buildTrackDescription(playlist.getCurrentItem());
                }
                if (trackLabel.length() == 0)
                {
                    trackLabel = getString(R.string.listening_to, AppInfo.getAppName(this, defaultNameRes));
                }
	            Intent shareIntent = new Intent(Intent.ACTION_SEND);
	            shareIntent.setType("text/plain");
	            shareIntent.putExtra(Intent.EXTRA_TEXT, trackLabel);
	            startActivity(shareIntent);
                handled = true;
	            break;
            case (R.id.stop):
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case (R.id.repeat_mode_off):
                // Repeat choices are handled only when a playlist exists; otherwise the superclass
                // gets them.
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case (R.id.repeat_mode_single):
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case (R.id.repeat_mode_all):
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Shuffle items leave handled false, so after the mode is set the superclass also
            // receives the item.
            case (R.id.shuffle_mode_off):
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case (R.id.shuffle_mode_on):
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
        }
        if (! handled)
        {
            if (super.onOptionsItemSelected(item))
                return true;
            else
                return false;
        }
        else
        {
            return true;
        }
	}

    @Override
    protected void onPause()
    {
        super.onPause();
        // The list position and playback state are written on every pause.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId)
        {
            case 2:
                // Title falls back to track_has_no_title. Artist, album, year, shoutcast and
                // description each show their heading, divider and text only when non-empty, and
                // are hidden otherwise.
                if (showingTrackInfo && (trackInfoView != null))
                {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                    {
                        titleText.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine    = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistText != null) artistText.setVisibility(View.GONE);
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine    = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumText != null) albumText.setVisibility(View.GONE);
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine    = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearText != null) yearText.setVisibility(View.GONE);
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine    = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine    = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the dialog has laid out the
                            // description. The offset is restored only when a description is
                            // shown.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                // Picks the fetch. Live streams read server metadata through Downloader unless the
                // url last failed, assets are read through an AssetFileDescriptor, and other items
                // go to FetchInfoTask. Each task reports to a listener built with this activity
                // and the item.
                if (pendingTrackItem != null)
                {
                    final AudioItem audioItem = pendingTrackItem;
                    final boolean isStream = audioItem.type.isLive();
                    if (isStream)
                    {
                        if (hasNewHtml(audioItem.uri))
                        {
                            // start a task to get metadata from the shoutcast station
                            pendingTrackItem = audioItem;
                            Audio556263_TrackInfoDownloadListener listener = new Audio556263_TrackInfoDownloadListener(this, audioItem);
                            Downloader downloader = new Downloader(listener);
                            pendingTrackTask = downloader;
                            downloader.execute(new String[] { audioItem.uri });
                        }
                        else
                        {
                            // A url stored as failing skips the fetch and goes straight to
                            // showTrackInfo with empty metadata, which shows the title only.
                            showTrackInfo(audioItem, TrackMetadata.empty());
                        }
                    }
                    else
                    {
                        pendingTrackItem = audioItem;
                        Audio556263_TrackInfoLoadListener listener = new Audio556263_TrackInfoLoadListener(this, audioItem);
                        if (audioItem.isAsset())
                        {
                            // static asset
                            AssetInfoTask task = new AssetInfoTask(listener);
                            pendingTrackTask = task;
                            try
                            {
                                String assetPath = audioItem.uri;
                                // a screen restored while its list still loads has its assets in its own folder
                                String folder = (playlist != null) ? playlist.folder : "Audio556263/playlist_999119_802633_556263";
                                // Example: folder F and uri a.mp3 open F/a.mp3; a null or empty
                                // folder opens the uri as given.
                                if ((folder != null) && (! "".equals(folder)))
                                {
                                    assetPath = folder + "/" + assetPath;
                                }
                                final AssetFileDescriptor assetFileDescriptor = getAssets().openFd(assetPath);
                                task.execute(new AssetFileDescriptor[] { assetFileDescriptor });
                            }
                            catch (IOException exception)
                            {
                                // If the asset cannot be opened, the pending state is cleared and
                                // the error runnable is posted to the handler instead of run
                                // inline.
                                exception.printStackTrace();
                                pendingTrackTask = null;
                                pendingTrackItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Audio556263_TrackInfoErrorRunnable(this, audioItem));
                                }
                            }
                        }
                        else
                        {
                            FetchInfoTask task = new FetchInfoTask(listener);
                            pendingTrackTask = task;
                            task.execute(new String[] { audioItem.uri });
                        }
                    }
                }
                else
                {
                    // Dialog 3 with nothing pending posts the empty runnable, which closes it and
                    // shows a toast.
                    if (handler != null)
                    {
                        handler.post(new Audio556263_TrackInfoEmptyRunnable(this));
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // update shuffle mode item
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                ShuffleMode shuffleMode = getPlaylistMode();
                int shuffleItemToCheck = ((shuffleMode == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem shuffleModeItem = subMenu.findItem(shuffleItemToCheck);
                if (shuffleModeItem != null)
                {
                    shuffleModeItem.setChecked(true);
                }
            }
        }
        // update repeat mode item
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                int repeatItemToCheck = R.id.repeat_mode_off;
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                        repeatItemToCheck = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatItemToCheck = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemToCheck = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatModeItem = subMenu.findItem(repeatItemToCheck);
                if (repeatModeItem != null)
                {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The request code is the sound type stored by requestWriteAndSet. A grant sets the stored
        // track; a denial or empty result does nothing. Pending state is cleared for every code,
        // including those passed to the superclass.
        switch (requestCode)
        {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                // else: permission request was denied, do nothing
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                // else: permission request was denied, do nothing
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                // else: permission request was denied, do nothing
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // For expandable lists the manager's saved status decides: EXPANDED triggers a fresh
        // expand and SAVED a load allowing a day-old copy; any other status does nothing. AdHelper
        // is reset first.
        if (playlistExpandable)
        {
            AdHelper.reset();
            PlaylistStatus status = Audio556263_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // playlist was expanded and saved previously, so just load it
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // The flag is set when a configuration change retains an instance and cleared again in
        // onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // persist state that should survive configuration changes
        if (pendingTrackItem != null)
        {
            // The pending item is written only while a fetch is running, so its absence on restore
            // means none was.
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while dialog 2 is showing; otherwise
        // the key is not written and onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

	@Override
    protected void onStart()
    {
        super.onStart();

        // The player type is read again on every start.
        playbackType = PodcastPreferences.getPlayerType(this);

        // One bind request at a time: serviceBound is set later by the connection, and
        // serviceBindRequested blocks a second bind meanwhile.
        if (! serviceBound && ! serviceBindRequested)
        {
            serviceBindRequested = true;
            // bind to the audio service
            Intent intent = new Intent("com.lantavel.rihanna.audio.action.START", null, this, AudioService.class);
            // Player type 0 is sent with the bind intent, as it is on the play intents.
            intent.putExtra("com.lantavel.rihanna.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (! cacheServiceBound)
        {
            // bindService's return value counts as bound at once, before the connection callback;
            // onStop uses it to decide whether to unbind.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class),
                    cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created and registered only when null, so repeated onStart calls do not
        // register twice.
        if (audioServiceReceiver == null)
        {
            IntentFilter broadcastFilter = new IntentFilter("com.lantavel.rihanna.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("com.lantavel.rihanna.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.lantavel.rihanna.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.lantavel.rihanna.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.lantavel.rihanna.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, broadcastFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter broadcastFilter = new IntentFilter("com.lantavel.rihanna.SetRingtoneService.RINGTONE_SET");
            broadcastFilter.addAction("com.lantavel.rihanna.SetRingtoneService.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, broadcastFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter("com.lantavel.rihanna.Audio556263.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.lantavel.rihanna.Audio556263.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.lantavel.rihanna.Audio556263.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.lantavel.rihanna.Audio556263.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.lantavel.rihanna.Audio556263.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        // Controls are refreshed from whatever service reference is already held; the connection
        // callback refreshes them again when it arrives.
        updateControls();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // The playlist is saved unless the manager is already saving or expanding it.
        if (playlistExpandable && (! Audio556263_PlaylistManager.isSavingOrExpanding(this)))
        {
            savePlaylist();
        }

        // The cache check is cancelled; its loop tests isCancelled between rows and onPostExecute
        // then skips the redraw.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBindRequested)
        {
            // clean up connection to AudioService, made or still pending
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            // The cache service reference is dropped with the binding, so later actions fall back
            // to intents.
            audioCacheService = null;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are cleared so updateControls and setTrackTitle look them up again after a
        // restart.
        titleView = null;
        seekBar = null;
        // Refresh progress is collapsed; PLAYLIST_EXPANDED or a restart decides whether it shows
        // again.
        hideRefreshAction();
        // stop blinking; onServiceConnected starts it again on the next start while paused
        stopBlinking();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int itemColor)
    {
        // A color of -1 keeps the control bar background; itemColor -1 makes applyToolbarTheme use
        // the theme.
        if (color != -1)
        {
            toolbarColor = color;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(itemColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }
    
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    private void applyToolbarTheme(int itemColor)
    {
        // -1 means: derive the item color from the toolbar theme
        if (itemColor == -1)
        {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                itemColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.resolveTheme(this, toolbarTheme));
                primaryColor = itemColor;
            }
        }
        else
        {
            primaryColor = itemColor;
        }
        // tintColor starts as the primary color and becomes the theme's secondary text color,
        // derived from the primary one, when the theme resolves.
        tintColor = primaryColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveTheme(this, toolbarTheme), primaryColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(primaryColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
        {
            timeCurrent.setTextColor(primaryColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal  = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null)
        {
            timeTotal.setTextColor(primaryColor);
        }
    }

    private void setAsSound(int pendingTrack, int type)
    {
        // Checks in order: storage mounted, playlist present, valid row, not a live stream, and
        // for ringtones a phone device. Each failure shows a toast; otherwise SetRingtoneService
        // gets the item, the playlist folder and the type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                // An out-of-range row is treated like a missing item.
                AudioItem audioItem = (playlist.isValidIndex(pendingTrack)) ? playlist.getItem(pendingTrack) : null;
                if (audioItem != null)
                {
                    if (audioItem.type.isLive())
                    {
                        Toast.makeText
                                (
                                        this,
                                        getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                        Toast.LENGTH_LONG
                                ).show();
                    }
                    else
                    {
                        // Notification and alarm sounds are allowed on any device; only ringtones
                        // need a phone.
                        if ((isPhoneDevice()) || (type != RingtoneManager.TYPE_RINGTONE))
                        {
                            Intent intent = new Intent
                                    (
                                            this,
                                            SetRingtoneService.class
                                    );
                            intent.putExtra("com.lantavel.rihanna.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.lantavel.rihanna.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.lantavel.rihanna.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else
                        {
                            Toast.makeText
                                    (
                                            this,
                                            R.string.unable_to_set_ringtone_on_wifi,
                                            Toast.LENGTH_LONG
                                    ).show();
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText
                    (
                            this,
                            getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                            Toast.LENGTH_LONG
                    ).show();
        }
    }

    private void setTotalTimeText(String timeText)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Sets the playlist index, then plays only if the adapter has an item at that index and the
     * service exists. The item is read from the adapter, not from the playlist.
     */
    private void playTrackAt(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (audioItem != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                audioService.setResumeEnabled(false);
                Intent intent = new Intent
                        (
                                audioService.getPlayAction(),
                                null,
                                this,
                                audioService.getClass()
                        );
                intent.putExtra("com.lantavel.rihanna.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // The title view is looked up afresh so the next title update finds the current
                // view.
                titleView = null;
                // When not yet bound, the same play intent is used to bind; otherwise the controls
                // refresh now.
                if (! serviceBound)
                {
                    serviceBindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updateControls();
                }
            }
        }
    }

    private void setCurrentTimeText(String timeText)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(timeText);
        }
    }

    private String getSoundTypeName(int type)
    {
        // Maps the three RingtoneManager types used here to display names; any other type throws
        // IllegalArgumentException.
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private void setTrackTitle(String title)
    {
        // The text is stored even when the view is missing, so it can still be saved and restored.
        statusText = title;
        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

    private void expandPlaylist()
    {
        // Registers a playlist built from the expander with no tracks added as the manager's
        // loaded list, carrying key, stored modes and owner. The intent then names the track
        // arrays and the JSON file and asks for a save after expanding. PLAYLIST_EXPANDED later
        // reads the result back through getLoadedPlaylist.
        Intent intent = new Intent
                (
                        "com.lantavel.rihanna.Audio556263.PlaylistManager.action.EXPAND",
                        null,
                        getApplicationContext(),
                        Audio556263_PlaylistManager.class
                );
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio556263/playlist_999119_802633_556263";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = this.getClass().getName();
        Audio556263_PlaylistManager.setLoadedPlaylist(expander.build());
		intent.putExtra("com.lantavel.rihanna.PlaylistManager.extra.FILES_RES_ID", R.array.Audio556263_track_files);
		intent.putExtra("com.lantavel.rihanna.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio556263_track_titles);
		intent.putExtra("com.lantavel.rihanna.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio556263_track_descriptions);
		intent.putExtra("com.lantavel.rihanna.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio556263_track_types);
    	intent.putExtra("com.lantavel.rihanna.PlaylistManager.extra.FILENAME", "Audio556263_playlist.json");
    	intent.putExtra("com.lantavel.rihanna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    	startService(intent);
        // Refresh progress shows until PLAYLIST_EXPANDED or an expand error hides it.
        showRefreshAction();
    }

    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }
        // The adapter is created on first use and otherwise given the new list.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio556263));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        // restore last position on list
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // The row saved by savePlaybackState, or 0 when none was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null)
        {
            if (audioService != null)
            {
                // Auto-play happens only when the service is stopped, or paused on a different
                // playlist, so a paused session of this playlist is never interrupted. The index
                // is used up either way. Without a service both requests wait for
                // onServiceConnected.
                if (autoPlayTrackIndex >= 0)
                {
                    boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || ((audioService.isPaused()) && (! isCurrentPlaylist)))
                    {
                        playTrackAt(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                }
                else if (autoPlayPending)
                {
                    boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || ((audioService.isPaused()) && (! isCurrentPlaylist)))
                    {
                        playTrackAt(0);
                    }
                }
                autoPlayPending = false;
            }
        }
    }

    private SharedPreferences getPrefs()
    {
        // A named file, so shuffle and repeat modes are shared with any code using that name. The
        // list position instead uses getPreferences, which is per activity.
        return getSharedPreferences("com.lantavel.rihanna.AudioActivity", Context.MODE_PRIVATE);
    }

    private RepeatMode getRepeatMode()
    {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // REPEAT_MODE defaults to OFF when absent, and valueOf throws for a stored name that
            // is no RepeatMode constant. Since valueOf returns a constant or throws, the fallbacks
            // below run only when prefs is null.
            repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private ShuffleMode getPlaylistMode()
    {
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // Same scheme as getRepeatMode: PLAYLIST_MODE defaults to SEQUENTIAL, and the
            // fallbacks run only when prefs is null.
            shuffleMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // The first fully visible row is saved, 0 when none is. The playlist's state and index
            // go alongside, and commit writes synchronously.
            int targetPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (targetPosition == -1) targetPosition = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null)
                {
                    prefsEditor.putInt("listIndex", targetPosition);
                    if (playlist != null)
                    {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist()
    {
        // True when the service's playlist matches this one, whether the service is playing,
        // paused or stopped.
        return ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()));
    }

    private boolean canWriteSettings()
    {
        // Before API 23 writing settings needs no runtime grant, so this returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean isPhoneDevice()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing telephony manager counts as a phone; only PHONE_TYPE_NONE rules a device out.
        return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    private void showRefreshAction()
    {
        // Without the menu item yet, the request is remembered in progressWhenReady for
        // onCreateOptionsMenu.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else
        {
            progressWhenReady = true;
        }
    }

    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    private void updateControls()
    {
        // update all controls, including list and seekbar
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // When the service holds this playlist, the seek range is set to the track's duration
            // and the position and times are filled in. Position or duration -1 shows as 0:00.
            if ((audioService != null) && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    int totalTime = audioService.getDuration();
                    seekBar.setMax(totalTime);
                    // The service's title replaces the shown one only when there is none yet or it
                    // reads no_track, so an error message set by the receiver stays.
                    if ((titleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track))))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String currentTimeText = "0:00";
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        currentTimeText = TimeFormatter.format(currentPosition);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(currentTimeText);
                    String totalTimeText = "0:00";
                    totalTime = audioService.getDuration();
                    if (totalTime != -1)
                    {
                        totalTimeText = TimeFormatter.format(totalTime);
                    }
                    setTotalTimeText(totalTimeText);
                    // Polling starts only while playing; progressRunnable keeps itself going from
                    // there.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on each refresh. Only user drags seek, and only for
                // this playlist, but the time text follows the drag either way.
                SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener()
                {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // only set seek position if request came from user
                        if (fromUser && (audioService != null))
                        {
                            if (isPlayingCurrentPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                        // nothing to do
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                        // nothing to do
                    }
                };
                seekBar.setOnSeekBarChangeListener(listener);
                // update play and pause buttons state
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // Without this playlist in the service, everything resets to 0:00 and no_track,
                // blinking stops and the list is redrawn to drop the now-playing marker.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // remove now-playing indicator
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void savePlaylist()
    {
        // Saving goes through the manager service; the playlist itself is handed over through the
        // static setLoadedPlaylist, not in the intent.
        Intent intent = new Intent
                (
                        "com.lantavel.rihanna.Audio556263.PlaylistManager.action.SAVE",
                        null,
                        this,
                        Audio556263_PlaylistManager.class
                );
        intent.putExtra("com.lantavel.rihanna.PlaylistManager.extra.FILENAME", "Audio556263_playlist.json");
        Audio556263_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void stopBlinking()
    {
        // Does nothing until currentTimeView has been looked up.
        if ((blinkTimer != null) && (currentTimeView != null))
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateShuffleIcon(ShuffleMode shuffleMode)
    {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
        {
            // The active mode uses primaryColor and the inactive one tintColor; SHUFFLE keeps
            // whichever drawable is already set.
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }

    }

    private void setShuffleMode(ShuffleMode shuffleMode, String notificationText)
    {
        // Turning shuffle on reshuffles the local list and redraws it; turning it off only changes
        // the mode.
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE)
            {
                // The service list is reshuffled only when its order differs from the local one,
                // so a list it shares with this activity is not shuffled twice.
                boolean needNewShuffle = true;
                if (playlist != null)
                {
                    // reuse the shuffle sequence if it is shared with this activity's playlist
                    if (servicePlaylist.hasSameOrder(playlist))
                    {
                        needNewShuffle = false;
                    }
                }
                if (needNewShuffle)
                {
                    // shuffle the sequence
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);

        // save updated preference
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                // The mode is stored so later screens and getPlaylistMode read it; the toast shows
                // only for non-empty text.
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }
        if ((notificationText != null) && (notificationText.length() > 0))
        {
            showToast(notificationText);
        }
    }

    private void updateRepeatIcon(RepeatMode repeatMode)
    {
        ImageView repeatModeIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatModeIcon != null)
        {
            // OFF uses the plain repeat drawable in tintColor, ONE_TRACK the repeat-one drawable
            // and ALL_TRACKS the plain one, both ending in primaryColor.
            switch (repeatMode)
            {
                case OFF:
                    repeatModeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatModeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatModeIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatModeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatModeIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatModeIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(RepeatMode repeatMode, String notificationText)
    {
        // The mode goes to the service, the local playlist and the preferences, then the icon is
        // updated.
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        // save updated preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        if ((notificationText != null) && (notificationText.length() > 0))
        {
            showToast(notificationText);
        }
    }

    private void showToast(String text)
    {
        if ((text != null) && (text.length() > 0))
        {
            // The toast is created once with empty text and later shown with each new message.
            if (shortToast == null)
            {
                shortToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (shortToast != null)
            {
                shortToast.setText(text);
                shortToast.show();
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service holds this playlist.
            if (! isPlayingCurrentPlaylist()) return;
            if ("com.lantavel.rihanna.broadcast.STATE_CHANGED".equals(action))
            {
                String stateStr = intent.getStringExtra("com.lantavel.rihanna.extra.STATE");
                // The state extra must name a PlaybackState constant; valueOf throws otherwise.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state)
                {
                // Preparing and Playing show the pause button and stop blinking; Paused shows play
                // and starts blinking; Stopped resets position and time. The list is then redrawn
                // so its now-playing marker follows.
                case Preparing:
                    if (audioService != null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                case Stopped:
                    if (seekBar == null)
                    {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    // Stopped blanks the title unless it already reads no_track.
                    if ((statusText != null) && (! statusText.equals(getString(R.string.no_track))))
                    {
                        setTrackTitle("");
                    }
                    break;
                case Playing:
                    updateControls();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinkTimer != null)
                    {
                        blinkTimer.start();
                    }
                    break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.lantavel.rihanna.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.lantavel.rihanna.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }

            }
            else if ("com.lantavel.rihanna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String trackTitle = intent.getStringExtra("com.lantavel.rihanna.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. With the service stopped and a real title shown,
                // the title is blanked instead.
                if ((trackTitle == null) || (trackTitle.length() == 0))
                {
                    trackTitle = getString(R.string.no_track);
                }
                else if (audioService != null)
                {
                    if ((audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (! statusText.equals(getString(R.string.no_track))))
                    {
                        trackTitle = "";
                    }
                }
                setTrackTitle(trackTitle);
            }
            else if ("com.lantavel.rihanna.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.lantavel.rihanna.broadcast.ERROR".equals(action))
            {
                // Errors replace the title with the message, and updateControls keeps it since it
                // is neither null nor no_track.
                String errorMessage = intent.getStringExtra("com.lantavel.rihanna.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
    
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.lantavel.rihanna.Audio556263.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                Playlist playlist = null;
                // Decided before the list is replaced: true when the service exists and has no
                // playlist or one matching the current local list.
                boolean playlistToRestartWasLoaded = true;
                if ((audioService == null) || ((audioService.getPlaylist() != null) && (! audioService.getPlaylist().matches(Audio556263.this.playlist))))
                {
                    playlistToRestartWasLoaded = false;
                }
                // Stored shuffle and repeat modes override what the loaded list carried.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getPlaylistMode();
                playlist = Audio556263_PlaylistManager.getLoadedPlaylist();
                if (playlist != null)
                {
                    Audio556263.this.playlist = playlist;
                    Audio556263.this.playlist.repeatMode = repeatMode;
                    Audio556263.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio556263.this.playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is saved back through the manager at once.
                    savePlaylist();
                    if (playlistToRestartWasLoaded)
                    {
                        audioService.setPlaylist(Audio556263.this.playlist);
                        audioService.errorCount = 0;
                    }
                    updateControls();
                    if (audioService != null)
                    {
                        // A paused session of this playlist restarts the blinking time.
                        if ((isPlayingCurrentPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused))
                        {
                            if (blinkTimer != null)
                            {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if ("com.lantavel.rihanna.Audio556263.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When no saved list is loaded, the screen falls back to expanding from the
                // resource arrays.
                expandPlaylist();
            }
            else if ("com.lantavel.rihanna.Audio556263.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                Playlist playlist = null;
                boolean playlistToRestartWasLoaded = true;
                if ((audioService == null) || ((audioService.getPlaylist() != null) && (! audioService.getPlaylist().matches(Audio556263.this.playlist))))
                {
                    playlistToRestartWasLoaded = false;
                }
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getPlaylistMode();
                playlist = Audio556263_PlaylistManager.getLoadedPlaylist();
                if (playlist != null)
                {
                    Audio556263.this.playlist = playlist;
                    Audio556263.this.playlist.repeatMode = repeatMode;
                    Audio556263.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio556263.this.playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());
                    // No savePlaylist here; expandPlaylist already asked the manager with
                    // SAVE_AFTER_EXPANDING.
                    if (playlistToRestartWasLoaded)
                    {
                        audioService.setPlaylist(Audio556263.this.playlist);
                        audioService.errorCount = 0;
                    }
                }
                // Refresh progress is hidden whether or not a list came back.
                hideRefreshAction();
            }
            else if ("com.lantavel.rihanna.Audio556263.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // do nothing
            }
            else if ("com.lantavel.rihanna.Audio556263.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String playlistStatusStr = intent.getStringExtra("com.lantavel.rihanna.PlaylistManager.extra.STATUS");
                if (playlistStatusStr != null)
                {
                    // Only an expanding error changes the screen, by hiding refresh progress; load
                    // and save errors are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatusStr);
                    switch (status)
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Both ringtone actions are received and no action is taken.
            if ("com.lantavel.rihanna.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.lantavel.rihanna.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Runs off the main thread once the cache service connects and checks cache records against
     * the playlist. Downloaded flags are cleared when the file is gone, DOWNLOADED states
     * confirmed or reset to NONE, queued items downloaded when auto-download is on, and stale
     * PLAYING or STREAMING states set to STOPPED. The current track's state follows the service.
     * It returns whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio556263 activity;

        @Override
        protected final void onCancelled()
        {
            // do nothing
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean updated = false;
            if ((activity.playlist != null) && (activity.audioCacheService != null))
            {
                boolean autoCache = CachePrefs.isEnabled();
                boolean autoDownload = CachePrefs.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    boolean isPlayingCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() stands in as the current
                    // track for the isSameAs test.
                    AudioItem currTrack = (isPlayingCurrentPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // isCancelled is tested before each row, so onStop's cancel stops the pass
                    // between rows.
                    for (int i = 0; (i < count) && (! isCancelled()); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String fromUri = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameAs(currTrack);
                            if (activity.audioCacheService.contains(fromUri))
                            {
                                CacheItem result = activity.audioCacheService.getItem(fromUri);
                                if (result.downloaded)
                                {
                                    boolean fileExists = false;
                                    // Files are checked only with auto-cache on. With it off,
                                    // fileExists stays false, so every downloaded record is marked
                                    // not downloaded.
                                    if ((autoCache) && (result.fileName != null) && (result.fileName.length() > 0))
                                    {
                                        if (activity.audioCacheService != null)
                                        {
                                            File file = new File(activity.audioCacheService.getFilePath(result.fileName));
                                            fileExists = file.exists();
                                        }
                                    }
                                    if (! fileExists)
                                    {
                                        activity.audioCacheService.setDownloaded(fromUri, false);
                                        updated = true;
                                    }
                                }
                                else if (result.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean fileExists = false;
                                    if ((autoCache) && (result.fileName != null) && (result.fileName.length() > 0))
                                    {
                                        if (activity.audioCacheService != null)
                                        {
                                            File file = new File(activity.audioCacheService.getFilePath(result.fileName));
                                            fileExists = file.exists();
                                        }
                                    }
                                    // A DOWNLOADED state whose file exists gets its downloaded
                                    // flag set; otherwise the state resets to NONE. Both count as
                                    // a change.
                                    if (fileExists)
                                    {
                                        activity.audioCacheService.setDownloaded(fromUri, true);

                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState state = result.state;
                                if (autoDownload && (state == CacheItem.CacheState.QUEUED))
                                {
                                    // only downloadable, non-stream tracks are downloaded
                                    if (audioItem.isDownloadable() && (! audioItem.type.isLive()))
                                    {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                {
                                    // A PLAYING or STREAMING state is stale unless it belongs to
                                    // the service's current track of this playlist.
                                    if ((! isPlayingCurrentPlaylist) || (! isCurrentTrack))
                                    {
                                        activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // if this is the current track, mirror the service's playback state
                            if (isPlayingCurrentPlaylist && isCurrentTrack)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.PAUSED);
                                }
                                else
                                {
                                    // A stopped current track keeps its state and does not count
                                    // as a change.
                                    continue;
                                }
                                updated = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service only the file checks run; play states are left
                    // alone.
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && (! isCancelled()); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String fromUri = audioItem.uri;
                            if (activity.audioCacheService.contains(fromUri))
                            {
                                CacheItem result = activity.audioCacheService.getItem(fromUri);
                                if (result.downloaded)
                                {
                                    boolean fileExists = false;
                                    if ((autoCache) && (result.fileName != null) && (result.fileName.length() > 0))
                                    {
                                        if (activity.audioCacheService != null)
                                        {
                                            File file = new File(activity.audioCacheService.getFilePath(result.fileName));
                                            fileExists = file.exists();
                                        }
                                    }
                                    if (! fileExists)
                                    {
                                        activity.audioCacheService.setDownloaded(fromUri, false);
                                        updated = true;
                                    }
                                }
                                else if (result.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean fileExists = false;
                                    if ((autoCache) && (result.fileName != null) && (result.fileName.length() > 0))
                                    {
                                        if (activity.audioCacheService != null)
                                        {
                                            File file = new File(activity.audioCacheService.getFilePath(result.fileName));
                                            fileExists = file.exists();
                                        }
                                    }
                                    if (fileExists)
                                    {
                                        activity.audioCacheService.setDownloaded(fromUri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }

            // The result is boxed for the raw AsyncTask and unboxed in onPostExecute.
            return new Boolean(updated);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // refresh the list if any cache state changed
            Boolean changed = (Boolean) result;
            // The list is redrawn only if something changed and the task was not cancelled.
            if ((! isCancelled()) && changed)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
