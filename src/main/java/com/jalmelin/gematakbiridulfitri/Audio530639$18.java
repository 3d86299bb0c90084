package com.jalmelin.gematakbiridulfitri;

final class Audio530639$18 implements Runnable {
    final Audio530639 owner;
    final AudioItem item;

    Audio530639$18(Audio530639 audio530639, AudioItem audioitem)
    {
        owner = audio530639;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.hideTrackInfoProgress();
        owner.prepareTrackInfoDialog();
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoUrl = item.url;
        owner.refreshTrackInfoView();
        owner.trackInfoShown = true;
        owner.showDialog(2);
    }
}
