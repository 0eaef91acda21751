/*
 * Registers a Glide module whose builder hook sets one builder field to the PREFER_ARGB_8888
 * decode format.
 */
package com.zenvolor.lagu.dangdut.nella.kharisma;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {

	@Override
  public final void a(GlideBuilder builder) {
	  // Decode bitmaps as ARGB_8888 where possible
	  builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
  }
}
