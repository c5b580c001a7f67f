package com.mivorio.dev728034.app872487;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
	@Override
	public final void a(f_2 defaultOptions) {
		// Sets Glide's default decoding to ARGB_8888, four bytes per pixel with alpha.
		defaultOptions.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
