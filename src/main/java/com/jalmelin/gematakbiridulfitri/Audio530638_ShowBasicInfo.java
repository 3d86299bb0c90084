/*
 * Fills the activity's track info with only the item's title and description, blanking artist,
 * album, year and the Shoutcast field. It then swaps the progress dialog for the track info
 * dialog.
 */
package com.jalmelin.gematakbiridulfitri;

final class Audio530638_ShowBasicInfo
   implements Runnable
{
   final AudioItem item;
   final Audio530638 audio;

   Audio530638_ShowBasicInfo( final Audio530638 activity, final AudioItem item )
   {
      this.item = item;
      audio = activity;
   }

   @Override
   public final void run()
   {
      audio.removeDialog(Audio530638.DialogID.TRACK_INFO_PROGRESS_DIALOG);
      audio.hideTrackInfoProgress();
      audio.prepareTrackInfoDialog();
      audio.trackInfoTitle = item.title;
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = item.description;
      audio.refreshTrackInfoView();
      audio.showingTrackInfo = true;
      audio.showDialog(Audio530638.DialogID.TRACK_INFO_DIALOG);
   }
}
