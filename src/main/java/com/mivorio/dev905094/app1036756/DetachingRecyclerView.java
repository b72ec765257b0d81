/*
 * Releases the list's adapter whenever the view is detached from its window, so a detached list
 * keeps no adapter attached.
 */
package com.mivorio.dev905094.app1036756;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(final Context context) {
        super(context);
    }

    public DetachingRecyclerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing null with true removes and recycles the current child views, so if the view is
        // attached again it shows nothing until an adapter is set again.
        swapAdapter(null, true);
    }
}
