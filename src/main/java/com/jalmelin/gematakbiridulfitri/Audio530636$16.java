package com.jalmelin.gematakbiridulfitri;

/**
 * This listener is built for one track and gets the result of fetching that track's info.
 */
final class Audio530636$16 implements TrackInfoLoader.ResultListener
{
    final Audio530636 owner;
    final AudioItem track;
    
    Audio530636$16(final Audio530636 audioActivity, final AudioItem audioTrack)
    {
        super();
        owner = audioActivity;
        track = audioTrack;
    }
    
    @Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
        // The track given at construction is passed along with the info, not whichever track the
        // owner holds now.
        owner.showTrackInfo(track, trackInfo);
	}

	@Override
	public final void onError(final String errMsg, final int infoSource)
	{
		// Only the error text from sources -3 and -1 is kept
		if ((infoSource == -3) || (infoSource == -1))
		{
		    owner.lastBadHtml = errMsg;
		}
	}
}
