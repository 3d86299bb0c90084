/*
 * Fills the activity's track info fields for the item captured at construction and then swaps
 * dialog 3 for dialog 2. Title and description come from the item, and artist, album and year come
 * from the metadata.
 */
package com.jalmelin.gematakbiridulfitri;

final class Audio530635_TagsCallback implements InfoCallback {

	Audio530635_TagsCallback(final Audio530635 activity, final AudioItem currentItem) {
		outer = activity;
		item = currentItem;
	}

	@Override
	public final void onInfo(TrackDetails trackDetails) {

		// A null trackDetails still shows dialog 2, with artist, album and year set to empty
		// strings. Dialog 3 is always removed first.
		outer.removeDialog(Audio530635.DIALOG_GETTING_TRACK_INFO);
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
		// prepareTrackInfoDialog runs only after every field and the showingTrackInfo flag are
		// set, just before dialog 2 is shown.
		outer.prepareTrackInfoDialog();
		outer.showDialog(Audio530635.DIALOG_TRACK_INFO);
	}
	
	final Audio530635 outer;
	
	final AudioItem item;
}
