/*
 * Drives every playlist screen in SCREENS through its user jobs, one screen after another inside
 * each test. setUp binds a local HTTP server on a fixed port that serves the remote playlist, the
 * remote file and a stream status page. Each loop pass calls reset, then open, which binds fresh
 * services through StartApp, taps the screen's row on the home screen and builds the screen from
 * the intent that was started. close destroys the screen and the bound services and replaces the
 * host, so nothing carries over to the next screen except saved preferences and files. The server
 * handler thread reads statusPageFails and bumps statusPageRequests while the test thread sets and
 * checks them.
 */
package com.lantavel.rihanna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * The jobs of the playlist screens, each opened from the home screen as Robolectric runs it, with
 * the real AudioService and AudioCacheService bound and every service intent the screen starts
 * handed to the real service. The tracks come from the resource arrays: two bundled tones and a
 * remote playlist (served below on 127.0.0.1:8765) holding a remote file and a live stream. On
 * this short screen the list shows about one row, so a scrolled list is seen as such.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h300dp")
public class ScreenJobsTest {
    /** The screens under test. */
    static final List<Class<? extends Activity>> SCREENS = Arrays.<Class<? extends Activity>>asList(
            Audio556312.class, Audio556317.class, Audio556263.class, Audio556253.class,
            Audio556231.class, Audio556323.class, Audio556225.class, Audio556255.class,
            Audio556259.class);

    /**
     * Prefix shared by the preference file name, the playlist manager's action and class names,
     * and the ringtone service's extra keys.
     */
    private static final String P = "com.lantavel.rihanna.";
    /**
     * Expected list order: the two bundled tones first, then the two entries of the served
     * playlist in the order the playlist lists them.
     */
    private static final List<String> TRACKS = Arrays.asList("Morning Tone", "Evening Tone", "Remote Tone", "Stream Tone");
    /**
     * URL the served playlist gives for Remote Tone; it is also the key for the fake metadata, the
     * shared text and the cache lookups.
     */
    private static final String REMOTE = "http://localhost:8765/remote.mp3";

