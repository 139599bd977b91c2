package com.veltera.applock.colorpicker.builder;

import android.content.DialogInterface;

/**
 * Receives the chosen color together with the full array of picker colors.
 */
public interface ColorPickerClickListener {
    /**
     * Occurs when a color is selected
     *
     * @param dialog       The Dialog onClick is associated with
     * @param selectedColor The selected color
     */
    void onClick(final DialogInterface dialog, final int selectedColor,
            Integer[] allColors);
}
