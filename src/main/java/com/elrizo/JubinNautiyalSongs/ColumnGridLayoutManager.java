package com.elrizo.JubinNautiyalSongs;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * GridLayoutManager for RecyclerView widgets
 * that determines a column-count that best matches
 * the column width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * A weak reference keeps this manager from holding on to the RecyclerView. It is cleared on
     * detach.
     */
    protected WeakReference<RecyclerView> recyclerViewRef;

    /**
     * This holds the last count passed to setSpanCount.
     */
    protected int spanCount;

    /**
     * Creates the layout manager.
     *
     * @param context The application or activity context
     * @param spanCount The desired number of columns (cells)
     */
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);

        recyclerViewRef = new WeakReference<>(null);
    }

    /**
     * Update the column (span) count. When ScreenUtils allows it,
     * we adjust the column count to best match our column width.
     *
     * @param spanCount The desired number of columns (cells)
     * @return The computed number of columns
     */
    protected final int computeSpanCount(int spanCount)  {
        RecyclerView recyclerView = recyclerViewRef.get();

        // With no view attached, the requested count is used unchanged.
        if (recyclerView == null) {
            return spanCount;
        } else if (recyclerView.getWidth() == 0) {
            // we must defer access until after the layout occurs
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutSpanListener(recyclerView));
            // The width is 0 until the first layout, so the listener recomputes the count
            // once the width is known.
            return spanCount;
        } else {
            Context context = recyclerView.getContext();

            if (ScreenUtils.shouldFitColumns(context)) {
                int width = recyclerView.getWidth();
                // spanCount must be at least 1. For example, a reference width of 1080 with a
                // count of 2 gives a desired column width of 540.
                int desiredWidth =
                    ScreenUtils.getReferenceWidth(context) / spanCount;
                int actualSpanCount = spanCount;
                // With a view 1600 wide: 2 columns give 800 (diff 260), 3 give 533 (diff 7), and 4
                // give 400 (diff 140 > 7), which stops the loop. The result is 3. The result is
                // never below spanCount.
                int minDiff = Integer.MAX_VALUE;
                int lastDiff = minDiff;

                // Try up to 8 extra columns, stopping once the difference grows
                for (int i = 0; i < 9; i++) {
                    int newSpanCount = spanCount + i;
                    int actualWidth = width / newSpanCount;
                    int diff = Math.abs(actualWidth - desiredWidth);

                    if (diff < minDiff) {
                        minDiff = diff;
                        actualSpanCount = newSpanCount;
                    } else if (diff > lastDiff) {
                        break;
                    }

                    lastDiff = diff;
                }

                return actualSpanCount;
            } else {
                return spanCount;
            }
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);

        recyclerViewRef = new WeakReference<>(recyclerView);

        // Update spanCount, keeping the requested count for the next recomputation
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);

        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Recomputations start from this requested count; the computed count goes to super alone.
        this.spanCount = spanCount;
    }

    protected final class GlobalLayoutSpanListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public GlobalLayoutSpanListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener removes itself so it runs only once. Before API 16 the removal method
            // had the older name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
