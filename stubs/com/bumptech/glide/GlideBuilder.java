// Stand-in for Glide's builder as the app's Glide build names it: field g is the decode format.
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class GlideBuilder {
    public DecodeFormat g;
}
