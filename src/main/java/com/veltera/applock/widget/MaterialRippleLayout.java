/*
 * Wraps one view in a frame that paints a touch ripple. RippleBuilder, reached through on(View),
 * writes the look straight into a new frame. Its create() then swaps the frame into the view's
 * place in its parent. dispatchTouchEvent records the touch point and starts the grow or fade
 * animator before passing the event on. Both animators write radius and fade and invalidate, and
 * dispatchDraw paints the ripple under or over the child depending on rippleOverlay.
 */
package com.veltera.applock.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Wraps one view and draws a ripple where it is touched: a circle that grows from the touch point
 * to fill the view and fades when the finger lifts. Made through {@link #on(View)}.
 */
public class MaterialRippleLayout extends FrameLayout {

    /**
     * Grow and fade durations, in milliseconds.
     */
    private static final long GROW_MS = 350;
    private static final long FADE_MS = 250;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Set only through RippleBuilder. rippleAlpha is a fraction that scales 255 into the paint's
     * alpha, and rippleDiameter is in pixels, giving the circle's size at the start of each grow.
     */
    private int rippleColor;
    private float rippleAlpha;
    private float rippleDiameter;
    private boolean rippleHover;
    private boolean rippleOverlay;

    /**
     * State of the current ripple. fade is 1 while growing and falls to 0 as it fades, and at 0
     * nothing is drawn.
     */
    private boolean pressed;
    private float centerX, centerY, radius;
    private float fade;
    /**
     * The grow animator, kept so a new touch can cancel it and fadeOut can wait for it to finish.
     */
    private ValueAnimator animator;

    private MaterialRippleLayout(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public static RippleBuilder on(View view) {
        return new RippleBuilder(view);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            pressed = true;
            centerX = event.getX();
            centerY = event.getY();
            startRipple();
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            pressed = false;
            fadeOut();
            break;
        default:
            break;
        }
        // The event is always passed on, so the child still gets its touches and clicks; the
        // ripple only watches them.
        return super.dispatchTouchEvent(event);
    }

    private void startRipple() {
        if (animator != null)
            animator.cancel();
        // Distance to the farthest corner. In a 200 by 100 view touched at (50, 30), w is 150 and
        // h is 70, so the end radius is about 165.5.
        float w = Math.max(centerX, getWidth() - centerX);
        float h = Math.max(centerY, getHeight() - centerY);
        // Grows from half the configured diameter to that corner distance.
        animator = ValueAnimator.ofFloat(rippleDiameter / 2, (float) Math.hypot(w, h));
        animator.setDuration(GROW_MS);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                radius = (Float) animation.getAnimatedValue();
                // Each grow frame keeps the circle at full strength.
                fade = 1f;
                invalidate();
            }
        });
        animator.start();
    }

    private void fadeOut() {
        // Fades from the current strength, not from 1.
        ValueAnimator out = ValueAnimator.ofFloat(fade, 0f);
        out.setDuration(FADE_MS);
        // If the finger lifts before the grow ends, the fade waits for the rest of it: lifting 100
        // ms into the 350 ms grow delays the fade by 250 ms.
        out.setStartDelay(animator != null && animator.isRunning() ? animator.getDuration() - animator.getCurrentPlayTime() : 0);
        out.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                fade = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        out.start();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Without overlay, the ripple goes under the child and shows only where the child is
        // see-through; with overlay, it is drawn on top.
        if (!rippleOverlay)
            drawRipple(canvas);
        super.dispatchDraw(canvas);
        if (rippleOverlay)
            drawRipple(canvas);
    }

    private void drawRipple(Canvas canvas) {
        if (fade <= 0)
            return;
        paint.setColor(rippleColor);
        // The wash uses half the ripple alpha: rippleAlpha 0.2 gives 255 * 0.1, truncated to 25.
        if (rippleHover && pressed) {
            // A faint wash over the whole view while it is held.
            paint.setAlpha((int) (255 * rippleAlpha / 2));
            canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        }
        // setAlpha replaces the colour's own alpha, which then falls with fade: rippleAlpha 0.2 at
        // fade 0.5 gives 25.
        paint.setAlpha((int) (255 * rippleAlpha * fade));
        canvas.drawCircle(centerX, centerY, radius, paint);
    }

    /**
     * Makes the frame in its constructor and sets its fields directly; create() is the last call.
     */
    public static class RippleBuilder {
        private final View child;
        private final MaterialRippleLayout layout;

        private RippleBuilder(View child) {
            this.child = child;
            layout = new MaterialRippleLayout(child.getContext());
        }

        public RippleBuilder rippleColor(int color) {
            layout.rippleColor = color;
            return this;
        }

        public RippleBuilder rippleAlpha(float alpha) {
            layout.rippleAlpha = alpha;
            return this;
        }

        public RippleBuilder rippleDiameterDp(int diameterDp) {
            // Converted from dp to pixels at the child's display density: 40 dp at density 2 is 80
            // px.
            layout.rippleDiameter = diameterDp * child.getResources().getDisplayMetrics().density;
            return this;
        }

        public RippleBuilder rippleHover(boolean hover) {
            layout.rippleHover = hover;
            return this;
        }

        public RippleBuilder rippleOverlay(boolean overlay) {
            layout.rippleOverlay = overlay;
            return this;
        }

        /**
         * Puts a ripple layout in the view's place in its parent, with the view inside it.
         */
        public MaterialRippleLayout create() {
            ViewGroup parent = (ViewGroup) child.getParent();
            // The child's old params go to the frame, so the frame takes the child's place with
            // the same size and position rules.
            ViewGroup.LayoutParams params = child.getLayoutParams();
            int index = 0;
            if (parent != null) {
                index = parent.indexOfChild(child);
                // The view must leave its parent first, because addView throws for a child that
                // already has a parent.
                parent.removeView(child);
            }
            // Inside the frame, the child fills it, so the ripple covers the child's whole area.
            layout.addView(child, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            if (parent != null)
                parent.addView(layout, index, params);
            return layout;
        }
    }
}
