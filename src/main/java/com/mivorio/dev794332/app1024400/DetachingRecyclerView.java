/*
 * A RecyclerView that calls swapAdapter(null, true) whenever it is detached from its window, so it
 * stops referencing its adapter and the item views that adapter bound.
 */
package com.mivorio.dev794332.app1024400;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Passing true asks RecyclerView to remove and recycle the existing item views as the adapter
     * is dropped.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        swapAdapter(null, true); // dereference the adapter
    }
}
