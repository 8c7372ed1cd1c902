/*
 * When run, swaps dialog 3 for dialog 2, which shows only the AudioItem's title and description;
 * artist, album, year and shoutcast are set to empty strings.
 */
package com.lantavel.rihanna;

final class Audio556317_TrackInfoErrorRunnable implements Runnable {

	final Audio556317 outer;
	final AudioItem item;

	Audio556317_TrackInfoErrorRunnable(Audio556317 audio, AudioItem audioItem) {
		super();
		outer = audio;
		item = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.clearTrackInfoRequest();

		// prepareTrackInfoDialog runs before the fields are set here, whereas the load listener
		// calls it after refreshTrackInfoViews.
		outer.prepareTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
