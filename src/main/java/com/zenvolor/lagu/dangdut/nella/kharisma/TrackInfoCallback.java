/*
 * Single-method listener through which a tag lookup hands back its result.
 */
package com.zenvolor.lagu.dangdut.nella.kharisma;

/**
 * Receives the tags that FileInfoTask or AssetInfoLoader read; null when the track could not be
 * read.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
