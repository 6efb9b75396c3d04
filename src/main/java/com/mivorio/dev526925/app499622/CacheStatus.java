/*
 * Saved and parcelled by name, so renaming a constant breaks caches that are already saved.
 */
package com.mivorio.dev526925.app499622;

/**
 * Where one cached URI stands. NONE is the answer for a URI the map does not hold.
 */
public enum CacheStatus {
	NONE,
	QUEUED,
	DOWNLOADING,
	DOWNLOADED,
	CANCELLED,
	ERROR,
	READY
}
