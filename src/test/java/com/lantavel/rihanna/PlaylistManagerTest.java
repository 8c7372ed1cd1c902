/*
 * Drives the nine screens' playlist managers by calling onHandleIntent directly with LOAD, SAVE,
 * EXPAND and CANCEL intents. It then checks the local broadcasts, the saved status and the static
 * current playlist each one leaves. Audio556312_PlaylistManager is called directly; the other
 * managers are reached by class name and reflection, through onHandleIntent and their static
 * playlist setter and getter. EXPAND tests serve an M3U from a local HttpServer on port 8765,
 * whose entries take the place of each screen's remote playlist entry. tearDown clears the static
 * playlist and stops the server, so tests do not affect one another.
 */
package com.lantavel.rihanna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The playlist managers driven by the intents their screens send. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Screen numbers; appended to "Audio556", each names a manager class, its action prefix, its
     * file and its resource arrays.
     */
    private static final String[] SCREENS = {"225", "231", "253", "255", "259", "263", "312", "317", "323"};
    /**
     * Extras share this one prefix for every manager, while actions and broadcasts use a
     * per-screen prefix such as PREFIX.
     */
    private static final String EXTRA = "com.lantavel.rihanna.PlaylistManager.extra.";
    private static final String PREFIX = "com.lantavel.rihanna.Audio556312.PlaylistManager.";
    private static final String FILE = "Audio556312_playlist.json";
    /**
     * Two entries: a 2 s remote file and a stream of length -1, which the expanded list is
     * expected to mark as downloadable and live respectively.
     */
    private static final String M3U = "#EXTM3U\n#EXTINF:2,Remote Tone\nhttp://localhost:8765/remote.mp3\n"
            + "#EXTINF:-1,Stream Tone\nhttp://localhost:8765/stream\n";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private Audio556312_PlaylistManager manager;
    private HttpServer server;

    @Before
    public void setUp() {
        // Creating the service gives the manager a context; the tests then call onHandleIntent on
        // the test thread.
        manager = Robolectric.buildService(Audio556312_PlaylistManager.class).create().get();
        IntentFilter filter = new IntentFilter();
        for (String screen : SCREENS) {
            // Listens to all five broadcasts of every screen, so the per-screen loops can read
            // what each manager sent.
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction("com.lantavel.rihanna.Audio556" + screen + ".PlaylistManager.broadcast." + name);
            }
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // The loaded playlist is static, so without this it would carry into the next test.
        Audio556312_PlaylistManager.setLoadedPlaylist(null);
        if (server != null) {
            // Stopping with no delay frees port 8765 for the next test's serve.
            server.stop(0);
        }
    }

    @Test
    public void savedPlaylistLoadsBackFresh() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio556312/playlist_999119_802633_556312",
                "Audio556312/playlist_999119_802633_556312");
        expander.description = "Test list";
        Playlist saved = expander.addTracks(new String[] {"track1.mp3", "track2.mp3"}, new String[] {"One", "Two"},
                new String[] {"First", "Second"}, new String[] {"asset", "ASSET"}).build();
        saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        save(saved);
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", last().getAction());

        // Clearing the static list means the following LOAD must build it from the file alone.
        Audio556312_PlaylistManager.setLoadedPlaylist(null);
        // A max age of 86400000 ms, one day, accepts the file just written, so the status becomes
        // FRESH.
        handle(load(86400000L));
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", last().getAction());
        assertEquals(PlaylistStatus.FRESH, Audio556312_PlaylistManager.getStatus(app));
        Playlist loaded = Audio556312_PlaylistManager.getLoadedPlaylist();
        assertEquals(saved.id, last().getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(saved.folder, loaded.folder);
        assertEquals("com.lantavel.rihanna.Audio556312", loaded.ownerClass);
        assertEquals("Test list", loaded.description);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(2, loaded.size());
        assertEquals("Two", loaded.getItem(1).title);
        assertTrue(loaded.getItem(1).isAsset());
    }

    @Test
    public void fileOlderThanMaxAgeIsStaleUnlessAgeIsNotChecked() throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio556312/x", "Audio556312/x");
        save(expander.addTracks(new String[] {"track1.mp3"}, new String[] {"One"}, new String[] {""}, new String[] {"asset"}).build());
        // Reads the whole saved file (the \A delimiter takes everything up to the end of input)
        // and sets its timestamp 25 hours back, one hour past the one-day max age.
        JSONObject json = new JSONObject(new Scanner(app.openFileInput(FILE), "UTF-8").useDelimiter("\\A").next());
        json.put("timestamp", System.currentTimeMillis() - 25 * 60 * 60 * 1000L);
        OutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE);
        out.write(json.toString().getBytes("UTF-8"));
        out.close();

        handle(load(86400000L));
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", last().getAction());
        assertEquals("STALE", last().getStringExtra(EXTRA + "STATUS"));

        // The intent from createLoadIntent is given only the file name, and with it the same stale
        // file loads.
        handle(Audio556312_PlaylistManager.createLoadIntent(app, FILE));
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", last().getAction());
    }

    @Test
    public void missingFileIsNotFound() {
        // Nothing has been saved under FILE in this test, so LOAD reports NOT_FOUND.
        handle(load(86400000L));
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", last().getAction());
        assertEquals("NOT_FOUND", last().getStringExtra(EXTRA + "STATUS"));
    }

    /**
     * Every manager: the remote playlist entry gives way to the M3U's entries, then the list is
     * saved; a play the audio service deferred for the list gets the expanded one.
     */
    @Test
    public void expandFetchesTheRemotePlaylistInItsPlace() throws Exception {
        // The provider gives every source 5000 ms, so the audio service can prepare whatever the
        // expanded list holds.
        serve(200, null);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        for (String screen : SCREENS) {
            IntentService service = manager(screen);
            Class<?> type = service.getClass();
            // Each manager's static setter is found by its signature, because the test reaches
            // every manager only by class name.
            staticMethod(type, Playlist.class).invoke(null, seed(screen));
            // A PLAY for this screen's PLAYLIST_ID, sent while the audio service has no such list,
            // is the deferred play that should receive the expanded list, as the loop's last
            // assertion checks.
            audio.get().onStartCommand(new Intent("com.lantavel.rihanna.audio.action.PLAY").putExtra(
                    "com.lantavel.rihanna.extra.PLAYLIST_ID", "Audio556" + screen + "/playlist_999119_802633_556" + screen), 0, 1);
            // Clears earlier screens' broadcasts so that indexes 0 and 1 belong to this expand.
            broadcasts.clear();
            handle(service, expand(screen));
            assertEquals(screen, "com.lantavel.rihanna.Audio556" + screen + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED",
                    broadcasts.get(0).getAction());
            assertEquals(screen, "com.lantavel.rihanna.Audio556" + screen + ".PlaylistManager.broadcast.PLAYLIST_SAVED",
                    broadcasts.get(1).getAction());
            Playlist list = (Playlist) staticMethod(type, null).invoke(null);
            // Two bundled tracks plus the two M3U entries in place of the remote one make 4 items,
            // with the M3U's entries at positions 2 and 3.
            assertEquals(screen, 4, list.size());
            assertEquals("track1.mp3", list.getItem(0).uri);
            assertTrue(list.getItem(1).isAsset());
            assertEquals("http://localhost:8765/remote.mp3", list.getItem(2).uri);
            assertEquals("Remote Tone", list.getItem(2).title);
            assertTrue(list.getItem(2).isDownloadable());
            assertTrue(list.getItem(3).type.isLive());
            assertEquals("com.lantavel.rihanna.Audio556" + screen, list.ownerClass);
            assertEquals("Audio556" + screen + "/playlist_999119_802633_556" + screen, list.folder);
            assertSame(screen, list, audio.get().getPlaylist());
        }
        audio.destroy();
    }

    /** Every manager: a file that holds no playlist ends the load as ERROR_LOADING, not LOADING. */
    @Test
    public void fileThatIsNoPlaylistIsALoadError() throws Exception {
        for (String screen : SCREENS) {
            String file = "Audio556" + screen + "_playlist.json";
            // Plain text stands where the JSON playlist would be.
            OutputStream out = app.openFileOutput(file, Context.MODE_PRIVATE);
            out.write("no playlist".getBytes("UTF-8"));
            out.close();
            Intent intent = new Intent("com.lantavel.rihanna.Audio556" + screen + ".PlaylistManager.action.LOAD");
            intent.putExtra(EXTRA + "FILENAME", file);
            handle(manager(screen), intent);
            assertEquals(screen, "com.lantavel.rihanna.Audio556" + screen + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
                    last().getAction());
            assertEquals(screen, "ERROR_LOADING", last().getStringExtra(EXTRA + "STATUS"));
            // The status is also kept in the manager's shared preferences, read back here by
            // status().
            assertEquals(screen, "ERROR_LOADING", status(screen));
        }
    }

    /** Every manager: an expand handled after a cancel ends once, as cancelled. */
    @Test
    public void expandAfterACancelIsReportedOnceAsCancelled() throws Exception {
        for (String screen : SCREENS) {
            IntentService service = manager(screen);
            Class<?> type = service.getClass();
            staticMethod(type, Playlist.class).invoke(null, seed(screen));
            // CANCEL is delivered through onStartCommand, not onHandleIntent; the EXPAND handled
            // after it sends exactly one broadcast, whose status is CANCELLED_EXPANDING.
            service.onStartCommand(new Intent("com.lantavel.rihanna.Audio556" + screen + ".PlaylistManager.action.CANCEL",
                    null, app, type), 0, 1);
            broadcasts.clear();
            handle(service, expand(screen));
            assertEquals(screen, 1, broadcasts.size());
            assertEquals(screen, "CANCELLED_EXPANDING", last().getStringExtra(EXTRA + "STATUS"));
            assertEquals(screen, "CANCELLED_EXPANDING", status(screen));
        }
    }

    @Test
    public void unfetchableEntryIsLeftOut() throws Exception {
        // A 404 for the M3U drops the remote entry instead of expanding it, leaving the two
        // bundled tracks, and the save still succeeds.
        serve(404, null);
        Audio556312_PlaylistManager.setLoadedPlaylist(seed("312"));
        handle(expand("312"));
        assertEquals(PlaylistStatus.SAVED, Audio556312_PlaylistManager.getStatus(app));
        Playlist list = Audio556312_PlaylistManager.getLoadedPlaylist();
        assertEquals(2, list.size());
        assertEquals("track2.mp3", list.getItem(1).uri);
    }

    @Test
    public void cancelStopsLoadAndRunningExpand() throws Exception {
        Intent cancel = new Intent(PREFIX + "action.CANCEL", null, app, Audio556312_PlaylistManager.class);
        manager.onStartCommand(cancel, 0, 1);
        // After the cancel, a LOAD with max age 0 ends as CANCELLED_LOADING.
        handle(load(0L));
        assertEquals("CANCELLED_LOADING", last().getStringExtra(EXTRA + "STATUS"));

        // A fresh manager is cancelled while it waits for the remote playlist.
        final CountDownLatch requested = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        // The handler counts down requested when the manager's request arrives, then blocks until
        // release for up to 10 s, so the cancel lands while the fetch is open.
        serve(200, new Runnable() {
            @Override
            public void run() {
                requested.countDown();
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        });
        manager = Robolectric.buildService(Audio556312_PlaylistManager.class).create().get();
        Audio556312_PlaylistManager.setLoadedPlaylist(seed("312"));
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                // onHandleIntent runs on its own thread, so the test thread can wait for the HTTP
                // request and send the cancel meanwhile.
                manager.onHandleIntent(expand("312"));
            }
        });
        worker.start();
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        // The cancel arrives while onHandleIntent is blocked on the response; counting down
        // release then lets the expand go on and see it.
        manager.onStartCommand(cancel, 0, 2);
        release.countDown();
        worker.join(10000);
        // Broadcasts sent from the worker thread are delivered once the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        // The cancelled expand ends with the ERROR broadcast, carrying CANCELLED_EXPANDING as its
        // status.
        assertEquals(PREFIX + "broadcast.ERROR", last().getAction());
        assertEquals("CANCELLED_EXPANDING", last().getStringExtra(EXTRA + "STATUS"));
    }

    private static IntentService manager(String screen) throws ClassNotFoundException {
        // asSubclass throws ClassCastException if the named class is not an IntentService.
        Class<?> type = Class.forName("com.lantavel.rihanna.Audio556" + screen + "_PlaylistManager");
        return Robolectric.buildService(type.asSubclass(IntentService.class)).create().get();
    }

    /** The status a manager keeps for its screens. */
    private String status(String screen) {
        // The preferences file is named after the manager's prefix; STATUS holds the status name
        // as text, and this returns null when none has been written.
        return app.getSharedPreferences("com.lantavel.rihanna.Audio556" + screen + ".PlaylistManager", Context.MODE_PRIVATE)
                .getString("STATUS", null);
    }

    /** The seed list a screen hands over before EXPAND: key, source, modes and owner, no tracks. */
    private Playlist seed(String screen) {
        // No tracks are added, because the EXPAND intent's resource arrays supply them.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.key = "Audio556" + screen + "/playlist_999119_802633_556" + screen;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.ownerClass = "com.lantavel.rihanna.Audio556" + screen;
        return expander.build();
    }

    private Intent expand(String screen) {
        Intent intent = new Intent("com.lantavel.rihanna.Audio556" + screen + ".PlaylistManager.action.EXPAND");
        String prefix = "Audio556" + screen + "_track_";
        // Each array is looked up by name, and getIdentifier returns 0 when a screen has no such
        // array.
        intent.putExtra(EXTRA + "FILES_RES_ID", app.getResources().getIdentifier(prefix + "files", "array", app.getPackageName()));
        intent.putExtra(EXTRA + "TITLES_RES_ID", app.getResources().getIdentifier(prefix + "titles", "array", app.getPackageName()));
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", app.getResources().getIdentifier(prefix + "descriptions", "array", app.getPackageName()));
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", app.getResources().getIdentifier(prefix + "types", "array", app.getPackageName()));
        intent.putExtra(EXTRA + "FILENAME", "Audio556" + screen + "_playlist.json");
        // Saving after the expand is what produces the PLAYLIST_SAVED broadcast that
        // expandFetchesTheRemotePlaylistInItsPlace expects second.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    private Intent load(long maxAge) {
        Intent intent = new Intent(PREFIX + "action.LOAD");
        intent.putExtra(EXTRA + "FILENAME", FILE);
        // Max age in milliseconds; savedPlaylistLoadsBackFresh and
        // fileOlderThanMaxAgeIsStaleUnlessAgeIsNotChecked expect a file younger than this to load
        // FRESH and an older one to be reported STALE.
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        return intent;
    }

    private void save(Playlist playlist) {
        // SAVE carries only a file name, so the list to write must be set as the manager's static
        // playlist first.
        Audio556312_PlaylistManager.setLoadedPlaylist(playlist);
        Intent intent = new Intent(PREFIX + "action.SAVE");
        intent.putExtra(EXTRA + "FILENAME", FILE);
        handle(intent);
    }

    private void handle(Intent intent) {
        // The intent is handled on the test thread; idling afterwards delivers the broadcasts the
        // handler sent through LocalBroadcastManager.
        manager.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void handle(IntentService service, Intent intent) throws Exception {
        // getDeclaredMethod finds onHandleIntent only when the manager class itself declares it,
        // and setAccessible allows the call whatever its access.
        Method method = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
        method.setAccessible(true);
        method.invoke(service, intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent last() {
        // Throws IndexOutOfBoundsException when nothing has been broadcast.
        return broadcasts.get(broadcasts.size() - 1);
    }

    /** The manager's static setter (one Playlist parameter) or getter (none) of its current list. */
    private static Method staticMethod(Class<?> type, Class<?> parameter) {
        // Returns the first match; getDeclaredMethods has no defined order, so a class with two
        // matching methods could yield either.
        for (Method method : type.getDeclaredMethods()) {
            Class<?>[] parameters = method.getParameterTypes();
            boolean setter = parameter != null && parameters.length == 1 && parameters[0] == parameter;
            boolean getter = parameter == null && parameters.length == 0 && method.getReturnType() == Playlist.class;
            // Only static methods count, because they are invoked with a null target.
            if (java.lang.reflect.Modifier.isStatic(method.getModifiers()) && (setter || getter)) {
                method.setAccessible(true);
                return method;
            }
        }
        throw new AssertionError(type + " has no static playlist accessor");
    }

    /** Serves M3U at localhost:8765/playlist.m3u with the given status; hold runs before answering. */
    private void serve(final int status, final Runnable hold) throws Exception {
        // Another build on this machine may hold the port for a while (its ScreenJobsTest for minutes): wait for it.
        for (int tries = 0; server == null; tries++) {
            try {
                // A backlog of 0 leaves the queue length to the system default.
                server = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
            } catch (java.net.BindException e) {
                // 6000 tries, 50 ms apart, wait about five minutes before the BindException is
                // rethrown.
                if (tries == 6000) {
                    throw e;
                }
                Thread.sleep(50);
            }
        }
        // Only /playlist.m3u has a handler; other paths get the server's own 404.
        server.createContext("/playlist.m3u", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                if (hold != null) {
                    hold.run();
                }
                byte[] body = M3U.getBytes("UTF-8");
                // The M3U body is sent with its exact length even when the status is 404.
                exchange.sendResponseHeaders(status, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        // With no executor set, requests are answered on the server's own dispatcher thread, apart
        // from the manager's thread.
        server.start();
    }
}
