/*
 * Phases run load, expansion and save, each with a running state, outcomes and cancellation;
 * UNKNOWN precedes them all.
 */
package com.mivorio.dev546104.app962101;

/**
 * Where a playlist manager's load, expansion or save stands. The managers keep it in their
 * shared preferences by name and send it with their ERROR and PLAYLIST_NOT_LOADED broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
