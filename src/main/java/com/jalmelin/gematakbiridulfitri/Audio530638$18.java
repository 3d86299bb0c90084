package com.jalmelin.gematakbiridulfitri;

/**
 * Shows dialog 2 with only the item's title and description, blanking every other detail field so
 * nothing from a previous track remains.
 */
final class Audio530638$18
   implements Runnable
{
   final AudioItem item;
   final Audio530638 audio;

   Audio530638$18( final Audio530638 a, final AudioItem i )
   {
      item = i;
      audio = a;
   }

   @Override
   public final void run()
   {
      audio.removeDialog( 3 );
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
      audio.showDialog( 2 );
   }
}
