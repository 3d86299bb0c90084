package com.jalmelin.gematakbiridulfitri;

final class Audio530640$18
    implements Runnable
{

    final AudioItem item;

    final Audio530640 activity;

    Audio530640$18(Audio530640 audio530640, AudioItem audioitem)
    {
    	this.activity = audio530640;
        item = audioitem;
        
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.resetTrackInfoRequest();
        activity.finishTrackInfoRequest();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfo();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
