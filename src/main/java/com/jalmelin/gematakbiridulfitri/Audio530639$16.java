package com.jalmelin.gematakbiridulfitri;

/**
 * Fetch listener bound to one item; a successful result is handed to the owner together with that
 * item.
 */
final class Audio530639$16 implements TrackInfoLoader.ResultListener {
    final Audio530639 owner;
    final AudioItem item;

    Audio530639$16(Audio530639 audio530639, AudioItem audioitem)
    {
        owner = audio530639;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.showTrackInfo(item, trackinfo);
    }


    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 store the message in trackInfoError. Every other code is
        // dropped.
        switch (i)
        {
        default:
            return;
        case -3:
        case -1:
            owner.trackInfoError = s;
            break;
        }
    }
}
