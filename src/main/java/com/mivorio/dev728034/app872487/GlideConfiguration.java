/*
 * Glide module that sets the preferred bitmap decode format to ARGB_8888, favouring image quality
 * over memory, and registers no extra components.
 */
package com.mivorio.dev728034.app872487;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
	@Override
	public final void applyOptions(Context context, GlideBuilder defaultOptions) {
		defaultOptions.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
	}

	@Override
	public void registerComponents(Context context, Glide glide) {
	}
}
