/*
 * Closes the owner's progress dialog and shows a long toast saying the track info couldn't be
 * fetched.
 */
package com.jalmelin.gematakbiridulfitri;

import android.widget.Toast;

final class Audio530632_ShowInfoError implements Runnable {
    final Audio530632 owner;
    Audio530632_ShowInfoError(Audio530632 owner) { 
        this.owner = owner;
    }
    @Override
    public final void run() {
        owner.removeDialog(Audio530632.DIALOG_PROGRESS);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
