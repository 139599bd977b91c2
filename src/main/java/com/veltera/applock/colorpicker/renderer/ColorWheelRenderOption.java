package com.veltera.applock.colorpicker.renderer;

import android.graphics.Canvas;

/**
 * <p>
 * This class is to hold color wheel settings of one renderer
 * </p>
 */
public class ColorWheelRenderOption {
    public float alpha;

    public int density;

    /**
     * Canvas that draw() paints on; every field here is public and set by the caller.
     */
    public Canvas targetCanvas;

    /* used to present the color in ring */
    public float lightness;

    public float strokeWidth;

    /* max radius of circle in the drawing zone */
    public float maxRadius;

    public float cSize;

}
