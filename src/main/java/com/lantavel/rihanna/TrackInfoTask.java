package com.lantavel.rihanna;

import android.os.AsyncTask;

/**
 * Common base of the track info lookups (Downloader, AssetInfoTask, FetchInfoTask). The screens
 * keep the running lookup in one field of this type and cancel it from the "getting track info"
 * progress dialog; a cancelled lookup never calls its listener.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
