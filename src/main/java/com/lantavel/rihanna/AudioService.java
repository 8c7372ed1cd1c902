package com.lantavel.rihanna;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one Playlist through a MediaPlayer: a bundled asset, a track the audio cache
 * holds as a downloaded file, else the track's URL (streaming). Screens bind it (action START),
 * start it with the play, pause, stop, next and previous actions and follow it through local
 * broadcasts. While playing it runs in the foreground with a notification that reopens the
 * playlist's owner screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    private static final String ACTION_PLAY = "com.lantavel.rihanna.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.lantavel.rihanna.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.lantavel.rihanna.audio.action.STOP";
    private static final String ACTION_NEXT = "com.lantavel.rihanna.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.lantavel.rihanna.audio.action.PREVIOUS";

    private static final String EXTRA_TRACK_INDEX = "com.lantavel.rihanna.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = "com.lantavel.rihanna.extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = "com.lantavel.rihanna.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.lantavel.rihanna.extra.PLAYLIST_LOAD_INTENT";

    private static final String BROADCAST_STATE_CHANGED = "com.lantavel.rihanna.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.lantavel.rihanna.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            "com.lantavel.rihanna.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.lantavel.rihanna.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.lantavel.rihanna.broadcast.ERROR";

    private static final String CACHE_FILE_NAME = "audio_cache.dat";
    private static final String NOTIFICATION_CHANNEL = "playback";
    private static final int NOTIFICATION_ID = 5562;

    // The running instance and a deferred play waiting for its playlist, guarded by AudioService.class.
    // The playlist managers hand lists over on their worker threads.
    private static AudioService instance;
    private static String pendingPlaylistId;
    private static int pendingTrackIndex;

    /** Consecutive tracks that failed to prepare; playback stops when it reaches the list size. */
    public int errorCount;

    // Read by the screens on background threads too.
    private volatile Playlist playlist;
    private volatile AudioItem currentItem;
    private volatile PlaybackState state = PlaybackState.Stopped;
    private volatile boolean prepared;
    private volatile boolean streaming;
    private volatile String nowPlayingText = "";

    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

    // Resume: the position saved when playback of a track was stopped, used by the next play of
    // that track while resume is enabled.
    private boolean resumeEnabled;
    private String resumeUri;
    private int resumePosition;

    private MediaPlayer mediaPlayer;
    private LocalBroadcastManager broadcastManager;
    private Handler handler;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        handler = new Handler();
        synchronized (AudioService.class) {
            instance = this;
        }
    }

    @Override
    public void onDestroy() {
        synchronized (AudioService.class) {
            if (instance == this) {
                instance = null;
            }
        }
        releasePlayer();
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            Playlist list = playlist;
            if (playlistId != null && (list == null || !playlistId.equals(list.id))) {
                // Fired by the cache after a download, possibly after a restart: have the manager
                // load the list; it is played when onPlaylistLoaded hands it over.
                deferPlay(playlistId, index, intent.getStringExtra(EXTRA_TITLE),
                        (PendingIntent) intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT));
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            next();
        } else if (ACTION_PREVIOUS.equals(action)) {
            previous();
        }
        return START_NOT_STICKY;
    }

    /////////////////////////////////////////////////////////////////////////
    //
    // playlist hand-over from the playlist managers (worker threads)
    //

    public static void onPlaylistLoaded(Playlist loaded) {
        handOver(loaded);
    }

    public static void onPlaylistExpanded(Playlist expanded) {
        handOver(expanded);
    }

    /**
     * Plays a deferred track once a list with the awaited id arrives. Without a running instance or
     * a deferred play, the list is ignored.
     */
    private static synchronized void handOver(final Playlist list) {
        final AudioService service = instance;
        if (list == null || service == null || pendingPlaylistId == null || !pendingPlaylistId.equals(list.id)) {
            return;
        }
        final int index = pendingTrackIndex;
        pendingPlaylistId = null;
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                service.setPlaylist(list);
                service.play(index);
            }
        });
    }

    private void deferPlay(String playlistId, int index, String title, PendingIntent loadIntent) {
        synchronized (AudioService.class) {
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
        }
        if (title != null) {
            setNowPlayingText(title);
        }
        if (loadIntent != null) {
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                synchronized (AudioService.class) {
                    pendingPlaylistId = null;
                }
            }
        }
    }

    /////////////////////////////////////////////////////////////////////////
    //
    // members the screens call
    //

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Keeps the given list (the very object: its index and state are moved in place) without
     * starting playback. May be null.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setResumeEnabled(boolean enabled) {
        resumeEnabled = enabled;
    }

    public PlaybackState getState() {
        return state;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** The track loaded last, independent of the playlist's index. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** Position in ms, -1 when no track is prepared. */
    public int getCurrentPosition() {
        return prepared && mediaPlayer != null ? mediaPlayer.getCurrentPosition() : -1;
    }

    /** Duration in ms, -1 when no track is prepared. */
    public int getDuration() {
        return prepared && mediaPlayer != null ? mediaPlayer.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (prepared && mediaPlayer != null) {
            mediaPlayer.seekTo(position);
            Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra("com.lantavel.rihanna.extra.SEEK_POSITION", position);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /** True while a track is prepared (position and duration are known). */
    public boolean hasTrack() {
        return prepared;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True when the track is played from its URL rather than an asset or a downloaded file. */
    public boolean isStreaming() {
        return streaming;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        Playlist list = playlist;
        if (list != null) {
            list.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        Playlist list = playlist;
        return list != null && list.repeatMode != null ? list.repeatMode : repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        Playlist list = playlist;
        return list != null && list.shuffleMode != null ? list.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    /////////////////////////////////////////////////////////////////////////
    //
    // playback
    //

    /**
     * Plays the track at index (an invalid index plays the first track). A paused track at that
     * index resumes where it was paused.
     */
    private void play(int index) {
        Playlist list = playlist;
        if (list == null) {
            return;
        }
        if (!list.isValidIndex(index)) {
            index = 0;
            if (!list.isValidIndex(index)) {
                return;
            }
        }
        if (state == PlaybackState.Paused && prepared && list.isCurrentIndex(index)
                && AudioItem.areSame(currentItem, list.getItem(index))) {
            mediaPlayer.start();
            setState(PlaybackState.Playing);
            return;
        }
        list.setCurrentIndex(index);
        startTrack();
    }

    private void pause() {
        if (state == PlaybackState.Playing && mediaPlayer != null) {
            mediaPlayer.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        if (prepared && currentItem != null) {
            resumeUri = currentItem.uri;
            resumePosition = mediaPlayer.getCurrentPosition();
        }
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    /** Moves to the next track; it plays unless playback is stopped. */
    private void next() {
        Playlist list = playlist;
        if (list != null) {
            list.next(Playlist.AdvanceReason.MANUAL);
            changeTrack();
        }
    }

    /** Moves to the previous track; it plays unless playback is stopped. */
    private void previous() {
        Playlist list = playlist;
        if (list != null) {
            list.previous();
            changeTrack();
        }
    }

    private void changeTrack() {
        if (state == PlaybackState.Stopped) {
            broadcastManager.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
        } else {
            startTrack();
        }
    }

    /**
     * Prepares the playlist's current track: an asset from the playlist's folder, a file the cache
     * holds, else the URL.
     */
    private void startTrack() {
        releasePlayer();
        Playlist list = playlist;
        AudioItem item = list != null ? list.getCurrentItem() : null;
        if (item == null) {
            setState(PlaybackState.Stopped);
            return;
        }
        currentItem = item;
        setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        broadcastManager.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));

        MediaPlayer player = new MediaPlayer();
        mediaPlayer = player;
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                AssetFileDescriptor afd = getAssets().openFd(list.folder + "/" + item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
                streaming = false;
            } else {
                AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE_NAME);
                if (cache != null && cache.isCached(item.uri)) {
                    player.setDataSource(cache.getFilePath(item.uri));
                    streaming = false;
                } else {
                    player.setDataSource(item.uri);
                    streaming = true;
                }
            }
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            trackFailed();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp != mediaPlayer) {
            return;
        }
        prepared = true;
        errorCount = 0;
        if (resumeEnabled && currentItem != null && currentItem.uri != null && currentItem.uri.equals(resumeUri)) {
            mp.seekTo(resumePosition);
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * At the end of a track: ONE_TRACK replays it, ALL_TRACKS moves on (after the last, to the
     * first), OFF moves on and stops after the last track of the list's order.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        Playlist list = playlist;
        if (mp != mediaPlayer || list == null) {
            return;
        }
        Playlist.RepeatMode mode = getRepeatMode();
        if (mode == Playlist.RepeatMode.ONE_TRACK) {
            startTrack();
        } else if (mode == Playlist.RepeatMode.ALL_TRACKS || list.getCurrentIndex() < list.size() - 1) {
            list.next(Playlist.AdvanceReason.MANUAL);
            startTrack();
        } else {
            releasePlayer();
            setState(PlaybackState.Stopped);
            stopSelf();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == mediaPlayer) {
            trackFailed();
        }
        return true;
    }

    /**
     * Reports the current track as failed and moves on to the next one, unless every track of the
     * list has failed in a row.
     */
    private void trackFailed() {
        releasePlayer();
        errorCount++;
        AudioItem item = currentItem;
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra("com.lantavel.rihanna.extra.ERROR_MESSAGE",
                getString(R.string.error_playing_track, item != null ? item.title : ""));
        broadcastManager.sendBroadcast(intent);

        Playlist list = playlist;
        if (list == null || errorCount >= list.size()) {
            setState(PlaybackState.Stopped);
            return;
        }
        list.next(Playlist.AdvanceReason.MANUAL);
        startTrack();
    }

    private void releasePlayer() {
        prepared = false;
        streaming = false;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /////////////////////////////////////////////////////////////////////////
    //
    // state, broadcasts and notification
    //

    private void setState(PlaybackState newState) {
        state = newState;
        Playlist list = playlist;
        if (list != null) {
            list.playbackState = newState;
        }

        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra("com.lantavel.rihanna.extra.STATE", newState.name());
        intent.putExtra("com.lantavel.rihanna.extra.PLAYER_TYPE", 0);
        broadcastManager.sendBroadcast(intent);

        if (newState == PlaybackState.Playing) {
            startForeground(NOTIFICATION_ID, buildNotification());
        } else if (newState == PlaybackState.Paused) {
            stopForeground(false);
        } else if (newState == PlaybackState.Stopped) {
            stopForeground(true);
        }
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra("com.lantavel.rihanna.extra.NOW_PLAYING_TEXT", text);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * The foreground notification: the now-playing text; a tap opens the playlist's owner screen
     * with extra "fromNotification".
     */
    private Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setOngoing(true)
                .setShowWhen(false);
        Playlist list = playlist;
        if (list != null && list.ownerClass != null) {
            Intent intent = new Intent().setClassName(this, list.ownerClass);
            intent.putExtra("fromNotification", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            int flags = PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, flags));
        }
        return builder.build();
    }
}
