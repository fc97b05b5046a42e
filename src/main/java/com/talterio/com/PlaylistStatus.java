/*
 * Lists the steps the playlist service can be at: loading, expanding and saving each have a
 * running value and their outcomes, plus UNKNOWN.
 */
package com.talterio.com;

/**
 * The step that the playlist service is at, or the outcome of its last step.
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
