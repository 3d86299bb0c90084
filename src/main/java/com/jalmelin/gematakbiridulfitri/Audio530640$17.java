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
     * With null details, artist, album and genre are blanked. The info fields are filled before
     * trackInfoReady is set and dialog 2 is shown, so the dialog sees the new values.
     */
    @Override
    public final void onInfo(TrackDetails trackdetails)
    {
        activity.removeDialog(3);
        activity.resetTrackInfoRequest();
        activity.infoTitle = item.title;
        if (trackdetails != null)
        {
            activity.infoArtist = trackdetails.artist;
            activity.infoAlbum = trackdetails.album;
            activity.infoGenre = trackdetails.genre;
        } else
        {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
        }
        activity.infoComment = "";
        activity.infoUrl = item.url;
        activity.updateTrackInfo();
        activity.trackInfoReady = true;
        activity.finishTrackInfoRequest();
        activity.showDialog(2);
    }
}
