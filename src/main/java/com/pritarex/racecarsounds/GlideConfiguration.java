package com.pritarex.racecarsounds;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {
  @Override
  public final void a(f_2 builder) {
    // Apply options to the builder here.
    builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
  }
}
