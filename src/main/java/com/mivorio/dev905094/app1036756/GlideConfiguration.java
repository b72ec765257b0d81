package com.mivorio.dev905094.app1036756;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(GlideBuilder builder) {
        // PREFER_ARGB_8888 uses four bytes per pixel, keeping alpha and full colour depth.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
