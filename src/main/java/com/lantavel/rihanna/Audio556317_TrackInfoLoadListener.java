/*
 * Handles a TrackInfo result for one AudioItem on Audio556317. It removes dialog 3, clears the
 * pending request and fills the shared trackInfo fields. It then refreshes the views, sets
 * showingTrackInfo, prepares the dialog and shows dialog 2.
 */
package com.lantavel.rihanna;

final class Audio556317_TrackInfoLoadListener implements DialogCallback {

	final Audio556317 outer;
	final AudioItem item;

	Audio556317_TrackInfoLoadListener(Audio556317 audio, AudioItem audioItem) {
		super();
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.clearTrackInfoRequest();

		outer.trackInfoTitle = item.title;
		// A null result sets artist, album and year to empty strings, never null.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}
}
