package com.jalmelin.gematakbiridulfitri;

/**
 * The cache and download settings. The app has no screen to change them, so each keeps its
 * default: the cache is used and downloads are allowed.
 */
final class NetworkPrefs {

    private NetworkPrefs() {
    }

    /** @return True if the cache service may download and delete files. */
    static boolean isAllowed() {
        return true;
    }

    /** @return True if cached files are used. */
    static boolean isCacheAvailable() {
        return true;
    }

    /** @return True if queued downloads are started again. */
    static boolean isDownloadAllowed() {
        return true;
    }
}
