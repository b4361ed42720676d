/*
 * Grid layout manager that, on tablets, adjusts the column count so each column stays close to the
 * width it would have if the base count split the whole screen. The base count is stored in
 * spanCount by setSpanCount, while each computed count goes straight to the superclass. Attaching
 * to a window stores a weak reference to the RecyclerView and computes a count. If the view has no
 * width yet, a one-shot layout listener repeats the computation after layout. Detaching clears the
 * reference, so later computations return the base count.
 */
package com.caldavio.SHDA.carinsurancequotesonline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Empty until attached, so calculateSpanCount returns the base count before attachment and
     * after detachment; being weak, it does not keep the view reachable.
     */
    protected WeakReference<RecyclerView> recyclerViewRef =
            new WeakReference<RecyclerView>(null);
    /**
     * The base count given through setSpanCount, that each computed count starts from; the
     * computed count is set on the grid alone. No initializer on purpose. An initializer would run after the superclass constructor and
     * overwrite a value stored through the overridden setSpanCount.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    protected final class ColumnLayoutListener
            implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;
        public ColumnLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }
        @Override
        public final void onGlobalLayout() {

            // Removes itself first, so it fires once per registration; the removal method was
            // renamed at Jelly Bean, so older releases use the deprecated name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                //noinspection deprecation
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // The computed count goes to the grid alone; spanCount stays the base count.
            ColumnGridLayoutManager.super.setSpanCount(
                    ColumnGridLayoutManager.this.calculateSpanCount(
                            ColumnGridLayoutManager.this.spanCount));

        }
    }

    /**
     * Returns the base count when there is no view, when the device is not a tablet, and while the
     * width is still zero, after registering a listener that calls back here once layout is done.
     * Otherwise it tries the base count and the next eight counts, keeps the one whose column
     * width (width / count) is nearest screenWidth / base, and stops early once the difference
     * grows. Example: base 3, screen 1200, view 1200 gives a target of 400; 3 columns give 400
     * (diff 0) and 4 give 300 (diff 100 > 0), so 3 is returned.
     */
    protected final int calculateSpanCount(int spanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return spanCount;
        }
        if (recyclerView.getWidth() == 0) {
            ViewTreeObserver viewTreeObserver = recyclerView.getViewTreeObserver();
            viewTreeObserver.addOnGlobalLayoutListener(
                    new ColumnLayoutListener(recyclerView));
        } else {
            Context context = recyclerView.getContext();
            if (DisplayUtils.isTablet(context)) {
                int width = recyclerView.getWidth();
                int numSpansToTest = 9;
                int bestNumColumns = spanCount;
                int bestDiff = Integer.MAX_VALUE;
                int previousDiff = Integer.MAX_VALUE;
                int screenWidth = DisplayUtils.getScreenWidth(context);
                int targetColWidth = screenWidth / spanCount;
                for (int i = 0; i < numSpansToTest; i++) {
                    int numColumns = spanCount + i;
                    int spaceForSpans = width / numColumns;
                    int diff = Math.abs(spaceForSpans - targetColWidth);
                    if (diff < bestDiff) {
                        bestNumColumns = numColumns;
                        bestDiff = diff;
                    } else if (diff > previousDiff) {
                        return bestNumColumns;
                    }
                    previousDiff = diff;
                }
                return bestNumColumns;
            }
        }
        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // Stored before the computation, which reads it.
        this.recyclerViewRef = new WeakReference<>(view);
        super.setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view,
                                     RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        this.recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        // A count set by a caller updates both the grid and the stored base, so the next
        // computation starts from it.
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }
}
