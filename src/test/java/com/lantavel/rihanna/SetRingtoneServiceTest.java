/*
 * Drives SetRingtoneService the way a screen would: the audio item, folder and ringtone type go in
 * as intent extras, the service is handled synchronously, and the test checks both the single
 * local broadcast it answers with and what ends up as the system default sound and its media store
 * row. The first test sets one bundled asset as ringtone, notification and alarm in turn. The
 * second serves one file from a local HTTP server and checks three cases: a URL the server cannot
 * answer fails, a served URL succeeds, and a cache entry marked downloaded makes the failing URL
 * succeed from the local copy. The cache map is installed for that case and cleared again in a
 * finally block.
 */
package com.lantavel.rihanna;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Every action the service broadcasts and every extra it reads is this prefix plus a suffix
     * such as RINGTONE_SET, ERROR or AUDIO_ITEM.
     */
    private static final String PREFIX = "com.lantavel.rihanna.SetRingtoneService.";
    private static final String FOLDER = "Audio556231/playlist_999119_802633_556231";

    /**
     * The same application, and so the same settings and content resolver, is used by every run
     * within a test, so one run's defaults are still visible to the next.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void setsABundledTrackAsEachKindOfSound() throws IOException {
        // The expected bytes come straight from the assets, so the comparison below proves the
        // stored sound is a byte-for-byte copy.
        byte[] asset = read(app.getAssets().open(FOLDER + "/track1.mp3"));
        // types and flags are parallel arrays: index i of one matches index i of the other, which
        // is what the i == j check below relies on.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        for (int i = 0; i < types.length; i++) {
            // The item names only the file; the FOLDER extra passed with it is the asset folder
            // the expected bytes were read from.
            AudioItem item = new AudioItem("track1.mp3", "Track One", "", AudioItem.TrackType.ASSET);
            assertEquals(PREFIX + "RINGTONE_SET", run(item, FOLDER, types[i]));
            // Reads back the default the service registered for this type and opens it through the
            // content resolver.
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            assertArrayEquals(asset, read(app.getContentResolver().openInputStream(sound)));
            try (Cursor c = app.getContentResolver().query(sound, null, null, null, null)) {
                c.moveToFirst();
                assertEquals("Track One", c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
                for (int j = 0; j < flags.length; j++) {
                    // Only the flag matching the type just set may be 1; for example with i = 1
                    // (notification) the expected values are IS_RINGTONE 0, IS_NOTIFICATION 1,
                    // IS_ALARM 0.
                    assertEquals(i == j ? 1 : 0, c.getInt(c.getColumnIndexOrThrow(flags[j])));
                }
            }
        }
    }

    @Test
    public void setsARemoteOrCachedFileAndFailsWhenItCannotBeHad() throws IOException {
        byte[] asset = read(app.getAssets().open(FOLDER + "/track1.mp3"));
        // A second, different track, so a downloaded copy (track2) can be told apart from the
        // cached copy (track1) later on.
        byte[] audio = read(app.getAssets().open(FOLDER + "/track2.mp3"));
        // Port 0 lets the system pick a free port; the real port is read back when building base.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/remote.mp3", exchange -> {
            exchange.sendResponseHeaders(200, audio.length);
            exchange.getResponseBody().write(audio);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // The server has a handler only for /remote.mp3, so this request cannot be had; FILE
            // items are given an empty folder.
            AudioItem missing = new AudioItem(base + "/missing.mp3", "Missing", "", AudioItem.TrackType.FILE);
            assertEquals(PREFIX + "ERROR", run(missing, "", RingtoneManager.TYPE_ALARM));
            // After a failure the alarm default is still unset, so nothing was stored.
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));

            AudioItem remote = new AudioItem(base + "/remote.mp3", "Remote", "", AudioItem.TrackType.FILE);
            assertEquals(PREFIX + "RINGTONE_SET", run(remote, "", RingtoneManager.TYPE_ALARM));
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
            // The stored alarm sound holds the served bytes of track2.
            assertArrayEquals(audio, read(app.getContentResolver().openInputStream(sound)));

            // the downloaded copy is used when the cache holds one
            File file = new File(app.getFilesDir(), "missing.mp3");
            // The cached file holds track1's bytes, not the server's track2, so its content shows
            // which source the service used.
            Files.write(file.toPath(), asset);
            AudioCacheMap cache = new AudioCacheMap(null);
            cache.setFilePath(missing.uri, file.getPath());
            cache.setDownloaded(missing.uri, true);
            // The test expects the service to consult the map stored under this name.
            AudioCacheService.putCacheMap("audio_cache.dat", cache);
            // The same item that failed above now succeeds; notification is used so the alarm
            // default set earlier cannot be mistaken for this result.
            assertEquals(PREFIX + "RINGTONE_SET", run(missing, "", RingtoneManager.TYPE_NOTIFICATION));
            sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
            assertArrayEquals(asset, read(app.getContentResolver().openInputStream(sound)));
        } finally {
            // Clearing the map keeps the cached entry from reaching other tests; the server is
            // stopped with no delay.
            AudioCacheService.putCacheMap("audio_cache.dat", null);
            server.stop(0);
        }
    }

    /** Starts the service with the screens' extras and returns the one action it broadcasts. */
    private String run(AudioItem item, String folder, int type) {
        final List<String> actions = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getAction());
            }
        };
        // The filter accepts both outcomes, so a failure is reported as ERROR and never as zero
        // broadcasts.
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // With the default category added, broadcasts carrying that category still match; a filter
        // without it would reject them.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", folder);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        // handleIntent runs the service's work on the test thread, so it has finished before the
        // looper is idled.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        // LocalBroadcastManager delivers through the main looper, so without idling it the
        // receiver would see nothing.
        shadowOf(Looper.getMainLooper()).idle();
        // Unregistering stops receivers from piling up across several runs in one test, which
        // would count each broadcast more than once.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Exactly one broadcast is expected: none means the service never answered, and two means
        // it reported both outcomes.
        assertEquals(1, actions.size());
        return actions.get(0);
    }

    /**
     * Reads in 8 KB chunks until read returns -1, then closes the stream the caller handed over.
     */
    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
