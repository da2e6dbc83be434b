package com.mivorio.dev137436.app246761;

/**
 * What the playlist manager is doing or last did; kept in its preferences under "STATUS".
 */
public enum PlaylistStatus {
	/**
	 * Grouped by stage (loading, expanding, saving), each with its own outcomes.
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
