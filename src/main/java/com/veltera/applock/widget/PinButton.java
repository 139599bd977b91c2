/*
 * A TextView used as a PIN key that draws an extra face drawable before its text. setPinDrawable
 * takes over the face's callback and state. drawableStateChanged keeps the face's pressed and
 * other states in step with the button, and onDraw sets its bounds on every draw.
 */
package com.veltera.applock.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A key of the PIN pad: a background, a face drawn over it (fitted into the largest centred square
 * inside the padding) and an optional digit text on top.
 */
public class PinButton extends TextView {

    private Drawable mPinDrawable;

    public PinButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setClickable(true);
    }

    /** The key's face, drawn under the text. */
    public void setPinDrawable(Drawable drawable) {
        // The old face's callback is cleared so it can no longer invalidate this view.
        if (mPinDrawable != null) {
            mPinDrawable.setCallback(null);
        }
        mPinDrawable = drawable;
        if (drawable != null) {
            // With this view as its callback, an animated face can ask for redraws; verifyDrawable
            // must accept it as well.
            drawable.setCallback(this);
            if (drawable.isStateful()) {
                drawable.setState(getDrawableState());
            }
        }
        invalidate();
    }

    public void setPinBackground(Drawable drawable) {
        setBackground(drawable);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (mPinDrawable != null && mPinDrawable.isStateful()) {
            mPinDrawable.setState(getDrawableState());
            invalidate();
        }
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Accepting the face lets its invalidations and scheduled frames reach this view.
        return who == mPinDrawable || super.verifyDrawable(who);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mPinDrawable != null) {
            int width = getWidth() - getPaddingLeft() - getPaddingRight();
            int height = getHeight() - getPaddingTop() - getPaddingBottom();
            // Largest centred square: a 120 by 80 inner area gives side 80, shifted 20 px right of
            // the left padding.
            int side = Math.min(width, height);
            int left = getPaddingLeft() + (width - side) / 2;
            int top = getPaddingTop() + (height - side) / 2;
            mPinDrawable.setBounds(left, top, left + side, top + side);
            mPinDrawable.draw(canvas);
        }
        // The face is drawn before super.onDraw so the text appears over it.
        super.onDraw(canvas);
    }
}
