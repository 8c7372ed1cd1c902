/*
 * Drives an audio playlist screen: it lists the tracks in a RecyclerView, mirrors playback from a
 * bound AudioService and shows per-track cache state from a bound AudioCacheService. The playlist
 * is either built straight from resource arrays or, when Playlist.isExpandable says so, loaded,
 * expanded and saved by Audio556225_PlaylistManager. That manager hands lists back through its
 * static getCurrentPlaylist and setCurrentPlaylist pair, and reports results through local
 * broadcasts. onStart binds both services and registers the receivers, and onStop saves, unbinds
 * and unregisters them. Buttons and menus send started-service intents to the player, while the
 * receivers update the seek bar, time labels, title and play/pause buttons. Context-menu actions
 * cover track info dialogs, downloads, sharing, and setting a track as ringtone, notification or
 * alarm sound once the needed permissions are granted.
 */
package com.lantavel.rihanna;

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
 * Implements View.OnClickListener for the player buttons and both PlaylistAdapter callbacks; this
 * activity is passed into the PlaylistAdapter built in refreshList, which is how row taps and row
 * long-presses reach onItemClick and onCreateItemContextMenu.
 */
public class Audio556225 extends AndromoActivity implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {



    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService and
     * unregistered in onStop; its onReceive takes no action on them.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    /**
     * Turns AudioService broadcasts into UI updates. It is registered with the
     * LocalBroadcastManager in onStart for five actions and removed in onStop, so it only runs
     * while the screen is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is dropped unless the service is playing a list that matches this
            // screen's playlist, so playback started from another list never moves this seek bar
            // or title.
            if (!isCurrentPlaylist()) {
                return;
            }

            if ("com.lantavel.rihanna.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.lantavel.rihanna.extra.STATE");
                // valueOf throws IllegalArgumentException for a name that is not a PlaybackState
                // constant and NullPointerException when the extra is missing, so the service must
                // always send a state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing means a new track is loading: the title comes from the service,
                    // the pause button shows, and the position resets to zero before any
                    // POSITION_CHANGED arrives.
                    case Preparing:
                        if (audioService != null) {
                            String trackTitle = audioService.getNowPlayingText();
                            setTrackTitle(trackTitle);
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        updatePlayerControls();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    // Paused brings back the play button and starts the current-time label
                    // blinking through blinkTimer; the Preparing, Playing and Stopped branches all
                    // end that blink with stopBlink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    // seekBar may have been cleared in onStop, so it is looked up again before
                    // being reset. The title is blanked only when it holds text other than the
                    // no_track placeholder, so that placeholder survives a stop.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Runs after every state, including the default branch; recyclerView is used
                // without a null check because onCreate assigns it before onStart registers this
                // receiver.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.lantavel.rihanna.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra is in milliseconds, the same unit as the seek bar maximum
                    // set from getDuration in updatePlayerControls, so it is used as progress
                    // directly; a missing extra counts as 0.
                    int msec = intent.getIntExtra("com.lantavel.rihanna.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(msec);
                    setCurrentTime(TimeFormatter.format(msec));
                }

            } else if ("com.lantavel.rihanna.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.lantavel.rihanna.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no_track placeholder. Non-empty text that
                // arrives while the service is stopped is replaced by an empty title when some
                // other title is showing; if the title is already no_track or was never set, the
                // new text is shown.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);

            } else if (!"com.lantavel.rihanna.broadcast.TRACK_CHANGED".equals(action)
                    && "com.lantavel.rihanna.broadcast.ERROR".equals(action)) {
                // Of the remaining actions only ERROR is acted on: its message replaces the title,
                // and a missing message leaves the title as it is.
                String errorMessage = intent.getStringExtra("com.lantavel.rihanna.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receives the results of the manager service jobs started by loadPlaylistFile, expandPlaylist
     * and savePlaylist. The new playlist is not in the intent; it is read from
     * Audio556225_PlaylistManager.getCurrentPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lantavel.rihanna.Audio556225.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced: true when the service has no list or
                // plays one matching the old local list, and then the service is moved onto the
                // new list below. Example: the service plays another screen's list, so this is
                // false and that playback is left alone.
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                // Modes are read from the preferences first and written onto the new list, so the
                // user's stored repeat and shuffle choice wins over whatever modes the loaded list
                // carries.
                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist updatedPlaylist = Audio556225_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;
                    // playlist has already been reassigned at this point, so
                    // attachPlaylistToService compares the service's list against the new one.
                    attachPlaylistToService(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    savePlaylist();

                    // attachPlaylistToService may already have handed the list over; setting it
                    // again here also covers the case where it returned early because the
                    // service's list did not match the new one.
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    updatePlayerControls();
                    // Restarts the paused blink, which stopBlink in onStop or in the STATE_CHANGED
                    // branches may have ended.
                    if (audioService != null && isCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }

            } else if ("com.lantavel.rihanna.Audio556225.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is rebuilt from the resource arrays; that
                // result comes back later as PLAYLIST_EXPANDED.
                expandPlaylist();

            } else if ("com.lantavel.rihanna.Audio556225.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as PLAYLIST_LOADED, but without a save here, since expandPlaylist
                // already asks the manager to save after expanding, and without the blink restart.
                // The refresh animation stops even when no playlist came back.
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist updatedPlaylist = Audio556225_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                stopRefreshAnimation();

            } else if (!"com.lantavel.rihanna.Audio556225.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.lantavel.rihanna.Audio556225.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PLAYLIST_SAVED needs no action. For ERROR the status extra names the step that
                // failed, and only a failed expand has visible state to undo, the refresh
                // animation.
                String statusName  = intent.getStringExtra("com.lantavel.rihanna.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // PlaylistStatus.valueOf throws for a name that is not one of its constants; a
                    // missing extra skips the switch entirely.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's record for each track with the files on disk and with what
     * the player is doing, off the UI thread. owner must be set before execute, as cacheConnection
     * does, since doInBackground reads the playlist and both services through it. The Boolean
     * result says whether any cache entry changed.
     */
    final class CacheUpdateTask extends AsyncTask<Object, Object, Object> {
        Audio556225 owner;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object... vals) {
            boolean updated = false;
            // Without both a playlist and a bound cache service nothing is checked, the result is
            // false and no redraw follows.
            if (owner.playlist != null && owner.cacheService != null) {
                boolean cachingAllowed = CachePrefs.isEnabled();
                boolean downloadsAllowed = CachePrefs.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    boolean playlistPlaying = owner.playlist.matches(owner.audioService.getPlaylist());
                    // When this list is not the one playing, the current track is
                    // AudioItem.empty(); the play-state branch further down also requires
                    // playlistPlaying, so none of this list's tracks get marked as playing.
                    AudioItem currentPlayingTrack = playlistPlaying ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    // The loop tests isCancelled on each pass, so the cancel(true) in onStop stops
                    // it between tracks.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem track = owner.playlist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            boolean isPlayingTrack = track.isSameAs(currentPlayingTrack);
                            if (owner.cacheService.contains(url)) {
                                CacheItem item = owner.cacheService.getItem(url);
                                // An item marked downloaded keeps that mark only while caching is
                                // enabled, it has a file name and its file exists under
                                // getFilePath. Example: the file was deleted, so
                                // setDownloaded(url, false) runs and updated becomes true.
                                if (item.downloaded) {
                                    boolean fileMissing = true;
                                    if (cachingAllowed && owner.cacheService != null && item.fileName != null && item.fileName.length() > 0) {
                                        String filePath = owner.cacheService.getFilePath(item.fileName);
                                        File file = new File(filePath);
                                        if (file.exists()) {
                                            fileMissing = false;
                                        }
                                    }
                                    if (fileMissing) {
                                        owner.cacheService.setDownloaded(url, false);
                                        updated = true;
                                    }

                                } else {
                                    // An item not marked downloaded but in state DOWNLOADED is
                                    // checked the other way: an existing file sets the downloaded
                                    // mark, a missing one drops the state to NONE. updated is set
                                    // in both cases.
                                    if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileMissing = true;
                                        if (cachingAllowed && owner.cacheService != null && item.fileName != null && item.fileName.length() > 0) {
                                            String filePath = owner.cacheService.getFilePath(item.fileName);
                                            File file = new File(filePath);
                                            if (file.exists()) {
                                                owner.cacheService.setDownloaded(url, true);
                                                fileMissing = false;
                                            }
                                        }
                                        if (fileMissing) {
                                            owner.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }
                                CacheItem.CacheState state = item.state;
                                // QUEUED tracks start downloading only when auto-download is
                                // allowed and the track is downloadable and not live.
                                if (downloadsAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLive()) {
                                        owner.cacheService.download(track.uri);
                                    }

                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark stays only on the track the
                                    // service is on from this list; every other track carrying
                                    // that mark is set to STOPPED.
                                    if (!playlistPlaying || !isPlayingTrack) {
                                        owner.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The track the service is on gets PLAYING, STREAMING when the service
                            // reports streaming, or PAUSED. This runs whether or not the cache
                            // already holds the url; when the service is neither playing nor
                            // paused the mark is left unchanged.
                            if (playlistPlaying && isPlayingTrack) {
                                if (owner.audioService.isPlaying()) {
                                    CacheItem.CacheState state = CacheItem.CacheState.PLAYING;
                                    if (owner.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    }
                                    owner.cacheService.setItemState(url, state);
                                    updated = true;

                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }

                } else {
                    // Without a bound player only the file checks run; play-state marks are left
                    // as they are.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem track = owner.playlist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            if (owner.cacheService.contains(url)) {
                                CacheItem item = owner.cacheService.getItem(url);
                                if (item.downloaded) {
                                    boolean fileMissing = true;
                                    if (cachingAllowed && owner.cacheService != null && item.fileName != null && item.fileName.length() > 0) {
                                        String filePath = owner.cacheService.getFilePath(item.fileName);
                                        File file = new File(filePath);
                                        if (file.exists()) {
                                            fileMissing = false;
                                        }
                                    }
                                    if (fileMissing) {
                                        owner.cacheService.setDownloaded(url, false);
                                        updated = true;
                                    }

                                } else {
                                    if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileMissing = true;
                                        if (cachingAllowed && owner.cacheService != null && item.fileName != null && item.fileName.length() > 0) {
                                            String filePath = owner.cacheService.getFilePath(item.fileName);
                                            File file = new File(filePath);
                                            if (file.exists()) {
                                                owner.cacheService.setDownloaded(url, true);
                                                fileMissing = false;
                                            }
                                        }
                                        if (fileMissing) {
                                            owner.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(updated);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean updated = (Boolean)result;
            // A cancelled task skips the redraw. Otherwise all rows are redrawn only when the
            // background pass changed some cache entry.
            if (!isCancelled()) {
                if (updated) {
                    if (owner.recyclerView != null) {
                        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }


    /**
     * Set in cacheConnection when the cache service connects; cancelled and cleared in onStop.
     */
    private CacheUpdateTask cacheTask;
    /**
     * Content view of the track-info dialog, inflated in onCreateDialog and filled in
     * onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * The trackInfo fields hold the text of the track-info dialog and its scroll offset;
     * onSaveInstanceState writes them and onCreate reads them back, so a recreated dialog shows
     * the same content.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched, set while the progress dialog is up. It is saved as a
     * Parcelable so the fetch starts again after recreation.
     */
    AudioItem pendingItem;
    /**
     * Running fetch for pendingItem; cancelled by the progress dialog's cancel listener and in
     * onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * Uri of the last live stream whose metadata fetch returned null; isNewBadHtml uses it to skip
     * fetching that stream again. volatile makes a write from any thread visible to later reads.
     */
    volatile String lastBadHtml;
    /**
     * Set from Playlist.isExpandable in onCreate or restored from saved state; when true the list
     * goes through the playlist manager service for loading, saving and refreshing.
     */
    private boolean playlistExpandable;

    /**
     * Builds share text for one track. With a title, whichever of album, artist and year are
     * non-empty follow in brackets, joined by commas. Example: title Song, album Best, artist Band
     * gives Song (Best, Band). Without a title only the uri is used, and a null track or no title
     * and no uri gives listening_to with empty text, which MENU_SHARE checks for.
     */
    private String describeTrack(AudioItem track) {
        String text = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                boolean hasAlbum = track.album != null && track.album.length() > 0;
                boolean hasArtist = track.artist != null && track.artist.length() > 0;
                boolean hasYear = track.year != null && track.year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += track.album;
                        if (hasArtist) {
                            title += ", " + track.artist;
                        }
                        if (hasYear) {
                            title += ", " + track.year;
                        }
                    } else if (hasArtist) {
                        title += track.artist;
                        if (hasYear) {
                            title += ", " + track.year;
                        }
                    } else {
                        if (hasYear) {
                            title += track.year;
                        }
                    }
                    title += ")";
                }

                // For streams the uri follows the title after one space; title is non-empty at
                // this point, so the space always goes in.
                if (track.isStream()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += track.uri;
                }
                text = title;
            } else {
                if (track.uri != null && track.uri.length() > 0) {
                    text = track.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * String resource id of the app name, looked up once in onCreate and passed to
     * AppInfo.getAppName when share text has no track to describe; -1 means not looked up yet.
     */
    int defaultNameRes = -1;
    /**
     * The sound-menu choice (MENU_RINGTONE, MENU_NOTIFICATION or MENU_ALARM) and list position
     * waiting on a permission, or -1 when none. They carry the request across the permission
     * dialog or settings screen and are cleared once that ends.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Second step of setting a sound, which needs WRITE_EXTERNAL_STORAGE. Without it, a rationale
     * dialog may come first, and the system request goes out with type as request code so
     * onRequestPermissionsResult finishes the job. With it, the sound is set here and the pending
     * values cleared.
     */
    private void requestSetSoundPermission(int type, int listIndex) {
        this.permissionRequestCode = type;
        this.pendingTrackIndex = listIndex;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);
                // One listener serves both buttons of showConfirmDialog: OK asks the system for
                // the permission with permissionRequestCode, and any other button drops the
                // pending request.
                DialogInterface.OnClickListener negativeHandler = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio556225.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(msg, negativeHandler, cancelHandler);

            } else {
                // type doubles as the request code; onRequestPermissionsResult switches on the
                // same MENU_ constants.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // menu group 3 (alarm) maps to sound type 4
            switch (type) {
                case MENU_RINGTONE:
                    setAsSound(listIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENU_NOTIFICATION:
                    setAsSound(listIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENU_ALARM:
                    setAsSound(listIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to read the saved playlist file, passing maxAgeMillis as
     * the MAX_AGE_MILLISECS extra. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * to PlaylistManagerReceiver.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.lantavel.rihanna.Audio556225.PlaylistManager.action.LOAD", null, this, Audio556225_PlaylistManager.class);
        loadIntent.putExtra("com.lantavel.rihanna.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.lantavel.rihanna.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    // Hands the new playlist to the service, keeping the playing track's position when it is the same list.
    private void attachPlaylistToService(Playlist updatedPlaylist) {
        // Nothing happens without a bound service. When the service holds no list, the new one is
        // handed over directly.
        if (audioService != null && updatedPlaylist != null) {
            Playlist playingPlaylist = audioService.getPlaylist();
            if (playingPlaylist != null) {
                Playlist.prepare();
                // isIdentical is checked against the field playlist, which both receiver branches
                // have already set to updatedPlaylist. Otherwise the service's list must match the
                // new one, or this returns before setPlaylist and the service keeps its own list.
                if (!playingPlaylist.isIdentical(playlist)) {
                    if (!playingPlaylist.matches(updatedPlaylist)) {
                        return;
                    }
                    // The index is rechecked: if it is -1 or points at another item than the one
                    // the service is on, that item is searched in the new list, first as an item
                    // and then by uri. Example: the reload inserted a track earlier, index 3 now
                    // holds another item, and indexOf finds the playing one at 4.
                    int currentIndex = playingPlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(playingPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = updatedPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = updatedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index still -1 or out of range is not applied, and the new list keeps its
                    // own current index.
                    if (updatedPlaylist.isValidIndex(currentIndex)) {
                        updatedPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The service's state is copied onto the list, which savePlaybackState later
                // writes out from playlist.playbackState.
                updatedPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(updatedPlaylist);
            // errorCount is reset on every hand-over in this file, so a newly attached list starts
            // with no counted errors.
            audioService.errorCount = 0;
        }
    }

    /**
     * Final step for live streams and for asset read failures: fills the trackInfo fields from the
     * stream metadata and replaces the progress dialog with the info dialog. The work is posted to
     * uiHandler so it runs on the main thread whichever thread calls this.
     */
    private void showTrackInfo(AudioItem track, TrackMetadata metadata) {
        infoTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // empty() is compared by identity. Both it and null give a plain title with no
                    // stream section.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String sep = System.getProperty("line.separator");
                        // Example: title Radio with stream title Song gives Radio, a blank line,
                        // then Song.
                        if (metadata.getStreamTitle().length() > 0) {
                            trackInfoTitle = track.title + sep + sep + metadata.getStreamTitle();
                        } else {
                            trackInfoTitle = track.title;
                        }
                        // metadata.status 0 selects the offline text and any other value online;
                        // the following lines hold listener counts, peak and maximum listeners and
                        // bitrate, one per line.
                        trackInfoShoutcast = (
                                getString(metadata.status == 0
                                        ? R.string.metadata_status_offline
                                        : R.string.metadata_status_online)
                                        + sep +
                                        getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + sep +
                                        getString(R.string.metadata_peak_listeners, metadata.peakListeners) + sep +
                                        getString(R.string.metadata_max_listeners, metadata.maxListeners) + sep +
                                        getString(R.string.metadata_bitrate, metadata.bitrate));

                    } else {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are empty on this path, so onPrepareDialog hides
                    // those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to the local list, the service's list and the stored preference, then
     * shows msg if one is given. SHUFFLE reorders the lists; SEQUENTIAL only sets the mode field,
     * and no call here restores the original order.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {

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
        // With a local list, the service's list is shuffled only when hasSameOrder reports its
        // order differs from the local list just shuffled; with no local list it is always
        // shuffled.
        Playlist playingPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (playingPlaylist != null) {
            playingPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    boolean orderDiffers = !playingPlaylist.hasSameOrder(playlist);
                    if (orderDiffers) {
                        playingPlaylist.shuffle();
                    }
                } else {
                    playingPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // commit stores the value before returning, so getShuffleMode reads the new mode straight
        // after.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null) {
                prefEditor.putString(PLAYER_SHUFFLE_MODE, mode.name());
                prefEditor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * SHUFFLE only changes the tint to accentTint and keeps the current drawable; the other modes
     * reset the drawable and use controlTint. Called from the receivers, onServiceConnected and
     * setShuffleMode.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SHUFFLE:
                    indicator.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The mode goes to the service, the local list's field and the stored preference, then the
     * indicator. getRepeatMode reads the preference first, so that store is what later reads see.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null) {
                prefEditor.putString(PLAYER_REPEAT_MODE, mode.name());
                prefEditor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * ONE_TRACK gets the repeat-one icon and the other modes the plain repeat icon; ONE_TRACK and
     * ALL_TRACKS are tinted with accentTint and OFF with controlTint, which is how an active mode
     * stands out.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Builds an OK/Cancel dialog in which one listener receives both buttons and tells them apart
     * by which; cancelListener runs when the dialog is cancelled, such as with back.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Last swatch from onToolbarSwatchReady, used as the background of the music controls.
     */
    private int toolbarColor;
    /**
     * Sets accentTint and controlTint and tints the player buttons and time labels. paletteColor
     * -1 means no color was given: the toolbar theme's primary text color is used, and with no
     * toolbar theme accentTint keeps its last value. controlTint is the theme's secondary text
     * color worked out from accentTint, or accentTint itself without a theme.
     */
    private void applyThemeColors(int paletteColor) {
        if (paletteColor == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                paletteColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.resolveTheme(this, theme));
                accentTint = paletteColor;
            }
        } else {
            accentTint = paletteColor;
        }
        controlTint = accentTint;
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            controlTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveTheme(this, theme), accentTint);
        }

        ImageView playButtonView = (ImageView) findViewById(R.id.play);
        if (playButtonView != null) {
            playButtonView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButtonView = (ImageView) findViewById(R.id.pause);
        if (pauseButtonView != null) {
            pauseButtonView.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentTint);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(accentTint);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(accentTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            indicator.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
        }
        indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            indicator.setColorFilter(controlTint, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(accentTint);
        }
    }


    /**
     * Start values for both tints until applyThemeColors runs.
     */
    private int accentTint = 0xDFFFFFFF;
    private int controlTint = 0xDFFFFFFF;
    /**
     * Shows exactly one of play and pause. playing is ANDed with isCurrentPlaylist, so playback of
     * another list shows the play button here. Each button is looked up when not yet cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml. A null uri gives false, and
     * onPrepareDialog then goes straight to showTrackInfo with empty metadata.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * First step when the app may not yet change system settings. type and listIndex are stored
     * because the answer arrives later: OK opens the system write-settings screen with
     * REQUEST_WRITE_SETTINGS, and onActivityResult continues with requestSetSoundPermission. Any
     * other answer clears them.
     */
    private void requestWriteSettingsThenSet(final int type, final int listIndex) {
        this.permissionRequestCode = type;
        this.pendingTrackIndex = listIndex;
        String msg = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener negativeHandler = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data uri names the package whose write-settings switch the screen
                        // shows.
                        intent.setData(Uri.parse("package:com.lantavel.rihanna"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(msg, negativeHandler, cancelHandler);
    }

    private Toast toast = null;
    /**
     * One Toast is kept and only its text replaced, so repeated calls reuse it instead of making a
     * new one each time. Null or empty messages show nothing.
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
     * Hands one track to SetRingtoneService as the sound for the given RingtoneManager type, along
     * with the playlist folder. Each failed check ends in a long toast: external storage not
     * mounted, no playlist, an invalid index, a live track, or a ringtone on a device without a
     * phone radio.
     */
    private void setAsSound(int listIndex, int type) {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(listIndex)) {
                    item = playlist.getItem(listIndex);
                }
                if (item != null) {
                    if (!item.type.isLive()) {

                        // Only ringtones need telephony; notification and alarm sounds skip this
                        // check.
                        boolean telephoneEnabled = hasTelephony();
                        if (telephoneEnabled || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.lantavel.rihanna.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.lantavel.rihanna.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.lantavel.rihanna.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);

                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Runs each time a managed dialog is shown, including when the system shows it again after
     * recreation. For DIALOG_SHOW_TRACK_INFO it copies the trackInfo fields into the inflated
     * view; for DIALOG_GETTING_TRACK_INFO it starts the fetch for pendingItem, which ends in the
     * info dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_SHOW_TRACK_INFO) {
            // showingTrackInfo is cleared by both dialog buttons in onCreateDialog, so a closed
            // dialog is not filled again.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                View headingLine;
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // A missing or empty title shows the track_has_no_title text instead of a
                    // blank line.
                    String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                    titleView.setText(title);
                }
                // The arrays are indexed artist, album, year, description, status; each section
                // below uses its fixed index even though description is filled last.
                View heads[] = new View[5];
                heads[0] = trackInfoView.findViewById(R.id.artist_heading);
                heads[1] = trackInfoView.findViewById(R.id.album_heading);
                heads[2] = trackInfoView.findViewById(R.id.year_heading);
                heads[3] = trackInfoView.findViewById(R.id.description_heading);
                heads[4] = trackInfoView.findViewById(R.id.shoutcast_heading);
                TextView textViews[] = new TextView[5];
                textViews[0] = (TextView) trackInfoView.findViewById(R.id.artist_text);
                textViews[1] = (TextView) trackInfoView.findViewById(R.id.album_text);
                textViews[2] = (TextView) trackInfoView.findViewById(R.id.year_text);
                textViews[3] = (TextView) trackInfoView.findViewById(R.id.description_text);
                textViews[4] = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                View heading;
                String content;
                // Each section follows one rule: heading, divider and text are visible only for
                // non-empty content, and text is set only then, so an empty value hides the
                // section without clearing the old text.
                boolean hasContent;
                content = trackInfoArtist;
                hasContent = content != null && content.length() > 0;
                heading = heads[0];
                if (heading != null) heading.setVisibility(hasContent ? View.VISIBLE : View.GONE);
                headingLine = trackInfoView.findViewById(R.id.artist_line);
                if (headingLine != null) headingLine.setVisibility(hasContent ? View.VISIBLE : View.GONE);
                textView = textViews[0];
                if (textView != null) {
                    if (hasContent) {
                        textView.setText(content);
                    }
                    textView.setVisibility(hasContent ? View.VISIBLE : View.GONE);
                }
                content = trackInfoAlbum;
                hasContent = content != null && content.length() > 0;
                heading = heads[1];
                if (heading != null) heading.setVisibility(hasContent ? View.VISIBLE : View.GONE);
                headingLine = trackInfoView.findViewById(R.id.album_line);
                if (headingLine != null) headingLine.setVisibility(hasContent ? View.VISIBLE : View.GONE);
                textView = textViews[1];
                if (textView != null) {
                    if (hasContent) {
                        textView.setText(content);
                    }
                    textView.setVisibility(hasContent ? View.VISIBLE : View.GONE);
                }
                content = trackInfoYear;
                hasContent = content != null && content.length() > 0;
                heading = heads[2];
                if (heading != null) heading.setVisibility(hasContent ? View.VISIBLE : View.GONE);
                headingLine = trackInfoView.findViewById(R.id.year_line);
                if (headingLine != null) headingLine.setVisibility(hasContent ? View.VISIBLE : View.GONE);
                textView = textViews[2];
                if (textView != null) {
                    if (hasContent) {
                        textView.setText(content);
                    }
                    textView.setVisibility(hasContent ? View.VISIBLE : View.GONE);
                }
                content = trackInfoShoutcast;
                hasContent = content != null && content.length() > 0;
                heading = heads[4];
                if (heading != null) heading.setVisibility(hasContent ? View.VISIBLE : View.GONE);
                headingLine = trackInfoView.findViewById(R.id.shoutcast_line);
                if (headingLine != null) headingLine.setVisibility(hasContent ? View.VISIBLE : View.GONE);
                textView = textViews[4];
                if (textView != null) {
                    if (hasContent) {
                        textView.setText(content);
                    }
                    textView.setVisibility(hasContent ? View.VISIBLE : View.GONE);
                }

                content = trackInfoDescription;
                hasContent = content != null && content.length() > 0;
                heading = heads[3];
                if (heading != null) heading.setVisibility(hasContent ? View.VISIBLE : View.GONE);
                headingLine = trackInfoView.findViewById(R.id.description_line);
                if (headingLine != null) headingLine.setVisibility(hasContent ? View.VISIBLE : View.GONE);
                textView = textViews[3];
                if (textView != null) {
                    if (hasContent) {
                        textView.setText(content);
                    }
                    textView.setVisibility(hasContent ? View.VISIBLE : View.GONE);
                    // The saved scroll offset is applied in a posted runnable so it runs after the
                    // new text has been laid out.
                    if (hasContent) {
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
                }

            }

        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // pendingItem is set by MENU_TRACKINFO before showDialog, or restored in onCreate
            // after recreation.
            final AudioItem track = pendingItem;
            if (track != null) {
                // Live tracks fetch stream metadata from their uri with Downloader, unless that
                // uri is the last one that gave none.
                if (track.type.isLive()) {
                    if (isNewBadHtml(track.uri)) {
                        pendingItem = track;
                        Downloader.DownloadListener callback = new Downloader.DownloadListener() {
                            @Override
                            public void onDownloaded(TrackMetadata metadata) {
                                if (metadata == null) {
                                    // the stream gave no usable metadata; skip querying it again
                                    lastBadHtml = track.uri;
                                    metadata = TrackMetadata.empty();
                                }
                                showTrackInfo(track, metadata);
                            }

                            @Override
                            public void onError(String text, int code) {
                            }
                        };
                        // infoTask keeps the task so the progress dialog's cancel listener and
                        // onDestroy can cancel it.
                        infoTask = new Downloader(callback);
                        infoTask.execute(new String[]{track.uri});
                    } else {
                        showTrackInfo(track, TrackMetadata.empty());
                    }

                } else {
                    pendingItem = track;
                    // The tags found (or none) fill artist, album and year.
                    DialogCallback callback = new DialogCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // This callback clears the fetch state and opens the info dialog
                            // itself rather than going through showTrackInfo; a null info leaves
                            // artist, album and year empty.
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            infoTask = null;
                            pendingItem = null;
                            trackInfoTitle = track.title;
                            trackInfoArtist = info != null ? info.artist : "";
                            trackInfoAlbum = info != null ? info.album : "";
                            trackInfoYear = info != null ? info.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = track.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_SHOW_TRACK_INFO);
                        }
                    };

                    // Bundled assets are read from the playlist folder. Example: folder "music"
                    // and uri "a.mp3" open "music/a.mp3". A null or empty folder uses the uri as
                    // it is.
                    if (track.isAsset()) {
                        infoTask = new AssetInfoTask(callback);
                        try {
                            String path = track.uri;
                            // A screen restored while its list still loads has its assets in its own folder.
                            String folder = playlist != null ? playlist.folder : "Audio556225/playlist_999119_802633_556225";
                            boolean hasFolder = folder != null && !"".equals(folder);
                            if (hasFolder) {
                                path = folder + "/" + path;
                            }
                            // openFd throws for a missing path or a compressed asset; the catch
                            // then shows the info dialog with only title and description.
                            AssetFileDescriptor assetDescriptor = getAssets().openFd(path);
                            infoTask.execute(new AssetFileDescriptor[]{assetDescriptor});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(track, TrackMetadata.empty());
                                    }
                                });
                            }
                        }

                    } else {
                        // Other non-live tracks fetch their tags from the uri with FetchInfoTask.
                        infoTask = new FetchInfoTask(callback);
                        infoTask.execute(new String[]{track.uri});
                    }
                }

            } else {
                // Without a pending track there is nothing to fetch, so the progress dialog is
                // removed, posted to run after this prepare call returns.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Looks the label up on first use and caches it; the text is whatever TimeFormatter produced
     * or the literal 0:00.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Same lazy lookup as setTotalTime, used by the updater, the receivers and the seek listener.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }


    private static boolean defaultFlag = true;

	private static AndromoActivity.ParentHelper themeHelper = new AndromoActivity.ParentHelper();

    /**
     * Maps a RingtoneManager type to its display name for the toasts in setAsSound. Any other
     * value throws; within this file setAsSound only receives TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getSoundTypeName(int type) {
        String typeName = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

	@Override
	public String[] getParentClassNamesArray() {
			return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
			return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
			return getString(R.string.Audio556225_activity_title);
	}

	@Override
	protected boolean isDetailActivity() {
			return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
			return true;
	}

	@Override
	protected boolean isParentReachable() {
			return themeHelper.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
			return false;
	}

	@Override
	protected void setContentView() {
        setContentView(R.layout.audio_main);
	}


	/**
	 * Ids of the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
	 */
	private static final int DIALOG_SHOW_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Group ids of context menu items, whose item id is the list position. MENU_RINGTONE,
	 * MENU_NOTIFICATION and MENU_ALARM also serve as permission request codes, so they must stay
	 * distinct from REQUEST_WRITE_SETTINGS.
	 */
	private static final int MENU_RINGTONE = 1;
	private static final int MENU_NOTIFICATION = 2;
	private static final int MENU_ALARM = 3;
	private static final int MENU_SHARE = 4;
	private static final int MENU_TRACKINFO = 6;
	private static final int MENU_DOWNLOAD = 11;
	private static final int MENU_DOWNLOAD_ONLY = 12;
	private static final int MENU_CACHE = 13;
	private static final int MENU_SELECT_TRACK = 14;
	private static final int MENU_PLAY = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_RESET = 18;
	private static final int MENU_DELETE = 19;

	/**
	 * Request code for the system write-settings screen, checked in onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * File name the playlist manager loads from and saves to for this screen.
	 */
	private static final String PLAYLIST_FILENAME = "Audio556225_playlist.json";

	/**
	 * Keys in the getPrefs file; the stored values are enum names read back with valueOf, so
	 * renaming a key or constant loses saved choices.
	 */
	private static final String PLAYER_REPEAT_MODE = "REPEAT_MODE";
	private static final String PLAYER_SHUFFLE_MODE = "PLAYLIST_MODE";

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Playlist shown here. It can be the very object the service plays, since onServiceConnected
     * adopts the service's list when it matches, so changes to it can reach playback.
     */
    private Playlist playlist;

    private AudioService audioService;
    private AudioCacheService cacheService;

    private PlayerType preferredPlayerMode = PlayerType.STREAM;
    /**
     * serviceBound is set once the player connects; bindRequested marks a bind in flight so
     * onStart does not bind twice before the connection arrives. onStop clears both after
     * unbinding.
     */
    private boolean serviceBound = false;
    /**
     * Takes bindService's return value in onStart, so it is true from the request on, not only
     * after the connection.
     */
    private boolean cacheBound;
    private boolean bindRequested = false;
    /**
     * pendingAutoPlay plays the first track and autoPlayTrack a given index once both a playlist
     * and the service are present; each is consumed on use, and -1 means no index requested.
     */
    private boolean pendingAutoPlay;
    private int autoPlayTrack = -1;
    private AudioCacheApi cacheApi;

    /**
     * True when the refresh animation was asked for before the refresh menu item existed;
     * onCreateOptionsMenu starts it then. Saved across recreation.
     */
    private boolean refreshAnimating;
    /**
     * Switches for the context-menu and share-action entries, checked both when building and when
     * handling menus.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Whether the options menu keeps the refresh action; set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;

    /**
     * Last text given to setTrackTitle, compared against no_track in several places and saved
     * across recreation.
     */
    private String statusText;
    /**
     * Visibility the blink runnable applies to the current-time label on its next tick.
     */
    private boolean blinkVisible = false;
    private TextView titleView;
    private TextView totalTimeView;
    private TextView currentTimeView;


    boolean showingTrackInfo;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * there.
     */
    private final Handler uiHandler = new Handler();

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;

    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Connection to AudioService; the service object is taken from the binder's serviceRef.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Runs after the bind in onStart or playTrack. It syncs the controls, restarts a paused
        // blink that onStop ended, reconciles the two playlists and only then runs any pending
        // auto-play, which needs both.
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updatePlayerControls();

            if (audioService != null && isCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist playingPlaylist = audioService.getPlaylist();
                // A service with no list or an empty one takes this list, with resume disabled.
                if (playingPlaylist == null || playingPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setResumeEnabled(false);
                } else {
                    // When the service already plays a matching list, the screen switches to the
                    // service's object so both share its current index and modes, and the adapter
                    // is pointed at it too.
                    if (playlist.matches(playingPlaylist)) {
                        playlist = playingPlaylist;
                        audioService.errorCount = 0;
                        audioService.setResumeEnabled(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playingPlaylist);
                        }
                    }
                }

                // An index from the intent wins over pendingAutoPlay; both are cleared so a later
                // reconnect does not play again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIndicator(shuffleMode);

            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // The service is switched to the shared cache data file and handed this screen's own
            // cache file name for merging, before the first reconciliation pass.
            cacheService.switchTo("audio_cache.dat");

            String legacyFile = "Audio556225_cache.dat";
            cacheService.requestMergeAndDelete(legacyFile);
            // A fresh task per connection; owner is assigned before execute because doInBackground
            // reads everything through it.
            cacheTask = new CacheUpdateTask();
            cacheTask.owner = Audio556225.this;
            cacheTask.execute();
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheApi = null;
        }
    };

    /**
     * Flips the current-time label between visible and invisible on each tick while paused; it
     * does nothing until currentTimeView has been looked up, and stopBlink stops it with the label
     * visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and current-time label to the service position and re-posts itself after
     * 1000 ms only while the service is playing, so the loop ends by itself on pause or stop. A
     * position of -1 shows 0:00. updatePlayerControls starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int msec = audioService.getCurrentPosition();
                    if (msec != -1) {
                        seekBar.setProgress(msec);
                        String text = TimeFormatter.format(msec);
                        setCurrentTime(text);

                    } else {
                        seekBar.setProgress(msec);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means no phone
     * radio.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before API 23 changing system settings needs no runtime grant, so the answer is true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Gate used before controlling the service: true only when both exist and the service's list
     * matches this screen's.
     */
    private boolean isCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Returns the stored mode name, OFF when none is stored; the fallbacks to the playlist, the
     * service and OFF apply only when getPrefs gives null. A stored name that is not a RepeatMode
     * constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode;
        SharedPreferences prefs = getPrefs();
        mode = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(PLAYER_REPEAT_MODE, Playlist.RepeatMode.OFF.name())) : null;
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
     * Same lookup as getRepeatMode for shuffle, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode;
        SharedPreferences prefs = getPrefs();
        mode = prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString(PLAYER_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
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
     * Without the menu item yet, refreshAnimating stays true so onCreateOptionsMenu calls this
     * again once the item exists.
     */
    private void startRefreshAnimation() {
        boolean pending = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        refreshAnimating = pending;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Repeat and shuffle live in this named file, while scroll position and playback state go to
     * getPreferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.lantavel.rihanna.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row, and the playlist's playback state and current index, in
     * this activity's getPreferences file; refreshList scrolls back to listIndex. NO_POSITION, as
     * with an empty list, is stored as 0.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefEditor = prefs.edit();
                if (prefEditor != null) {
                    prefEditor.putInt("listIndex", index);
                    if (playlist != null) {
                        prefEditor.putString("playerState", playlist.playbackState.name());
                        prefEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefEditor.commit();
                }
            }
        }
    }

    /**
     * Brings the controls in line with the service. With this list playing it enables seeking,
     * sets the maximum to the duration, fills title, position and total, starts progressUpdater
     * when playing and attaches the seek listener; otherwise everything resets to zero and
     * no_track. seekBar is looked up on every call since onStop clears it.
     */
    private void updatePlayerControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when no title is set
                    // yet or it shows no_track, so an error message or blanked title from the
                    // receiver is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }
                    String current;
                    int msec = audioService.getCurrentPosition();
                    if (msec != -1) {
                        seekBar.setProgress(msec);
                        current = TimeFormatter.format(msec);
                    } else {
                        seekBar.setProgress(0);
                        current = "0:00";
                    }
                    setCurrentTime(current);
                    msec = audioService.getDuration();
                    String total = msec != -1 ? TimeFormatter.format(msec) : "0:00";
                    setTotalTime(total);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // fromUser skips the programmatic setProgress calls of the updater and receivers.
                // The label follows the drag, but the service only seeks while this list is the
                // current one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String text = TimeFormatter.format(progress);
                            setCurrentTime(text);
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlink();

                // recyclerView is used without a null check; onCreate assigns it before onStart
                // first calls this.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    /**
     * statusText is updated even when no title view is found, so the text still reaches
     * onSaveInstanceState.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio556225_activity_title);

        // The music controls come from a ViewStub; View.NO_ID as inflated id keeps the id set in
        // the inflated layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Several methods use recyclerView without a null check, so the layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Used at share time as the argument to AppInfo.getAppName.
        if (defaultNameRes == -1) {
            defaultNameRes = AppInfo.getAppNameResId(this);
        }

        boolean startPlaylistExpander = false;
        // Reads back what onSaveInstanceState wrote; the keys, including LastBad7Html, must match
        // those used there.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // startPlaylistExpander only feeds the maxCacheAge choice below.
            startPlaylistExpander = pendingItem != null;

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

            // Restored so onCreateOptionsMenu can restart an animation that was running before
            // recreation.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent; otherwise that track plays once the service and list
            // are ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        pendingAutoPlay = false;
        Playlist.PlaylistExpander expander;
        // When the manager service is idle, this screen starts a load or builds the list itself.
        // When a job is already running its result arrives later as a broadcast, and only the
        // refresh state is set up here.
        if (!Audio556225_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio556225_track_types, R.array.Audio556225_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The age is one day, or 0 when restoring track info.
                long maxCacheAge = showingTrackInfo || startPlaylistExpander ? 0 : DateUtils.DAY_IN_MILLIS;
                loadPlaylistFile(maxCacheAge);

            } else {
                // A non-expandable list is built synchronously from the track resource arrays with
                // the stored modes and shown at once. The key is the same string onPrepareDialog
                // uses as asset folder when playlist is null.
                expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio556225/playlist_999119_802633_556225";
                expander = expander.addTracks(this, R.array.Audio556225_track_files, R.array.Audio556225_track_titles, R.array.Audio556225_track_descriptions, R.array.Audio556225_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClass = getClass().getName();
                playlist = expander.build();
                refreshList();
            }

        } else {
            // On a fresh start with a job already running, expandability is worked out here; a
            // restored start keeps its saved values.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio556225_track_types, R.array.Audio556225_track_files);
                needRefreshAction = playlistExpandable;
            }

            boolean isExpanding = Audio556225_PlaylistManager.isExpanding(this);
            if (isExpanding) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys then change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no toolbar color yet, so theme defaults apply until onToolbarSwatchReady.
        applyThemeColors(-1);
    }

	@Override
	protected Dialog onCreateDialog(int id) {
	    ProgressDialog dialog;
		Dialog d = null;
		switch (id) {
			case DIALOG_SHOW_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				// Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
				// dialog's views.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
				        .setCancelable(true)
				        .setView(trackInfoView)
				        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing showingTrackInfo on OK or cancel records the dialog as
                                // closed for onPrepareDialog and the next save.
                                showingTrackInfo = false;
                            }
                        })
				        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
				d = builder.create();
				break;

			case DIALOG_GETTING_TRACK_INFO:
			    // Cancelling the progress dialog cancels the running fetch and forgets the track;
			    // with no task running the dialog just closes.
			    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                };
				dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
                dialog.setOnCancelListener(cancelListener);
				d = dialog;
				break;
		}
		// Any other id goes to the base class.
		if (d == null) {
			d = super.onCreateDialog(id);
		}
		return d;
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

		MenuItem item;
        // The share item is forced to show as an action with its own icon; with sharing off it is
        // removed.
        if (shareActionEnabled) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                int showAs = MenuItem.SHOW_AS_ACTION_ALWAYS;
                item.setShowAsAction(showAs);
                if (item != null) {
                    item.setShowAsAction(showAs);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is kept only when the refresh action is wanted, and an animation
        // requested earlier starts now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

		 return super.onCreateOptionsMenu(inflater, menu, false);
	}

    /**
     * Loads the ad again into the same layout when the base class reports a delayed load.
     */
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

	/**
	 * Cancels a running info fetch and drops the pending track and the service reference before
	 * the base class tears down.
	 */
	@Override
	protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean success = false;
		Intent intent;
		switch (item.getItemId()) {
			// The scroll position is saved first, so refreshList can return to it once the
			// expanded list arrives.
			case R.id.refresh: {
			    savePlaybackState();
			    expandPlaylist();
				success = true;
				break;
			}

			// Share text prefers the service's now-playing text inside listening_to, plus a
			// stream's uri after a space; without a track it describes this list's current track,
			// and with nothing it names the app. Example: Song playing from a stream gives
			// listening_to of Song, a space, then the uri.
			case R.id.share: {
			    String msgText = "";
			    if (audioService != null && audioService.hasTrack()) {
                    String playingText = audioService.getNowPlayingText();
                    if (playingText != null && playingText.length() > 0 && !playingText.equals(getString(R.string.no_track))) {
                        msgText = getString(R.string.listening_to, playingText);
                    }
                    AudioItem playingTrack = audioService.getCurrentItem();
                    if (playingTrack != null && playingTrack.isStream()) {
                        if (msgText.length() > 0) {
                            msgText += " ";
                        }
                        msgText += playingTrack.uri;
                    }

                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem track = playlist.getCurrentItem();
                        msgText = describeTrack(track);
                    }
                }
                if (msgText.length() == 0) {
                    msgText = getString(R.string.listening_to, AppInfo.getAppName(this, defaultNameRes));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msgText);
                startActivity(intent);
                success = true;
				break;
			}

			case R.id.goto_current_track: {
			    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		        success = true;
			    break;
			}

			case R.id.stop: {
			    if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
		        success = true;
			    break;
			}

            // Repeat items are handled here only with a playlist; without one they fall through to
            // the base class.
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    return true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    return true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    return true;
                }
                break;
            // The shuffle items leave success false, so the base class also receives them after
            // the mode is set.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
        }

        if (!success) {
            boolean inherited = super.onOptionsItemSelected(item);
            if (inherited) {
                success = true;
            }
        }

		return success;
	}

	/**
	 * Return from the write-settings screen: with the grant now present and a sound request
	 * pending, it moves on to the storage permission step; without the grant the pending request
	 * is dropped. Every result still reaches the base class.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    requestSetSoundPermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Scroll and playback position are saved on every pause, and retainingConfig is reset.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
        retainingConfig = false;
	}

	/**
	 * Checks the submenu entries matching the stored shuffle and repeat modes each time the menu
	 * is about to show.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                menuItem = submenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                }
                menuItem = submenu.findItem(menuId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * On return to a stopped screen with an expandable list, an EXPANDED manager status triggers a
	 * fresh expand and SAVED a reload with a one-day age; any other status leaves the list as it
	 * is.
	 */
	@Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio556225_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                loadPlaylistFile(maxAgeMillis);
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
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes what onCreate reads back. The scroll offset is only written while the info dialog is
     * showing; otherwise onCreate reads its default of 0.
     */
    @Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
	}

    /**
     * Acts only once currentTimeView is known: the timer stops and the label is left visible, so
     * it never stays hidden mid-blink.
     */
    private void stopBlink() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

	@Override
	protected void onStart() {
		super.onStart();

        preferredPlayerMode = PodcastPreferences.getPlayerType(this);

        // bindRequested keeps a second onStart from binding again before the connection arrives;
        // the START action and player type 0 go with the bind intent.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            String action = "com.lantavel.rihanna.audio.action.START";
            Intent intent = new Intent(action, null, this, AudioService.class);
            intent.putExtra("com.lantavel.rihanna.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound takes bindService's result directly, so a failed bind leaves it false and the
        // next onStart tries again.
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        // Each receiver is created and registered only when null; onStop unregisters and nulls all
        // three, so each start registers each one once.
        if (audioServiceReceiver == null) {
            filter = new IntentFilter("com.lantavel.rihanna.broadcast.STATE_CHANGED");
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
            filter = new IntentFilter("com.lantavel.rihanna.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lantavel.rihanna.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            filter = new IntentFilter("com.lantavel.rihanna.Audio556225.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lantavel.rihanna.Audio556225.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lantavel.rihanna.Audio556225.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lantavel.rihanna.Audio556225.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lantavel.rihanna.Audio556225.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Controls are synced at once from whatever service state exists; onServiceConnected syncs
        // again when the bind completes.
        updatePlayerControls();
	}

	@Override
	protected void onStop() {
		super.onStop();

        // An expandable list is saved unless the manager is already saving or expanding it.
        if (playlistExpandable) {
            if (!Audio556225_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // The cache task is cancelled before cacheService is cleared below, since doInBackground
        // reads cacheService through owner.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // bindRequested also covers a bind that never connected, so it is still undone.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again.
        titleView = null;
        seekBar = null;

        // A pending refresh animation is dropped as well.
        stopRefreshAnimation();
        // onServiceConnected starts it again on the next start while paused.
        stopBlink();
	}

	/**
	 * swatch -1 leaves the controls background alone; textColor goes to applyThemeColors, where -1
	 * falls back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int textColor) {
        if (swatch != -1) {
            toolbarColor = swatch;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        Intent intent;
        int id = v.getId();

        // Next and previous go to the service only when this list is the one playing; otherwise
        // they just move this list's current index and redraw, without starting playback.
        if (id == R.id.next) {
            if (isCurrentPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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

        } else if (id == R.id.prev) {
            if (isCurrentPlaylist()) {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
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

        } else if (id == R.id.play) {
            // Play hands this list to the service and asks for its current index, or 0 without a
            // list.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;

                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.lantavel.rihanna.extra.TRACK_INDEX", index);
                intent.putExtra("com.lantavel.rihanna.extra.PLAYER_TYPE", 0);
                startService(intent);
            }

        } else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE, with a toast naming the
            // new mode.
            Playlist.ShuffleMode sh = getShuffleMode();
            String msg = null;
            if (sh == Playlist.ShuffleMode.SEQUENTIAL) {
                sh = Playlist.ShuffleMode.SHUFFLE;
                msg = getString(R.string.audio_shuffle_is_on);
            } else {
                sh = Playlist.ShuffleMode.SEQUENTIAL;
                msg = getString(R.string.audio_shuffle_is_off);
            }
            setShuffleMode(sh, msg);

        } else if (id == R.id.indicator_repeat) {

            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; any other mode
            // does nothing.
            Playlist.RepeatMode mode = getRepeatMode();
            String msg = null;
            switch (mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    msg = getString(R.string.repeating_current_song);
                    break;
                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    msg = getString(R.string.repeating_all_songs);
                    break;
                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    msg = getString(R.string.repeat_is_off);
                    break;
                default:
                    return;
            }
            setRepeatMode(mode, msg);
        }
    }

	@Override
	public boolean onContextItemSelected(MenuItem item) {
        Playlist currentPlaylist;
        AudioItem track;
        PendingIntent callback;

		// Items carry the list position as item id and the action as group id, as added in
		// onCreateItemContextMenu.
		int position = item.getItemId();

		// Items without a position are not this screen's and go to the base class.
		if (position == RecyclerView.NO_POSITION) {
			return super.onContextItemSelected(item);
		}
		
		int menuId = item.getGroupId();

		Intent intent = null;

		switch (menuId) {
            // pendingItem is set before showDialog because onPrepareDialog starts the fetch from
            // it.
            case MENU_TRACKINFO: {
                currentPlaylist = playlist;
                if (currentPlaylist != null) {
                    track = currentPlaylist.getItem(position);
                    if (track != null) {
                        pendingItem = track;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            // Download then play: a PLAY intent for this position, carrying the playlist id,
            // manager prefix, title and a PendingIntent that reloads the playlist file, is wrapped
            // in a PendingIntent for the cache service to send after the download. Each
            // PendingIntent gets its own IdGenerator request code so it is not matched to an
            // earlier one.
            case MENU_DOWNLOAD: {
                currentPlaylist = playlist;
                if (currentPlaylist != null) {
                    track = currentPlaylist.getItem(position);
                    if (track != null) {

                        if (track.isDownloadable() && !track.type.isLive()) {
                            int requestCode = IdGenerator.next();
                            Playlist itemPlaylist = playlist;
                            String playTitle = track.title;
                            intent = new Intent("com.lantavel.rihanna.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.lantavel.rihanna.extra.TRACK_INDEX", position);
                            intent.putExtra("com.lantavel.rihanna.extra.PLAYER_TYPE", 0);
                            if (itemPlaylist != null) {
                                intent.putExtra("com.lantavel.rihanna.extra.PLAYLIST_ID", itemPlaylist.id);
                            }
                            intent.putExtra("com.lantavel.rihanna.extra.PLAYLIST_MANAGER_PREFIX", Audio556225_PlaylistManager.getActionPrefix());
                            if (playTitle != null && !playTitle.isEmpty()) {
                                intent.putExtra("com.lantavel.rihanna.extra.TITLE", playTitle);
                            }
                            Intent loadIntent = Audio556225_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            PendingIntent loadCallback = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                            intent.putExtra("com.lantavel.rihanna.extra.PLAYLIST_LOAD_INTENT", loadCallback);
                            callback = PendingIntent.getService(this, requestCode, intent, 0);
                            if (callback != null) {
                                if (cacheService != null) {
                                    cacheService.startDownload(track.uri, false, true, callback);

                                } else {
                                    // Without a bound cache service the same request goes out as a
                                    // started-service DOWNLOAD intent with AUTOPLAY true.
                                    intent = new Intent("com.lantavel.rihanna.AudioCache.action.DOWNLOAD", null,
                                            this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.lantavel.rihanna.extra.FROM_URI", track.uri);
                                    intent.putExtra("com.lantavel.rihanna.extra.AUTOPLAY", true);
                                    intent.putExtra("com.lantavel.rihanna.extra.AUTOPLAY_INTENT", callback);
                                    startService(intent);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }
                }
                break;
            }

            // Download only: no play intent, and AUTOPLAY false on the fallback intent.
            case MENU_DOWNLOAD_ONLY: {
                currentPlaylist = playlist;
                if (currentPlaylist != null) {
                    track = currentPlaylist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.type.isLive()) {

                        if (cacheService != null) {
                            cacheService.download(track.uri);

                        } else {
                            intent = new Intent("com.lantavel.rihanna.AudioCache.action.DOWNLOAD", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lantavel.rihanna.extra.FROM_URI", track.uri);
                            intent.putExtra("com.lantavel.rihanna.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            // Deletes the cached copy, directly or through the DELETE action when the cache
            // service is not bound.
            case MENU_DELETE: {
                currentPlaylist = playlist;
                if (currentPlaylist != null) {
                    track = currentPlaylist.getItem(position);
                    if (track != null) {

                        if (cacheService != null) {
                            cacheService.deleteCached(track.uri);

                        } else {
                            intent = new Intent("com.lantavel.rihanna.AudioCache.action.DELETE", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lantavel.rihanna.extra.FROM_URI", track.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            // Cancels a running download of the track, and only while the cache service is bound.
            case MENU_CACHE: {
                currentPlaylist = playlist;
                if (cacheService != null && currentPlaylist != null) {
                    track = currentPlaylist.getItem(position);
                    if (track != null) {

                        cacheService.cancelDownload(track.uri);
                    }
                }
                break;
            }

            case MENU_SELECT_TRACK: {
                playTrack(position);
                break;
            }
            case MENU_PLAY: {
                playTrack(position);
                break;
            }

            // Pause and stop act only when the row is the current track of the list the service is
            // playing.
            case MENU_PAUSE: {
                currentPlaylist = playlist;
                boolean isPlaying = audioService != null && currentPlaylist != null && currentPlaylist.matches(audioService.getPlaylist())
                        && currentPlaylist.isCurrentIndex(position);
                if (isPlaying) {
                    audioService.errorCount = 0;
                    audioService.setResumeEnabled(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            case MENU_STOP: {
                currentPlaylist = playlist;
                boolean isPlaying = audioService != null && currentPlaylist != null && currentPlaylist.matches(audioService.getPlaylist())
                        && currentPlaylist.isCurrentIndex(position);
                if (isPlaying) {
                    audioService.errorCount = 0;
                    audioService.setResumeEnabled(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // Reset rewinds to 0: a playing track is sought to the start, and the stored progress
            // of the track is set to 0 whether it plays or not, provided the cache service is
            // bound. The list redraws only when something changed.
            case MENU_RESET: {
                currentPlaylist = playlist;
                if (audioService != null && currentPlaylist != null) {
                    boolean isPlaying = currentPlaylist.matches(audioService.getPlaylist())
                            && currentPlaylist.isCurrentIndex(position);
                    boolean result = false;
                    if (isPlaying) {
                        audioService.errorCount = 0;
                        audioService.setResumeEnabled(false);

                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setProgress(currentPlaylist.getUri(position), 0);
                        }
                        result = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(currentPlaylist.getUri(position), 0);

                        result = true;
                    }

                    if (result) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Sound choices first need permission to change system settings;
            // requestWriteSettingsThenSet obtains it and then continues to
            // requestSetSoundPermission, as the direct path does.
            case MENU_RINGTONE: {
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSetSoundPermission(MENU_RINGTONE, position);

                    } else {
                        requestWriteSettingsThenSet(MENU_RINGTONE, position);
                    }
                }
                break;
            }

            case MENU_NOTIFICATION: {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSetSoundPermission(MENU_NOTIFICATION, position);

                    } else {
                        requestWriteSettingsThenSet(MENU_NOTIFICATION, position);
                    }
                }
                break;
            }

            case MENU_ALARM: {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestSetSoundPermission(MENU_ALARM, position);

                    } else {
                        requestWriteSettingsThenSet(MENU_ALARM, position);
                    }
                }
                break;
            }

            // describeTrack yields exactly listening_to with empty text when the track has no
            // title or uri, and the app name is used instead. intent stays null on the error
            // paths, so nothing is started.
            case MENU_SHARE: {
                if (shareMenuEnabled) {
                    if (playlist != null) {
                        track = playlist.getItem(position);
                        if (track != null) {
                            String msg = describeTrack(track);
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
            }

            default:
                return super.onContextItemSelected(item);
        }

        return true;
	}

    /**
     * Rebuilds the list from the resource arrays through the manager service. A list built from an
     * expander with the key and stored modes but no addTracks call is handed over first, then
     * EXPAND goes out with the array ids and SAVE_AFTER_EXPANDING. PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status stops the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.lantavel.rihanna.Audio556225.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio556225_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio556225/playlist_999119_802633_556225";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        Audio556225_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.lantavel.rihanna.PlaylistManager.extra.FILES_RES_ID", R.array.Audio556225_track_files);
        intent.putExtra("com.lantavel.rihanna.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio556225_track_titles);
        intent.putExtra("com.lantavel.rihanna.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio556225_track_descriptions);
        intent.putExtra("com.lantavel.rihanna.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio556225_track_types);
        intent.putExtra("com.lantavel.rihanna.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.lantavel.rihanna.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * The manager takes the list to save from setCurrentPlaylist, so it is set before SAVE is
     * sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.lantavel.rihanna.Audio556225.PlaylistManager.action.SAVE", null, this, Audio556225_PlaylistManager.class);
        intent.putExtra("com.lantavel.rihanna.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio556225_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

	/**
	 * Puts playlist into the adapter, creating it on first use, and scrolls to the row
	 * savePlaybackState stored. Then, with a playlist and service present, it runs a pending
	 * auto-play only when the service is stopped or paused on another list, so running playback is
	 * never cut off; autoPlayTrack is consumed either way.
	 */
	private void refreshList() {
        if (recyclerView == null) {
            return;
        }

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (recyclerView.getAdapter() == null) {
			adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio556225);
			recyclerView.setAdapter(adapter);
		} else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

		if (playlist != null && audioService != null) {
            boolean isPlaying;
            if (autoPlayTrack >= 0) {
                isPlaying = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;

            } else if (pendingAutoPlay) {
                isPlaying = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            pendingAutoPlay = false;
        }
	}

	/**
	 * Makes listIndex current, hands the list to the service with errors and resume reset, and
	 * sends PLAY for that index. The item comes from the adapter, so a missing adapter or a null
	 * item sends nothing. If the service is not bound yet, the same intent is used to bind and
	 * onServiceConnected updates the controls.
	 */
	private void playTrack(int listIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(listIndex);
        }

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem trackItem = adapter != null ? (AudioItem) ((PlaylistAdapter) adapter).getItem(listIndex) : null;
		if (trackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
			audioService.errorCount = 0;
			audioService.setResumeEnabled(false);
            
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.lantavel.rihanna.extra.TRACK_INDEX", listIndex);
            startService(intent);

			// titleView is dropped so the next setTrackTitle looks it up again.
			titleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerControls();
            }
		}
	}

	/**
	 * Negative positions, such as NO_POSITION, are ignored.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		playTrack(position);
	}

	/**
	 * Builds the long-press menu for a valid row: track info when the row has an item, then
	 * ringtone (only with a phone radio), notification, alarm and share, each behind its switch.
	 * The position is stored as item id for onContextItemSelected.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
        	int mainOrder = 0;

			AudioItem track = playlist.getItem(position);
			if (track != null) {
				menu.setHeaderTitle(track.title);
				menu.add(MENU_TRACKINFO, position, mainOrder, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(MENU_RINGTONE, position, mainOrder, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(MENU_NOTIFICATION, position, mainOrder, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(MENU_ALARM, position, mainOrder, R.string.audio_context_menu_alarm_sound);
            }
	        if (shareMenuEnabled) {
	            menu.add(MENU_SHARE, position, mainOrder, R.string.audio_context_menu_share);
            }
		}
	}

	/**
	 * Request codes are the MENU_ sound constants passed by requestSetSoundPermission. A grant
	 * sets the sound for pendingTrackIndex and a denial does nothing. The pending request is
	 * cleared in every case, including codes left to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case MENU_RINGTONE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
            case MENU_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case MENU_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
		}
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
	}
}
