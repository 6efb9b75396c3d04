/*
 * Runs on the IntentService worker thread: opens the named private file, reads all of it, parses
 * it as one JSON object keyed by URI and rebuilds an AudioCacheMap through its setters. The reply
 * starts as ERROR and is switched to LOADED only after every entry has been read, so a failure
 * part way through leaves ERROR with no map attached. The file name is echoed in either reply so a
 * receiver can match the reply to its request.
 */
package com.mivorio.dev526925.app499622;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

/**
 * Reads a cache file that AudioCacheSaver wrote and answers LOADED with the AudioCacheMap as
 * AUDIO_CACHE, or ERROR for a missing or unreadable file; both carry the file name.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String fileName = intent.getStringExtra("com.mivorio.dev526925.app499622.extra.FILENAME");
		Intent broadcastIntent = new Intent("com.mivorio.dev526925.app499622.AudioCacheLoader.broadcast.ERROR");
		try (FileInputStream in = openFileInput(fileName)) {
			// The array is sized from the channel so that readFully takes the whole file at once.
			byte[] data = new byte[(int) in.getChannel().size()];
			new DataInputStream(in).readFully(data);
			JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
			AudioCacheMap cacheMap = new AudioCacheMap();
			for (Iterator<String> uris = json.keys(); uris.hasNext(); ) {
				String uri = uris.next();
				JSONObject item = json.getJSONObject(uri);
				// A status name that is not a CacheStatus constant makes valueOf throw
				// IllegalArgumentException, which the catch turns into ERROR; the new map has no
				// listener, so these setters notify no one.
				cacheMap.setItemInfo(uri, item.getInt("progress"), CacheStatus.valueOf(item.getString("status")));
				cacheMap.setPath(uri, item.getString("path"));
				cacheMap.setAvailable(uri, item.getBoolean("available"));
			}
			broadcastIntent.setAction("com.mivorio.dev526925.app499622.AudioCacheLoader.broadcast.LOADED");
			broadcastIntent.putExtra("com.mivorio.dev526925.app499622.extra.AUDIO_CACHE", cacheMap);
		} catch (IOException | JSONException | IllegalArgumentException e) {
			e.printStackTrace();
		}
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev526925.app499622.extra.FILENAME", fileName);
		sendBroadcast(broadcastIntent);
	}
}
