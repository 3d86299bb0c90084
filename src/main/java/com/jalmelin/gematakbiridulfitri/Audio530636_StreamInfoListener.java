/*
 * Receives the results of a TrackInfoLoader for one track. On success the info goes to the owning
 * activity's showTrackInfo. On error, some error text is stored in the activity's lastBadHtml.
 */
package com.jalmelin.gematakbiridulfitri;

final class Audio530636_StreamInfoListener implements TrackInfoLoader.ResultListener
{
    final Audio530636 owner;
    final AudioItem track;
    
    Audio530636_StreamInfoListener(final Audio530636 audioActivity, final AudioItem audioTrack)
    {
        super();
        owner = audioActivity;
        track = audioTrack;
    }
    
    @Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
        // Pairs the result with the track given at construction.
        owner.showTrackInfo(track, trackInfo);
	}

	@Override
	public final void onError(final String errMsg, final int infoSource)
	{
		// Only the error text from codes ERROR_FORMAT and ERROR_NETWORK is kept
		if ((infoSource == TrackInfoLoader.ERROR_FORMAT) || (infoSource == TrackInfoLoader.ERROR_NETWORK))
		{
		    owner.lastBadHtml = errMsg;
		}
	}
}
