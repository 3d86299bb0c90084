/*
 * Runs the fallback track-info display for an item that has no tags: it closes the progress
 * dialog, resets and refreshes the owner's track state, blanks the title, artist, album and
 * Shoutcast fields, shows only the item's description, and opens the track-info dialog.
 */
package com.jalmelin.gematakbiridulfitri;

final class Audio530632_ShowBasicInfo implements Runnable {
    final Audio530632 owner;
    final AudioItem item;
    Audio530632_ShowBasicInfo(Audio530632 owner, AudioItem item) { 
        this.owner = owner;
        this.item = item;
    }
    @Override
    public final void run() {
        owner.removeDialog(Audio530632.DIALOG_PROGRESS);
        owner.resetTrackState();
        // Here refreshTrackState runs before the info fields are set and before showingTrackInfo
        // is true.
        owner.refreshTrackState();
        owner.trackInfoTitle = item.url;
        owner.trackInfoTitle = "";
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackViews();
        owner.showingTrackInfo = true;
        owner.showDialog(Audio530632.DIALOG_TRACK_INFO);
    }
}
