package com.talterio.com;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A {@link GridLayoutManager} that, on wide displays, raises the span count so that the column
 * width stays close to the one the requested column count would give.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Last span count that was set
     */
    protected int columnCount;

    /**
     * {@link RecyclerView} the GridLayoutManager is attached to
     */
    protected WeakReference<RecyclerView> recyclerViewRef;

    public ColumnGridLayoutManager(Context context, int desiredColumns) {
        super(context, desiredColumns);
        // Empty rather than null, so computeSpanCount can call get() before attachment.
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int desiredColumns) {
        super.setSpanCount(desiredColumns);
        // After onAttachedToWindow this holds the fitted count, so a later computeSpanCount starts
        // from it, not from the constructor's value.
        columnCount = desiredColumns;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);

        setSpanCount(computeSpanCount(columnCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        this.recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    /**
     * Picks a span count from desiredColumns up to desiredColumns + 8 whose column width is
     * closest to the display width divided by desiredColumns.  Returns desiredColumns unchanged
     * when there is no attached view, the view is not laid out yet or the display is not wide.
     */
    protected final int computeSpanCount(int desiredColumns) {
        final RecyclerView recyclerView = recyclerViewRef.get();
        if(recyclerView == null) {
            return desiredColumns;
        } else if(recyclerView.getWidth() == 0) {
            // Get a ViewTreeObserver and add a listener which will configure the view at
            // initialisation time
            ViewTreeObserver viewTreeObserver = recyclerView.getViewTreeObserver();
            // The listener removes itself after the first layout. Each zero-width call adds
            // another listener.
            SpanCountListener listener = new SpanCountListener(recyclerView);
            viewTreeObserver.addOnGlobalLayoutListener(listener);
            return desiredColumns;

        } else {
            final Context context = recyclerView.getContext();
            if(DisplayUtils.isWideScreen(context)) {
                int bestDiff = Integer.MAX_VALUE;
                int bestFit = desiredColumns;
                int prevDiff = Integer.MAX_VALUE;
                // This is a target column width. desiredColumns must be positive. Example: screen
                // 1200 and 3 columns give 400. With a view width of 1100, 3 columns give 366 (diff
                // 34) and 4 give 275 (diff 125), so the loop stops and keeps 3.
                int idealColumnWidth = DisplayUtils.getScreenWidth(context) / desiredColumns;
                int fittedTo = desiredColumns;
                int recyclerViewWidth = recyclerView.getWidth();

                // At most 9 candidates are tried. Column width only shrinks as the count rises, so
                // a growing difference ends the search.
                for (int i = 0; i < 9; i++) {
                    fittedTo = desiredColumns + i;
                    int actualDiff = Math.abs((recyclerViewWidth / fittedTo) - idealColumnWidth);
                    // Strictly less, so on a tie the smaller count is kept.
                    if (actualDiff < bestDiff) {
                        bestDiff = actualDiff;
                        bestFit = fittedTo;

                    } else if (actualDiff > prevDiff) {
                        break;
                    }
                    prevDiff = actualDiff;
                }

                return bestFit;
            }

            return desiredColumns;
        }
    }

    /**
     * Recomputes the span count once the {@link RecyclerView} has been laid out
     */
    protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener exists only from API 16.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                //noinspection deprecation
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager)recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(columnCount));
        }
    }
}
