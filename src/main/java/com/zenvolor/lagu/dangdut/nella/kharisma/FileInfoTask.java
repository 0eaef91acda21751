/*
 * Opens a MediaMetadataRetriever on a file path on the AsyncTask worker, builds a TrackInfo from
 * it, and hands the result to the callback on the main thread. A RuntimeException from reading,
 * such as a bad path or an unreadable file, yields null.
 */
package com.zenvolor.lagu.dangdut.nella.kharisma;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track file, given by its path: execute(path). Reports them to its callback,
 * or null when the file can't be read.
 */
public class FileInfoTask extends MetadataTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    public FileInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... paths) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(paths[0]);
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // release runs whether reading worked or not. An IOException from it is ignored,
                // since the result is already decided.
                retriever.release();
            } catch (IOException e) {
                // released all the same
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
