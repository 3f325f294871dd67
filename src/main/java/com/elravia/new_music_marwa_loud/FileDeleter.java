/*
 * Runs one File.delete off the main thread and passes its result to the listener on the main
 * thread; only paths[0] is used, and a missing file reports false.
 */
package com.elravia.new_music_marwa_loud;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread, then tells its listener whether it did.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

	public interface DeleteListener {
		void onDeleted(boolean success);
	}

	private final DeleteListener listener;

	public FileDeleter(DeleteListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean success) {
		listener.onDeleted(success);
	}
}
