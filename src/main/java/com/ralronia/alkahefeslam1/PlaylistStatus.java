package com.ralronia.alkahefeslam1;

/** Where a PlaylistManager stands with its playlist; the managers keep it in preferences. */
public enum PlaylistStatus {
    /**
     * These values are kept in preferences, so renaming or reordering the constants may change
     * what stored values read back as.
     */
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
