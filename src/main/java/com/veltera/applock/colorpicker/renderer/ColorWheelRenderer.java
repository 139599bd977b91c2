package com.veltera.applock.colorpicker.renderer;

import com.veltera.applock.colorpicker.ColorCircle;

import java.util.List;

/**
 * <p>
 * This interface is to decouple specific rendering details to a separate
 * class. Like via OpenGL/ES, via 2D canvas, Animation Etc.
 * </p>
 */
public interface ColorWheelRenderer {
    /**
     * Interface fields are implicitly public static final, so all renderers share this value.
     * 0.025 is 2.5 percent of whatever length a renderer scales it by, e.g. 2.5 for 100.
     */
    float GAP_PERCENTAGE = 0.025f;

    /**
     * Draw the renderer on current used canvas.
     *
     */
    public void draw();

    /**
     * Lets the derived class to preform any required initialization and adjust
     * according to given options .
     *
     * @param renderOptions The options to change renderer properties
     */
    public void initWith(ColorWheelRenderOption renderOptions);

    /**
     * Return the list of {@link ColorCircle} currently used by renderer. This
     * is helpful for calling color changed listener or detecting user touched
     * point collides with which {@link ColorCircle}.
     *
     * @return the list of {@link ColorCircle}
     */
    public List<ColorCircle> getColorCircleList();

    /**
     * Return the ColorWheelRenderOption.
     *
     * @return render options
     */
    public ColorWheelRenderOption getRenderOption();
}
