package com.jalmelin.gematakbiridulfitri;

final class Audio530635$17 implements InfoCallback {

	Audio530635$17(final Audio530635 activity, final AudioItem currentItem) {
		outer = activity;
		item = currentItem;
	}

	@Override
	public final void onInfo(TrackDetails trackDetails) {

		// A null trackDetails still shows dialog 2, with artist, album and year set to empty
		// strings. Dialog 3 is always removed first.
		outer.removeDialog(3);
		outer.hideTrackInfoProgress();
		outer.trackInfoTitle = item.title;
		outer.trackInfoShoutcast = "";
		if (trackDetails != null) {
			outer.trackInfoArtist = trackDetails.artist;
			outer.trackInfoAlbum = trackDetails.album;
			outer.trackInfoYear = trackDetails.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfoView();
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}
	
	final Audio530635 outer;
	
	final AudioItem item;
}
