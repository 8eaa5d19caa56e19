/*
 * Adjusts a grid's column count when DisplayUtils allows it, picking the count whose column width
 * best matches a reference width divided by the requested count. The adjustment runs when the
 * manager is attached to a RecyclerView. If the view has no width yet, a one-time global-layout
 * listener repeats it after layout. The requested count is kept in spanCount, so each adjustment
 * starts from the request and not from the previous result.
 */
package com.RaldaRa.FaresKaram;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    protected int spanCount;
    /**
     * Weak, so the manager does not keep the view alive; it is cleared on detach.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(Context context,
                                    int spanCount) {
        super(context, spanCount);
    }

    /**
     * Tries up to nine counts from currentSpanCount upward, never fewer, and returns the one whose
     * column width is closest to the target.
     */
    protected final int computeSpanCount(int currentSpanCount) {
        final RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return currentSpanCount;
        }

        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ColumnSpanListener(recyclerView));
            return currentSpanCount;
        }

        final Context context = recyclerView.getContext();
        if (DisplayUtils.shouldAdjustColumns(context) == true) {
            // Pick the column count whose column width comes closest to the reference column width.
            final int recyclerViewWidth = recyclerView.getWidth();
            // Example: reference width 1200 and request 2 give a target of 600. On a 2400-pixel
            // view, 2 columns are 1200 wide (off by 600), 3 are 800 (200), 4 are 600 (0) and 5 are
            // 480 (120). The deviation has grown, so the loop stops and returns 4.
            final int targetWidth = DisplayUtils.getReferenceWidth(context) / currentSpanCount;

            int spanCount = currentSpanCount;
            int smallestDev = Integer.MAX_VALUE;
            int previousDev = Integer.MAX_VALUE;
            for (int i = 0; i < 9; i++) {
                final int currentColumnCount = currentSpanCount + i;
                final int currentWidth = (recyclerViewWidth / currentColumnCount);
                final int widthDeviation = Math.abs(currentWidth - targetWidth);
                if (widthDeviation < smallestDev) {
                    smallestDev = widthDeviation;
                    spanCount = currentColumnCount;
                } else if (widthDeviation > previousDev) {
                    break;
                }
                previousDev = widthDeviation;
            }
            return spanCount;
        } else {
            return currentSpanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
        // The search starts from the requested span count. setSpanCount records a request, so
        // the adjusted count is applied through the superclass and the request is kept.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    /**
     * Removes itself on its first callback, so each listener adjusts the count once.
     */
    protected final class ColumnSpanListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public ColumnSpanListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener exists only from API level 16.
            final RecyclerView view = recyclerView;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // Calls the superclass setter directly so the stored request stays unchanged.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
