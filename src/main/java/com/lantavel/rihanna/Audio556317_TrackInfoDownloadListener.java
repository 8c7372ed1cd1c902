package com.lantavel.rihanna;

final class Audio556317_TrackInfoDownloadListener implements Downloader.DownloadListener {

	final Audio556317 outer;
	final AudioItem item;

	Audio556317_TrackInfoDownloadListener(Audio556317 audio, AudioItem audioItem) {
		super();
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void onDownloaded(TrackMetadata metadata) {
		outer.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String url, int code) {
		// Only ERROR_HTTP and ERROR_NO_STATUS keep the url in lastBadHtml; all other errors are dropped.
		if (code == Downloader.ERROR_HTTP || code == Downloader.ERROR_NO_STATUS) {
			outer.lastBadHtml = url;
		}
	}
}
