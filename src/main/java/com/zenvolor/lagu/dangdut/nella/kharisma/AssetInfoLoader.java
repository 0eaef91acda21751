/*
 * Reads a bundled audio track's tags off the main thread. A MediaMetadataRetriever is pointed at
 * the asset's descriptor range and wrapped in a TrackInfo. The callback then receives that result,
 * or null, on the main thread in onPostExecute.
 */
package com.zenvolor.lagu.dangdut.nella.kharisma;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track, given by its opened file descriptor: execute(descriptor).
 * Reports them to its callback, or null when the asset can't be read.
 */
public class AssetInfoLoader extends MetadataTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    public AssetInfoLoader(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... assets) {
        // Only the first descriptor is read; any further arguments are ignored.
        AssetFileDescriptor asset = assets[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length are needed because an asset descriptor can cover a slice of a
            // larger file.
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Runs on success and failure alike, so the retriever and the asset descriptor are
            // always released.
            try {
                retriever.release();
                asset.close();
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
