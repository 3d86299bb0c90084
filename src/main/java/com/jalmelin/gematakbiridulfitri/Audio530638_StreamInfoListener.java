/*
 * Receives stream info results for one item: a result is passed to the activity's showTrackInfo
 * together with that item, and an error only records the failing URL, for the format and network
 * codes.
 */
package com.jalmelin.gematakbiridulfitri;

final class Audio530638_StreamInfoListener
   implements TrackInfoLoader.ResultListener
{
   final AudioItem item;
   final Audio530638 audio;

   Audio530638_StreamInfoListener( final Audio530638 activity, final AudioItem item )
   {
      audio = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo( final TrackInfo trackInfo )
   {
       audio.showTrackInfo( item, trackInfo );
   }

   @Override
   public final void onError( final String url, final int responseCode )
   {
      // Only codes ERROR_FORMAT and ERROR_NETWORK record the URL in lastFailedUrl; every other
      // code is ignored.
      switch( responseCode )
      {
         case TrackInfoLoader.ERROR_FORMAT:
         case TrackInfoLoader.ERROR_NETWORK:
            audio.lastFailedUrl = url;
            break;
      }

   }
}
