/*
 * Runnable that closes the getting-track-info dialog and shows a long toast saying the track info
 * could not be obtained.
 */
package com.jalmelin.gematakbiridulfitri;

import android.widget.Toast;

final class Audio530635_ShowInfoError implements Runnable {

	Audio530635_ShowInfoError(final Audio530635 activity) {
		outer = activity;
	}

	@Override
	public final void run() {
		outer.removeDialog(Audio530635.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	final Audio530635 outer;
	
}
