package com.veltera.applock.colorpicker.slider;

/**
 * <p>
 * Inform others the new value is set by user.
 * </p>
 */
public interface OnValueChangedListener {
    /**
     * Called with the value the user has just set on the slider.
     */
    void onValueChanged(
            float newValue);
}
