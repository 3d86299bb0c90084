package com.jalmelin.gematakbiridulfitri;

final class Audio530640_StreamInfoListener implements TrackInfoLoader.ResultListener
{

	final AudioItem item;

	final Audio530640 activity;

	Audio530640_StreamInfoListener(Audio530640 activity, AudioItem item)
	{
		
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		activity.showTrackInfo(item, trackInfo);
	}

	/**
	 * Only result codes ERROR_NETWORK and ERROR_FORMAT store the message. Every other code is ignored.
	 */
	@Override
	public final void onError(String url, int code)
	{
		switch (code)
		{
		case TrackInfoLoader.ERROR_NETWORK:		
		case TrackInfoLoader.ERROR_FORMAT:
			activity.lastBadHtml = url;
			break;
		}
	}

}
