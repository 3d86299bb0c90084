package com.jalmelin.gematakbiridulfitri;

import android.widget.Toast;

final class Audio530640$19
    implements Runnable
{

    final Audio530640 activity;

    Audio530640$19(Audio530640 audio530640)
    {
    	this.activity = audio530640;
        
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Dialog 3 is removed first. A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, com.jalmelin.gematakbiridulfitri.R.string.unable_to_get_track_info, 1).show();
    }
}
