/*
 * Robolectric tests of AudioCacheService, run against a local HTTP server that serves a
 * zero-filled song. setUp clears the static cache maps, starts the server and the service, and
 * switches the service to the common cache file. Robolectric only records the services the cache
 * starts. pump() runs the cache's own helper services through onStartCommand, records any other
 * started service, then idles the main looper so posted work and local broadcasts arrive. runUntil
 * repeats pump until a condition holds. Broadcasts are kept as "action:FILE extra" strings that
 * tests check with got().
 */
package com.lantavel.rihanna;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.lantavel.rihanna.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String FILE = "audio_cache.dat";
    private static final String LEGACY = "Audio556225_cache.dat";
    /**
     * All zero bytes; the handler sends the first 1000 bytes, then the other 39000, so a full
     * download is exactly 40000 bytes long.
     */
    private static final byte[] SONG = new byte[40000];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds /slow responses after their first 1000 bytes until counted down or 5 seconds pass;
     * tearDown counts it down so no handler thread stays blocked.
     */
    private final CountDownLatch slowGate = new CountDownLatch(1);
    /**
     * Keyed by class name, so each helper service is created once and later starts reach the same
     * instance.
     */
    private final Map<String, ServiceController<? extends Service>> helpers = new HashMap<>();
    /** Intents the cache started for other services (autoplay). */
    private final List<Intent> others = new ArrayList<>();
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * A cached pool, so a handler blocked on slowGate does not hold up other requests.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(pool);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/missing")) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                // /page paths answer as HTML instead of audio; failedDownloadsLeaveNoFile expects
                // such a download to end in ERROR.
                exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
                // Length 0 sends a chunked body of unknown length.
                exchange.sendResponseHeaders(200, 0);
                OutputStream body = exchange.getResponseBody();
                body.write(SONG, 0, 1000);
                body.flush();
                // Stops /slow mid-transfer so a test can see the item DOWNLOADING and cancel it.
                if (path.startsWith("/slow"))
                    try {
                        slowGate.await(5, TimeUnit.SECONDS);
                    } catch (InterruptedException ignored) {
                    }
                body.write(SONG, 1000, SONG.length - 1000);
            }
            exchange.close();
        });
        server.start();
        // The maps are held statically by AudioCacheService and outlive a test, so both names are
        // cleared before the service starts.
        AudioCacheService.putCacheMap(FILE, null);
        AudioCacheService.putCacheMap(LEGACY, null);
        // Registered before startCache so the ERROR or LOADED broadcast of the switch is caught.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter("ALREADY_IN_CACHE", "DELETED", "DOWNLOADED", "ERROR", "LOADED", "SAVED"));
        startCache();
    }

    /** Keeps what the cache broadcast, as "action:FILE extra". */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Example: a DOWNLOADED broadcast with no FILE extra is kept as "DOWNLOADED:null".
            broadcasts.add(intent.getAction().replace("com.lantavel.rihanna.AudioCache.broadcast.", "")
                    + ":" + intent.getStringExtra("com.lantavel.rihanna.extra.FILE"));
        }
    };

    @After
    public void tearDown() {
        server.stop(0);
        slowGate.countDown();
        pool.shutdownNow();
        // The broadcast manager outlives the test: leave nothing registered in it.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        if (cache.cacheMap != null)
            controller.destroy();
        // Helper services created by pump are destroyed too, so none carry over to the next test.
        for (ServiceController<? extends Service> helper : helpers.values())
            helper.destroy();
    }

    private static IntentFilter filter(String... actions) {
        IntentFilter filter = new IntentFilter();
        // A filter matches an intent only when it holds all of the intent's categories, and the
        // cache's broadcasts carry CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions)
            filter.addAction("com.lantavel.rihanna.AudioCache.broadcast." + action);
        return filter;
    }

    /** Creates the cache service and joins it as a screen does: it switches to the common file. */
    private void startCache() throws Exception {
        // create() runs only onCreate; work begins with switchTo.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        cache = controller.get();
        // Without clearing, a restart in cacheSurvivesARestart would see the first start's
        // "ERROR:" and stop waiting before the file is loaded.
        broadcasts.clear();
        cache.switchTo(FILE);
        // A first start finds no file (ERROR with no file), a restart loads it.
        runUntil(() -> got("ERROR:") || got("LOADED:null"));
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private boolean got(String broadcast) {
        return broadcasts.contains(broadcast);
    }

    /** Runs the services the cache started, then delivers what they posted to the main thread. */
    private void pump() throws InterruptedException {
        Intent next;
        // getNextStartedService removes each intent as it returns it, so the loop ends once every
        // recorded start has been handled.
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            String name = next.getComponent().getClassName();
            // Only the cache's own helpers (classes named AudioCache… in this package and
            // FileDownloader) are run; player starts such as autoplay go to others for the tests
            // to check.
            if (!name.startsWith(AudioCacheService.class.getPackage().getName() + ".AudioCache")
                    && !name.equals(FileDownloader.class.getName())) {
                others.add(next);
                continue;
            }
            ServiceController<? extends Service> helper = helpers.get(name);
            if (helper == null) {
                try {
                    helper = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), next).create();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                helpers.put(name, helper);
            }
            // Every start is delivered with start id 1.
            helper.get().onStartCommand(next, 0, 1);
        }
        // The short sleep gives worker threads time to finish before the main looper runs the
        // tasks and broadcasts they posted.
        Thread.sleep(5);
        shadowOf(getMainLooper()).idle();
    }

    private void runUntil(BooleanSupplier done) throws InterruptedException {
        // The loop fails with "timed out" after 10 seconds instead of hanging.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            pump();
        }
    }

    private void download(String uri) throws InterruptedException {
        assertTrue(cache.download(uri));
        // Waits on the item's state rather than a broadcast, so earlier broadcasts cannot end the
        // wait.
        runUntil(() -> cache.getItem(uri).state == CacheState.DOWNLOADED);
    }

    private PendingIntent playIntent() {
        Intent play = new Intent("com.lantavel.rihanna.audio.action.PLAY").setClassName(app, "com.lantavel.rihanna.AudioService");
        // Request code 1 and FLAG_IMMUTABLE; the intent targets the player's PLAY action, which
        // pump records in others.
        return PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE);
    }

    @Test
    public void downloadsATrackIntoTheCache() throws Exception {
        String uri = url("/song.mp3");
        assertTrue(cache.download(uri));
        // download queues the item at once, before any pump.
        assertEquals(CacheState.QUEUED, cache.getItem(uri).state);
        runUntil(() -> got("DOWNLOADED:null"));

        CacheItem item = cache.getItem(uri);
        assertTrue(item.downloaded);
        assertEquals(CacheState.DOWNLOADED, item.state);
        // The file holds both parts of the response.
        assertEquals(SONG.length, new File(item.fileName).length());
        assertTrue(cache.isCached(uri));
        assertEquals(item.fileName, AudioCacheService.getCacheMap(FILE).getFilePath(uri));
        assertEquals(item.fileName, cache.getFilePath(item.fileName));
    }

    @Test
    public void downloadAndPlayPlaysOnceDoneAndAgainFromTheCache() throws Exception {
        String uri = url("/song.mp3");
        Intent intent = new Intent("com.lantavel.rihanna.AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra("com.lantavel.rihanna.extra.FROM_URI", uri)
                .putExtra("com.lantavel.rihanna.extra.AUTOPLAY", true)
                .putExtra("com.lantavel.rihanna.extra.AUTOPLAY_INTENT", playIntent());
        cache.onStartCommand(intent, 0, 1);
        runUntil(() -> got("DOWNLOADED:null"));
        // One more pump drains the autoplay start made after DOWNLOADED into others.
        pump();
        assertEquals(1, others.size());
        assertEquals("com.lantavel.rihanna.audio.action.PLAY", others.get(0).getAction());

        // Already cached: nothing is fetched, the track plays at once, no download notification stays.
        assertTrue(cache.startDownload(uri, false, true, playIntent()));
        pump();
        assertTrue(got("ALREADY_IN_CACHE:null"));
        assertEquals(2, others.size());
        assertNull(shadowOf(cache).getLastForegroundNotification());
    }

    @Test
    public void cancelsARunningDownload() throws Exception {
        String uri = url("/slow.mp3");
        assertTrue(cache.download(uri));
        // DOWNLOADING here means the server is held at slowGate with 1000 bytes sent.
        runUntil(() -> cache.getItem(uri).state == CacheState.DOWNLOADING);
        cache.cancelDownload(uri);
        pump();
        // Cancel comes first, then the gate opens, so the transfer can end with the cancel already
        // requested.
        slowGate.countDown();
        runUntil(() -> cache.getItem(uri).state == CacheState.CANCELLED);

        String path = cache.getItem(uri).fileName;
        assertFalse(new File(path).exists());
        // Neither the finished name nor its ".part" file is left.
        assertFalse(new File(path + ".part").exists());
        assertFalse(cache.isCached(uri));
    }

    @Test
    public void deletesADownloadedTrack() throws Exception {
        String uri = url("/song.mp3");
        download(uri);
        String path = cache.getFilePath(uri);
        cache.onStartCommand(new Intent("com.lantavel.rihanna.AudioCache.action.DELETE", null, app, AudioCacheService.class)
                .putExtra("com.lantavel.rihanna.extra.FROM_URI", uri), 0, 2);
        runUntil(() -> got("DELETED:null"));

        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(uri));
        assertFalse(cache.isDownloaded(uri));
        assertEquals(CacheState.READY, cache.getItem(uri).state);
    }

    @Test
    public void aDeleteThatEndsAfterTheServiceStoppedStillMarksTheEntry() throws Exception {
        String uri = url("/song.mp3");
        download(uri);
        // The map is taken before destroy so it can still be checked after the service is gone.
        AudioCacheMap map = AudioCacheService.getCacheMap(FILE);
        assertTrue(cache.deleteCached(uri));
        // Destroyed while the delete is still pending; runUntil keeps pumping so the delete's
        // result still arrives.
        controller.destroy();
        runUntil(() -> got("DELETED:null"));
        assertFalse(map.isDownloaded(uri));
        assertEquals(CacheState.READY, map.getState(uri));
    }

    @Test
    public void aFileOtherThanTheCurrentOneCanBeLoadedAgain() throws Exception {
        // An empty map in the legacy file gives the loader a file to read.
        AudioCacheSaver.write(app.getFileStreamPath(LEGACY), new AudioCacheMap(null));
        IntentFilter loaded = new IntentFilter("com.lantavel.rihanna.AudioCacheLoader.broadcast.LOADED");
        loaded.addCategory(Intent.CATEGORY_DEFAULT);
        // Adds the loader's LOADED action to the receiver; tearDown's unregisterReceiver removes
        // every filter it holds.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, loaded);
        Intent load = new Intent("com.lantavel.rihanna.AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class)
                .putExtra("com.lantavel.rihanna.extra.FILENAME", LEGACY);
        cache.onStartCommand(load, 0, 2);
        runUntil(() -> got("com.lantavel.rihanna.AudioCacheLoader.broadcast.LOADED:null"));

        // A second LOAD_CACHE of a file that is not the current one must start AudioCacheLoader
        // again; the start is checked without pumping.
        cache.onStartCommand(load, 0, 3);
        Intent again = shadowOf(app).getNextStartedService();
        assertNotNull("not asked again", again);
        assertEquals(AudioCacheLoader.class.getName(), again.getComponent().getClassName());
    }

    @Test
    public void cacheSurvivesARestart() throws Exception {
        String uri = url("/song.mp3");
        download(uri);
        String path = cache.getFilePath(uri);
        // Waits for SAVED so the cache file is on disk before the restart.
        runUntil(() -> got("SAVED:null"));
        assertTrue(app.getFileStreamPath(FILE).exists());

        controller.destroy();
        // Clearing the static map makes the restarted service read the saved file.
        AudioCacheService.putCacheMap(FILE, null);
        startCache();

        assertTrue(cache.isCached(uri));
        assertEquals(path, AudioCacheService.getCacheMap(FILE).getFilePath(uri));
        assertTrue(AudioCacheService.getCacheMap(FILE).isCached(uri));
    }

    @Test
    public void mergesAndDeletesALegacyCacheFile() throws Exception {
        String uri = url("/old.mp3");
        AudioCacheMap legacy = new AudioCacheMap(null);
        // The path comes from the map's own naming, and createNewFile puts an empty file there for
        // the merge to keep.
        String path = legacy.makeFilePath(uri);
        new File(path).getParentFile().mkdirs();
        assertTrue(new File(path).createNewFile());
        legacy.setFilePath(uri, path);
        legacy.setDownloaded(uri, true);
        AudioCacheSaver.write(app.getFileStreamPath(LEGACY), legacy);

        cache.requestMergeAndDelete(LEGACY);
        // Both the LOADED broadcast and the removal of the legacy file are awaited.
        runUntil(() -> got("LOADED:null") && !app.getFileStreamPath(LEGACY).exists());
        assertTrue(cache.isCached(uri));
        assertEquals(path, cache.getFilePath(uri));

        // Flagged: it is not asked for again.
        cache.requestMergeAndDelete(LEGACY);
        // No service start at all is recorded for the repeated request.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void failedDownloadsLeaveNoFile() throws Exception {
        String missing = url("/missing.mp3");
        String page = url("/page.mp3");
        assertTrue(cache.download(missing));
        assertTrue(cache.download(page));
        runUntil(() -> cache.getItem(missing).state == CacheState.ERROR && cache.getItem(page).state == CacheState.ERROR);

        // The ERROR broadcast carries the reason "HTTP 404" in its FILE extra.
        assertTrue(got("ERROR:HTTP 404"));
        // The HTML response leaves no file under the item's name.
        assertFalse(new File(cache.getItem(page).fileName).exists());
        assertFalse(cache.isCached(missing));
        assertFalse(cache.isCached(page));
    }
}
