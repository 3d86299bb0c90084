package com.jalmelin.gematakbiridulfitri;

final class Audio530635$18 implements Runnable {

	Audio530635$18(final Audio530635 activity, final AudioItem currentItem) {
		outer = activity;
		item = currentItem;
	}

	@Override
	public final void run() {
		// Shows dialog 2 with only the item's title and description. Every other track info field
		// is cleared to an empty string.
		outer.removeDialog(3);
		outer.hideTrackInfoProgress();
		outer.prepareTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfoView();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
	
	final Audio530635 outer;
	
	final AudioItem item;
}
