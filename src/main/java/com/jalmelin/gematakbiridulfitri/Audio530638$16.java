package com.jalmelin.gematakbiridulfitri;

/**
 * Track info listener bound to one item; only the success callback uses the item.
 */
final class Audio530638$16
   implements TrackInfoLoader.ResultListener
{
   final AudioItem item;
   final Audio530638 audio;

   Audio530638$16( final Audio530638 a, final AudioItem i )
   {
      audio = a;
      item = i;
   }

   @Override
   public final void onTrackInfo( final TrackInfo trackInfo )
   {
       audio.showTrackInfo( item, trackInfo );
   }

   @Override
   public final void onError( final String url, final int responseCode )
   {
      // Only codes -3 and -1 record the URL in lastBadHtml; every other code is ignored.
      switch( responseCode )
      {
         case -3:
         case -1:
            audio.lastFailedUrl = url;
            break;
      }

   }
}
