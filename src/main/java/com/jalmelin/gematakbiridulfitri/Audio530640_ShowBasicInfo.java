/*
 * Runnable that closes the track-info progress dialog, ends the request, and shows the track info
 * dialog using only the item's title and description.
 */
package com.jalmelin.gematakbiridulfitri;

final class Audio530640_ShowBasicInfo
    implements Runnable
{

    final AudioItem item;

    final Audio530640 activity;

    Audio530640_ShowBasicInfo(Audio530640 activity, AudioItem item)
    {
    	this.activity = activity;
        this.item = item;
        
    }

    @Override
    public final void run()
    {
        activity.removeDialog(Audio530640.GETTING_TRACK_INFO_DIALOG_ID);
        activity.resetTrackInfoRequest();
        activity.finishTrackInfoRequest();
        activity.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast are blanked, since no track details are read here.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfo();
        // Set after the fields are updated, just before the dialog is shown.
        activity.showingTrackInfo = true;
        activity.showDialog(Audio530640.TRACK_INFO_DIALOG_ID);
    }
}
