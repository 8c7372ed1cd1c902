/*
 * Receives the TrackInfo lookup result for one AudioItem on Audio556323. It replaces dialog 3 with
 * dialog 2, taking title and description from the item and artist, album and year from the result.
 */
package com.lantavel.rihanna;

final class Audio556323_TrackInfoLoadListener implements DialogCallback {
	final AudioItem item;

	Audio556323_TrackInfoLoadListener(Audio556323 owner, AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.owner.removeDialog(3);
		this.owner.clearTrackInfoRequest();
		this.owner.trackInfoTitle = this.item.title;
		// A null trackInfo gives empty strings for artist, album and year, matching the error
		// runnable.
		if (trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.refreshTrackInfoViews();
		this.owner.showingTrackInfo = true;
		// Prepare comes after the fields and views are set, just before showDialog(2).
		this.owner.prepareTrackInfoDialog();
		this.owner.showDialog(2);
	}

	final Audio556323 owner;
}
