/*
 * Every method except the cache directory and the listener is keyed by the source URI, so clients
 * can read and change entries without knowing how they are kept.
 */
package com.mivorio.dev526925.app499622;

/**
 * The audio cache's entries by source URI, as AudioCacheMap keeps them and AudioCacheService hands
 * them to bound clients.
 */
public interface AudioCacheStore {
	/**
	 * AudioCacheMap answers an unknown URI with an empty item rather than null; contains tells the
	 * two cases apart.
	 */
	CacheItem getItem(String fromUri);

	String getCacheDirectory();

	void setListener(CacheListener listener);

	void setProgress(String fromUri, int progress);

	void setItemInfo(String fromUri, int progress, CacheStatus status);

	void setStatus(String fromUri, CacheStatus status);

	void setPath(String fromUri, String path);

	void setAvailable(String fromUri, boolean isAvailable);

	boolean contains(String fromUri);

	boolean isCached(String fromUri);

	CacheStatus getStatus(String fromUri);

	String getFilePath(String fromUri);

	String getFileName(String fromUri);

	String generateFilePath(String fromUri);
}
