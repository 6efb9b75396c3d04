/*
 * getService returns the service instance itself, so bound clients share its map and listener with
 * it.
 */
package com.mivorio.dev526925.app499622;

import android.os.Binder;

/**
 * What AudioCacheService gives bound clients in the same process.
 */
public class ServiceBinder extends Binder {
	private final AudioCacheService service;

	public ServiceBinder(AudioCacheService service) {
		this.service = service;
	}

	public AudioCacheService getService() {
		return service;
	}
}
