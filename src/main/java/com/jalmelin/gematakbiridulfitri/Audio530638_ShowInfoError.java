/*
 * Closes the track info progress dialog and shows a long toast saying the track info could not be
 * fetched.
 */
package com.jalmelin.gematakbiridulfitri;

import android.widget.Toast;

final class Audio530638_ShowInfoError
   implements Runnable
{
   final Audio530638 audio;

   Audio530638_ShowInfoError( final Audio530638 audio )
   {
      this.audio = audio;
   }

   @Override
   public final void run()
   {
      audio.removeDialog(Audio530638.DialogID.TRACK_INFO_PROGRESS_DIALOG);
      Toast.makeText( audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
   }
}
