// Stand-in for the obfuscated Glide module interface (com.bumptech.glide.d.a_2) that the
// app's GlideConfiguration implements; the image library calls a() with its builder.
package com.bumptech.glide;

public class d {
    public interface a_2 {
        void a(GlideBuilder builder);
    }
}
