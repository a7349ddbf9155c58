/*
 * Adds no behaviour to GridLayoutManager: both constructors pass their arguments straight to the
 * matching superclass constructors.
 */
package com.braralin.ui;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;

/**
 * The grid of the VOD screens.
 */
public class VODGridLayoutManager extends GridLayoutManager {

    public VODGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    public VODGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
    }
}
