/*
 * Image view that keeps one Matrix for its drawable and changes it in place. fitImage resets it to
 * a centred fit at zoom 1 whenever the drawable or the view size changes. zoomBy scales it about a
 * focus point, and single-finger moves translate it. After each change, keepInView adjusts the
 * translation so the image is centred along a short side and leaves no gap at the edges of a long
 * side. onTouchEvent feeds both gesture detectors before doing its own panning, and
 * canScrollHorizontally tells a pager when the image can still pan.
 */
package com.veltera.applock.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image fitted to the view that zooms with two fingers or a double tap and, while zoomed,
 * pans with one finger. Taps also go to the listener of setOnDoubleTapListener.
 */
public class TouchImageView extends ImageView {

    /**
     * Zoom limits over the fitted size; a double tap goes from 1 to 2.5, or from any higher zoom
     * back to 1.
     */
    private static final float MIN_ZOOM = 1f;
    private static final float MAX_ZOOM = 4f;
    private static final float DOUBLE_TAP_ZOOM = 2.5f;

    private final Matrix matrix = new Matrix();
    /**
     * Scratch array for matrix.getValues, reused on every move instead of allocating.
     */
    private final float[] values = new float[9];
    /**
     * Previous pointer position, used for the delta of each pan move.
     */
    private final PointF last = new PointF();
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    private GestureDetector.OnDoubleTapListener doubleTapListener;
    /** Zoom over the fitted size. */
    private float zoom = MIN_ZOOM;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // With the MATRIX scale type, the view places the image only through setImageMatrix.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Without a listener, a single tap acts as a click.
                return doubleTapListener != null ? doubleTapListener.onSingleTapConfirmed(e) : performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // A listener that handles the double tap takes it over, and no zoom happens.
                if (doubleTapListener != null && doubleTapListener.onDoubleTap(e))
                    return true;
                // The factor is chosen to reach the target zoom: from zoom 1 it is 2.5, and from
                // zoom 3 it is 1/3, back to the fit.
                zoomBy((zoom > MIN_ZOOM ? MIN_ZOOM : DOUBLE_TAP_ZOOM) / zoom, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return doubleTapListener != null && doubleTapListener.onDoubleTapEvent(e);
            }
        });
    }

    public void setOnDoubleTapListener(GestureDetector.OnDoubleTapListener listener) {
        doubleTapListener = listener;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    /** Shows the whole image, centred, at zoom 1. */
    private void fitImage() {
        Drawable drawable = getDrawable();
        // Waits until both the image size and the view size are known; whichever call comes later
        // does the fit.
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0 || getWidth() == 0 || getHeight() == 0)
            return;
        // The fit scale is the smaller ratio: a 1000 by 500 image in a 500 by 500 view scales by
        // 0.5 and sits 125 px down from the top.
        float scale = Math.min((float) getWidth() / drawable.getIntrinsicWidth(), (float) getHeight() / drawable.getIntrinsicHeight());
        matrix.setScale(scale, scale);
        matrix.postTranslate((getWidth() - scale * drawable.getIntrinsicWidth()) / 2,
                (getHeight() - scale * drawable.getIntrinsicHeight()) / 2);
        zoom = MIN_ZOOM;
        setImageMatrix(matrix);
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        // The zoom is clamped and the factor recomputed from it: at zoom 3.5 a factor of 2 becomes
        // 4 / 3.5, about 1.14.
        float target = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom * factor));
        factor = target / zoom;
        zoom = target;
        matrix.postScale(factor, factor, focusX, focusY);
        keepInView();
        setImageMatrix(matrix);
    }

    /** Centres the image along a side where it is smaller than the view, else keeps its edges out. */
    private void keepInView() {
        Drawable drawable = getDrawable();
        if (drawable == null)
            return;
        matrix.getValues(values);
        // The shown size is the image size times the matrix scale, since this matrix only ever
        // scales and translates.
        float width = drawable.getIntrinsicWidth() * values[Matrix.MSCALE_X];
        float height = drawable.getIntrinsicHeight() * values[Matrix.MSCALE_Y];
        matrix.postTranslate(correction(values[Matrix.MTRANS_X], width, getWidth()),
                correction(values[Matrix.MTRANS_Y], height, getHeight()));
    }

    private static float correction(float trans, float content, float view) {
        // Content smaller than the view is centred: a 300 px image in a 500 px view at trans 0
        // moves by 100.
        if (content <= view)
            return (view - content) / 2 - trans;
        // Gap on the start side: move the edge back to 0.
        if (trans > 0)
            return -trans;
        // Gap on the end side: align the end edges. With content 800, view 500 and trans -400, it
        // moves by 100.
        if (trans + content < view)
            return view - trans - content;
        return 0;
    }

    /**
     * True while zoomed and there is more image that way (direction below 0: to the left), so a
     * pager lets this view pan first.
     */
    @Override
    public boolean canScrollHorizontally(int direction) {
        Drawable drawable = getDrawable();
        if (drawable == null || zoom <= MIN_ZOOM)
            return false;
        matrix.getValues(values);
        float x = values[Matrix.MTRANS_X];
        float width = drawable.getIntrinsicWidth() * values[Matrix.MSCALE_X];
        // A pixel of slack on each side keeps rounding from holding back the page turn.
        return direction < 0 ? x < -1 : x + width > getWidth() + 1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Both detectors see every event before the pan handling below.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            last.set(event.getX(), event.getY());
            break;
        case MotionEvent.ACTION_MOVE:
            // Pans only when zoomed, with a single finger and no pinch in progress.
            if (!scaleDetector.isInProgress() && zoom > MIN_ZOOM && event.getPointerCount() == 1) {
                matrix.postTranslate(event.getX() - last.x, event.getY() - last.y);
                keepInView();
                setImageMatrix(matrix);
            }
            // last is updated on every move, even when not panning, so a later pan starts from the
            // current point without a jump.
            last.set(event.getX(), event.getY());
            break;
        case MotionEvent.ACTION_POINTER_UP:
            // The finger left on screen goes on panning from where it is.
            int remaining = event.getActionIndex() == 0 ? 1 : 0;
            last.set(event.getX(remaining), event.getY(remaining));
            break;
        default:
            break;
        }
        // Always consuming the event keeps the rest of the gesture coming to this view.
        return true;
    }
}
