/*
 * A plain two-constant enum with no fields or behaviour of its own.
 */
package com.zenvolor.lagu.dangdut.nella.kharisma;

/**
 * How a track is played by default: streamed, or downloaded to the cache first.
 */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
