package com.veltera.applock.colorpicker.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.veltera.applock.colorpicker.ColorCircle;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws the wheel as rings of dots around one centre dot: the hue follows the angle (0 to the
 * right), the saturation the distance from the centre, the value is the option's lightness.
 */
public class SimpleColorWheelRenderer implements ColorWheelRenderer {
    private ColorWheelRenderOption colorWheelRenderOption;
    private final List<ColorCircle> colorCircleList = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float[] hsv = new float[3];

    @Override
    public void draw() {
        colorCircleList.clear();
        ColorWheelRenderOption option = colorWheelRenderOption;
        Canvas canvas = option.targetCanvas;
        float half = Math.min(canvas.getWidth(), canvas.getHeight()) / 2f;
        float gap = option.maxRadius * GAP_PERCENTAGE;
        int rings = option.density;
        for (int i = 0; i < rings; i++) {
            float saturation = (float) i / (rings - 1);
            float radius = option.maxRadius * saturation;
            // As many dots as fit on the ring's circumference; a single one in the centre.
            int total = i == 0 ? 1 : (int) (2 * Math.PI * radius / (2 * option.cSize + gap));
            for (int j = 0; j < total; j++) {
                double angle = 2 * Math.PI * j / total;
                float x = half + (float) (radius * Math.cos(angle));
                float y = half + (float) (radius * Math.sin(angle));
                hsv[0] = (float) Math.toDegrees(angle);
                hsv[1] = saturation;
                hsv[2] = option.lightness;
                ColorCircle circle = new ColorCircle(x, y, hsv);
                paint.setColor(circle.getColor());
                paint.setAlpha(Math.round(option.alpha * 255));
                canvas.drawCircle(x, y, option.cSize - gap / 2, paint);
                colorCircleList.add(circle);
            }
        }
    }

    @Override
    public void initWith(ColorWheelRenderOption renderOptions) {
        this.colorWheelRenderOption = renderOptions;
    }

    @Override
    public List<ColorCircle> getColorCircleList() {
        return colorCircleList;
    }

    @Override
    public ColorWheelRenderOption getRenderOption() {
        return colorWheelRenderOption;
    }
}
