package com.lantavel.rihanna;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's SHOUTcast status page, "&lt;stream url&gt;/7.html". Its body holds one line:
 * current listeners, status, peak listeners, max listeners, unique listeners, bitrate, song title
 * (the title may itself hold commas). Executed with the stream url.
 */
public class Downloader extends TrackInfoTask<String, TrackMetadata> {

    /** Told on the main thread; not told at all once the task is cancelled. */
    public interface DownloadListener {
        /** The status read, or null after onError. */
        void onDownloaded(TrackMetadata metadata);

        /** The lookup failed: streamUrl is the stream's url, code one of the ERROR_ codes. */
        void onError(String streamUrl, int code);
    }

    /** The page has no status line, or one that does not parse. */
    static final int ERROR_NO_STATUS = -1;
    /** The server could not be reached or read. */
    static final int ERROR_IO = -2;
    /** The server answered with an HTTP error status. */
    static final int ERROR_HTTP = -3;

    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final DownloadListener listener;
    private String streamUrl;
    private int errorCode;

    public Downloader(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        streamUrl = urls[0];
        String page = (streamUrl.endsWith("/") ? streamUrl.substring(0, streamUrl.length() - 1) : streamUrl) + "/7.html";
        String html;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(page).openConnection();
            // A SHOUTcast server sends the audio stream instead of the page to non-browser agents.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                int code = connection.getResponseCode();
                if (code < 200 || code >= 300) {
                    errorCode = ERROR_HTTP;
                    return null;
                }
                html = read(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            errorCode = ERROR_IO;
            return null;
        }
        TrackMetadata metadata = parse(html);
        if (metadata == null) {
            errorCode = ERROR_NO_STATUS;
        }
        return metadata;
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (metadata == null) {
            listener.onError(streamUrl, errorCode);
        }
        listener.onDownloaded(metadata);
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /** The status line in the page's body, or null when there is none or it does not parse. */
    static TrackMetadata parse(String html) {
        Matcher body = BODY.matcher(html);
        if (!body.find()) {
            return null;
        }
        String[] fields = body.group(1).trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new TrackMetadata(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], fields[6]);
    }
}
