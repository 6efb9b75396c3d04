/*
 * A plain mutable holder: AudioCacheMap, its parcel code and AudioCacheSaver read and write the
 * public fields directly.
 */
package com.mivorio.dev526925.app499622;

/**
 * One entry of the audio cache: where the file of a URI is kept, its status, its download
 * progress and whether the file can be played.
 */
public class CacheItem {
	public String path = "";
	public CacheStatus status = CacheStatus.NONE;
	/**
	 * Starts at 0, and no setter checks its range.
	 */
	public int progress;
	public boolean available;

	/**
	 * A new entry with no path and status NONE; also the answer for a URI that is not cached.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
