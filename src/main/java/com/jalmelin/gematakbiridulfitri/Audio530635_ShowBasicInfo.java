/*
 * Runnable that shows the track-info dialog from an AudioItem's own title and description,
 * blanking artist, album, year and shoutcast. The progress dialog is removed first, then the
 * fields are filled, the view refreshed and the info dialog shown.
 */
package com.jalmelin.gematakbiridulfitri;

final class Audio530635_ShowBasicInfo implements Runnable {

	Audio530635_ShowBasicInfo(final Audio530635 activity, final AudioItem currentItem) {
		outer = activity;
		item = currentItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(Audio530635.DIALOG_GETTING_TRACK_INFO);
		outer.hideTrackInfoProgress();
		outer.prepareTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.refreshTrackInfoView();
		// The flag is set before showDialog, so it is already true when the dialog appears.
		outer.showingTrackInfo = true;
		outer.showDialog(Audio530635.DIALOG_TRACK_INFO);
	}
	
	final Audio530635 outer;
	
	final AudioItem item;
}
