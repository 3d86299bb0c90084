package com.jalmelin.gematakbiridulfitri;

/** Receives the tags that a tag task read, on the main thread; null if none could be read. */
public interface InfoCallback {
    void onInfo(TrackDetails details);
}
