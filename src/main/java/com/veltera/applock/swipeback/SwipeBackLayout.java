/*
 * attachToActivity moves the decor's content into this layout and puts the layout in its place, so
 * everything on screen is its one draggable child. A ViewDragHelper watching the left edge gets
 * touches only while the gesture is enabled. DragCallback clamps the child between 0 and its
 * width, records its left and fraction, and on release settles it at 0 or at the width.
 * computeScroll runs that settling, onLayout keeps the offset across relayouts, and drawChild dims
 * the uncovered strip. The activity finishes once the content reaches the full width, whether
 * dragged there or sent by scrollToFinishActivity.
 */
package com.veltera.applock.swipeback;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Holds an activity's whole content. A drag that starts at the left edge slides the content to the
 * right; let go past a third of the width, or flung, it slides out and the activity finishes.
 */
public class SwipeBackLayout extends FrameLayout {

    /**
     * Above this fraction of the width, a release with no horizontal speed slides out; on a 1080
     * px wide view that means a left above 324 px.
     */
    private static final float FINISH_THRESHOLD = 0.3f;
    /**
     * Scrim alpha at the start of a slide, 153 of 255.
     */
    private static final int SCRIM_ALPHA = 0x99;

    private final ViewDragHelper mDragHelper;
    private Activity mActivity;
    private View mContentView;
    private boolean mEnable = true;
    /**
     * Kept so onLayout can put the content back where the drag left it.
     */
    private int mContentLeft;
    private float mScrollPercent;

    public SwipeBackLayout(Context context) {
        super(context);
        mDragHelper = ViewDragHelper.create(this, new DragCallback());
        mDragHelper.setEdgeTrackingEnabled(ViewDragHelper.EDGE_LEFT);
        // Minimum fling speed of 400 dp per second in pixels: 1200 px/s at density 3.
        mDragHelper.setMinVelocity(400 * getResources().getDisplayMetrics().density);
    }

    public void setEnableGesture(boolean enable) {
        mEnable = enable;
    }

    /**
     * Moves the activity's decor content into this layout, giving it the theme's window
     * background, since the window itself is left transparent.
     */
    public void attachToActivity(Activity activity) {
        mActivity = activity;
        TypedArray typedArray = activity.getTheme().obtainStyledAttributes(new int[] { android.R.attr.windowBackground });
        // 0 when the theme has no window background; the content then keeps its own background.
        int background = typedArray.getResourceId(0, 0);
        typedArray.recycle();
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View decorChild = decor.getChildAt(0);
        if (background != 0)
            decorChild.setBackgroundResource(background);
        // A view has one parent, so it must leave the decor before it can be added here.
        decor.removeView(decorChild);
        addView(decorChild);
        mContentView = decorChild;
        // Added after the move, so the layout takes the content's place as the decor's child.
        decor.addView(this);
    }

    /**
     * Slides the content out to the right; the activity finishes when it is gone.
     */
    public void scrollToFinishActivity() {
        // Before attachToActivity there is nothing to slide.
        if (mContentView == null)
            return;
        mDragHelper.smoothSlideViewTo(mContentView, mContentView.getWidth(), 0);
        // Invalidating starts computeScroll, which animates the slide; reaching the width then
        // finishes the activity in onViewPositionChanged.
        invalidate();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // When disabled, nothing is intercepted and the children get every touch.
        return mEnable && mDragHelper.shouldInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mEnable)
            return super.onTouchEvent(event);
        mDragHelper.processTouchEvent(event);
        // Returning true keeps the rest of the gesture's events coming here.
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mContentView != null)
            mContentView.offsetLeftAndRight(mContentLeft - mContentView.getLeft());
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean result = super.drawChild(canvas, child, drawingTime);
        // Dims only while the content is off 0 and a drag or settle is under way.
        if (child == mContentView && mScrollPercent > 0 && mDragHelper.getViewDragState() != ViewDragHelper.STATE_IDLE) {
            // Dims what the slid content uncovers, less as it slides further out.
            canvas.save();
            canvas.clipRect(0, 0, child.getLeft(), getHeight());
            // The alpha goes in the top byte of an otherwise black colour: at mScrollPercent 0.5
            // it is 76, giving 0x4C000000.
            canvas.drawColor((int) (SCRIM_ALPHA * (1 - mScrollPercent)) << 24);
            canvas.restore();
        }
        return result;
    }

    @Override
    public void computeScroll() {
        if (mDragHelper.continueSettling(true))
            ViewCompat.postInvalidateOnAnimation(this);
    }

    private class DragCallback extends ViewDragHelper.Callback {

        @Override
        public boolean tryCaptureView(View view, int pointerId) {
            // Only the content view, and only for a pointer that went down at the left edge.
            return view == mContentView && mDragHelper.isEdgeTouched(ViewDragHelper.EDGE_LEFT, pointerId);
        }

        @Override
        public void onViewCaptured(View capturedChild, int activePointerId) {
            // Lets the activity below show through while the content slides.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && mActivity != null)
                mActivity.setTranslucent(true);
        }

        @Override
        public int getViewHorizontalDragRange(View child) {
            // A positive range marks the child as draggable sideways for the helper.
            return 1;
        }

        @Override
        public int clampViewPositionHorizontal(View child, int left, int dx) {
            // Keeps the content between 0 and its width: a left of -50 becomes 0, and 1200 on a
            // 1080 px view becomes 1080.
            return Math.min(child.getWidth(), Math.max(left, 0));
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            mContentLeft = left;
            // The fraction slid: a left of 540 on a 1080 px view gives 0.5.
            mScrollPercent = Math.abs((float) left / changedView.getWidth());
            invalidate();
            // The isFinishing check keeps finish from running again when more position callbacks
            // arrive at the full width.
            if (mScrollPercent >= 1 && mActivity != null && !mActivity.isFinishing()) {
                mActivity.finish();
                // No exit animation, since the content has already slid off.
                mActivity.overridePendingTransition(0, 0);
            }
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            // A rightward fling always slides out and a leftward one always snaps back; with no
            // horizontal speed, a left of 400 on 1080 px (0.37 > 0.3) slides out.
            int left = xvel > 0 || (xvel == 0 && mScrollPercent > FINISH_THRESHOLD) ? releasedChild.getWidth() : 0;
            mDragHelper.settleCapturedViewAt(left, 0);
            invalidate();
        }
    }
}
