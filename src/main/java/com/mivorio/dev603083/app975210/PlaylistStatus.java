/*
 * Names each stage of loading, expanding and saving a playlist, with its running, done, failed or
 * cancelled outcome.
 */
package com.mivorio.dev603083.app975210;

/**
 * What a page's playlist manager is doing or last did with the page's playlist. Stored by name.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
