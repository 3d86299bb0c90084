/*
 * Runnable that closes the track-info progress dialog and opens the track-info dialog on the
 * owning activity. It fills the dialog only from the track itself: title and description.
 */
package com.jalmelin.gematakbiridulfitri;

final class Audio530636_ShowBasicInfo implements Runnable
{
    final Audio530636 owner;
    final AudioItem track;
    
    Audio530636_ShowBasicInfo(final Audio530636 audioActivity, final AudioItem audioTrack)
    {
        super();
        owner = audioActivity;
        track = audioTrack;
    }
    
	@Override
	public final void run()
	{
        owner.removeDialog(Audio530636.TRACK_INFO_PROGRESS_DIALOG_ID);
        owner.hideTrackInfoProgress();
        // Unlike in Audio530636_TagsCallback, prepareTrackInfoDialog runs here before the fields are filled.
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = track.title;
        // Artist, album, year and Shoutcast are set to empty so no values left on the activity
        // from an earlier track stay in view.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = track.description;
        owner.refreshTrackInfoView();
        owner.showingTrackInfo = true;
        owner.showDialog(Audio530636.TRACK_INFO_DIALOG_ID);
	}
}
