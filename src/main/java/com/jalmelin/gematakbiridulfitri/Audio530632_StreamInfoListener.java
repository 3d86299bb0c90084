package com.jalmelin.gematakbiridulfitri;

/**
 * Receives lookup results for one item and passes them to the owner.
 */
final class Audio530632_StreamInfoListener implements TrackInfoLoader.ResultListener {
    final Audio530632 owner;
    final AudioItem item;
    Audio530632_StreamInfoListener(Audio530632 owner, AudioItem item) { 
        this.owner = owner;
        this.item = item;
    }
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.showTrackInfo(item, trackInfo);
    }    
    @Override
    public final void onError(String token, int error) {
        // Only ERROR_FORMAT and ERROR_NETWORK store the token on the owner. Any other code keeps
        // the previous token.
        switch (error) {
            case TrackInfoLoader.ERROR_FORMAT:
            case TrackInfoLoader.ERROR_NETWORK:
                owner.lastBadHtml = token;
                break;
            default:
        }
    }
}
