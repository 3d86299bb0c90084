/*
 * Receives the result of a track-info lookup for one AudioItem: success hands that item and the
 * info to the activity's showTrackInfo, while errors never reach the user.
 */
package com.jalmelin.gematakbiridulfitri;

final class Audio530635_StreamInfoListener implements TrackInfoLoader.ResultListener {

	Audio530635_StreamInfoListener(final Audio530635 activity, final AudioItem currentItem) {
		outer = activity;
		item = currentItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// The item captured at construction is passed on, so the info is shown against the track
		// that was current when the lookup began.
		outer.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String url, int details) {
		// Only ERROR_FORMAT and ERROR_NETWORK record the URL; all other errors are ignored.
		if (details == TrackInfoLoader.ERROR_FORMAT || details == TrackInfoLoader.ERROR_NETWORK) {
			outer.lastBadHtml = url;
		}
	}
	
	final Audio530635 outer;
	
	final AudioItem item;
}
