package com.mivorio.dev546104.app962101;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public void a(GlideBuilder builder) {
        // PREFER_ARGB_8888 uses four bytes per pixel, twice RGB_565.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }

}
