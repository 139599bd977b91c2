/*
 * Shows a square colour wheel whose dots a renderer draws once into a bitmap for each size and
 * also lists, so touches can be matched to them. A touch moves the selection and a ring marker to
 * the nearest dot. Lifting the finger tells every listener the chosen colour. The alpha is a
 * separate value from 0 to 1 that the slider sets, and it is combined with the opaque dot colour
 * only when the colour is read.
 */
package com.veltera.applock.colorpicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.veltera.applock.colorpicker.renderer.ColorWheelRenderOption;
import com.veltera.applock.colorpicker.renderer.ColorWheelRenderer;
import com.veltera.applock.colorpicker.renderer.SimpleColorWheelRenderer;

import java.util.ArrayList;
import java.util.List;

/**
 * The colour wheel of the picker dialog, drawn once per size through a ColorWheelRenderer. A touch
 * moves the selection to the nearest dot; lifting the finger reports it. The alpha is kept apart
 * and set from the dialog's slider.
 */
public class ColorPickerView extends View {
    /**
     * Holds the option and the dot list of the latest drawWheel; touch matching and the marker
     * size both read from it.
     */
    private final ColorWheelRenderer renderer = new SimpleColorWheelRenderer();
    private final List<OnColorSelectedListener> listeners = new ArrayList<>();
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap wheel;
    /**
     * Ring count used by the next drawWheel.
     */
    private int density = 10;
    /**
     * Alpha from 0 to 1, kept apart from the opaque colour and joined to it only in
     * getSelectedColor.
     */
    private float alpha = 1f;
    // Opaque; the initial colour until the user picks a dot.
    private int color = Color.WHITE;
    private ColorCircle currentCircle;

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        markerPaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Number of rings from the centre dot to the rim.
     */
    public void setDensity(int density) {
        // At least 2, because the renderer divides by density - 1 to get each ring's saturation.
        // Before layout drawWheel returns at once, and onSizeChanged draws the wheel later.
        this.density = Math.max(2, density);
        drawWheel();
    }

    public void setInitialColor(int color) {
        // Splits an ARGB colour: 0x80FF0000 gives alpha 128 / 255 ≈ 0.502 and colour 0xFFFF0000.
        // The selection is cleared because the colour need not match any dot, so no marker is
        // drawn until a touch.
        this.alpha = Color.alpha(color) / 255f;
        this.color = color | 0xFF000000;
        currentCircle = null;
        invalidate();
    }

    public void setAlphaValue(float alpha) {
        // Listeners are told at once, with the last picked colour and the new alpha.
        this.alpha = alpha;
        callListeners();
    }

    public void addOnColorSelectedListener(OnColorSelectedListener listener) {
        listeners.add(listener);
    }

    /**
     * The chosen colour with the alpha set on the slider.
     */
    public int getSelectedColor() {
        // With alpha 0.5, Math.round(127.5) = 128 becomes the top byte 0x80; with alpha 1, 255 <<
        // 24 is 0xFF000000.
        return (Math.round(alpha * 255) << 24) | (color & 0x00FFFFFF);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int size;
        // Keeps the view square. An unconstrained side takes the other side's size; when both are
        // unspecified, the height size is used.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            size = height;
        } else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            size = width;
        } else {
            size = Math.min(width, height);
        }
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Each size change redraws the wheel at the new size.
        drawWheel();
    }

    private void drawWheel() {
        // Before layout the size is 0 and nothing is drawn; wheel stays null, so onDraw and
        // onTouchEvent do nothing.
        int size = Math.min(getWidth(), getHeight());
        if (size <= 0) {
            return;
        }
        wheel = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        float half = size / 2f;
        ColorWheelRenderOption option = new ColorWheelRenderOption();
        option.targetCanvas = new Canvas(wheel);
        option.density = density;
        // The wheel is always painted opaque and at full value; the chosen alpha never changes the
        // picture.
        option.alpha = 1f;
        option.lightness = 1f;
        // Rings are one dot (2 * cSize) apart and the outer dots still fit inside the view.
        option.cSize = half / (2 * density - 1);
        // With half = 100 and density 10: cSize = 100 / 19 ≈ 5.26, maxRadius ≈ 94.74, so the outer
        // dots end at 100. The rings are 94.74 / 9 ≈ 10.53 apart, which is 2 * cSize.
        option.maxRadius = half - option.cSize;
        option.strokeWidth = option.cSize / 4;
        renderer.initWith(option);
        renderer.draw();
        markerPaint.setStrokeWidth(option.strokeWidth);
        // The renderer has replaced its dots, so the old marker would point at a dot that is gone;
        // the colour field is kept.
        currentCircle = null;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (wheel == null) {
            return;
        }
        // The bitmap is min(width, height) square and is centred. onTouchEvent takes away the same
        // offset.
        float left = (getWidth() - wheel.getWidth()) / 2f;
        float top = (getHeight() - wheel.getHeight()) / 2f;
        canvas.drawBitmap(wheel, left, top, null);
        if (currentCircle != null) {
            // Two rings, white at the dot's radius and dark grey one stroke width further out, so
            // the marker shows on light and dark dots.
            float r = renderer.getRenderOption().cSize;
            markerPaint.setColor(Color.WHITE);
            canvas.drawCircle(left + currentCircle.getX(), top + currentCircle.getY(), r, markerPaint);
            markerPaint.setColor(Color.DKGRAY);
            canvas.drawCircle(left + currentCircle.getX(), top + currentCircle.getY(),
                    r + markerPaint.getStrokeWidth(), markerPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (wheel == null) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // Moves the touch into bitmap coordinates, the reverse of the offset in onDraw.
                float x = event.getX() - (getWidth() - wheel.getWidth()) / 2f;
                float y = event.getY() - (getHeight() - wheel.getHeight()) / 2f;
                ColorCircle nearest = null;
                for (ColorCircle circle : renderer.getColorCircleList()) {
                    // Scans every dot and compares squared distances, which needs no square root.
                    // On a tie the earlier dot stays. A touch outside the wheel still snaps to the
                    // nearest rim dot.
                    if (nearest == null || circle.sqDist(x, y) < nearest.sqDist(x, y)) {
                        nearest = circle;
                    }
                }
                if (nearest != null) {
                    currentCircle = nearest;
                    color = nearest.getColor();
                    invalidate();
                    // Down and move only move the marker; the listeners hear only the final dot,
                    // on lift.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        callListeners();
                    }
                }
                return true;
        }
        // Other actions, such as a cancel, get the default View handling.
        return super.onTouchEvent(event);
    }

    private void callListeners() {
        // Read once, so every listener gets the same value.
        int selected = getSelectedColor();
        for (OnColorSelectedListener listener : listeners) {
            listener.onColorSelected(selected);
        }
    }
}
