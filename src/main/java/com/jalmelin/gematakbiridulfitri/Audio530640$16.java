package com.jalmelin.gematakbiridulfitri;

final class Audio530640$16 implements TrackInfoLoader.ResultListener
{

	final AudioItem item;

	final Audio530640 activity;

	Audio530640$16(Audio530640 receivedactivity, AudioItem audioitem)
	{
		
		this.activity = receivedactivity;
		item = audioitem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		activity.showTrackInfo(item, trackinfo);
	}

	/**
	 * Only result codes -1 and -3 store the message. Every other code is ignored.
	 */
	@Override
	public final void onError(String s, int i)
	{
		switch (i)
		{
		case -1:		
		case -3:
			activity.lastBadHtml = s;
			break;
		}
	}

}
