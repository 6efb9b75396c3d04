/*
 * Forwards each change first to the service's broadcast and then to service.listener, which is
 * read at the time of each call and may be null.
 */
package com.mivorio.dev526925.app499622;

/**
 * Sends each status change in the service's map as an AudioCache STATUS_CHANGE broadcast and
 * passes it to the listener that a bound client gave the service.
 */
public class CacheChangeListener implements CacheListener {
	private final AudioCacheService service;

	public CacheChangeListener(AudioCacheService service) {
		this.service = service;
	}

	@Override
	public void onStatusChange(String fromUri, CacheStatus status) {
		service.broadcastStatusChange(fromUri, status);
		if (service.listener != null) {
			service.listener.onStatusChange(fromUri, status);
		}
	}
}
