// Stand-in for com.turingtechnologies.materialscrollbar.DragScrollBar (MaterialScrollBar), which is
// not available to this build. A small working scroll bar: it draws a handle at the scroll
// position of the RecyclerView it is attached to, and dragging the handle scrolls that list.
package com.turingtechnologies.materialscrollbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class DragScrollBar extends View {

    private final Paint mHandlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int mHandleHeight;
    private RecyclerView mRecyclerView;
    private boolean mHidden;

    private final RecyclerView.OnScrollListener mScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            invalidate();
        }
    };

    public DragScrollBar(Context context) {
        this(context, null);
    }

    public DragScrollBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mHandlePaint.setColor(Color.parseColor("#FF9800"));
        mHandleHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48,
                context.getResources().getDisplayMetrics());
    }

    /** Attaches the bar to the list it follows and scrolls. */
    public DragScrollBar setRecyclerView(RecyclerView recyclerView) {
        if (mRecyclerView != null) mRecyclerView.removeOnScrollListener(mScrollListener);
        mRecyclerView = recyclerView;
        if (recyclerView != null) recyclerView.addOnScrollListener(mScrollListener);
        invalidate();
        return this;
    }

    /** A hidden bar draws nothing and ignores touches. */
    public void setScrollBarHidden(boolean hidden) {
        mHidden = hidden;
        invalidate();
    }

    public boolean isScrollBarHidden() {
        return mHidden;
    }

    private float scrollFraction() {
        if (mRecyclerView == null) return 0f;
        int range = mRecyclerView.computeVerticalScrollRange() - mRecyclerView.computeVerticalScrollExtent();
        if (range <= 0) return 0f;
        return Math.min(1f, Math.max(0f, mRecyclerView.computeVerticalScrollOffset() / (float) range));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mHidden || mRecyclerView == null) return;
        float top = scrollFraction() * (getHeight() - mHandleHeight);
        canvas.drawRect(0, top, getWidth(), top + mHandleHeight, mHandlePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mHidden || mRecyclerView == null || mRecyclerView.getAdapter() == null) return false;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            int count = mRecyclerView.getAdapter().getItemCount();
            if (count > 0 && getHeight() > 0) {
                float fraction = Math.min(1f, Math.max(0f, event.getY() / getHeight()));
                int position = Math.min(count - 1, (int) (fraction * count));
                if (mRecyclerView.getLayoutManager() instanceof LinearLayoutManager) {
                    ((LinearLayoutManager) mRecyclerView.getLayoutManager()).scrollToPositionWithOffset(position, 0);
                } else {
                    mRecyclerView.scrollToPosition(position);
                }
                invalidate();
            }
            return true;
        }
        return action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;
    }
}
