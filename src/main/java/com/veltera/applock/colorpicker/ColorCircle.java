package com.veltera.applock.colorpicker;

import android.graphics.Color;

/**
 * One dot of the colour wheel: where a renderer drew it and the colour it shows.
 */
public class ColorCircle {
    private final float x, y;
    private final int color;

    public ColorCircle(float x, float y, float[] hsv) {
        this.x = x;
        this.y = y;
        this.color = Color.HSVToColor(hsv);
    }

    /**
     * Squared distance from this dot's centre to the given point.
     */
    public double sqDist(float x, float y) {
        double dx = this.x - x;
        double dy = this.y - y;
        return dx * dx + dy * dy;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    /**
     * The opaque colour of this dot.
     */
    public int getColor() {
        return color;
    }
}
