/*
 * Detaches the adapter when the view leaves the window, so the adapter and this view stop
 * referring to each other.
 */
package com.mivorio.dev603083.app975210;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * Detaches its adapter when the view is detached from the window.
 */
public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing null with true unhooks the current adapter and removes and recycles its item
        // views; it runs after super so normal detach handling has finished first.
        swapAdapter(null, true);
    }
}
