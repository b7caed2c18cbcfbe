// Stand-in for com.github.chrisbanes.photoview.PhotoView (PhotoView 2.x, not served here): an
// ImageView that shows its picture fitted to the view (as FIT_CENTER) and zoomable through the
// image matrix. Scale runs from 1 to 3: a double tap steps it 1 -> 1.75 -> 3 -> 1 around the tap,
// a pinch scales it, a drag pans the zoomed picture. A single tap calls OnPhotoTapListener with the
// tap's position as fractions of the shown picture, or OnOutsidePhotoTapListener when it misses
// the picture. setScale(scale, animate) applies the scale at once, around the view's centre.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewParent;
import android.widget.ImageView;

public class PhotoView extends ImageView {
    private static final float MIN_SCALE = 1f;
    private static final float MID_SCALE = 1.75f;
    private static final float MAX_SCALE = 3f;

    private Matrix baseMatrix;
    private Matrix suppMatrix;
    private Matrix drawMatrix;
    private float scale = 1f;
    private OnPhotoTapListener photoTapListener;
    private OnOutsidePhotoTapListener outsidePhotoTapListener;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attr) {
        this(context, attr, 0);
    }

    public PhotoView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        baseMatrix = new Matrix();
        suppMatrix = new Matrix();
        drawMatrix = new Matrix();
        super.setScaleType(ScaleType.MATRIX);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                onTap(e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                float target = scale < MID_SCALE ? MID_SCALE : (scale < MAX_SCALE ? MAX_SCALE : MIN_SCALE);
                zoomTo(target, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (scaleDetector.isInProgress()) return false;
                suppMatrix.postTranslate(-distanceX, -distanceY);
                applyMatrix();
                return true;
            }
        });
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float target = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
                float factor = target / scale;
                scale = target;
                suppMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
        updateBaseMatrix();
    }

    public void setOnPhotoTapListener(OnPhotoTapListener listener) {
        this.photoTapListener = listener;
    }

    public void setOnOutsidePhotoTapListener(OnOutsidePhotoTapListener listener) {
        this.outsidePhotoTapListener = listener;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale, boolean animate) {
        if (scale < MIN_SCALE || scale > MAX_SCALE) {
            throw new IllegalArgumentException("Scale must be within the range of minScale and maxScale");
        }
        zoomTo(scale, getWidth() / 2f, getHeight() / 2f);
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        // The picture is always placed through the image matrix.
        super.setScaleType(ScaleType.MATRIX);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        resetZoom();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        resetZoom();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        resetZoom();
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        resetZoom();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateBaseMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getDrawable() == null) return super.onTouchEvent(event);
        ViewParent parent = getParent();
        if (parent != null && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // A zoomed picture keeps the drag for panning; an unzoomed one leaves it to the parent
            // (e.g. a ViewPager).
            parent.requestDisallowInterceptTouchEvent(scale > MIN_SCALE);
        }
        boolean handled = scaleDetector.onTouchEvent(event);
        handled = gestureDetector.onTouchEvent(event) || handled;
        return handled;
    }

    private void onTap(float x, float y) {
        RectF rect = getDisplayRect();
        if (rect != null && rect.contains(x, y)) {
            if (photoTapListener != null) {
                photoTapListener.onPhotoTap(this, (x - rect.left) / rect.width(), (y - rect.top) / rect.height());
            }
        } else if (outsidePhotoTapListener != null) {
            outsidePhotoTapListener.onOutsidePhotoTap(this);
        }
    }

    private void zoomTo(float target, float focusX, float focusY) {
        scale = target;
        suppMatrix.setScale(target, target, focusX, focusY);
        applyMatrix();
    }

    private void resetZoom() {
        if (suppMatrix == null) return; // called from the ImageView constructor
        scale = MIN_SCALE;
        suppMatrix.reset();
        updateBaseMatrix();
    }

    /**
     * Fits the picture into the view, centred, keeping its aspect ratio.
     */
    private void updateBaseMatrix() {
        if (baseMatrix == null) return;
        baseMatrix.reset();
        Drawable drawable = getDrawable();
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        if (drawable != null && viewWidth > 0 && viewHeight > 0
                && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            RectF src = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            RectF dst = new RectF(0, 0, viewWidth, viewHeight);
            baseMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
        }
        applyMatrix();
    }

    /**
     * Keeps the picture on screen (centred when smaller than the view) and sets the image matrix.
     */
    private void applyMatrix() {
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(suppMatrix);
        RectF rect = matrixRect();
        if (rect != null) {
            int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
            int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
            suppMatrix.postTranslate(fix(rect.left, rect.right, viewWidth), fix(rect.top, rect.bottom, viewHeight));
            drawMatrix.set(baseMatrix);
            drawMatrix.postConcat(suppMatrix);
        }
        super.setImageMatrix(drawMatrix);
        invalidate();
    }

    private static float fix(float start, float end, int size) {
        float length = end - start;
        if (length <= size) return (size - length) / 2 - start;
        if (start > 0) return -start;
        if (end < size) return size - end;
        return 0;
    }

    /**
     * The shown picture's bounds in view coordinates, or null without a picture.
     */
    private RectF getDisplayRect() {
        RectF rect = matrixRect();
        if (rect != null) rect.offset(getPaddingLeft(), getPaddingTop());
        return rect;
    }

    /**
     * The shown picture's bounds relative to the content area, or null without a picture.
     */
    private RectF matrixRect() {
        Drawable drawable = getDrawable();
        if (drawable == null || drawMatrix == null) return null;
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        // A drawable with no size of its own fills the content area.
        RectF rect = width > 0 && height > 0 ? new RectF(0, 0, width, height)
                : new RectF(0, 0, getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
        drawMatrix.mapRect(rect);
        return rect;
    }
}
