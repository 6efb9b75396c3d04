/*
 * Keeps an in-memory audio cache map inside an Android service, forwards every store call to it,
 * and coordinates download, delete, save and load work by starting helper services and listening
 * for their broadcasts. Download progress comes back through FileDownloaderReceiver, which updates
 * the item's status and rebroadcasts it under this service's own actions. Switching caches is done
 * in sequence: selectCache saves the current cache and records the new name in queuedFileName, and
 * the saver receiver loads that name once the save ends. The saving and loading name fields drop
 * duplicate requests and let receivers ignore replies meant for other files.
 */
package com.mivorio.dev526925.app499622;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCacheStore {
	/**
	 * Package-private so the receivers can reach it; the loader receiver replaces it with the map
	 * from a LOADED broadcast, and onDestroy sets it to null, which is why every delegating method
	 * checks for null first.
	 */
	AudioCacheStore cacheMap = new AudioCacheMap();
	private final Handler handler = new Handler();
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Set by loadCache and saveCache and reset by the receivers or by onCreate and onDestroy; the
	 * names are compared to drop a repeated request and to ignore replies for a different file.
	 */
	boolean isLoading;
	boolean isSaving;
	String loadingFileName;
	String savingFileName;
	CacheListener listener;
	/**
	 * Empty until the loader receiver reports a LOADED file; while it is empty, selectCache loads
	 * the new cache directly instead of saving the current one first.
	 */
	String loadedFileName = "";
	/**
	 * Name of the cache to load after the current save ends, whether it succeeds, fails or is
	 * cancelled; empty means nothing is waiting.
	 */
	String queuedFileName = "";

	/**
	 * On TIRAMISU and later the receiver is registered as not exported, so broadcasts sent by
	 * other apps are not delivered to it; older versions lack that overload and use the plain
	 * call.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	/**
	 * Sends the whole map to AudioCacheSaver as a parcelable extra, so the cast needs cacheMap to
	 * be an AudioCacheMap, which is the type onCreate creates and the loader receiver installs. A
	 * null or empty name or a null map is ignored, and a request for the name already being saved
	 * is dropped until the saver receiver clears savingFileName.
	 */
	private void saveCache(String fileName) {
		if (fileName == null || fileName.length() <= 0 || cacheMap == null) {
			return;
		}
		if (fileName.equals(savingFileName)) {
			return;
		}
		Intent intent = new Intent(this, AudioCacheSaver.class);
		intent.putExtra("com.mivorio.dev526925.app499622.extra.AUDIO_CACHE", (AudioCacheMap)cacheMap);
		intent.putExtra("com.mivorio.dev526925.app499622.extra.FILENAME", fileName);
		// Recorded before the saver starts so that its reply can be matched against
		// savingFileName.
		isSaving = true;
		savingFileName = fileName;
		startService(intent);		
	}

	/**
	 * This and the other store overrides delegate to cacheMap and, when it is null after
	 * onDestroy, return a neutral value (an empty item, "", false or NONE) or do nothing.
	 */
	@Override
	public final CacheItem getItem(String fromUri) {
		if (cacheMap != null) {
			return cacheMap.getItem(fromUri);
		}
		return CacheItem.empty();
	}

	@Override
	public final String getCacheDirectory() {
		if (cacheMap != null) {
			return cacheMap.getCacheDirectory();
		}
		return "";
	}

	@Override
	public final void setListener(CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public final void setProgress(String fromUri, int progress) {
		if (cacheMap != null) {
			cacheMap.setProgress(fromUri, progress);
		}
	}

	@Override
	public final void setItemInfo(String fromUri, int progress, CacheStatus status) {
		if (cacheMap != null) {
			cacheMap.setItemInfo(fromUri, progress, status);
		}
	}

	@Override
	public final void setStatus(String fromUri, CacheStatus status) {
		if (cacheMap != null) {
			cacheMap.setStatus(fromUri, status);
		}
	}

	@Override
	public final void setPath(String fromUri, String path) {
		if (cacheMap != null) {
			cacheMap.setPath(fromUri, path);
		}
	}

	/**
	 * Rebroadcasts a finished download under this service's action, passing on the autoplay flag
	 * from the original download request.
	 */
	final void broadcastDownloaded(String fromUri, String toPath, boolean autoPlay) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev526925.app499622.AudioCache.broadcast.DOWNLOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev526925.app499622.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.mivorio.dev526925.app499622.extra.TO_PATH", toPath);
		broadcastIntent.putExtra("com.mivorio.dev526925.app499622.extra.AUTOPLAY", autoPlay);
		sendBroadcast(broadcastIntent);
	}

	@Override
	public final void setAvailable(String fromUri, boolean isAvailable) {
		if (cacheMap != null) {
			cacheMap.setAvailable(fromUri, isAvailable);
		}
	}

	/**
	 * Returns true when the file is already cached or a download was started, and false for a null
	 * map, an empty URI or no network. Example: startDownload("u", false, true) for a cached item
	 * whose file exists marks it READY, broadcasts ALREADY_IN_CACHE with autoplay true and returns
	 * true without checking the network. If the cached file is gone, it falls through to a new
	 * download.
	 */
	public final boolean startDownload(String fromUri, boolean overwrite, boolean autoPlay) {
		if (cacheMap == null) {
			return false;
		}
		if ((fromUri == null) || (fromUri.length() <= 0)) {
			return false;
		}
		if (!overwrite && cacheMap.isCached(fromUri)) {
			String path = cacheMap.getFilePath(fromUri);
			if (new File(path).exists()) {
				cacheMap.setStatus(fromUri, CacheStatus.READY);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.mivorio.dev526925.app499622.AudioCache.broadcast.ALREADY_IN_CACHE");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.mivorio.dev526925.app499622.extra.FROM_URI", fromUri);
				broadcastIntent.putExtra("com.mivorio.dev526925.app499622.extra.TO_PATH", path);
				broadcastIntent.putExtra("com.mivorio.dev526925.app499622.extra.AUTOPLAY", autoPlay);
				sendBroadcast(broadcastIntent);
				return true;
			}
		}
		if (!NetworkUtils.isNetworkAvailable()) {
			return false;
		}
		// QUEUED is set before the downloader starts; DOWNLOADING only arrives later through
		// FileDownloaderReceiver, and cancelDownload ignores items still in QUEUED.
		cacheMap.setStatus(fromUri, CacheStatus.QUEUED);
		// Creates the cache directory if needed; the result of mkdirs is not checked, and an
		// existing directory is fine.
		new File(cacheMap.getCacheDirectory()).mkdirs();
		// The generated path is stored in the map and then read back for TO_PATH, so the
		// downloader writes to the place the map points to.
		String toPath = cacheMap.generateFilePath(fromUri);
		cacheMap.setPath(fromUri, toPath);
		Intent i = new Intent(this, FileDownloader.class);
		i.putExtra("com.mivorio.dev526925.app499622.extra.FROM_URI", fromUri);
		i.putExtra("com.mivorio.dev526925.app499622.extra.TO_PATH", cacheMap.getFilePath(fromUri));
		i.putExtra("com.mivorio.dev526925.app499622.extra.ACCEPT_HEADER", "audio/*");
		i.putExtra("com.mivorio.dev526925.app499622.extra.AUTOPLAY", autoPlay);
		i.putExtra("com.mivorio.dev526925.app499622.extra.OVERWRITE", false);
		ArrayList<String> unacceptableTypes = new ArrayList<String>();
		unacceptableTypes.add("text/html");
		i.putStringArrayListExtra("com.mivorio.dev526925.app499622.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
		startService(i);
		return true;
	}

	/**
	 * Sends ERROR with an empty FILE and no message. broadcastErrorFile sends a file only and
	 * broadcastErrorMessage sends both, all under the same action, so listeners tell them apart by
	 * their extras.
	 */
	final void broadcastError() {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev526925.app499622.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev526925.app499622.extra.FILE", "");
		sendBroadcast(broadcastIntent);
	}

	/**
	 * The status is sent as its enum name, so a receiver can turn it back with
	 * CacheStatus.valueOf.
	 */
	final void broadcastStatusChange(String fileName, CacheStatus status) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev526925.app499622.AudioCache.broadcast.STATUS_CHANGE");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev526925.app499622.extra.STATUS", status.name());
		broadcastIntent.putExtra("com.mivorio.dev526925.app499622.extra.FILE", fileName);
		sendBroadcast(broadcastIntent);
	}

	final void broadcastDownloading(String fromUri, String toPath) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev526925.app499622.AudioCache.broadcast.DOWNLOADING");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev526925.app499622.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.mivorio.dev526925.app499622.extra.TO_PATH", toPath);
		sendBroadcast(broadcastIntent);
	}

	@Override
	public final boolean contains(String fromUri) {
		if (cacheMap != null) {
			return cacheMap.contains(fromUri);
		}
		return false;
	}
	
	final void broadcastDeleted(String fromUri, String toPath) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev526925.app499622.AudioCache.broadcast.DELETED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev526925.app499622.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.mivorio.dev526925.app499622.extra.TO_PATH", toPath);
		sendBroadcast(broadcastIntent);
	}

	@Override
	public final boolean isCached(String fromUri) {
		if (cacheMap != null) {
			return cacheMap.isCached(fromUri);
		}
		return false;
	}

	@Override
	public final CacheStatus getStatus(String fromUri) {
		if (cacheMap != null) {
			return cacheMap.getStatus(fromUri);
		}
		return CacheStatus.NONE;
	}

	final void broadcastErrorMessage(String file, String errorMessage) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev526925.app499622.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev526925.app499622.extra.ERROR_MESSAGE", errorMessage);
		broadcastIntent.putExtra("com.mivorio.dev526925.app499622.extra.FILE", file);
		sendBroadcast(broadcastIntent);
	}

	@Override
	public final String getFilePath(String fromUri) {
		if (cacheMap != null) {
			return cacheMap.getFilePath(fromUri);
		}
		return "";
	}

	@Override
	public final String getFileName(String fromUri) {
		if (cacheMap != null) {
			return cacheMap.getFileName(fromUri);
		}
		return "";
	}

	@Override
	public final String generateFilePath(String fromUri) {
		if (cacheMap != null) {
			return cacheMap.generateFilePath(fromUri);
		}
		return "";
	}

	/**
	 * Starts AudioCacheLoader with only the file name; the loaded map comes back in the LOADED
	 * broadcast. A repeat request for the name already loading is dropped. The queued name is
	 * cleared when it is the one being loaded, so the saver receiver does not load it a second
	 * time.
	 */
	final void loadCache(String fileName) {
		if (fileName == null || fileName.length() <= 0 || cacheMap == null) {
			return;
		}
		if (fileName.equals(loadingFileName)) {
			return;
		}
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.mivorio.dev526925.app499622.extra.FILENAME", fileName);
		isLoading = true;
		loadingFileName = fileName;
		startService(intent);
		if ( fileName.equals(queuedFileName) ) {
			queuedFileName = "";
		}
	}
	
	/**
	 * Example: with "a.dat" loaded, selectCache("b.dat") queues b and saves a, and the SAVED reply
	 * for a then calls loadCache("b.dat"). Selecting "a.dat" again only clears any queued name.
	 * With nothing loaded yet, the cache is loaded at once without a save.
	 */
	public final void selectCache(String fileName) {
		if (fileName == null || fileName.length() <= 0) {
			return;
		}
		if (loadedFileName == null || loadedFileName.length() == 0) {
			loadCache(fileName);
		} else if (!fileName.equals(loadedFileName) ) {
			// save the current cache first; the queued one is loaded once saving finishes
			queuedFileName = fileName;
			saveCache(loadedFileName);
		} else {
			queuedFileName = "";
		}
	}

	/**
	 * Only an item in DOWNLOADING gets a CANCEL action sent to FileDownloader; its status becomes
	 * CANCELLED only when the downloader broadcasts CANCELLED back. Items in any other status are
	 * left unchanged.
	 */
	public final void cancelDownload(String fromUri) {
		if ((cacheMap == null) || (fromUri == null) || (fromUri.length() <= 0)) {
			return;
		}
		CacheStatus status = cacheMap.getStatus(fromUri);
		if (status == CacheStatus.QUEUED) {
			// queued downloads are left alone
		} else if (status == CacheStatus.DOWNLOADING) {
			Intent intent = new Intent("com.mivorio.dev526925.app499622.FileDownloader.action.CANCEL", null,
					getApplicationContext(), FileDownloader.class);
			intent.putExtra("com.mivorio.dev526925.app499622.extra.FROM_URI", fromUri);
			startService(intent);
		}
	}

	/**
	 * Returns false with no map, an empty URI, no network or an uncached item, and true otherwise.
	 * A cached item with an empty path returns true with no change. An existing file is deleted in
	 * the background by FileDeleteTask, which gets a DeleteCallback holding this service, the URI
	 * and the path. If the file is already missing, the item is marked unavailable and READY at
	 * once.
	 */
	public final boolean deleteItem(String fromUri) {
		if ((cacheMap == null) || (fromUri == null) || (fromUri.length() <= 0) || !NetworkUtils.isNetworkAvailable() ) {
			return false;
		}
		if (!cacheMap.isCached(fromUri)) {
			return false;
		}
		String filePath = cacheMap.getFilePath(fromUri);
		if ((filePath == null) || (filePath.length() <= 0)) {
			return true;
		}
		if (new File(filePath).exists()) {
			FileDeleteTask fileDeleteTask = new FileDeleteTask(new DeleteCallback(this, fromUri, filePath));
			fileDeleteTask.execute(filePath);
			return true;
		}
		cacheMap.setAvailable(fromUri, false);
		cacheMap.setStatus(fromUri, CacheStatus.READY);
		return true;
	}

	final void broadcastSaved(String fileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev526925.app499622.AudioCache.broadcast.SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev526925.app499622.extra.FILENAME", fileName);
		sendBroadcast(broadcastIntent);
	}

	final void broadcastLoaded(String fileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev526925.app499622.AudioCache.broadcast.LOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev526925.app499622.extra.FILENAME", fileName);
		sendBroadcast(broadcastIntent);
	}

	final void broadcastCancelled(String fileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev526925.app499622.AudioCache.broadcast.CANCELLED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev526925.app499622.extra.FILENAME", fileName);
		sendBroadcast(broadcastIntent);
	}

	final void broadcastErrorFile(String fileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev526925.app499622.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev526925.app499622.extra.FILE", fileName);
		sendBroadcast(broadcastIntent);
	}

    /**
     * Actions handled by onStartCommand; a start intent must carry one of these to do any work.
     */
    static final String ACTION_SET_ITEM = "com.mivorio.dev526925.app499622.AudioCache.action.SET_ITEM";
    static final String ACTION_SAVE_CACHE = "com.mivorio.dev526925.app499622.AudioCache.action.SAVE_CACHE";
    static final String ACTION_LOAD_CACHE = "com.mivorio.dev526925.app499622.AudioCache.action.LOAD_CACHE";
    static final String ACTION_STARTUP = "com.mivorio.dev526925.app499622.AudioCache.action.START";
    static final String ACTION_DOWNLOAD = "com.mivorio.dev526925.app499622.AudioCache.action.DOWNLOAD";
    static final String ACTION_DELETE = "com.mivorio.dev526925.app499622.AudioCache.action.DELETE";
	
	
	/**
	 * Each bind gets a new ServiceBinder that wraps this service.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder(this);
	}

	/**
	 * Returning true asks the system to call onRebind when clients bind again later.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	/**
	 * The field initializer has already created a map, so a new one is made only when the map is
	 * null or the shared EMPTY instance. Each receiver is registered only while its field is null,
	 * so it cannot be registered twice. The saving and loading state is reset on registration, so
	 * a stale name cannot block a new request.
	 */
	@Override
	public void onCreate() {
		if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
			cacheMap = new AudioCacheMap();
		}
		// Without this listener, changes made to the map would not reach the service.
		cacheMap.setListener(new CacheChangeListener(this));
		if (downloaderReceiver == null) {
			IntentFilter downloaderFilter = new IntentFilter("com.mivorio.dev526925.app499622.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.mivorio.dev526925.app499622.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.mivorio.dev526925.app499622.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.mivorio.dev526925.app499622.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver(this);
			if (downloaderReceiver != null) {
				registerAppReceiver(downloaderReceiver, downloaderFilter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter saverFilter = new IntentFilter("com.mivorio.dev526925.app499622.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.mivorio.dev526925.app499622.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.mivorio.dev526925.app499622.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver(this);
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, saverFilter);
				isSaving = false;
				savingFileName = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter loaderFilter = new IntentFilter("com.mivorio.dev526925.app499622.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.mivorio.dev526925.app499622.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.mivorio.dev526925.app499622.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver(this);
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, loaderFilter);
				isLoading = false;
				loadingFileName = "";
			}
		}
	}

	/**
	 * Dispatches on the intent's action, and actions it does not know are ignored. STARTUP and
	 * SET_ITEM do nothing here.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals(ACTION_STARTUP)) {
			// nothing to do on startup
		} else if (action.equals(ACTION_SET_ITEM)) {
			// not handled
		} else if (action.equals(ACTION_SAVE_CACHE)) {
			// SAVE and LOAD both fall back to the same default file name, so intents without a
			// FILENAME write and read one shared file.
			String filename = intent.getStringExtra("com.mivorio.dev526925.app499622.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				filename = "com.mivorio.dev526925.app499622_cache.dat";
			}
			saveCache(filename);
		} else if (action.equals(ACTION_LOAD_CACHE)) {
			String filename = intent.getStringExtra("com.mivorio.dev526925.app499622.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				filename = "com.mivorio.dev526925.app499622_cache.dat";
			}
			loadCache(filename);
		} else if (action.equals(ACTION_DOWNLOAD)) {
			startDownload(
					intent.getStringExtra("com.mivorio.dev526925.app499622.extra.FROM_URI"),
					intent.getBooleanExtra("com.mivorio.dev526925.app499622.extra.OVERWRITE", false),
					intent.getBooleanExtra("com.mivorio.dev526925.app499622.extra.AUTOPLAY", false));
		} else if (action.equals(ACTION_DELETE)) {
			deleteItem(intent.getStringExtra("com.mivorio.dev526925.app499622.extra.FROM_URI"));
		}
		// The system does not restart the service after killing it until it is started again.
		return START_NOT_STICKY;
	}

	/**
	 * Unregisters the receivers and clears the in-flight names before the final save. Clearing
	 * savingFileName stops saveCache from treating that save as a duplicate of a pending one. The
	 * final save still starts AudioCacheSaver, but its reply can no longer reach this instance.
	 * With nothing ever loaded, loadedFileName is empty and no save happens.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			isSaving = false;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			isLoading = false;
			loadingFileName = "";
		}
		saveCache(loadedFileName);
		// Detaches the listener and drops the map, so any later store call returns its neutral
		// default.
		if (cacheMap != null) {
			cacheMap.setListener(null);
		}
		cacheMap = null;
	}

	/**
	 * Turns FileDownloader broadcasts into map status changes and service broadcasts. URIs that
	 * are empty or no longer in the map are ignored, which covers replies for items dropped when a
	 * different cache was loaded.
	 */
	public static class FileDownloaderReceiver extends BroadcastReceiver {
		final AudioCacheService service;
		public FileDownloaderReceiver(AudioCacheService service) {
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
					// The item is marked available before its status changes, so anything reacting
					// to the DOWNLOADED status finds it already available.
					service.cacheMap.setAvailable(fileUri, true);
					service.cacheMap.setStatus(fileUri, CacheStatus.DOWNLOADED);
					boolean autoplay = intent.getBooleanExtra("com.mivorio.dev526925.app499622.extra.AUTOPLAY", false);
					service.broadcastDownloaded(fileUri, toPath, autoplay);
				}
			} else if ("com.mivorio.dev526925.app499622.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fileUri = intent.getStringExtra("com.mivorio.dev526925.app499622.extra.FROM_URI");
				if ( (fileUri != null) && (fileUri.length() > 0) && service.cacheMap.contains(fileUri)) {
					service.cacheMap.setStatus(fileUri, CacheStatus.CANCELLED);
				}
			} else if ("com.mivorio.dev526925.app499622.FileDownloader.broadcast.ERROR".equals(action)) {
				String fileUri = intent.getStringExtra("com.mivorio.dev526925.app499622.extra.FROM_URI");
				if ( (fileUri != null) && (fileUri.length() > 0) && service.cacheMap.contains(fileUri)) {
					service.cacheMap.setStatus(fileUri, CacheStatus.ERROR);
					// The ERROR_MESSAGE extra is passed on as the FILE extra of
					// broadcastErrorFile; without it, the plain broadcastError is sent instead.
					String errorFile = intent.getStringExtra("com.mivorio.dev526925.app499622.extra.ERROR_MESSAGE");
					if(errorFile != null && errorFile.length() > 0)
						service.broadcastErrorFile(errorFile);
					else
						service.broadcastError();
				}
			}
		}
	}

	/**
	 * Ignores replies whose file name differs from savingFileName. SAVED, CANCELLED and ERROR each
	 * clear the saving state and then load any queued cache, so a save that fails or is cancelled
	 * still finishes the switch selectCache asked for.
	 */
	public static class AudioCacheSaverReceiver extends BroadcastReceiver {
		final AudioCacheService service;
		public AudioCacheSaverReceiver(AudioCacheService service) {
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
			        if ( (service.queuedFileName != null) && (service.queuedFileName.length() > 0) ) {
			        	// loadCache already clears the queued name when it matches; clearing it
			        	// here as well covers the case where loadCache returns early.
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

	/**
	 * Applies loader results only for the name in loadingFileName. CANCELLED and ERROR keep the
	 * previous map and loadedFileName, and only clear the loading state.
	 */
	public static class AudioCacheLoaderReceiver extends BroadcastReceiver {
		final AudioCacheService service;
		public AudioCacheLoaderReceiver(AudioCacheService service) {
			this.service = service;
		}
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev526925.app499622.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivorio.dev526925.app499622.extra.FILENAME");
				if ( (fileName != null) && fileName.equals(service.loadingFileName)) {
			        service.loadedFileName = fileName;
			        // The whole map is replaced by the one sent in the broadcast, so any item
			        // changes made to the old map since the load began are not carried over.
			        service.cacheMap = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev526925.app499622.extra.AUDIO_CACHE");
			        if (fileName.equals(service.queuedFileName)) {
			        	service.queuedFileName = "";
			        }
			        // The new map needs its own listener, or its changes would not reach the
			        // service.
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
}