    private Application app;
    private HttpServer server;
    /**
     * Replaced in close, so its bound-service map starts empty for the next open.
     */
    private StartApp host = new StartApp();
    /**
     * Null until open binds the services for the current host; close sets it back to null to force
     * a fresh bind.
     */
    private AudioService audio;
    /**
     * Controller of the last opened screen; close, recreate and the lifecycle steps in the tests
     * go through it.
     */
    private ActivityController<? extends Activity> screen;
    /**
     * Volatile because the test thread writes it and the server's handler thread reads it.
     */
    private volatile boolean statusPageFails;
    private final AtomicInteger statusPageRequests = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Every media source reports 5000 ms and prepares with no delay, so a seek to 3000 ms
        // falls inside the track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        server = HttpServer.create();
        // Up to 1201 attempts, with a 50 ms sleep after each failed one but the last, which waits
        // about 60 s in all.
        for (int i = 0; ; i++) { // another build on this machine may hold the port for a while
            try {
                // A backlog of 0 lets the system pick its default queue length.
                server.bind(new InetSocketAddress("127.0.0.1", 8765), 0);
                break;
            } catch (BindException e) {
                // After the 1201st failed bind the BindException reaches the test as a setup
                // failure.
                if (i == 1200) {
                    throw e;
                }
                Thread.sleep(50);
            }
        }
        // One handler serves every path, running on the server's own thread.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/stream/7.html")) {
                // Counted before any redirect, so requests that get a 404 are counted too.
                statusPageRequests.incrementAndGet();
                path = statusPageFails ? "/failing" : path; // a failing status page answers 404
            }
            // Paths other than these three get no body and a 404; the playlist marks Remote Tone
            // as 5 s long and Stream Tone as -1, a stream with no length.
            String body = path.equals("/playlist.m3u")
                    ? "#EXTM3U\n#EXTINF:5,Remote Tone\n" + REMOTE + "\n#EXTINF:-1,Stream Tone\nhttp://localhost:8765/stream\n"
                    : path.equals("/remote.mp3") ? "ID3 remote tone bytes"
                    : path.equals("/stream/7.html") ? "<html><body>4,1,9,100,3,128,Live Song</body></html>" : null;
            // Unknown paths get an empty array, so nothing is written after their headers.
            byte[] bytes = body != null ? body.getBytes(StandardCharsets.UTF_8) : new byte[0];
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/plain");
            // A length of -1 tells HttpServer there is no body; each non-null body here is
            // non-empty, so a 200 always carries its exact length.
            exchange.sendResponseHeaders(body != null ? 200 : 404, bytes.length > 0 ? bytes.length : -1);
            // Closing the body stream ends the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        // A delay of 0 frees the port at once, so the next test's bind loop seldom has to wait.
        server.stop(0);
    }

    /** Opens the screen from the home screen with fresh services, and lets it load and expand its list. */
    private Activity open(Class<? extends Activity> cls) {
        // Binds once per host; open called again before close reuses the services already bound.
        if (audio == null) {
            audio = host.bind(AudioService.class, StartApp.audioBinding(app));
            host.bind(AudioCacheService.class, StartApp.cacheBinding(app));
        }
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Index in HomeActivity's own list, which the home list rows follow, so a screen must be
        // listed there to be reachable.
        int position = Arrays.asList(HomeActivity.SCREENS).indexOf(cls);
        home.getListView().performItemClick(null, position, position);
        // Built from the intent the home screen started, so the screen gets the same extras as in
        // the app.
        screen = Robolectric.buildActivity(cls, shadowOf(home).getNextStartedActivity()).setup();
        // Lets the services, the playlist load and the list expansion finish before the test acts.
        host.settle();
        return screen.get();
    }

    /** Closes the screen and stops the services, as when the app ends. */
    private void close() {
        // Null only before the first open of a test.
        if (screen != null) {
            screen.pause().stop().destroy();
            host.settle();
        }
        // Destroys every service the current host bound, not only AudioService.
        for (ServiceController<? extends Service> c : host.bound.values()) {
            c.destroy();
        }
        host = new StartApp();
        audio = null;
    }

    /**
     * Only what the screen saves in preferences or files survives this round trip.
     */
    private Activity restart(Class<? extends Activity> cls) {
        close();
        return open(cls);
    }

    /** Before each screen: no saved modes, list file or services from the screen before. */
    private void reset(Class<? extends Activity> cls) {
        // Clears the shared mode preferences and deletes this screen's saved playlist file, so
        // each screen starts from the bundled and served tracks.
        close();
        app.getSharedPreferences(P + "AudioActivity", Context.MODE_PRIVATE).edit().clear().commit();
        app.deleteFile(cls.getSimpleName() + "_playlist.json");
    }

    private void await(BooleanSupplier condition) {
        // Gives background work at most 100 settle rounds; if the condition is still false the
        // final assert fails the test.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            host.settle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static RecyclerView list(Activity a) {
        RecyclerView list = (RecyclerView) a.findViewById(R.id.recycler);
        // Laid out 2000 px tall, far taller than the short screen, so every row gets a bound view
        // holder and row() can reach it.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, list.getMeasuredHeight());
        return list;
    }

    private static View row(Activity a, int position) {
        // Works only for rows that the layout in list() has bound.
        return list(a).findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses a row and picks the context menu item of that group. */
    private static void choose(Activity a, int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        // The row fills the menu as a long press would.
        row(a, position).createContextMenu(menu);
        // Picks the first item whose group matches, whatever its id.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                a.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        fail("no context menu item of group " + group);
    }

    /** The context handler's groups that no menu offers (the cache actions). */
    private static void handle(Activity a, int position, int group) {
        // The item id is set to the row position, and only the group tells the handler which
        // action to take.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        a.onContextItemSelected(item);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    private static String shared(Activity a) {
        // The share must be the next activity the screen started, and it must be an ACTION_SEND
        // whose text is returned.
        Intent send = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView text = (TextView) dialog.findViewById(id);
        // A missing or hidden field reads as "", so awaits on a field's text keep waiting until it
        // is shown.
        return text == null ? "" : text.getVisibility() == View.VISIBLE ? text.getText().toString() : "";
    }

    /**
     * Closes the info dialog by its button. Robolectric's showDialog runs onPrepareDialog only when
     * it creates the dialog, so the managed dialog is dropped to have the next one prepared.
     */
    private static void close(Activity a) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        a.removeDialog(2);
    }

    @Test
    public void opensFromHomeWithItsTitleAndTracks() {
        for (Class<? extends Activity> cls : SCREENS) {
            reset(cls);
            Activity a = open(cls);
            // The expected title is looked up by name, as the screen's simple name followed by
            // _activity_title.
            assertEquals(cls.getSimpleName(), a.getString(a.getResources().getIdentifier(
                    cls.getSimpleName() + "_activity_title", "string", a.getPackageName())), a.getTitle().toString());
            assertEquals(cls.getSimpleName(), TRACKS, StartApp.rows(a));
        }
    }

    @Test
    public void tapPlaysTheTrackAndTheControlsDriveTheService() {
        for (Class<? extends Activity> cls : SCREENS) {
            reset(cls);
            Activity a = open(cls);
            // Row 1 is Evening Tone in the unshuffled list.
            row(a, 1).performClick();
            host.settle();
            assertTrue(cls.getSimpleName(), audio.isPlaying());
            assertEquals("Evening Tone", audio.getCurrentItem().title);
            assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());

            click(a, R.id.pause);
            host.settle();
            assertTrue(audio.isPaused());
            click(a, R.id.play);
            host.settle();
            assertTrue(audio.isPlaying());
            // Next moves from Evening Tone (index 1) to Remote Tone (index 2), and prev moves back
            // again.
            click(a, R.id.next);
            host.settle();
            assertEquals("Remote Tone", audio.getCurrentItem().title);
            click(a, R.id.prev);
            host.settle();
            assertEquals("Evening Tone", audio.getCurrentItem().title);

            SeekBar seek = (SeekBar) a.findViewById(R.id.seekbar);
            // Sent as a user change of 3000 ms, which the elapsed time shows as 0:03.
            shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 3000, true);
            host.settle();
            assertTrue(audio.getCurrentPosition() >= 3000);
            assertEquals("0:03", ((TextView) a.findViewById(R.id.time_current)).getText().toString());

            shadowOf(a).clickMenuItem(R.id.stop);
            host.settle();
            assertTrue(audio.isStopped());

            // Left while paused, the screen stops blinking the elapsed time; back, it blinks again.
            click(a, R.id.play);
            host.settle();
            click(a, R.id.pause);
            host.settle();
            View time = a.findViewById(R.id.time_current);
            screen.pause().stop();
            assertEquals(cls.getSimpleName(), View.VISIBLE, time.getVisibility());
            // 1500 ms after the screen stops, the time is still visible, so no blink ran while the
            // screen was away.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
            assertEquals(cls.getSimpleName(), View.VISIBLE, time.getVisibility());
            screen.start().resume();
            host.settle();
            int shown = time.getVisibility();
            // Within 500 ms of coming back, the visibility has flipped at least once.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertNotEquals(cls.getSimpleName(), shown, time.getVisibility());
        }
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossRestarts() {
        for (Class<? extends Activity> cls : SCREENS) {
            reset(cls);
            Activity a = open(cls);
            // Shuffle is turned on from the indicator and confirmed by a toast.
            click(a, R.id.indicator_shuffle);
            assertEquals(a.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
            List<String> shown = new ArrayList<>();
            for (int i = 0; i < TRACKS.size(); i++) {
                shown.add(((TextView) row(a, i).findViewById(R.id.row_title)).getText().toString());
            }
            // The rows shown must match StartApp.rows, which gives the order the screen now uses,
            // shuffled or not.
            assertEquals(cls.getSimpleName(), StartApp.rows(a), shown);
            row(a, 1).performClick();
            host.settle();
            // Tapping row 1 must play the title shown there, not the unshuffled second track.
            assertEquals(shown.get(1), audio.getCurrentItem().title);
            // From the default mode, one tap of the indicator gives ONE_TRACK; the menu then sets
            // ALL_TRACKS.
            click(a, R.id.indicator_repeat);
            assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
            shadowOf(a).clickMenuItem(R.id.repeat_mode_all);
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());

            // Both modes must come back from saved state on a fresh screen with fresh services.
            restart(cls);
            assertEquals(cls.getSimpleName(), Playlist.ShuffleMode.SHUFFLE, audio.getPlaylist().shuffleMode);
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
            // Turning shuffle off through the menu must also be saved, as the next restart shows
            // SEQUENTIAL.
            shadowOf(screen.get()).clickMenuItem(R.id.shuffle_mode_off);
            restart(cls);
            assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getPlaylist().shuffleMode);
        }
    }

    @Test
    public void sharesFromTheOptionsMenuAndFromARow() {
        for (Class<? extends Activity> cls : SCREENS) {
            reset(cls);
            Activity a = open(cls);
            row(a, 0).performClick();
            host.settle();
            shadowOf(a).clickMenuItem(R.id.share);
            // The options menu shares only the title of the track now playing.
            assertEquals(a.getString(R.string.listening_to, "Morning Tone"), shared(a));
            // Group 4 on row 2 shares that row's title followed by its URL.
            choose(a, 2, 4);
            assertEquals(a.getString(R.string.listening_to, "Remote Tone " + REMOTE), shared(a));
        }
    }

    @Test
    public void goToCurrentTrackRefreshAndUp() {
        for (Class<? extends Activity> cls : SCREENS) {
            reset(cls);
            Activity a = open(cls);
            shadowOf(a).clickMenuItem(R.id.goto_current_track);
            // Nothing has played yet, so the screen reports that there is no current track.
            assertEquals(a.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

            shadowOf(a).clickMenuItem(R.id.refresh);
            // Refresh starts the screen's own playlist manager with its EXPAND action; both names
            // are built from the screen's simple name.
            Intent expand = shadowOf(app).getNextStartedService();
            assertEquals(P + cls.getSimpleName() + ".PlaylistManager.action.EXPAND", expand.getAction());
            assertEquals(P + cls.getSimpleName() + "_PlaylistManager", expand.getComponent().getClassName());

            shadowOf(a).clickMenuItem(android.R.id.home);
            // Up must start the home screen and finish this screen.
            assertEquals(HomeActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
            assertTrue(a.isFinishing());
        }
    }

    @Test
    public void listPositionIsKeptAcrossRestarts() {
        for (Class<? extends Activity> cls : SCREENS) {
            reset(cls);
            RecyclerView list = (RecyclerView) open(cls).findViewById(R.id.recycler);
            // Scrolls to the last row; with about one row visible, the first fully visible row
            // must be row 2 or later.
            list.scrollToPosition(3);
            host.settle();
            LinearLayoutManager rows = (LinearLayoutManager) list.getLayoutManager();
            assertTrue(rows.findFirstCompletelyVisibleItemPosition() >= 2);
            list = (RecyclerView) restart(cls).findViewById(R.id.recycler);
            rows = (LinearLayoutManager) list.getLayoutManager();
            // After the restart the list must not be back at the top, so the scroll position was
            // saved and restored.
            assertTrue(cls.getSimpleName() + " shows row " + rows.findFirstVisibleItemPosition(), rows.findFirstVisibleItemPosition() >= 1);
        }
    }

    @Test
    public void tellsTrackInfoOfAnAssetARemoteFileAndAStream() throws Exception {
        for (Class<? extends Activity> cls : SCREENS) {
            reset(cls);
            Activity a = open(cls);
            long offset;
            // The asset path repeats the screen name and its digits; substring(5) drops the
            // leading "Audio", so Audio556312 gives playlist_999119_802633_556312.
            try (AssetFileDescriptor asset = app.getAssets().openFd(cls.getSimpleName() + "/playlist_999119_802633_"
                    + cls.getSimpleName().substring(5) + "/track1.mp3")) {
                offset = asset.getStartOffset();
            }
            // Turns each file descriptor into "asset@" plus its start offset, so metadata keyed on
            // the bundled track's offset is found when the retriever reads that asset.
            DataSource.setFileDescriptorTransform((fd, start) -> "asset@" + start);
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + offset),
                    MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
            // The empty header map matches a data source set from the URL with headers, as for the
            // remote file.
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(REMOTE, new HashMap<String, String>()),
                    MediaMetadataRetriever.METADATA_KEY_ALBUM, "Remote Album");

            // Group 6 opens the info dialog for the row.
            choose(a, 0, 6);
            // Waits until the dialog content holding the tag fields has been inflated.
            await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
            assertEquals("Morning Tone", dialogText(R.id.title_text));
            assertEquals("Tone Maker", dialogText(R.id.artist_text));
            assertEquals("A short test tone bundled with the app.", dialogText(R.id.description_text));
            close(a);

            // Turned while the tags are read: the new screen reads them before its list is back.
            // Robolectric keeps no managed dialog across a recreate; the platform restores the one
            // shown and prepares it at once, as showDialog does here.
            choose(a, 0, 6);
            // Recreated right after the info is asked for, while the tags may still be being read.
            a = screen.recreate().get();
            a.showDialog(3);
            await(() -> "Tone Maker".equals(dialogText(R.id.artist_text)));
            close(a);

            choose(a, 2, 6);
            await(() -> "Remote Tone".equals(dialogText(R.id.title_text)));
            assertEquals("Remote Album", dialogText(R.id.album_text));
            close(a);

            choose(a, 3, 6);
            // The stream's status field fills only after the served status page has been fetched
            // and read.
            await(() -> dialogText(R.id.shoutcast_text).length() > 0);
            // The live song title from the status page is appended to the title.
            assertTrue(dialogText(R.id.title_text).endsWith("Live Song"));
            assertTrue(dialogText(R.id.shoutcast_text).startsWith(a.getString(R.string.metadata_status_online)));

            // A stream whose status page fails is not asked again.
            close(a);
            statusPageFails = true;
            choose(a, 3, 6);
            await(() -> "Stream Tone".equals(dialogText(R.id.title_text)));
            close(a);
            // The count after the first failing attempt; a second ask of the same stream must not
            // raise it.
            int asked = statusPageRequests.get();
            choose(a, 3, 6);
            await(() -> "Stream Tone".equals(dialogText(R.id.title_text)));
            assertEquals(cls.getSimpleName(), asked, statusPageRequests.get());
            // Turned back off so the next screen's stream info succeeds again.
            statusPageFails = false;
        }
    }

    @Test
    public void setsARingtoneFromTheRowMenu() {
        // Permissions and mounted storage are set once, before the loop, so the ringtone path gets
        // past those checks on every screen.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (Class<? extends Activity> cls : SCREENS) {
            reset(cls);
            Activity a = open(cls);
            // Group 1 on row 0 hands the bundled track to SetRingtoneService with ringtone type 1.
            choose(a, 0, 1);
            Intent set = shadowOf(app).getNextStartedService();
            assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
            assertEquals("Morning Tone", ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);
            assertEquals(1, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));

            // Group 3 on row 3, the live stream, only shows a toast, since a stream cannot be set
            // as the alarm sound.
            choose(a, 3, 3);
            assertEquals(a.getString(R.string.unable_to_set_live_stream, a.getString(R.string.alarm_sound)),
                    ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void downloadsAndPlaysARemoteTrackThenDeletesIt() {
        for (Class<? extends Activity> cls : SCREENS) {
            reset(cls);
            Activity a = open(cls);
            // Group 11 on row 2 downloads the remote file into the cache and plays it.
            handle(a, 2, 11);
            await(() -> audio.isPlaying());
            assertEquals("Remote Tone", audio.getCurrentItem().title);
            AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat"); // chosen by the bound cache service
            assertNotNull(map);
            // The remote URL must now be cached in the map the bound cache service uses.
            assertTrue(cls.getSimpleName(), map.isCached(REMOTE));

            // Group 19 deletes the cached copy again; the await waits until the map drops it.
            handle(a, 2, 19);
            await(() -> !map.isCached(REMOTE));
        }
    }
}

