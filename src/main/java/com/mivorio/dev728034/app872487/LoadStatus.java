package com.mivorio.dev728034.app872487;

/**
 * Where a playlist manager's last load, expand or save request stands. The managers store the
 * name in their preferences and send it in the STATUS extra, so the names must stay as they are.
 */
public enum LoadStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
