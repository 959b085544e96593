package com.mivorio.dev794332.app1024400;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 f) {
        // PREFER_ARGB_8888 favours full 32-bit pixels, at 4 bytes each.
        f.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
