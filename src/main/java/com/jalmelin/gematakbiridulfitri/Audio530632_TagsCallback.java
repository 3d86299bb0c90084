/*
 * Takes the tag lookup result and shows the owner's track-info dialog, filling title, artist and
 * album from the details when present and showing the item's description.
 */
package com.jalmelin.gematakbiridulfitri;

final class Audio530632_TagsCallback implements InfoCallback {
    final Audio530632 owner;
    final AudioItem item;
    Audio530632_TagsCallback(Audio530632 owner, AudioItem item) { 
        this.owner = owner;
        this.item = item;
    }
    @Override
    public final void onInfo(TrackDetails trackDetails) {
        owner.removeDialog(Audio530632.DIALOG_PROGRESS);
        owner.resetTrackState();
        owner.trackInfoTitle = item.url;
        if (trackDetails != null) {
            owner.trackInfoTitle = trackDetails.title;
            owner.trackInfoArtist = trackDetails.artist;
            owner.trackInfoAlbum = trackDetails.album;
        } else {
            owner.trackInfoTitle = "";
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackViews();
        owner.showingTrackInfo = true;
        // The refresh here runs after the fields are set and showingTrackInfo is true.
        owner.refreshTrackState();
        owner.showDialog(Audio530632.DIALOG_TRACK_INFO);
    }
}
