/*
 * Callback that fills the owning activity's track-info fields from a track's tag details, then
 * shows the track-info dialog. The title and description always come from the track itself, while
 * artist, album and year come from the details. It closes the progress dialog first.
 */
package com.jalmelin.gematakbiridulfitri;

final class Audio530636_TagsCallback implements InfoCallback
{
    final Audio530636 owner;
    final AudioItem track;
    
    Audio530636_TagsCallback(final Audio530636 audioActivity, final AudioItem audioTrack)
    {
        super();
        owner = audioActivity;
        track = audioTrack;
    }
    
    @Override
    public final void onInfo(final TrackDetails metaData)
    {
        owner.removeDialog(Audio530636.TRACK_INFO_PROGRESS_DIALOG_ID);
        owner.hideTrackInfoProgress();
        owner.trackInfoTitle = track.title;
        if (metaData != null)
        {
            owner.trackInfoArtist = metaData.artist;
            owner.trackInfoAlbum = metaData.album;
            owner.trackInfoYear = metaData.year;
        }
        else
        {
            // With no details the dialog still opens, with artist, album and year left blank.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = track.description;
        owner.refreshTrackInfoView();
        // All fields and the flag are set before showDialog(Audio530636.TRACK_INFO_DIALOG_ID), which is the last step.
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(Audio530636.TRACK_INFO_DIALOG_ID);
    }
}
