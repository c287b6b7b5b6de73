/*
 * Lists the states a playlist manager reports while loading, expanding and saving a playlist, plus
 * the outcome of each.
 */
package com.cylerio.radio.habibullahapp;

/**
 * State of a playlist manager, stored by name under the STATUS key and sent in the STATUS extra.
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
