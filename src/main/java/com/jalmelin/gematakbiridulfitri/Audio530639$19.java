package com.jalmelin.gematakbiridulfitri;

import android.widget.Toast;

final class Audio530639$19 implements Runnable {
    final Audio530639 owner;

    Audio530639$19(Audio530639 audio530639)
    {
        owner = audio530639;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // The 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
