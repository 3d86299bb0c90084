package com.jalmelin.gematakbiridulfitri;

final class Audio530640_TagsCallback implements InfoCallback
{

    final AudioItem item;

    final Audio530640 activity;

    Audio530640_TagsCallback(Audio530640 activity, AudioItem item)
    {
    	this.activity = activity;
        this.item = item;
    }

    /**
     * With null details, artist, album and year are blanked. The info fields are filled before
     * showingTrackInfo is set and dialog 2 is shown, so the dialog sees the new values.
     */
    @Override
    public final void onInfo(TrackDetails trackDetails)
    {
        activity.removeDialog(Audio530640.GETTING_TRACK_INFO_DIALOG_ID);
        activity.resetTrackInfoRequest();
        activity.trackInfoTitle = item.title;
        if (trackDetails != null)
        {
            activity.trackInfoArtist = trackDetails.artist;
            activity.trackInfoAlbum = trackDetails.album;
            activity.trackInfoYear = trackDetails.year;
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
        activity.showDialog(Audio530640.TRACK_INFO_DIALOG_ID);
    }
}
