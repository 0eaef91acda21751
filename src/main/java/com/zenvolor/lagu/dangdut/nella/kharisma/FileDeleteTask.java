/*
 * Deletes the file at the first path given to execute, on the AsyncTask worker, and passes
 * File.delete's result to the callback on the main thread. The result is false when the file was
 * missing or couldn't be removed.
 */
package com.zenvolor.lagu.dangdut.nella.kharisma;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread, then tells its callback on the main thread whether it went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface DeleteCallback {
		void onDeleteFinished(boolean success);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean success) {
		callback.onDeleteFinished(success);
	}
}
