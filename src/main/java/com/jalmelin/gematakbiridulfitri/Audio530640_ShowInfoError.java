/*
 * Runnable that replaces the track-info progress dialog with a long error toast.
 */
package com.jalmelin.gematakbiridulfitri;

import android.widget.Toast;

final class Audio530640_ShowInfoError
    implements Runnable
{

    final Audio530640 activity;

    Audio530640_ShowInfoError(Audio530640 activity)
    {
    	this.activity = activity;
        
    }

    @Override
    public final void run()
    {
        // Request state and track info fields are left unchanged here.
        activity.removeDialog(Audio530640.GETTING_TRACK_INFO_DIALOG_ID);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
