/*
 * Tests the background lookups for track details against a local HTTP server and Robolectric's
 * fake media metadata. Downloader fetches a stream's status page and reports either a
 * TrackMetadata through its listener or an error code followed by a null result. AssetInfoTask and
 * FetchInfoTask read tags from an asset descriptor or a URL and hand a TrackInfo, or null, to a
 * DialogCallback. Each lookup is run to completion off the main thread and then the main looper is
 * idled, because results are delivered there. Every listener and callback appends to one shared
 * list in call order, and the list is cleared between steps.
 */
package com.lantavel.rihanna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private HttpServer server;
    private String base;
    /**
     * Both listener kinds append here, so the order of entries is the order of the calls.
     */
    private final List<Object> results = new ArrayList<>();

    /** Serves "<stream>/7.html" pages: /good and /plain give these bodies, anything else 404. */
    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Only /good gives a real status line, with seven comma-separated fields; /plain gives
            // a page without them, and any other path is not found.
            String body = path.equals("/good/7.html") ? "3,1,9,100,2,128,Artist - Song, Live"
                    : path.equals("/plain/7.html") ? "Server is up" : null;
            byte[] page = body == null ? new byte[0]
                    : ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
            // For a response length, -1 means no body is sent, which is used for the 404 case;
            // otherwise the exact page length is sent.
            exchange.sendResponseHeaders(body == null ? 404 : 200, page.length == 0 ? -1 : page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        // The server listens on port 0, so base is built from whichever port was actually bound.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void streamStatusPageGivesTheServersFigures() throws Exception {
        // The stream URL ends in a slash here but not in the other tests, and both forms are
        // expected to reach "<stream>/7.html".
        run(new Downloader(streamListener()), base + "/good/");
        assertEquals(1, results.size());
        TrackMetadata m = (TrackMetadata) results.get(0);
        assertEquals(3, m.currentListeners);
        // Fields are read by position: 3,1,9,100,2,128 become current listeners, status, peak,
        // maximum, unique listeners and bitrate.
        assertEquals(1, m.status);
        assertEquals(9, m.peakListeners);
        assertEquals(100, m.maxListeners);
        assertEquals(2, m.uniqueListeners);
        assertEquals(128, m.bitrate);
        // The title keeps its own comma, so everything after the sixth comma is taken as one
        // field.
        assertEquals("Artist - Song, Live", m.getStreamTitle());
    }

    @Test
    public void streamFailuresReportTheStreamUrlAndCodeThenNoMetadata() throws Exception {
        run(new Downloader(streamListener()), base + "/plain");
        // A page that answers but has no status line gives -1, and the error is always followed by
        // a null onDownloaded.
        assertEquals("error " + base + "/plain -1", results.get(0));
        assertNull(results.get(1));

        results.clear();
        run(new Downloader(streamListener()), base + "/gone");
        // A 404 from the server gives -3.
        assertEquals("error " + base + "/gone -3", results.get(0));
        assertNull(results.get(1));

        results.clear();
        String closed = "http://127.0.0.1:" + freePort();
        run(new Downloader(streamListener()), closed);
        // A port with nothing listening refuses the connection, which gives -2.
        assertEquals("error " + closed + " -2", results.get(0));
        assertNull(results.get(1));
    }

    @Test
    public void assetAndRemoteFileTagsAreRead() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        file.deleteOnExit();
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 10);
        // The fake retriever matches metadata by data source, so this must be built from the same
        // descriptor, offset and length that the task passes on.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), 0, 10);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        run(new AssetInfoTask(tagCallback()), asset);
        TrackInfo info = (TrackInfo) results.get(0);
        assertEquals("The Band", info.artist);
        assertEquals("First", info.album);
        assertEquals("1999", info.year);

        results.clear();
        String url = base + "/song.mp3";
        // Remote data sources are keyed by the URL and an empty header map.
        ShadowMediaMetadataRetriever.addMetadata(
                DataSource.toDataSource(url, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Live");
        run(new FetchInfoTask(tagCallback()), url);
        info = (TrackInfo) results.get(0);
        // A key that was never registered comes back as a null field.
        assertNull(info.artist);
        assertEquals("Live", info.album);

        results.clear();
        ShadowMediaMetadataRetriever.addMetadata(
                DataSource.toDataSource(base + "/untagged.mp3", new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        // Only a duration is registered here, with no artist, album or year, and the callback is
        // expected to get null exactly once.
        run(new FetchInfoTask(tagCallback()), base + "/untagged.mp3");
        assertEquals(1, results.size());
        assertNull(results.get(0));
    }

    @Test
    public void cancelledLookupTellsNobody() throws Exception {
        Downloader task = new Downloader(streamListener());
        task.execute(base + "/good");
        task.get(10, TimeUnit.SECONDS);
        // The background work has finished but its result is not yet delivered; AsyncTask then
        // calls onCancelled instead of onPostExecute, so no listener call is expected.
        task.cancel(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(results.isEmpty());
    }

    @SafeVarargs
    private final <P> void run(AsyncTask<P, Void, ?> task, P... params) throws Exception {
        // get waits up to 10 seconds for the background step, and idling the looper then delivers
        // the result on the main thread.
        task.execute(params);
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Downloader.DownloadListener streamListener() {
        return new Downloader.DownloadListener() {
            @Override
            public void onDownloaded(TrackMetadata metadata) {
                results.add(metadata);
            }

            @Override
            public void onError(String url, int code) {
                results.add("error " + url + " " + code);
            }
        };
    }

    private DialogCallback tagCallback() {
        return trackInfo -> results.add(trackInfo);
    }

    /**
     * Binds an ephemeral loopback port and closes it right away, so a later connection to it is
     * expected to be refused.
     */
    private static int freePort() throws Exception {
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            return socket.getLocalPort();
        }
    }
}
