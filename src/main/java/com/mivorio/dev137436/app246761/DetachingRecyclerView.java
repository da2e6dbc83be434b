/*
 * RecyclerView that swaps its adapter for null each time it is detached from a window; otherwise
 * it behaves like the base class through three pass-through constructors.
 */
package com.mivorio.dev137436.app246761;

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
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true removes and recycles the views already laid out, so after re-attaching the
        // list stays empty until an adapter is set again.
        swapAdapter(null, true);
    }
}
