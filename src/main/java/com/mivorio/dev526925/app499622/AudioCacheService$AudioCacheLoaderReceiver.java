package com.mivorio.dev526925.app499622;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies AudioCacheLoader results. Only replies for the file named in loadingFileName are acted
 * on; replies for any other file are ignored.
 */
public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {
	final AudioCacheService service;
	public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service) {
		this.service = service;
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.mivorio.dev526925.app499622.AudioCacheLoader.broadcast.LOADED".equals(action)) {
			String fileName = intent.getStringExtra("com.mivorio.dev526925.app499622.extra.FILENAME");
			if ( (fileName != null) && fileName.equals(service.loadingFileName)) {
		        service.loadedFileName = fileName;
		        // The loaded map replaces the current one wholesale and gets a new listener.
		        // CANCELLED and ERROR keep the previous map.
		        service.cacheMap = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev526925.app499622.extra.AUDIO_CACHE");
		        if (fileName.equals(service.queuedFileName)) {
		        	service.queuedFileName = "";
		        }
		        service.cacheMap.setListener(new CacheChangeListener(service));
		        service.broadcastLoaded(fileName);
		        service.isLoading = false;
		        service.loadingFileName = "";
			}
		} else if ("com.mivorio.dev526925.app499622.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
			String fileName = intent.getStringExtra("com.mivorio.dev526925.app499622.extra.FILENAME");
			if ( (fileName != null) && fileName.equals(service.loadingFileName)) {
				service.broadcastCancelled(fileName);
				service.isLoading = false;
				service.loadingFileName = "";
			}
		} else if ("com.mivorio.dev526925.app499622.AudioCacheLoader.broadcast.ERROR".equals(action)) {
			String fileName = intent.getStringExtra("com.mivorio.dev526925.app499622.extra.FILENAME");
			if ( (fileName != null) && fileName.equals(service.loadingFileName)) {
				service.broadcastError();
				service.isLoading = false;
				service.loadingFileName = "";
			}
		}
	}
}
