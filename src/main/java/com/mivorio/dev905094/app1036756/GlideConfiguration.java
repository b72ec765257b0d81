/*
 * A Glide module whose only setting asks Glide to prefer 32-bit ARGB_8888 bitmaps when decoding
 * images. It registers no components, so Glide keeps its default ones.
 */
package com.mivorio.dev905094.app1036756;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
