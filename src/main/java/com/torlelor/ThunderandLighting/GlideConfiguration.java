package com.torlelor.ThunderandLighting;

import com.bumptech.glide.GlideBuilder;

/**
 * Prefers ARGB_8888 decoding: four bytes per pixel with full alpha.
 */
public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
    @Override
    public final void a(GlideBuilder builder) {
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
