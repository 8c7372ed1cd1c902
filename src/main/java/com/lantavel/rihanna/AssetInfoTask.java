/*
 * Reads tags off the calling thread: doInBackground reads the first descriptor with
 * TrackInfo.read, and onPostExecute passes the result to the DialogCallback.
 */
package com.lantavel.rihanna;

import android.content.res.AssetFileDescriptor;

/**
 * Reads a bundled track's tags. Executed with the track's AssetFileDescriptor.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final DialogCallback callback;

    public AssetInfoTask(DialogCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is used; calling execute with none would throw here.
        return TrackInfo.read(descriptors[0], null);
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}
