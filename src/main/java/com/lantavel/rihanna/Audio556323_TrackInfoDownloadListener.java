package com.lantavel.rihanna;

/**
 * Hands a finished download for item back to the owner, and keeps the text of some download
 * errors.
 */
final class Audio556323_TrackInfoDownloadListener implements Downloader.DownloadListener {
	final AudioItem item;

	Audio556323_TrackInfoDownloadListener(Audio556323 audio556323, AudioItem audioitem) {
		super();
		this.owner = audio556323;
		this.item = audioitem;
	}

	@Override
	public final void onDownloaded(TrackMetadata downloadresult) {
		this.owner.showTrackInfo(this.item, downloadresult);
	}

	@Override
	public final void onError(String s, int i) {
		// Only ERROR_HTTP and ERROR_NO_STATUS keep the message in lastBadHtml; every other code is ignored.
		if (i != Downloader.ERROR_HTTP && i != Downloader.ERROR_NO_STATUS) {
			return;
		} else {
			this.owner.lastBadHtml = s;
			return;
		}
	}

	final Audio556323 owner;
}
