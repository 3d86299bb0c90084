package com.jalmelin.gematakbiridulfitri;

import android.widget.Toast;

final class Audio530632$19 implements Runnable {
    final Audio530632 owner;
    Audio530632$19(Audio530632 owner) { 
        this.owner = owner;
    }
    @Override
    public final void run() {
        // Closes dialog 3 and shows a long toast. No track fields are changed.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
