package com.jalmelin.gematakbiridulfitri;

final class Audio530639$17 implements InfoCallback {
    final Audio530639 owner;
    final AudioItem item;

    Audio530639$17(Audio530639 audio530639, AudioItem audioitem)
    {
        owner = audio530639;
        item = audioitem;
    }

    @Override
    public final void onInfo(TrackDetails trackdetails)
    {
        owner.removeDialog(3);
        owner.hideTrackInfoProgress();
        owner.infoTitle = item.title;
        if (trackdetails != null)
        {
            owner.infoArtist = trackdetails.artist;
            owner.infoAlbum = trackdetails.album;
            owner.infoGenre = trackdetails.genre;
        } else
        {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        owner.infoComment = "";
        owner.infoUrl = item.url;
        owner.refreshTrackInfoView();
        // Dialog 3 is removed before dialog 2 is shown.
        owner.trackInfoShown = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
