package com.lantavel.rihanna;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time on the service's worker thread.
 * The data goes to TO_PATH + ".part" and is renamed when complete. Broadcasts DOWNLOADING,
 * PROGRESS (PROGRESS_BYTES, TOTAL_BYTES), then DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE);
 * every broadcast carries all the extras of the request.
 *
 * The request extras ACCEPT_HEADER (sent as Accept), UNACCEPTABLE_MIME_TYPES (a response of such
 * a type is an error) and OVERWRITE (when false, a file already at TO_PATH is kept and reported
 * as downloaded) are rules for the fetch. CANCEL (FROM_URI, TIMESTAMP) is taken at once, on the
 * main thread: it stops the download of that URI requested at or before its TIMESTAMP, whether
 * running or still waiting.
 */
public class FileDownloader extends IntentService {
    private static final long PROGRESS_INTERVAL_MS = 500;

    /** URI -> time of its latest cancel. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ("com.lantavel.rihanna.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String fromUri = intent.getStringExtra("com.lantavel.rihanna.extra.FROM_URI");
            cancelTimes.put(fromUri, intent.getLongExtra("com.lantavel.rihanna.extra.TIMESTAMP", System.currentTimeMillis()));
        }
        // The cancel goes on to the queue too (where it does nothing), so that the service
        // stops after its last request.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = cancelTimes.get(fromUri);
        return cancelTime != null && cancelTime >= timestamp;
    }

    private void broadcast(Intent request, String result, String errorMessage) {
        Intent out = new Intent("com.lantavel.rihanna.FileDownloader.broadcast." + result);
        out.addCategory(Intent.CATEGORY_DEFAULT);
        out.putExtras(request);
        if (errorMessage != null)
            out.putExtra("com.lantavel.rihanna.extra.ERROR_MESSAGE", errorMessage);
        LocalBroadcastManager.getInstance(this).sendBroadcast(out);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent.getAction() != null)
            return;
        String fromUri = intent.getStringExtra("com.lantavel.rihanna.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.lantavel.rihanna.extra.TO_PATH");
        long timestamp = intent.getLongExtra("com.lantavel.rihanna.extra.TIMESTAMP", 0);
        if (isCancelled(fromUri, timestamp)) {
            broadcast(intent, "CANCELLED", null);
            return;
        }
        File file = new File(toPath);
        if (file.exists() && !intent.getBooleanExtra("com.lantavel.rihanna.extra.OVERWRITE", false)) {
            broadcast(intent, "DOWNLOADED", null);
            return;
        }
        broadcast(intent, "DOWNLOADING", null);
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.lantavel.rihanna.extra.ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                broadcast(intent, "ERROR", "HTTP " + code);
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra("com.lantavel.rihanna.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && refused.contains(type.split(";")[0].trim().toLowerCase())) {
                broadcast(intent, "ERROR", "Unacceptable content type " + type);
                return;
            }
            long total = connection.getContentLength();
            long done = 0;
            long lastProgress = 0;
            byte[] buffer = new byte[16384];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                int n;
                while ((n = in.read(buffer)) > 0) {
                    if (isCancelled(fromUri, timestamp)) {
                        out.close();
                        part.delete();
                        broadcast(intent, "CANCELLED", null);
                        return;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    if (now - lastProgress >= PROGRESS_INTERVAL_MS) {
                        lastProgress = now;
                        Intent progress = new Intent(intent);
                        progress.putExtra("com.lantavel.rihanna.extra.PROGRESS_BYTES", done);
                        progress.putExtra("com.lantavel.rihanna.extra.TOTAL_BYTES", total);
                        broadcast(progress, "PROGRESS", null);
                    }
                }
            }
            if (!part.renameTo(file))
                throw new IOException("cannot rename " + part);
            broadcast(intent, "DOWNLOADED", null);
        } catch (IOException e) {
            part.delete();
            broadcast(intent, "ERROR", e.toString());
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }
}
