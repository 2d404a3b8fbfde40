/*
 * Grid layout manager that, when adaptive columns are on, may use more columns than requested so
 * each column's width in the view comes close to the width that column count would give across the
 * whole screen. The requested count is kept apart from the count actually applied, and the applied
 * count is recomputed when the manager is attached to a RecyclerView; if the view has no width
 * yet, a one-shot global layout listener recomputes it after layout.
 */
package com.ralronia.alkahefeslam1;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Weak, so the manager does not keep a detached RecyclerView alive; cleared on detach, when
     * computeSpanCount falls back to the requested count.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    protected int requestedSpanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);

    }

    /**
     * GridLayoutManager's constructor calls this override, so requestedSpanCount is filled from
     * the constructor's spanCount; the field has no initializer to reset it afterwards.
     */
    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Only counts set from outside reach this, so requestedSpanCount keeps the one asked for;
        // the adaptive counts go to super.setSpanCount directly.
        requestedSpanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef =
                new WeakReference<>(recyclerView);
        super.setSpanCount(computeSpanCount(requestedSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView,
                                     RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    /**
     * Removes itself on its first call, so it fires once, then calls super.setSpanCount so
     * requestedSpanCount is not replaced by the adaptive count.
     */
    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(requestedSpanCount));
        }
    }

    /**
     * Returns defaultValue unless attached, laid out and adaptive; defaultValue is also a divisor,
     * so it must be at least 1. Example: screen width 1080 and default 3 give a desired width of
     * 360 columns; in a view 1500 wide, 3 columns give 500 (delta 140), 4 give 375 (delta 15), 5
     * give 300 (delta 60, above the previous 15), so the loop stops and 4 is returned.
     */
    protected final int computeSpanCount(final int defaultValue) {
        final RecyclerView recyclerView = recyclerViewRef.get();
        if (null == recyclerView) {
            return defaultValue;
        }
        // Width 0 means no layout yet; the listener recomputes after layout and this call returns
        // the default for now.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().
                    addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));
        } else {
            Context context = recyclerView.getContext();
            if (DisplayUtils.useAdaptiveColumns(context)) {
                final int viewWidth = recyclerView.getWidth();
                final int desiredColumnWidth =
                        DisplayUtils.getScreenWidth(context)
                                / defaultValue;
                int numColumns = defaultValue;
                int customNumColumns;

                int totalDelta = Integer.MAX_VALUE;
                int previousDelta = Integer.MAX_VALUE;
                // Try column counts from defaultValue upwards, stopping once the fit gets worse.
                boolean returnAsWellTuned = false;
                int maxSpanCountIncrements = 9;
                for (int roomToGrow = 0;
                     !returnAsWellTuned && roomToGrow < maxSpanCountIncrements; roomToGrow++) {
                    customNumColumns = defaultValue + roomToGrow;
                    int designWidth =
                            (viewWidth / customNumColumns);
                    int thisTotalDelta =
                            Math.abs(designWidth -
                                    desiredColumnWidth);
                    if (thisTotalDelta < totalDelta) {
                        totalDelta = thisTotalDelta;
                        numColumns = customNumColumns;
                    } else if (thisTotalDelta > previousDelta) {
                        returnAsWellTuned = true;
                    }
                    previousDelta = thisTotalDelta;
                }
                return numColumns;
            }
            return defaultValue;
        }
        return defaultValue;
    }

}
