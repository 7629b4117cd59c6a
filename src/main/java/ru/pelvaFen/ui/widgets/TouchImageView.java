package ru.pelvaFen.ui.widgets;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * ImageView that can be zoomed with a pinch (and a double tap unless disabled) and panned with one
 * finger. The image is drawn through an image matrix: at zoom 1 it fits the view and is centred
 * (like fitCenter); a zoom of 2 shows it twice as large. Panning never moves an edge of the image
 * inside the view while the image is larger than the view on that axis; on an axis where it is
 * smaller it stays centred.
 * <p>
 * A single tap is reported through the regular OnClickListener. An OnTouchListener set by the
 * owner runs first, as for any view; when it returns true the gesture is not zoomed or panned.
 */
public class TouchImageView extends AppCompatImageView {

    /**
     * Zoom values are relative to the fitted scale, not to image pixels.
     */
    private static final float DEFAULT_MIN_ZOOM = 1f;
    private static final float DEFAULT_MAX_ZOOM = 3f;
    /**
     * Raised to the minimum and capped at the maximum zoom when used.
     */
    private static final float DOUBLE_TAP_ZOOM = 2.5f;

    /**
     * Notified after every change of the image matrix.
     */
    public interface OnMatrixChangedListener {
        /**
         * @param rect   where the whole image is drawn, in view pixels (may extend past the view)
         * @param matrix a copy of the image matrix (image pixels to view pixels)
         */
        void onMatrixChanged(RectF rect, Matrix matrix);
    }

    private final Matrix mMatrix = new Matrix();
    /**
     * Scratch buffer for Matrix.getValues, reused on every touch event.
     */
    private final float[] mValues = new float[9];

    /** Zoom relative to the fitted image; 1 means the image fits the view. */
    private float mNormalizedScale = 1f;
    private float mMinZoom = DEFAULT_MIN_ZOOM;
    private float mMaxZoom = DEFAULT_MAX_ZOOM;
    private boolean mDisableDoubleTap;

    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;
    private OnMatrixChangedListener mMatrixChangeListener;

    /**
     * Last pointer position; each move pans by the difference from it.
     */
    private float mLastX, mLastY;
    private boolean mDragging;

