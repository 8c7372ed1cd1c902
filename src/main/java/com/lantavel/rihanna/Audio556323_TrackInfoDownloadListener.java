package com.lantavel.rihanna;

/**
 * Hands a finished download for item back to the owner, and keeps the text of some download
 * errors.
 */
final class Audio556323_TrackInfoDownloadListener implements Downloader.DownloadListener {
	final AudioItem item;

	Audio556323_TrackInfoDownloadListener(Audio556323 owner, AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onDownloaded(TrackMetadata metadata) {
		this.owner.showTrackInfo(this.item, metadata);
	}

	@Override
	public final void onError(String url, int code) {
		// Only ERROR_HTTP and ERROR_NO_STATUS keep the url in lastBadHtml; every other code is ignored.
		if (code != Downloader.ERROR_HTTP && code != Downloader.ERROR_NO_STATUS) {
			return;
		} else {
			this.owner.lastBadHtml = url;
			return;
		}
	}

	final Audio556323 owner;
}
