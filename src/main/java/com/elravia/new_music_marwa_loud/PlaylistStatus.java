/*
 * Storage uses only the constants' names, so reordering them keeps stored statuses readable while
 * renaming does not.
 */
package com.elravia.new_music_marwa_loud;

/**
 * State of a playlist manager's last LOAD, EXPAND or SAVE. Stored by name(), so renaming a
 * constant breaks reading statuses already stored.
 */
public enum PlaylistStatus {
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