    /** A setZoomMaxHeight call that waits for the view size or the image. */
    private int[] mPendingMaxHeight;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // MATRIX is required for setImageMatrix to take effect.
        super.setScaleType(ScaleType.MATRIX);
        // Also lets super.onTouchEvent consume touches while no image is set.
        setClickable(true);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        mGestureDetector = new GestureDetector(context, new GestureListener());
    }

    // ---------------------------------------------------------------- public API

    /**
     * When true a double tap no longer zooms; pinch zoom keeps working.
     */
    public void setDisableDoubleTap(boolean disable) {
        mDisableDoubleTap = disable;
    }

    public void setOnMatrixChangeListener(OnMatrixChangedListener listener) {
        mMatrixChangeListener = listener;
    }

    /**
     * Current zoom relative to the fitted image (1 = fitted).
     */
    public float getCurrentZoom() {
        return mNormalizedScale;
    }

    public void setMaxZoom(float max) {
        // Never below the minimum; a zoom above the new maximum is pulled back around the current
        // visible centre.
        mMaxZoom = Math.max(max, mMinZoom);
        if (mNormalizedScale > mMaxZoom) {
            setZoomInternal(mMaxZoom, currentCenterX(), currentCenterY());
        }
    }

    /**
     * Part of the image visible in the view, as fractions (0..1) of the image width and height.
     * For example, the left half of the image zoomed 2x gives (0, 0, 0.5, 1). With no image, or
     * before layout, the whole image (0, 0, 1, 1) is returned.
     */
    public RectF getZoomedRect() {
        Drawable d = getDrawable();
        int dw = d != null ? d.getIntrinsicWidth() : 0;
        int dh = d != null ? d.getIntrinsicHeight() : 0;
        if (dw <= 0 || dh <= 0 || getWidth() == 0 || getHeight() == 0) {
            return new RectF(0f, 0f, 1f, 1f);
        }
        mMatrix.getValues(mValues);
        float scale = mValues[Matrix.MSCALE_X];
        float transX = mValues[Matrix.MTRANS_X];
        float transY = mValues[Matrix.MTRANS_Y];
        // Inverts the matrix at the view edges, e.g. view and image 1000 wide, scale 2, transX 0
        // give right = 0.5.
        float left = (0 - transX) / scale / dw;
        float top = (0 - transY) / scale / dh;
        float right = (getWidth() - transX) / scale / dw;
        float bottom = (getHeight() - transY) / scale / dh;
        // Clamped, so an image smaller than the view still reports 0..1.
        return new RectF(clamp01(left), clamp01(top), clamp01(right), clamp01(bottom));
    }

    /**
     * Back to the fitted, centred image (zoom 1, or the minimum zoom if that is higher).
     */
    public void resetZoom() {
        mPendingMaxHeight = null;
        // A minimum zoom set by setZoomMaxHeight stays, so the reset returns to that covering
        // zoom.
        mNormalizedScale = Math.max(1f, mMinZoom);
        fitImageToView();
    }

    /**
     * Zooms so that the image is drawn {@code height} pixels tall, which makes it cover the view
     * (the crop screen passes the height at which the scaled image fills both the width and the
     * height of the screen), and makes that zoom the smallest one allowed, so the visible part
     * never shows empty bars. {@code crop} is the horizontal centre of the visible part as a
     * percentage of the image width; 0 means the middle (50). {@code width} is the caller's
     * estimate of the image width at the view height; the image's own aspect ratio is used
     * instead, as it is exact. Before layout or before an image is set the call is kept and
     * applied as soon as both exist.
     */
    public void setZoomMaxHeight(int height, int width, int crop) {
        // Replaces any earlier pending call; only the last one is applied.
        mPendingMaxHeight = new int[]{height, width, crop};
        applyPendingMaxHeight();
    }

    // ---------------------------------------------------------------- ImageView overrides

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Each new image refits at the minimum zoom unless a setZoomMaxHeight call is waiting.
        onImageChanged();
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        onImageChanged();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        onImageChanged();
    }

    /**
     * The scale type stays MATRIX; other types would bypass the zoom matrix.
     */
    @Override
    public void setScaleType(ScaleType scaleType) {
        // Any other type is ignored, including one set from XML attributes.
        if (scaleType == ScaleType.MATRIX) {
            super.setScaleType(scaleType);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mPendingMaxHeight != null) {
            applyPendingMaxHeight();
        } else {
            // Refits and recentres at the current zoom, so the pan position is lost on a size
            // change.
            fitImageToView();
        }
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        Drawable d = getDrawable();
        if (d == null || d.getIntrinsicWidth() <= 0 || getWidth() == 0) {
            return false;
        }
        mMatrix.getValues(mValues);
        float contentWidth = d.getIntrinsicWidth() * mValues[Matrix.MSCALE_X];
        // A 1 px tolerance, so rounding at the fitted scale does not keep a parent pager from
        // paging.
        if (contentWidth <= getWidth() + 1) {
            return false;
        }
        float transX = mValues[Matrix.MTRANS_X];
        if (direction < 0) {
            // Leftward scrolling is possible while the image's left edge lies past the view's left
            // edge.
            return transX < -1f;
        }
        return transX + contentWidth > getWidth() + 1f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without an image, touches get plain ImageView handling.
        if (getDrawable() == null) {
            return super.onTouchEvent(event);
        }
        // Both detectors see every event, including those that end in a pan.
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = x;
                mLastY = y;
                mDragging = true;
                break;
            case MotionEvent.ACTION_MOVE:
                // Pans only with one finger and no pinch in progress.
                if (event.getPointerCount() == 1 && !mScaleDetector.isInProgress()) {
                    if (!mDragging) {
                        // first move after a pinch: start from here so the image does not jump
                        mLastX = x;
                        mLastY = y;
                        mDragging = true;
                    } else {
                        panBy(x - mLastX, y - mLastY);
                        mLastX = x;
                        mLastY = y;
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // a pinch belongs to the image, not to a scrolling parent such as a ViewPager
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                mDragging = false;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The next move restarts the drag from the remaining finger instead of jumping.
                mDragging = false;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (getParent() != null) {
                    // Lets the parent intercept again once the gesture is over.
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                mDragging = false;
                break;
        }
        // Consumes every event, as refusing ACTION_DOWN would cut the detectors off from the rest
        // of the gesture.
        return true;
    }

    // ---------------------------------------------------------------- internals

    private void onImageChanged() {
        if (mMatrix == null) {
            // called from the super constructor (android:src) before the fields exist
            return;
        }
        if (mPendingMaxHeight != null) {
            applyPendingMaxHeight();
        } else {
            // A new image starts at the minimum zoom, fitted and centred.
            mNormalizedScale = Math.max(1f, mMinZoom);
            fitImageToView();
        }
    }

    private void applyPendingMaxHeight() {
        Drawable d = getDrawable();
        // The call stays pending until a sized image and a laid-out view both exist.
        if (mPendingMaxHeight == null || d == null || d.getIntrinsicHeight() <= 0
                || d.getIntrinsicWidth() <= 0 || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        int height = mPendingMaxHeight[0];
        int crop = mPendingMaxHeight[2];
        // Cleared before use, so later size changes refit at the zoom instead of reapplying this
        // call.
        mPendingMaxHeight = null;

        // Image height at zoom 1, e.g. view 1080x1920, image 2000x1000: fit 0.54, fitted 540,
        // height 1920 gives zoom about 3.56.
        float fitted = getFitScale(d) * d.getIntrinsicHeight();
        float zoom = height > 0 && fitted > 0 ? height / fitted : 1f;
        // Never below 1, so the covering zoom cannot shrink the image below the fitted size.
        if (zoom < 1f) {
            zoom = 1f;
        }
        // Becomes the floor for pinch and double tap; resetZoom also returns here.
        mMinZoom = zoom;
        // Raised when needed, so the minimum never exceeds the maximum.
        if (mMaxZoom < zoom) {
            mMaxZoom = zoom;
        }
        // Percent to fraction, e.g. crop 30 gives 0.3; 0 or less means the middle, and values
        // above 100 count as 100.
        float centerX = (crop <= 0 ? 50 : Math.min(crop, 100)) / 100f;
        setZoomInternal(zoom, centerX, 0.5f);
    }

    private float getFitScale(Drawable d) {
        // The smaller ratio, so the whole image fits inside the view with its aspect ratio kept.
        return Math.min((float) getWidth() / d.getIntrinsicWidth(),
                (float) getHeight() / d.getIntrinsicHeight());
    }

    /** Fits and centres the image at the current normalised zoom. */
    private void fitImageToView() {
        Drawable d = getDrawable();
        if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0
                || getWidth() == 0 || getHeight() == 0) {
            // No image or no size: the identity matrix, so nothing is scaled or shifted.
            mMatrix.reset();
            setImageMatrix(mMatrix);
            return;
        }
        float scale = getFitScale(d) * mNormalizedScale;
        mMatrix.setScale(scale, scale);
        mMatrix.postTranslate((getWidth() - d.getIntrinsicWidth() * scale) / 2f,
                (getHeight() - d.getIntrinsicHeight() * scale) / 2f);
        fixTranslation();
        applyMatrix();
    }

    /**
     * Sets the zoom and puts the image point at the given fractions of its width and height in
     * the middle of the view (as far as the edges allow).
     */
    private void setZoomInternal(float zoom, float centerFractionX, float centerFractionY) {
        Drawable d = getDrawable();
        if (d == null || getWidth() == 0 || getHeight() == 0) {
            // Only the zoom is kept; the next fit, e.g. on a size change, applies it.
            mNormalizedScale = zoom;
            return;
        }
        mNormalizedScale = zoom;
        float scale = getFitScale(d) * zoom;
        mMatrix.setScale(scale, scale);
        // Puts the image point at the view centre, e.g. fraction 0.3 of an image drawn 3000 px
        // wide in a 1080 view: 540 - 900 = -360.
        mMatrix.postTranslate(getWidth() / 2f - centerFractionX * d.getIntrinsicWidth() * scale,
                getHeight() / 2f - centerFractionY * d.getIntrinsicHeight() * scale);
        fixTranslation();
        applyMatrix();
    }

    /**
     * Built on clamped fractions, so a pulled-back zoom keeps about the same part of the image in
     * view.
     */
    private float currentCenterX() {
        RectF r = getZoomedRect();
        return r.centerX();
    }

    private float currentCenterY() {
        RectF r = getZoomedRect();
        return r.centerY();
    }

    /** Multiplies the zoom around a focus point in view pixels, within the zoom limits. */
    private void scaleBy(float factor, float focusX, float focusY) {
        // Clamped first, then only the remaining factor is applied, e.g. at 2.8 with a maximum of
        // 3, a factor of 1.2 applies 3 / 2.8, about 1.07.
        float target = mNormalizedScale * factor;
        if (target > mMaxZoom) {
            target = mMaxZoom;
        } else if (target < mMinZoom) {
            target = mMinZoom;
        }
        float applied = target / mNormalizedScale;
        mNormalizedScale = target;
        // Scaling around the focus keeps the point under the fingers in place before the edges are
        // corrected.
        mMatrix.postScale(applied, applied, focusX, focusY);
        fixTranslation();
        applyMatrix();
    }

    private void panBy(float dx, float dy) {
        mMatrix.postTranslate(dx, dy);
        fixTranslation();
        applyMatrix();
    }

    /**
     * Keeps the image edges outside the view on each axis where the image is larger than the
     * view, and centres it on an axis where it is smaller.
     */
    private void fixTranslation() {
        Drawable d = getDrawable();
        if (d == null) {
            return;
        }
        mMatrix.getValues(mValues);
        // The scale is uniform, so MSCALE_X stands for both axes.
        float scale = mValues[Matrix.MSCALE_X];
        float fixX = fixTrans(mValues[Matrix.MTRANS_X], getWidth(), d.getIntrinsicWidth() * scale);
        float fixY = fixTrans(mValues[Matrix.MTRANS_Y], getHeight(), d.getIntrinsicHeight() * scale);
        if (fixX != 0 || fixY != 0) {
            mMatrix.postTranslate(fixX, fixY);
        }
    }

    private static float fixTrans(float trans, float viewSize, float contentSize) {
        if (contentSize <= viewSize) {
            // A smaller image is moved to the centre, e.g. view 1000, content 600, trans 0 gives
            // +200.
            return (viewSize - contentSize) / 2f - trans;
        }
        // A larger image keeps trans within [viewSize - contentSize, 0], e.g. -500..0 for 1500 px
        // in a 1000 px view.
        float min = viewSize - contentSize;
        if (trans < min) {
            return min - trans;
        }
        if (trans > 0) {
            return -trans;
        }
        return 0;
    }

    private void applyMatrix() {
        setImageMatrix(mMatrix);
        invalidate();
        if (mMatrixChangeListener != null) {
            Drawable d = getDrawable();
            RectF rect = new RectF();
            if (d != null) {
                rect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                mMatrix.mapRect(rect);
            }
            // The rect stays empty when there is no image.
            mMatrixChangeListener.onMatrixChanged(rect, new Matrix(mMatrix));
        }
    }

    private static float clamp01(float v) {
        return v < 0f ? 0f : (v > 1f ? 1f : v);
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            scaleBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
            return true;
        }
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true lets the detector follow the gesture and report taps.
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Only confirmed taps, so the first tap of a double tap does not click.
            return performClick();
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (mDisableDoubleTap) {
                return false;
            }
            // Toggles between the smallest zoom and a closer look at the tapped point.
            float target = mNormalizedScale > mMinZoom + 0.01f
                    ? mMinZoom : Math.min(Math.max(DOUBLE_TAP_ZOOM, mMinZoom), mMaxZoom);
            // Sent as a factor so scaleBy applies the limits and keeps the tapped point under the
            // finger; the 0.01 margin absorbs float drift at the minimum.
            scaleBy(target / mNormalizedScale, e.getX(), e.getY());
            return true;
        }
    }
}
