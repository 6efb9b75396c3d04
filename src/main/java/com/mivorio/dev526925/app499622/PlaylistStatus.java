/*
 * Loading, expanding and saving each have an in-progress constant and an error constant; only
 * loading and expanding have a cancelled one.
 */
package com.mivorio.dev526925.app499622;

/**
 * The last step a playlist manager took, stored under "STATUS" in its shared preferences and sent
 * with its error and not-loaded broadcasts.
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
