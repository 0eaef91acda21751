// Stand-in for Glide's DecodeFormat: the bitmap formats a decoder may prefer.
package com.bumptech.glide.load;

public enum DecodeFormat {
    PREFER_ARGB_8888,
    PREFER_RGB_565
}
