/*
 * Draws a horizontal bar over a grey backing, fading from the current colour at alpha 0 on the
 * left to the same colour opaque on the right. A ring handle marks the value from 0 to 1. A touch
 * moves the handle to the finger at once, and only the value at lift goes to the listener.
 */
package com.veltera.applock.colorpicker.slider;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A horizontal bar from transparent (left, 0) to the opaque colour (right, 1) with a handle; the
 * value the finger leaves it at goes to the OnValueChangedListener.
 */
public class AlphaSlider extends View {
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Always between 0 and 1, because setValue clamps it.
     */
    private float value = 1f;
    private int color = Color.BLACK;
    private OnValueChangedListener onValueChangedListener;

    public AlphaSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        handlePaint.setStyle(Paint.Style.STROKE);
    }

    public void setColor(int color) {
        // Made opaque so the right end of the gradient is the full colour.
        this.color = color | 0xFF000000;
        invalidate();
    }

    public void setValue(float value) {
        // Touches past either end give 0 or 1.
        this.value = Math.max(0f, Math.min(1f, value));
        invalidate();
    }

    public void setOnValueChangedListener(OnValueChangedListener listener) {
        this.onValueChangedListener = listener;
    }

    private float handleRadius() {
        // Half the view height. The bar is inset by this radius at each end, so the handle stays
        // inside the view at 0 and at 1.
        return getHeight() / 2f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = handleRadius();
        float left = r, right = getWidth() - r;
        float cy = getHeight() / 2f;
        // The grey under the bar lets the transparent end show.
        barPaint.setShader(null);
        barPaint.setColor(Color.LTGRAY);
        // The bar is r high, half the view's height, centred.
        canvas.drawRect(left, cy - r / 2, right, cy + r / 2, barPaint);
        // The same RGB at alpha 0 on the left and opaque on the right.
        barPaint.setShader(new LinearGradient(left, 0, right, 0, color & 0x00FFFFFF, color,
                Shader.TileMode.CLAMP));
        canvas.drawRect(left, cy - r / 2, right, cy + r / 2, barPaint);
        handlePaint.setStrokeWidth(r / 4);
        handlePaint.setColor(Color.DKGRAY);
        // For a 200 x 40 view: r = 20, the bar runs from 20 to 180, and value 0.5 puts the handle
        // at x = 100.
        canvas.drawCircle(left + value * (right - left), cy, r * 3 / 4, handlePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                float r = handleRadius();
                float width = getWidth() - 2 * r;
                // Zero or less before layout or when the view is narrower than its height; the
                // touch is then not taken.
                if (width <= 0) {
                    return false;
                }
                // In a 200 x 40 view a touch at x = 60 gives (60 - 20) / 160 = 0.25.
                setValue((event.getX() - r) / width);
                // Down and move only redraw the handle; the listener hears only the final value.
                if (event.getAction() == MotionEvent.ACTION_UP && onValueChangedListener != null) {
                    onValueChangedListener.onValueChanged(value);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }
}
