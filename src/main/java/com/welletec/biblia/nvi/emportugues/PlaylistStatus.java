/*
 * Groups the states by job (loading, expanding, saving), each with an in-progress value, outcome
 * values and an error value, plus UNKNOWN.
 */
package com.welletec.biblia.nvi.emportugues;

/**
 * The state of a playlist manager's last job. The managers store its name in their preferences
 * and send it in the STATUS extra of their broadcasts.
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
