/*
 * A GridLayoutManager that, when attached, can raise the column count so each column's width on
 * the RecyclerView comes close to the screen width divided by the starting count. This only
 * happens when DisplayUtils.useAdaptiveColumns allows it. If the view has no width yet, a one-shot
 * global layout listener redoes the calculation once layout has happened. Example: on a 1080 px
 * screen with a start count of 2, the target is 540 px; for a 1600 px view, 3 columns (533 px, off
 * by 7) beat 2 (800) and 4 (400), so 3 is used.
 */
package com.dalrovia.bestsongs;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Mirrors the span count last set on the superclass; the setSpanCount override keeps it in
     * step.
     */
    protected int spanCount;
    /** The count given at construction, which each attach widens from. */
    private final int startSpanCount;
    /**
     * Weak, so the manager does not keep a detached RecyclerView alive; it is cleared on detach
     * and set on attach.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        startSpanCount = spanCount;
    }

    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanUpdateListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            RecyclerView layout = recyclerView;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                layout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            GridLayoutManager lm = (GridLayoutManager) recyclerView.getLayoutManager();
            lm.setSpanCount(computeSpanCount(spanCount));
        }
    }

    /**
     * Returns the given count unchanged when the view is detached, has zero width, or adaptive
     * columns are off. Otherwise it tries the counts from the given one up to eight more, using
     * integer division. It stops at the first count that moves further from the target, and on a
     * tie it keeps the smaller count.
     */
    protected final int computeSpanCount(int spanCount) {
        final RecyclerView rv = recyclerRef.get();
        if (rv == null) {
            return spanCount;
        } else if (rv.getWidth() == 0) {
            // Layout might not be finished yet,
            // register a listener and use current span count
            rv.getViewTreeObserver().addOnGlobalLayoutListener(new SpanUpdateListener(rv));
            return spanCount;
        } else {
            Context appCtx = rv.getContext();
            if (DisplayUtils.useAdaptiveColumns(appCtx)) {
                final int rvw = rv.getWidth();
                final int desiredColWidth = DisplayUtils.getScreenWidth(appCtx) / spanCount;
                int spans = spanCount;
                int candidateDiff;
                int lastDiff = Integer.MAX_VALUE;
                for (int i = 0; i < 9; i++) {
                    candidateDiff = Math.abs((rvw / (spanCount + i)) - desiredColWidth);
                    if (candidateDiff < lastDiff) {
                        lastDiff = candidateDiff;
                        spans = spanCount + i;
                    } else if (candidateDiff > lastDiff) {
                        // We're now getting farther from the ideal span count
                        break;
                    }
                }
                return spans;
            }
            return spanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);

        recyclerRef = new WeakReference<>(view);
        // Starts from the construction count rather than the current one, so repeated attaches do
        // not keep widening the grid.
        int computedSpanCount = computeSpanCount(startSpanCount);
        setSpanCount(computedSpanCount);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);

        recyclerRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        // Keeps the mirrored field in step so computeSpanCount and the layout listener use the
        // count actually applied.
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }
}
