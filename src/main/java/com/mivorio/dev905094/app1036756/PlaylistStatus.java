/*
 * States a playlist manager reports for loading, expanding and saving, with their in-progress,
 * finished, failed and, for loading and expanding, cancelled outcomes.
 */
package com.mivorio.dev905094.app1036756;

/**
 * State of a playlist manager's last request. The constant names are stored in shared
 * preferences and sent in the STATUS extra, so they must not be renamed.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
