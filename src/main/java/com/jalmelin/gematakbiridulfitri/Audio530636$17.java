package com.jalmelin.gematakbiridulfitri;

/**
 * This listener shows the metadata result for one track in dialog 2, after removing dialog 3.
 */
final class Audio530636$17 implements MetadataListener
{
    final Audio530636 owner;
    final AudioItem track;
    
    Audio530636$17(final Audio530636 audioActivity, final AudioItem audioTrack)
    {
        super();
        owner = audioActivity;
        track = audioTrack;
    }
    
    @Override
    public final void onMetadata(final TrackMetadata metaData)
    {
        owner.removeDialog(3);
        Audio530636.access$5300(owner);
        owner.trackInfoTitle = track.title;
        // Null metadata clears artist, album and year, so values from a previous track are not
        // shown.
        if (metaData != null)
        {
            owner.trackInfoArtist = metaData.artist;
            owner.trackInfoAlbum = metaData.album;
            owner.trackInfoYear = metaData.year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The shoutcast field is always cleared on this path.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = track.description;
        Audio530636.access$5100(owner);
        // All fields and the flag are set before showDialog(2), which is the last step.
        owner.showingTrackInfo = true;
        Audio530636.access$5500(owner);
        owner.showDialog(2);
    }
}
