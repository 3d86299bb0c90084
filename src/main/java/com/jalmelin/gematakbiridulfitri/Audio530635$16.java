package com.jalmelin.gematakbiridulfitri;

/**
 * Passes the track info result for the item captured at construction to the activity.
 */
final class Audio530635$16 implements TrackInfoLoader.ResultListener {

	Audio530635$16(final Audio530635 activity, final AudioItem currentItem) {
		outer = activity;
		item = currentItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String url, int details) {
		// Only error details -3 and -1 record the URL; all other errors are ignored.
		if (details == -3 || details == -1) {
			outer.lastBad7HTML = url;
		}
	}
	
	final Audio530635 outer;
	
	final AudioItem item;
}
