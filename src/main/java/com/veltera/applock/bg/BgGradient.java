package com.veltera.applock.bg;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;

/**
 * A named two-colour gradient background; getDrawable builds a fresh GradientDrawable each time.
 */
public class BgGradient implements BgRes {

    private String name;
    private int[] colors;
    private Orientation orientation = Orientation.TOP_BOTTOM;
    private int graType = GradientDrawable.LINEAR_GRADIENT;

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setColors(int[] colors) {
        this.colors = colors;
    }

    public void setOrientation(Orientation orientation) {
        this.orientation = orientation;
    }

    /**
     * BackgroundFactory passes the orientation it sets; nothing turns the gradient, so nothing
     * needs to return to it and it is not kept.
     */
    public void setDefaultOrientation(Orientation orientation) {
    }

    /**
     * GradientDrawable's gradient type: 0 linear, 1 radial.
     */
    public void setGraType(int type) {
        this.graType = type;
    }

    @Override
    public Drawable getDrawable() {
        GradientDrawable drawable = new GradientDrawable(orientation, colors) {
            @Override
            protected void onBoundsChange(Rect r) {
                super.onBoundsChange(r);
                // A radial gradient's radius is in pixels: spread it from the centre to the
                // farther edge.
                if (graType == RADIAL_GRADIENT) {
                    setGradientRadius(Math.max(r.width(), r.height()) / 2f);
                }
            }
        };
        drawable.setGradientType(graType);
        return drawable;
    }
}
