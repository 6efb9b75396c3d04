/*
 * Keeps one CacheItem per source URI in insertion order. Reads of unknown URIs get a fresh empty
 * item that is never stored, so only the setters add entries. Status changes go to at most one
 * listener, and only when the status really changes. writeToParcel and CREATOR must handle fields
 * in the same order.
 */
package com.mivorio.dev526925.app499622;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache's entries by source URI. The setters create the entry of an unknown URI. It
 * travels to AudioCacheSaver and back from AudioCacheLoader as a Parcelable; the listener stays
 * behind.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {
	/** Stands for no map at all; AudioCacheService makes a new map in its place. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * Package-visible so AudioCacheSaver can walk the entries; LinkedHashMap keeps the order in
	 * which URIs were first set, and the parcel follows that order.
	 */
	final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
	private CacheListener listener;

	public AudioCacheMap() {
	}

	/**
	 * Get-or-create used by every setter; a created item starts with an empty path, status NONE,
	 * progress 0 and not available.
	 */
	private CacheItem entry(String fromUri) {
		CacheItem item = items.get(fromUri);
		if (item == null) {
			item = CacheItem.empty();
			items.put(fromUri, item);
		}
		return item;
	}

	@Override
	public CacheItem getItem(String fromUri) {
		CacheItem item = items.get(fromUri);
		// The empty item returned here is not put in the map, so changing it changes nothing and
		// contains stays false.
		return item != null ? item : CacheItem.empty();
	}

	/**
	 * java.io.tmpdir is the app's cache directory on Android.
	 */
	@Override
	public String getCacheDirectory() {
		return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
	}

	@Override
	public void setListener(CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public void setProgress(String fromUri, int progress) {
		entry(fromUri).progress = progress;
	}

	@Override
	public void setItemInfo(String fromUri, int progress, CacheStatus status) {
		// Progress is set first, so a listener told of the new status already sees the new
		// progress.
		setProgress(fromUri, progress);
		setStatus(fromUri, status);
	}

	/**
	 * Only a status that differs from the current one is told to the listener.
	 */
	@Override
	public void setStatus(String fromUri, CacheStatus status) {
		CacheItem item = entry(fromUri);
		if (item.status != status) {
			item.status = status;
			if (listener != null) {
				listener.onStatusChange(fromUri, status);
			}
		}
	}

	@Override
	public void setPath(String fromUri, String path) {
		entry(fromUri).path = path;
	}

	@Override
	public void setAvailable(String fromUri, boolean isAvailable) {
		entry(fromUri).available = isAvailable;
	}

	@Override
	public boolean contains(String fromUri) {
		return items.containsKey(fromUri);
	}

	@Override
	public boolean isCached(String fromUri) {
		return getItem(fromUri).available;
	}

	@Override
	public CacheStatus getStatus(String fromUri) {
		return getItem(fromUri).status;
	}

	@Override
	public String getFilePath(String fromUri) {
		return getItem(fromUri).path;
	}

	@Override
	public String getFileName(String fromUri) {
		// For a URI the map does not hold, the path is empty and so is the returned name.
		return new File(getFilePath(fromUri)).getName();
	}

	/**
	 * The same URI always gives the same file name in the cache directory.
	 */
	@Override
	public String generateFilePath(String fromUri) {
		// nameUUIDFromBytes hashes the UTF-8 bytes into a type 3 UUID, so every name has the same
		// length whatever characters the URI holds.
		String name = UUID.nameUUIDFromBytes(fromUri.getBytes(StandardCharsets.UTF_8)).toString();
		return new File(getCacheDirectory(), name).getPath();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The count comes first, then for each entry: key, path, status name, progress, and
		// availability as 1 or 0; CREATOR reads them in exactly this order, and the listener is
		// not written.
		dest.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			dest.writeString(entry.getKey());
			dest.writeString(item.path);
			dest.writeString(item.status.name());
			dest.writeInt(item.progress);
			dest.writeInt(item.available ? 1 : 0);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel source) {
			AudioCacheMap map = new AudioCacheMap();
			// Counts down from the written size; entry creates each item, so the copy has no
			// listener until one is set.
			for (int count = source.readInt(); count > 0; count--) {
				CacheItem item = map.entry(source.readString());
				item.path = source.readString();
				item.status = CacheStatus.valueOf(source.readString());
				item.progress = source.readInt();
				item.available = source.readInt() != 0;
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
