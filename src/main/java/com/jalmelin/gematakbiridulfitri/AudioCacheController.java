package com.jalmelin.gematakbiridulfitri;

import android.app.PendingIntent;

/**
 * The audio cache's operations: a map from track URLs to their downloaded files, kept in a cache
 * file of the app.
 */
public interface AudioCacheController {

    /** Makes filename the cache file in use, loading it if needed. */
    void setCurrentFile(String filename);

    /** Merges another cache file into the one in use and deletes it. */
    void mergeAndDelete(String filename);

    /** Stores where playback of a track was, in milliseconds. */
    void setProgress(String key, int progress);

    boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean queueDownload(String key);

    void cancelDownload(String key);

    boolean deleteItem(String key);

    void setStatus(String key, CacheItem.Status status);

    void setMarked(String key, boolean marked);

    CacheItem getItem(String key);

    boolean isRegistered(String key);

    boolean hasEntry(String key);

    String getFilePath(String key);
}
