/*
 * Callback for a track info lookup on Audio556312. It removes dialog 3, clears the pending
 * request, and copies title and description from the AudioItem and artist, album and year from the
 * result. It then refreshes, prepares and shows dialog 2.
 */
package com.lantavel.rihanna;

final class Audio556312_TrackInfoLoadListener implements DialogCallback {
	private final AudioItem item;
	private final Audio556312 activity;
	
	Audio556312_TrackInfoLoadListener(Audio556312 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		activity.clearTrackInfoRequest();
		activity.trackInfoTitle = item.title;
		// With no result, artist, album and year become empty strings; shoutcast is empty in both
		// cases.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfoDialog();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}
}
