package com.jalmelin.gematakbiridulfitri;

/** The cache entry of one track. */
public class CacheItem {

    public enum Status {NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED}

    private static final CacheItem EMPTY = new CacheItem();

    /** True while the downloaded file is there. */
    public volatile boolean marked;
    public volatile Status status = Status.NONE;
    /** Where the track is or will be downloaded; empty if nowhere yet. */
    public volatile String filePath = "";
    /** Where playback of the track was, in milliseconds. */
    public volatile int progress;

    /** @return The entry of a track that the cache does not know. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
