/*
 * Draws a spinning progress arc as a custom View. An infinitely repeating linear ValueAnimator
 * moves mPhase from 0 to 1 every TURN_MILLIS, and each update invalidates the view. onDraw turns
 * the current mPhase into the arc's start angle and sweep. Attach, detach and visibility callbacks
 * all go through updateAnimation, which keeps at most one animator running. The paint is set up
 * once in init, and setColor can replace its colour later.
 */
package ru.pelvaFen.ui.widgets;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.core.content.ContextCompat;

import ru.pelvaFen.R;

/**
 * Indeterminate circular progress: an arc in the accent colour that spins and grows and shrinks
 * while the view is shown. The animation runs only while the view is attached and visible.
 */
public class ProgressBarCircularIndeterminate extends View {

    /**
     * Length of one animator cycle, in milliseconds.
     */
    private static final long TURN_MILLIS = 1200;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    /**
     * Null while stopped; each start builds a new animator.
     */
    private ValueAnimator mAnimator;
    /** 0..1 through one turn. */
    private float mPhase;

    public ProgressBarCircularIndeterminate(Context context) {
        super(context);
        init(context);
    }

    public ProgressBarCircularIndeterminate(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ProgressBarCircularIndeterminate(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setColor(ContextCompat.getColor(context, R.color.accentDarkTheme));
        // The stroke is 4dp, e.g. 12 px at density 3.
        mPaint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
    }

    public void setColor(int color) {
        mPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 48dp when the layout leaves the size open
        int def = (int) (48 * getResources().getDisplayMetrics().density);
        // Under UNSPECIFIED the default is kept, under AT_MOST it is capped, and under EXACTLY the
        // given size wins.
        setMeasuredDimension(resolveSize(def, widthMeasureSpec), resolveSize(def, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float stroke = mPaint.getStrokeWidth();
        // Side of the square arc bounds: the smaller padded dimension minus one stroke width, so
        // the half-stroke on each edge stays inside. E.g. 144x144 with no padding and a 12 px
        // stroke gives 132.
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom()) - stroke;
        if (size <= 0) {
            return;
        }
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2f;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2f;
        mOval.set(left, top, left + size, top + size);
        // the arc sweeps from 30 to 270 degrees and back while the whole arc turns once
        float sweep = 30f + 240f * (float) Math.abs(Math.sin(Math.PI * mPhase));
        // Canvas angle 0 is at three o'clock, so -90 starts at the top. E.g. mPhase 0.25 gives
        // start 90 and sweep about 200; 0.5 gives start 270 and sweep 270.
        float start = 360f * mPhase * 2f - 90f;
        canvas.drawArc(mOval, start, sweep, false, mPaint);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateAnimation();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancelling here stops the infinite animator from running on after the view leaves the
        // window.
        stopAnimation();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // This also fires when an ancestor changes visibility, so hidden parents stop the spin.
        updateAnimation();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        updateAnimation();
    }

    private void updateAnimation() {
        // isShown is true only when this view and every ancestor are visible.
        if (getVisibility() == VISIBLE && isAttachedToWindow() && isShown()) {
            startAnimation();
        } else {
            stopAnimation();
        }
    }

    private void startAnimation() {
        // Without this guard, repeated calls would restart from phase 0 and the arc would jump.
        if (mAnimator != null && mAnimator.isStarted()) {
            return;
        }
        mAnimator = ValueAnimator.ofFloat(0f, 1f);
        mAnimator.setDuration(TURN_MILLIS);
        mAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mAnimator.setInterpolator(new LinearInterpolator());
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mPhase = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mAnimator.start();
    }

    private void stopAnimation() {
        if (mAnimator != null) {
            // mPhase keeps its last value, and a later start begins again from 0.
            mAnimator.cancel();
            mAnimator = null;
        }
    }
}
