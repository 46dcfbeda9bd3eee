package com.mivorio.lagubrazil.mcmenassi.offline.studioone;

/**
 * Where a playlist manager stands with its playlist; the managers persist it by name.
 */
public enum PlaylistStatus {
    /**
     * Constants are persisted by name, so renaming one strands statuses saved under the old name.
     */
    UNKNOWN,
    LOADING,
    STALE,
    FRESH,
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
