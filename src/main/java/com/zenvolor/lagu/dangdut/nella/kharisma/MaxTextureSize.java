/*
 * Plain static fields, so every reader sees whatever value was last written.
 */
package com.zenvolor.lagu.dangdut.nella.kharisma;

/**
 * The largest bitmap size that the hardware canvas can draw, as MaxTextureSizeLinearLayout read it.
 * 0 until it has been read.
 */
public class MaxTextureSize {
    public static int width;
    public static int height;
}
