package com.mivorio.dev526925.app499622;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies AudioCacheSaver results for the file in savingFileName; replies for other names are
 * ignored.
 */
public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {
	final AudioCacheService service;
	public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service) {
		this.service = service;
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("com.mivorio.dev526925.app499622.AudioCacheSaver.broadcast.SAVED".equals(action)) {
			String fileName = intent.getStringExtra("com.mivorio.dev526925.app499622.extra.FILENAME");
			if ( (fileName != null) && fileName.equals(service.savingFileName) ) {
		        service.broadcastSaved(fileName);
		        service.isSaving = false;
		        service.savingFileName = "";
		        // Saving state is cleared before the queued load starts. The queued cache is
		        // loaded after SAVED, CANCELLED and ERROR alike, so a failed save still switches
		        // to the selected cache.
		        if ( (service.queuedFileName != null) && (service.queuedFileName.length() > 0) ) {
		        	service.loadCache(service.queuedFileName);
		        	service.queuedFileName = "";
		        }
			}
		} else if ("com.mivorio.dev526925.app499622.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
			String fileName = intent.getStringExtra("com.mivorio.dev526925.app499622.extra.FILENAME");
			if ( (fileName != null) && fileName.equals(service.savingFileName) ) {
		        service.broadcastCancelled(fileName);
				service.isSaving = false;
				service.savingFileName = "";
		        if ( (service.queuedFileName != null) && (service.queuedFileName.length() > 0) ) {
		        	service.loadCache(service.queuedFileName);
		        	service.queuedFileName = "";
		        }
			}
		} else if ("com.mivorio.dev526925.app499622.AudioCacheSaver.broadcast.ERROR".equals(action)) {
			String fileName = intent.getStringExtra("com.mivorio.dev526925.app499622.extra.FILENAME");
			if ( (fileName != null) && fileName.equals(service.savingFileName)) {
		        service.broadcastError();
				service.isSaving = false;
				service.savingFileName = "";
				if ( (service.queuedFileName != null) && (service.queuedFileName.length() > 0) ) {
					service.loadCache(service.queuedFileName);
		        	service.queuedFileName = "";
		        }
			}
		}
	}
}
