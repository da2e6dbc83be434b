package com.mivorio.dev137436.app246761;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;

public class GlideConfiguration implements a {
	@Override
	public final void a(GlideBuilder builder) {
		// Images decode as full 32-bit ARGB rather than a lower-quality format.
		builder.decodeFormat = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
	}
}
