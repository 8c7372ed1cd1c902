/*
 * When run, removes dialog 3, clears the pending request and shows dialog 2 with only the
 * AudioItem's title and description; the other track info fields are set to empty strings.
 */
package com.lantavel.rihanna;

final class Audio556323_TrackInfoErrorRunnable implements Runnable {
	final AudioItem item;

	Audio556323_TrackInfoErrorRunnable(Audio556323 owner, AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.clearTrackInfoRequest();
		// The dialog is prepared before its fields are filled here, while the load listener
		// prepares it after refreshTrackInfoViews.
		this.owner.prepareTrackInfoDialog();
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.refreshTrackInfoViews();
		// Must be set before showDialog(2), as in Audio556323_TrackInfoLoadListener.
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}

	final Audio556323 owner;
}
