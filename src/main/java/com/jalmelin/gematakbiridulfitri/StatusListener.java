package com.jalmelin.gematakbiridulfitri;

/** Told when a cache entry's status changes. */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.Status newStatus);
}
