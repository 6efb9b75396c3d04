/*
 * Built with the URI and the path captured when the delete was requested; onDeleted runs once with
 * the task's result, on the main thread, and calls back into the service.
 */
package com.mivorio.dev526925.app499622;

/**
 * Applies the outcome of a FileDeleteTask to AudioCacheService: a deleted file leaves its entry
 * unavailable with status READY, and a file that could not be deleted is reported as an error.
 */
public class DeleteCallback {
	private final AudioCacheService service;
	private final String fromUri;
	private final String path;

	public DeleteCallback(AudioCacheService service, String fromUri, String path) {
		this.service = service;
		this.fromUri = fromUri;
		this.path = path;
	}

	void onDeleted(boolean deleted) {
		if (deleted) {
			service.setAvailable(fromUri, false);
			service.setStatus(fromUri, CacheStatus.READY);
			service.broadcastDeleted(fromUri, path);
		} else {
			// The entry is left as it was, still available.
			service.broadcastErrorMessage(path, "Could not delete " + path);
		}
	}
}
