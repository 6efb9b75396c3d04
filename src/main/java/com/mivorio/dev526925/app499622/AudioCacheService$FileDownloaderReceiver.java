package com.mivorio.dev526925.app499622;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Mirrors FileDownloader progress into the map and re-broadcasts it. Events with a null or empty
 * URI, or for URIs missing from the map, are dropped.
 */
public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {
	final AudioCacheService service;
	public AudioCacheService$FileDownloaderReceiver(AudioCacheService service) {
		this.service = service;
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.mivorio.dev526925.app499622.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
			String fileUri = intent.getStringExtra("com.mivorio.dev526925.app499622.extra.FROM_URI");
			if ( (fileUri != null) && (fileUri.length() > 0) && service.cacheMap.contains(fileUri)) {
				String toPath = intent.getStringExtra("com.mivorio.dev526925.app499622.extra.TO_PATH");
				service.cacheMap.setStatus(fileUri, CacheStatus.DOWNLOADING);
				service.broadcastDownloading(fileUri, toPath);
			}
		}
		if ("com.mivorio.dev526925.app499622.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
			String fileUri = intent.getStringExtra("com.mivorio.dev526925.app499622.extra.FROM_URI");
			if ( (fileUri != null) && (fileUri.length() > 0) && service.cacheMap.contains(fileUri)) {
				String toPath = intent.getStringExtra("com.mivorio.dev526925.app499622.extra.TO_PATH");
				// The file is marked available before its status turns DOWNLOADED. The AUTOPLAY
				// flag from the downloader is passed on unchanged.
				service.cacheMap.setAvailable(fileUri, true);
				service.cacheMap.setStatus(fileUri, CacheStatus.DOWNLOADED);
				boolean autoplay = intent.getBooleanExtra("com.mivorio.dev526925.app499622.extra.AUTOPLAY", false);
				service.broadcastDownloaded(fileUri, toPath, autoplay);
			}
		} else if ("com.mivorio.dev526925.app499622.FileDownloader.broadcast.CANCELLED".equals(action)) {
			String fileUri = intent.getStringExtra("com.mivorio.dev526925.app499622.extra.FROM_URI");
			if ( (fileUri != null) && (fileUri.length() > 0) && service.cacheMap.contains(fileUri)) {
				// A cancel only records CANCELLED; no broadcast is sent for it.
				service.cacheMap.setStatus(fileUri, CacheStatus.CANCELLED);
			}
		} else if ("com.mivorio.dev526925.app499622.FileDownloader.broadcast.ERROR".equals(action)) {
			String fileUri = intent.getStringExtra("com.mivorio.dev526925.app499622.extra.FROM_URI");
			if ( (fileUri != null) && (fileUri.length() > 0) && service.cacheMap.contains(fileUri)) {
				service.cacheMap.setStatus(fileUri, CacheStatus.ERROR);
				// A non-empty ERROR_MESSAGE is forwarded as the FILE extra of the error broadcast.
				// Otherwise the generic error with an empty FILE extra is sent.
				String errorFile = intent.getStringExtra("com.mivorio.dev526925.app499622.extra.ERROR_MESSAGE");
				if(errorFile != null && errorFile.length() > 0)
					service.broadcastErrorFile(errorFile);
				else
					service.broadcastError();
			}
		}
	}
}
