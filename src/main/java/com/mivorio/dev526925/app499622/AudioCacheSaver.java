/*
 * Runs on the IntentService worker thread: takes the parcelled AudioCacheMap from the intent,
 * turns each entry into a JSON object with path, status name, progress and available, and writes
 * the whole object as UTF-8 to the named private file. The reply starts as SAVED and becomes ERROR
 * only if opening, building or writing throws. These are the keys AudioCacheLoader reads back.
 */
package com.mivorio.dev526925.app499622;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Writes the AudioCacheMap it is given to a file in the app's private files, as JSON with one
 * object per URI, and answers SAVED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String fileName = intent.getStringExtra("com.mivorio.dev526925.app499622.extra.FILENAME");
		AudioCacheMap cacheMap = intent.getParcelableExtra("com.mivorio.dev526925.app499622.extra.AUDIO_CACHE");
		Intent broadcastIntent = new Intent("com.mivorio.dev526925.app499622.AudioCacheSaver.broadcast.SAVED");
		// MODE_PRIVATE replaces any earlier content of the file rather than appending to it.
		try (FileOutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
			JSONObject json = new JSONObject();
			for (Map.Entry<String, CacheItem> entry : cacheMap.items.entrySet()) {
				CacheItem item = entry.getValue();
				json.put(entry.getKey(), new JSONObject().put("path", item.path).put("status", item.status.name())
						.put("progress", item.progress).put("available", item.available));
			}
			out.write(json.toString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException | JSONException e) {
			e.printStackTrace();
			broadcastIntent.setAction("com.mivorio.dev526925.app499622.AudioCacheSaver.broadcast.ERROR");
		}
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev526925.app499622.extra.FILENAME", fileName);
		sendBroadcast(broadcastIntent);
	}
}
