/*
 * Holds one named solid color as an int and returns it as a ColorDrawable, so a plain color works
 * wherever a BgRes background is expected.
 */
package com.veltera.applock.bg;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

public class BGColor implements BgRes {

    private String name;
    /**
     * Stays 0 until setColorValue runs; getDrawable makes a new ColorDrawable from it on each
     * call.
     */
    private int color = 0;

    BGColor() {
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    public void setColorValue(int color) {
        this.color = color;
    }

    public int getColorValue() {
        return this.color;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Drawable getDrawable() {
        return new ColorDrawable(color);
    }
}
