/*
 * RecyclerView that drops its adapter whenever it is removed from a window, so no adapter stays
 * attached after detachment.
 */
package com.mivorio.dev728034.app872487;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
	public DetachingRecyclerView(Context context) {
		super(context);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Passing true also recycles the existing item views as the adapter is removed.
		swapAdapter(null, true);
	}
}
