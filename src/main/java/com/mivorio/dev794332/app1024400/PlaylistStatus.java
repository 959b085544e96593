/*
 * The stored and sent form is the constant's name, so renaming a constant stops earlier saved
 * values from matching.
 */
package com.mivorio.dev794332.app1024400;

/**
 * Status of a playlist manager's current job; its name is kept in the manager's preferences and
 * sent as the STATUS extra.
 */
enum PlaylistStatus {
    UNKNOWN, LOADING, ERROR_LOADING, CANCELLED_LOADING, STALE, FRESH, NOT_FOUND,
    EXPANDING, ERROR_EXPANDING, CANCELLED_EXPANDING, EXPANDED, SAVING, SAVED, ERROR_SAVING
}
