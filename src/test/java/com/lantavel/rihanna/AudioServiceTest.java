/*
 * Drives AudioService under Robolectric through the intents its actions name, then checks its
 * state, current track, position and the local broadcasts it sends. setUp gives the shadow media
 * player a duration for each of the three tracks, creates the service and takes the instance
 * behind its binder. It also records every broadcast of five kinds. The tests then set a playlist,
 * send actions through the controller and advance the main looper so that preparation and track
 * ends run. Failing sources, a cache entry and a deferred playlist load are set up inside the
 * tests that need them.
 */
package com.lantavel.rihanna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix shared by the service's action, extra and broadcast names, so each is built by
     * appending a suffix such as "audio.action.START".
     */
    private static final String PREFIX = "com.lantavel.rihanna.";
    // The screen's folder and its two bundled tracks (R.array.Audio556231_track_files), then a stream.
    private static final String FOLDER = "Audio556231/playlist_999119_802633_556231";
    /**
     * Indexes 0 and 1 are asset file names inside FOLDER and index 2 is an http stream; source()
     * and the playlist's track types follow this order.
     */
    private static final String[] URIS = {"track1.mp3", "track2.mp3", "http://127.0.0.1/c.mp3"};
    /**
     * Length in milliseconds that every shadow track reports; endTrack idles this long to reach a
     * track's end, and getDuration is expected to return it while a track is loaded.
     */
    private static final int DURATION = 5000;

    private ServiceController<AudioService> controller;
    private AudioService service;
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        // What a device learns from each file: its duration (and a short preparation). An asset is
        // played from its region of the app's package, known here by its start offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (int i = 0; i < URIS.length; i++) {
            // MediaInfo(DURATION, 100) makes a source 5000 ms long and ready after 100 ms of
            // looper time, which is why send() idles 200 ms.
            ShadowMediaPlayer.addMediaInfo(source(i), new MediaInfo(DURATION, 100));
        }
        Intent start = new Intent(PREFIX + "audio.action.START");
        controller = Robolectric.buildService(AudioService.class, start).create();
        // Reading the reference out of the binder gives the test the very instance the controller
        // drives, including package-level fields such as errorCount.
        ServiceBinder<?> binder = (ServiceBinder<?>) controller.get().onBind(start);
        service = (AudioService) binder.serviceRef.get();

        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + a);
        }
        // Adding CATEGORY_DEFAULT lets broadcasts that carry that category still match, since a
        // filter rejects any intent whose categories it does not list.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // LocalBroadcastManager delivers on the main looper, so this list fills only as the looper
        // is idled.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * Builds the DataSource the player will be handed for a track: the stream by its URL, and an
     * asset as "asset@" plus the start offset of its region in the packaged assets. The descriptor
     * is opened only to read that offset and is closed at once.
     */
    private static DataSource source(int track) throws IOException {
        if (track == 2) {
            return DataSource.toDataSource(URIS[2]);
        }
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd(FOLDER + "/" + URIS[track]);
        afd.close();
        return DataSource.toDataSource("asset@" + afd.getStartOffset());
    }

    /**
     * A three-track playlist over FOLDER with titles A, B and C, empty descriptions, two assets
     * and then a stream, owned by the screen class the notification is expected to reopen.
     */
    private static Playlist playlist(Playlist.RepeatMode mode) {
        Playlist p = new Playlist.PlaylistExpander(FOLDER, FOLDER)
                .addTracks(URIS, new String[] {"A", "B", "C"}, new String[] {"", "", ""},
                        new String[] {"asset", "asset", "stream"})
                .build();
        p.ownerClass = PREFIX + "Audio556231";
        p.repeatMode = mode;
        return p;
    }

    /**
     * Puts TRACK_INDEX in the intent only when trackIndex is zero or more, then idles 200 ms, long
     * enough for the 100 ms preparation to finish.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action);
        if (trackIndex >= 0) {
            intent.putExtra(PREFIX + "extra.TRACK_INDEX", trackIndex);
        }
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /**
     * Resets errorCount and turns resume off before each play, so tests that play several times
     * start from the same state.
     */
    private void play(Playlist p, int index) {
        service.setPlaylist(p);
        service.errorCount = 0;
        service.setResumeEnabled(false);
        send(service.getPlayAction(), index);
    }

    /**
     * Idles past the track's 5000 ms so the player completes, then 200 ms more for the next
     * track's preparation.
     */
    private void endTrack() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /**
     * Collects one extra from each recorded broadcast of the given action, in order, as strings; a
     * missing extra appears as "null".
     */
    private List<String> extras(String action, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent i : broadcasts) {
            if ((PREFIX + "broadcast." + action).equals(i.getAction())) {
                values.add(String.valueOf(i.getExtras() != null ? i.getExtras().get(PREFIX + "extra." + extra) : null));
            }
        }
        return values;
    }

    @Test
    public void playsPausesResumesAndStopsInTheForeground() {
        Playlist p = playlist(Playlist.RepeatMode.OFF);
        play(p, 1);

        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertSame(p, service.getPlaylist());
        assertEquals(AudioService.PlaybackState.Playing, p.playbackState);
        assertEquals(1, p.getCurrentIndex());
        assertEquals(URIS[1], service.getCurrentItem().uri);
        assertEquals("B", service.getNowPlayingText());
        assertTrue(service.hasTrack());
        assertFalse(service.isStreaming());
        assertEquals(DURATION, service.getDuration());
        // Preparing is broadcast first because each track takes 100 ms to prepare.
        assertEquals("[Preparing, Playing]", extras("STATE_CHANGED", "STATE").toString());

        // The notification reopens the playlist's screen.
        Notification n = shadowOf(service).getLastForegroundNotification();
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(PREFIX + "Audio556231", open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        // PLAY with the same index after a pause resumes playback.
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());

        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        // After stop, position and duration both report -1, and the service has left the
        // foreground.
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(-1, service.getDuration());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals("[Preparing, Playing, Paused, Playing, Stopped]", extras("STATE_CHANGED", "STATE").toString());
    }

    @Test
    public void nextPreviousAndSeek() {
        Playlist p = playlist(Playlist.RepeatMode.OFF);
        play(p, 0);
        send(service.getNextAction(), -1);
        assertEquals(URIS[1], service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
        // From index 1, two previous steps go to 0 and then wrap to the last index, 2, the stream;
        // the now-playing texts A, B, A, C trace that path.
        send(service.getPreviousAction(), -1);
        send(service.getPreviousAction(), -1);
        assertEquals(2, p.getCurrentIndex());
        assertEquals(URIS[2], service.getCurrentItem().uri);
        assertTrue(service.isStreaming());
        assertEquals("[A, B, A, C]", extras("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT").toString());

        // The position broadcast arrives once the main looper runs; the position read afterwards
        // may be past 3000 because playback continues.
        service.seekTo(3000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[3000]", extras("POSITION_CHANGED", "SEEK_POSITION").toString());
        assertTrue(service.getCurrentPosition() >= 3000);
    }

    @Test
    public void aTrackTheCacheHoldsPlaysFromItsDownloadedFile() throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "c.mp3");
        assertTrue(file.createNewFile());
        // The downloaded file gets its own media info, because the player is handed its path
        // instead of the stream URL.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new MediaInfo(DURATION, 100));
        AudioCacheMap cache = new AudioCacheMap(null);
        cache.setFilePath(URIS[2], file.getPath());
        cache.setDownloaded(URIS[2], true);
        // The map is registered under "audio_cache.dat"; the finally block clears it so that other
        // tests stream track 2 again.
        AudioCacheService.putCacheMap("audio_cache.dat", cache);
        try {
            play(playlist(Playlist.RepeatMode.OFF), 2);
            assertTrue(service.isPlaying());
            // isStreaming is false although track 2 is of stream type, because its downloaded file
            // is played.
            assertFalse(service.isStreaming());
        } finally {
            AudioCacheService.putCacheMap("audio_cache.dat", null);
        }
    }

    @Test
    public void endOfTrackFollowsTheRepeatMode() {
        Playlist p = playlist(Playlist.RepeatMode.OFF);
        play(p, 1);
        // With repeat OFF, the end of track 1 moves on to track 2, and the end of the last track
        // stops playback.
        endTrack();
        assertEquals(URIS[2], service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
        endTrack();
        assertTrue(service.isStopped());

        // setRepeatMode writes through to the current playlist's own field, as the next assertion
        // checks.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, p.repeatMode);
        play(p, 1);
        endTrack();
        assertEquals(1, p.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(p, 2);
        // ALL_TRACKS wraps from the last index, 2, back to 0.
        endTrack();
        assertEquals(0, p.getCurrentIndex());
        assertEquals(URIS[0], service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
    }

    @Test
    public void aTrackThatFailsIsReportedAndSkippedUntilAllHaveFailed() throws IOException {
        // Preparing track 1 throws. The service broadcasts one error naming title B and skips to
        // track 2, and once that plays, errorCount is back to 0.
        ShadowMediaPlayer.addException(source(1), new IOException("unreadable"));
        Playlist p = playlist(Playlist.RepeatMode.OFF);
        play(p, 1);
        assertEquals("[" + service.getString(R.string.error_playing_track, "B") + "]",
                extras("ERROR", "ERROR_MESSAGE").toString());
        assertEquals(URIS[2], service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
        assertEquals(0, service.errorCount);

        // With all three sources failing, play from 0 fails three times in a row; errorCount
        // reaches 3 and the service stops, adding three error broadcasts to the earlier one for
        // four in all.
        ShadowMediaPlayer.addException(source(0), new IOException("unreadable"));
        ShadowMediaPlayer.addException(source(2), new IOException("unreadable"));
        play(p, 0);
        assertEquals(3, service.errorCount);
        assertTrue(service.isStopped());
        assertEquals(4, extras("ERROR", "ERROR_MESSAGE").size());
    }

    @Test
    public void aDeferredPlayLoadsItsPlaylistAndPlaysItOnceHandedOver() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The load intent is wrapped in a PendingIntent that the service starts when it has no
        // playlist; the test reads it back as the next started service.
        Intent load = new Intent("load-list").setClassName(context, PREFIX + "Audio556231_PlaylistManager");
        Intent intent = new Intent(PREFIX + "audio.action.PLAY");
        intent.putExtra(PREFIX + "extra.TRACK_INDEX", 2);
        intent.putExtra(PREFIX + "extra.PLAYLIST_ID", FOLDER);
        intent.putExtra(PREFIX + "extra.TITLE", "C");
        intent.putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, 1, load, PendingIntent.FLAG_IMMUTABLE));
        controller.withIntent(intent).startCommand(0, 1);

        // Before any list arrives, the TITLE extra serves as the now-playing text and no playlist
        // is set.
        assertEquals("load-list", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
        assertEquals("C", service.getNowPlayingText());
        assertNull(service.getPlaylist());

        // A null list and one whose id differs from the PLAYLIST_ID extra are handed over first;
        // the assertions below expect the service to end up with p.
        AudioService.onPlaylistLoaded(null);
        Playlist other = playlist(Playlist.RepeatMode.OFF);
        other.id = "other";
        AudioService.onPlaylistLoaded(other);
        final Playlist p = playlist(Playlist.RepeatMode.OFF);
        // p is handed over from another thread, so the service gets it to play only after the main
        // looper is idled following join.
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                AudioService.onPlaylistLoaded(p);
            }
        });
        worker.start();
        worker.join();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertSame(p, service.getPlaylist());
        assertNotNull(service.getCurrentItem());
        assertEquals(URIS[2], service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
    }
}
