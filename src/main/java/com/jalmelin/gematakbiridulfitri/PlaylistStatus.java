package com.jalmelin.gematakbiridulfitri;

/**
 * What a PlaylistManager last did with its playlist. The names are stored in preferences and sent
 * in broadcasts, so renaming a constant breaks reading values already stored.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
