package com.lantavel.rihanna;

/**
 * Shows the track info dialog using only the item's own title and description.
 */
final class Audio556312_TrackInfoErrorRunnable implements Runnable {
	private final AudioItem item;
	private final Audio556312 activity;
	
	Audio556312_TrackInfoErrorRunnable(Audio556312 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.clearTrackInfoRequest();
		// Unlike Audio556312_TrackInfoLoadListener, prepare runs here before the fields are filled in.
		activity.prepareTrackInfoDialog();
		// show only the track's own title and description
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfoDialog();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
