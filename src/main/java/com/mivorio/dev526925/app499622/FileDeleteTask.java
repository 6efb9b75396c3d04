/*
 * Made with the DeleteCallback that receives the result and executed with the file's path as the
 * first argument; any further paths are ignored.
 */
package com.mivorio.dev526925.app499622;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one cached file off the main thread and hands the outcome to its DeleteCallback on the
 * main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// File.delete also returns false for a missing file or a non-empty directory.
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		callback.onDeleted(deleted);
	}
}
