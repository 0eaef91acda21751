/*
 * Constants grouped by phase: loading, expanding and saving each have an in-progress, a done and
 * an error value.
 */
package com.zenvolor.lagu.dangdut.nella.kharisma;

/**
 * Where a playlist manager is with its playlist; kept in its preferences.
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
