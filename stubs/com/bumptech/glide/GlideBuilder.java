// Stand-in for Glide's GlideBuilder: holds the decode format (shrunk field g) that modules set.
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class GlideBuilder {
    /** The default decode format for bitmaps. */
    public DecodeFormat g = DecodeFormat.PREFER_RGB_565;
}
