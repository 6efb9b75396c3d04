/*
 * Has a single callback, so a lambda can serve as the listener.
 */
package com.mivorio.dev526925.app499622;

/**
 * Told of each status change in an AudioCacheStore.
 */
public interface CacheListener {
	void onStatusChange(String fromUri, CacheStatus status);
}
