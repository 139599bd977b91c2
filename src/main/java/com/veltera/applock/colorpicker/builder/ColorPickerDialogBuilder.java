/*
 * Inflates the picker layout as soon as it is created, so density and listener calls act on the
 * views at once. The initial colour and the two visibility flags are only stored, and build
 * applies them. build then sets the wheel, the slider and the preview from the initial colour and
 * wires them together. The slider passes alpha to the wheel, and every pick or alpha change
 * updates the slider bar and the preview. The positive button reads the combined colour from the
 * wheel.
 */
package com.veltera.applock.colorpicker.builder;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;

import com.veltera.applock.R;
import com.veltera.applock.colorpicker.ColorPickerView;
import com.veltera.applock.colorpicker.OnColorSelectedListener;
import com.veltera.applock.colorpicker.slider.AlphaSlider;
import com.veltera.applock.colorpicker.slider.OnValueChangedListener;

/**
 * Builds the colour picker dialog: the colour wheel, an optional alpha slider and an optional
 * preview of the chosen colour. The positive button hands the chosen colour (with its alpha) on.
 */
public class ColorPickerDialogBuilder {
    private final AlertDialog.Builder builder;
    private final View layout;
    private final ColorPickerView colorPickerView;
    private final AlphaSlider alphaSlider;
    private final View colorPreview;
    /**
     * Stored until build, together with the two flags below, so they may be set in any order
     * before build.
     */
    private int initialColor = Color.WHITE;
    private boolean isColorPreviewEnabled = false;
    private boolean isAlphaSliderEnabled = false;

    private ColorPickerDialogBuilder(Context context) {
        builder = new AlertDialog.Builder(context);
        // Inflated without a parent; build gives it to the dialog as its view.
        layout = LayoutInflater.from(context).inflate(R.layout.color_picker_dialog, null);
        colorPickerView = (ColorPickerView) layout.findViewById(R.id.color_picker_view);
        alphaSlider = (AlphaSlider) layout.findViewById(R.id.alpha_slider);
        colorPreview = layout.findViewById(R.id.color_preview);
    }

    public static ColorPickerDialogBuilder with(Context context) {
        return new ColorPickerDialogBuilder(context);
    }

    public ColorPickerDialogBuilder setTitle(int title) {
        builder.setTitle(title);
        return this;
    }

    public ColorPickerDialogBuilder initialColor(int color) {
        initialColor = color;
        return this;
    }

    /**
     * Applied to the view at once; the wheel is painted when the view gets a size.
     */
    public ColorPickerDialogBuilder density(int density) {
        colorPickerView.setDensity(density);
        return this;
    }

    public ColorPickerDialogBuilder showColorPreview(boolean showPreview) {
        isColorPreviewEnabled = showPreview;
        return this;
    }

    public ColorPickerDialogBuilder showAlphaSlider(boolean showAlpha) {
        isAlphaSliderEnabled = showAlpha;
        return this;
    }

    /**
     * The listener is called when a finger lifts on the wheel and when the slider's alpha changes,
     * not only when the positive button is pressed.
     */
    public ColorPickerDialogBuilder setOnColorSelectedListener(OnColorSelectedListener listener) {
        colorPickerView.addOnColorSelectedListener(listener);
        return this;
    }

    public ColorPickerDialogBuilder setPositiveButton(int text, final ColorPickerClickListener onClickListener) {
        builder.setPositiveButton(text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int selectedColor = colorPickerView.getSelectedColor();
                // The array holds just the one selected colour, alpha included.
                onClickListener.onClick(dialog, selectedColor, new Integer[]{selectedColor});
            }
        });
        return this;
    }

    public ColorPickerDialogBuilder setNegativeButton(int text, DialogInterface.OnClickListener onClickListener) {
        builder.setNegativeButton(text, onClickListener);
        return this;
    }

    public AlertDialog build() {
        // Splits the initial colour into the wheel's alpha and its opaque colour.
        colorPickerView.setInitialColor(initialColor);
        alphaSlider.setVisibility(isAlphaSliderEnabled ? View.VISIBLE : View.GONE);
        // The slider makes the colour opaque itself, so the bar ends at the full colour whatever
        // the alpha.
        alphaSlider.setColor(initialColor);
        // The unsigned shift reads the top byte from 0 to 255; for 0x80FF0000 that is 128, giving
        // about 0.502. A signed shift would give a negative value for alphas of 128 and over.
        alphaSlider.setValue((initialColor >>> 24) / 255f);
        alphaSlider.setOnValueChangedListener(new OnValueChangedListener() {
            @Override
            public void onValueChanged(float newValue) {
                // The slider reports only on lift. The wheel then stores the alpha and tells its
                // listeners, the preview included.
                colorPickerView.setAlphaValue(newValue);
            }
        });
        colorPreview.setVisibility(isColorPreviewEnabled ? View.VISIBLE : View.GONE);
        // Shows the initial colour with its alpha until a pick or an alpha change replaces it.
        colorPreview.setBackgroundColor(initialColor);
        // Keeps the slider's bar and the preview in the colour of the latest pick.
        colorPickerView.addOnColorSelectedListener(new OnColorSelectedListener() {
            @Override
            public void onColorSelected(int color) {
                // The slider keeps only the RGB, while the preview shows the colour with its
                // alpha.
                alphaSlider.setColor(color);
                colorPreview.setBackgroundColor(color);
            }
        });
        builder.setView(layout);
        return builder.create();
    }
}
