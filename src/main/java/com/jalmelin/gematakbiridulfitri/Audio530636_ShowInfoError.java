/*
 * Runnable that closes the track-info progress dialog and shows a long toast saying the track info
 * could not be obtained.
 */
package com.jalmelin.gematakbiridulfitri;

import android.widget.Toast;

final class Audio530636_ShowInfoError implements Runnable
{
    final Audio530636 owner;
    
    Audio530636_ShowInfoError(final Audio530636 audioActivity)
    {
        super();
        owner = audioActivity;
    }
    
    @Override
	public final void run()
	{
        owner.removeDialog(Audio530636.TRACK_INFO_PROGRESS_DIALOG_ID);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();    
	}
}
