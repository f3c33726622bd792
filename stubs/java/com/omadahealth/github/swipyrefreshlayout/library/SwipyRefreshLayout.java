// Stand-in for the pull-to-refresh library, which Maven Central does not serve: a vertical drag
// that its list can't scroll fires onRefresh with the pull's direction and shows a spinner until
// setRefreshing(false).
package com.omadahealth.github.swipyrefreshlayout.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class SwipyRefreshLayout extends FrameLayout {

    public interface OnRefreshListener {
        void onRefresh(SwipyRefreshLayoutDirection direction);
    }

    private final ProgressBar spinner;
    private final float threshold;
    private final int touchSlop;
    private OnRefreshListener listener;
    private float startY;
    private SwipyRefreshLayoutDirection pull;

    /**
     * Both pull directions are always live: no direction attribute or setDirection is read,
     * whereas the library fires only for the direction it has been set to.
     */
    public SwipyRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        threshold = 64 * context.getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        spinner = new ProgressBar(context);
        spinner.setIndeterminate(true);
        spinner.setVisibility(GONE);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        addView(spinner, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL));
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public void setRefreshing(boolean refreshing) {
        spinner.setVisibility(refreshing ? VISIBLE : GONE);
    }

    /** The pull that a drag to ev makes, or null while the list can still scroll that way. */
    private SwipyRefreshLayoutDirection pullOf(MotionEvent ev) {
        View list = getChildAt(0);
        float dy = ev.getY() - startY;
        if (dy > touchSlop && !list.canScrollVertically(-1)) {
            return SwipyRefreshLayoutDirection.TOP;
        } else if (dy < -touchSlop && !list.canScrollVertically(1)) {
            return SwipyRefreshLayoutDirection.BOTTOM;
        }
        return null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            startY = ev.getY();
            pull = null;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && pull == null) {
            pull = pullOf(ev);
        }
        return pull != null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_MOVE && pull == null) {
            pull = pullOf(ev);
        }
        if (action == MotionEvent.ACTION_UP && pull != null && spinner.getVisibility() != VISIBLE
                && Math.abs(ev.getY() - startY) > threshold) {
            setRefreshing(true);
            if (listener != null) {
                listener.onRefresh(pull);
            }
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            pull = null;
        }
        return true;
    }
}
