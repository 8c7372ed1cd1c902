package com.lantavel.rihanna;

/**
 * Reads a remote audio file's tags over the network. Executed with the file's url.
 */
public class FetchInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final DialogCallback callback;

    public FetchInfoTask(DialogCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        return TrackInfo.read(null, urls[0]);
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}
