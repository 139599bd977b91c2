package com.veltera.applock.colorpicker;

/**
 * Interface which will receive the newly selected color.
 */
public interface OnColorSelectedListener {

    /**
     * Called when a color in the color picker was selected.
     *
     * @param color The new color.
     */
    void onColorSelected(
            int color);

}
