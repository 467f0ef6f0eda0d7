/*
 * A RecyclerView that releases its adapter when it leaves the window, so that adapter and its item
 * views are not kept alive once the list is detached.
 */
package com.mivorio.dev546104.app962101;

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
        // With true, the existing item views are removed and recycled as the adapter is set to
        // null.
        swapAdapter(null, true);
    }
}
