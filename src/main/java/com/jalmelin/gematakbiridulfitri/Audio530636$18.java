package com.jalmelin.gematakbiridulfitri;

/**
 * Shows dialog 2 with only the track's title and description, and clears every other field.
 */
final class Audio530636$18 implements Runnable
{
    final Audio530636 owner;
    final AudioItem track;
    
    Audio530636$18(final Audio530636 audioActivity, final AudioItem audioTrack)
    {
        super();
        owner = audioActivity;
        track = audioTrack;
    }
    
	@Override
	public final void run()
	{
        owner.removeDialog(3);
        owner.hideTrackInfoProgress();
        // Unlike in Audio530636$17, access$5500 runs here before the fields are filled.
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = track.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = track.description;
        owner.refreshTrackInfoView();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
	}
}
