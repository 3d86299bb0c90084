package com.jalmelin.gematakbiridulfitri;

/**
 * Receives lookup results for one item and passes them to the owner.
 */
final class Audio530632$16 implements TrackInfoLoader.ResultListener {
    final Audio530632 owner;
    final AudioItem item;
    Audio530632$16(Audio530632 owner, AudioItem item) { 
        this.owner = owner;
        this.item = item;
    }
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.showTrackInfo(item, trackInfo);
    }    
    @Override
    public final void onError(String token, int error) {
        // Only error codes -3 and -1 store the token on the owner. Any other code keeps the
        // previous token.
        switch (error) {
            case -3:
            case -1:
                owner.lastBadHtml = token;
                break;
            default:
        }
    }
}
