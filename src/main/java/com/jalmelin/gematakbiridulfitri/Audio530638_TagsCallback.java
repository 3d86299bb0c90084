/*
 * Tag lookup callback for one item that closes the progress indicators and fills the activity's
 * track info fields, then shows the track info dialog. The title and description always come from
 * the item, while artist, album and year come from the returned details.
 */
package com.jalmelin.gematakbiridulfitri;

final class Audio530638_TagsCallback
   implements InfoCallback
{
   final AudioItem item;
   final Audio530638 audio;

   Audio530638_TagsCallback( final Audio530638 activity, final AudioItem item )
   {
      this.item = item;
      audio = activity;
   }

   @Override
   public final void onInfo( final TrackDetails info )
   {
      audio.removeDialog(Audio530638.DialogID.TRACK_INFO_PROGRESS_DIALOG);
      audio.hideTrackInfoProgress();
      audio.trackInfoTitle = item.title;
      // A null result still opens the dialog, with artist, album and year left blank.
      if( info != null )
      {
         audio.trackInfoArtist = info.artist;
         audio.trackInfoAlbum = info.album;
         audio.trackInfoYear = info.year;
      }
      else
      {
         audio.trackInfoArtist = "";
         audio.trackInfoAlbum = "";
         audio.trackInfoYear = "";
      }

      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = item.description;
      audio.refreshTrackInfoView();
      audio.showingTrackInfo = true;
      audio.prepareTrackInfoDialog();
      audio.showDialog(Audio530638.DialogID.TRACK_INFO_DIALOG);
   }
}
