// Stand-in for Glide's GlideModule: a module that changes the builder (shrunk method a).
package com.bumptech.glide.module;

import com.bumptech.glide.GlideBuilder;

public interface GlideModule {
    void a(GlideBuilder builder);
}
