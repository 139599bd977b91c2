/*
 * A round progress view drawn entirely in onDraw: a full faint circle as the rim, then an arc for
 * the percent. While spinning, each draw moves the arc's start by the time elapsed and asks for
 * the next frame. That keeps it turning without an animator object. onSizeChanged fits the
 * circle's box into the largest centred square inside the padding.
 */
package com.veltera.applock.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

/**
 * A round progress bar: an arc of setProgress's percent over a faint rim. It turns until
 * stopSpinning is called, then stands with the arc starting at the top.
 */
public class ProgressWheel extends View {

    /**
     * At 270 degrees per second, one turn takes about 1.33 s.
     */
    private static final float DEGREES_PER_SECOND = 270f;
    /**
     * Smallest arc while spinning, so the turning shows even at 0 percent.
     */
    private static final float MIN_SWEEP = 30f;

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int progress;
    private boolean spinning = true;
    /**
     * -90 degrees is the top of the circle, because Canvas angles start at three o'clock and run
     * clockwise.
     */
    private float startAngle = -90f;
    /**
     * Uptime of the previous spinning frame; 0 means there is none yet, so the first frame does
     * not jump.
     */
    private long lastFrame;

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        float width = 4 * getResources().getDisplayMetrics().density;
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStrokeWidth(width);
        barPaint.setStrokeCap(Paint.Cap.ROUND);
        barPaint.setColor(0xFF5588FF);
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setStrokeWidth(width);
        rimPaint.setColor(0x22000000);
    }

    public void setBarColor(int color) {
        barPaint.setColor(color);
        invalidate();
    }

    /**
     * @param progress percent, 0 to 100
     */
    public void setProgress(int progress) {
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public void stopSpinning() {
        spinning = false;
        startAngle = -90f;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Insetting by half the stroke keeps the whole stroke inside the view: an 8 px stroke on a
        // 100 px square gives a box from 4 to 96.
        float inset = barPaint.getStrokeWidth() / 2;
        float size = Math.min(w - getPaddingLeft() - getPaddingRight(), h - getPaddingTop() - getPaddingBottom());
        float left = getPaddingLeft() + (w - getPaddingLeft() - getPaddingRight() - size) / 2;
        float top = getPaddingTop() + (h - getPaddingTop() - getPaddingBottom() - size) / 2;
        bounds.set(left + inset, top + inset, left + size - inset, top + size - inset);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawArc(bounds, 0, 360, false, rimPaint);
        // Percent to degrees: 25 gives 90.
        float sweep = progress * 360f / 100;
        if (spinning) {
            long now = SystemClock.uptimeMillis();
            // A 16 ms gap between frames turns the start by 4.32 degrees.
            if (lastFrame != 0)
                startAngle = (startAngle + (now - lastFrame) * DEGREES_PER_SECOND / 1000) % 360;
            lastFrame = now;
            sweep = Math.max(sweep, MIN_SWEEP);
            // Asks for another frame, which calls onDraw again; once stopSpinning clears spinning,
            // no further frame is requested.
            ViewCompat.postInvalidateOnAnimation(this);
        }
        canvas.drawArc(bounds, startAngle, sweep, false, barPaint);
    }
}
