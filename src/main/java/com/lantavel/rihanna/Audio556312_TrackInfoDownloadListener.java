package com.lantavel.rihanna;

/**
 * Forwards a finished download to the activity's track info dialog.
 */
final class Audio556312_TrackInfoDownloadListener implements Downloader.DownloadListener {
	private final AudioItem item;
	private final Audio556312 activity;
	
	Audio556312_TrackInfoDownloadListener(Audio556312 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onDownloaded(TrackMetadata result) {
		activity.showTrackInfoDialog(item, result);
	}

	@Override
	public final void onError(String url, int code) {
		// Only ERROR_HTTP and ERROR_NO_STATUS keep the stream's url. All other codes are ignored.
		switch (code) {
		case Downloader.ERROR_HTTP:
		case Downloader.ERROR_NO_STATUS:
			// remember the stream so its status page is not asked for again
			activity.lastBadHtml = url;
		}
	}
}
