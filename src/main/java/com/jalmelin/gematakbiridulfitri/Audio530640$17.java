package com.jalmelin.gematakbiridulfitri;

final class Audio530640$17 implements InfoCallback
{

    final AudioItem item;

    final Audio530640 activity;

    Audio530640$17(Audio530640 audio530640, AudioItem audioitem)
    {
    	this.activity = audio530640;
        item = audioitem;
    }

    /**
     * With null details, artist, album and year are blanked. The info fields are filled before
     * showingTrackInfo is set and dialog 2 is shown, so the dialog sees the new values.
     */
    @Override
    public final void onInfo(TrackDetails trackdetails)
    {
        activity.removeDialog(3);
        activity.resetTrackInfoRequest();
        activity.trackInfoTitle = item.title;
        if (trackdetails != null)
        {
            activity.trackInfoArtist = trackdetails.artist;
            activity.trackInfoAlbum = trackdetails.album;
            activity.trackInfoYear = trackdetails.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfo();
        activity.showingTrackInfo = true;
        activity.finishTrackInfoRequest();
        activity.showDialog(2);
    }
}
