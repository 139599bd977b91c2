/*
 * Builds a fixed, ordered catalogue of background choices for one mode: either solid colors or
 * two-color gradients, with each color resolved from resources while the constructor runs. Callers
 * find an entry by name through getRes, walk the whole catalogue through getList or getCount, and
 * empty it with dispose. Every entry is a BgRes, so BGColor and BgGradient items share one list
 * type. The Context is used only to look up colors while the list is being filled.
 */
package com.veltera.applock.bg;

import static android.graphics.drawable.GradientDrawable.LINEAR_GRADIENT;
import static android.graphics.drawable.GradientDrawable.RADIAL_GRADIENT;
import static android.graphics.drawable.GradientDrawable.Orientation.LEFT_RIGHT;
import static android.graphics.drawable.GradientDrawable.Orientation.TL_BR;
import static android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM;
import static android.graphics.drawable.GradientDrawable.Orientation.TR_BL;

import android.content.Context;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.support.v4.content.ContextCompat;

import com.veltera.applock.R;

import java.util.ArrayList;
import java.util.List;

public class BackgroundFactory {

    /**
     * The constructor compares these with == to choose which catalogue to build; any other mode
     * value leaves the list empty.
     */
    public static int MODE_COLOR = 0;
    public static int MODE_GRADIENT = 1;

    private final int mMode;
    /**
     * Read only by initItem and initGradientItem, which the constructor calls.
     */
    private final Context mContext;
    /**
     * Holds the entries in insertion order, so index 0 is the fallback that getRes returns when no
     * name matches.
     */
    private final List<BgRes> resList = new ArrayList<>();

    public BackgroundFactory(Context context, int mode) {
        this.mContext = context;
        // The list is new and already empty at this point, so this clear has no effect on a new
        // instance.
        this.resList.clear();
        this.mMode = mode;
        if (mMode == MODE_COLOR) {
            // "default" is added first, so it becomes the fallback entry for color mode.
            resList.add(initItem("default", R.color.primary));
            // Uses a platform color resource rather than one of the app's own colors.
            resList.add(initItem("bg_color0", android.R.color.darker_gray));
            resList.add(initItem("bg_color1", R.color.bg_color1));
            resList.add(initItem("bg_color2", R.color.bg_color2));
            resList.add(initItem("bg_color3", R.color.bg_color3));
            resList.add(initItem("bg_color4", R.color.bg_color4));
            resList.add(initItem("bg_color5", R.color.bg_color5));
            resList.add(initItem("bg_color6", R.color.bg_color6));
            resList.add(initItem("bg_color7", R.color.bg_color7));
            resList.add(initItem("bg_color8", R.color.bg_color8));
            resList.add(initItem("bg_color9", R.color.bg_color9));
            resList.add(initItem("bg_color10", R.color.bg_color10));
            resList.add(initItem("bg_color11", R.color.bg_color11));
            resList.add(initItem("bg_color12", R.color.bg_color12));
            resList.add(initItem("bg_color13", R.color.bg_color13));
            resList.add(initItem("bg_color14", R.color.bg_color14));
            resList.add(initItem("bg_color15", R.color.bg_color15));
            resList.add(initItem("bg_color16", R.color.bg_color16));
            resList.add(initItem("bg_color17", R.color.bg_color17));
            resList.add(initItem("bg_color18", R.color.bg_color18));
            resList.add(initItem("bg_color19", R.color.bg_color19));
            resList.add(initItem("bg_color20", R.color.bg_color20));
            resList.add(initItem("bg_color21", R.color.bg_color21));
            resList.add(initItem("bg_color22", R.color.bg_color22));
            resList.add(initItem("bg_color23", R.color.bg_color23));
            resList.add(initItem("bg_color24", R.color.bg_color24));
            resList.add(initItem("bg_color25", R.color.bg_color25));
            resList.add(initItem("bg_color26", R.color.bg_color26));
            resList.add(initItem("bg_color27", R.color.bg_color27));
            resList.add(initItem("bg_color28", R.color.bg_color28));
            resList.add(initItem("bg_color29", R.color.bg_color29));
            // Starts from the same resource as "default", so the two entries hold equal color
            // values unless one is later changed through setColorValue.
            resList.add(initItem("own_color", R.color.primary));
        } else if (mMode == MODE_GRADIENT) {
            // The last argument goes to setGraType unchanged; only bg_gradient15 passes RADIAL_GRADIENT.
            resList.add(initGradientItem("bg_gradient1", R.color.bg_gradient_1_1, R.color.bg_gradient_1_2, LEFT_RIGHT, LINEAR_GRADIENT));
            // Gradient entries run in name order from 1 to 30, which makes "bg_gradient1" the
            // fallback entry in this mode.
            resList.add(initGradientItem("bg_gradient2", R.color.bg_gradient_2_1, R.color.bg_gradient_2_2, LEFT_RIGHT, LINEAR_GRADIENT));
            resList.add(initGradientItem("bg_gradient3", R.color.bg_gradient_3_1, R.color.bg_gradient_3_2, TR_BL, LINEAR_GRADIENT));
            resList.add(initGradientItem("bg_gradient4", R.color.bg_gradient_4_1, R.color.bg_gradient_4_2, TOP_BOTTOM, LINEAR_GRADIENT));
            resList.add(initGradientItem("bg_gradient5", R.color.bg_gradient_5_1, R.color.bg_gradient_5_2, TL_BR, LINEAR_GRADIENT));
            resList.add(initGradientItem("bg_gradient6", R.color.bg_gradient_6_1, R.color.bg_gradient_6_2, TOP_BOTTOM, LINEAR_GRADIENT));
            resList.add(initGradientItem("bg_gradient7", R.color.bg_gradient_7_1, R.color.bg_gradient_7_2, TL_BR, LINEAR_GRADIENT));
            resList.add(initGradientItem("bg_gradient8", R.color.bg_gradient_8_1, R.color.bg_gradient_8_2, TOP_BOTTOM, LINEAR_GRADIENT));
            resList.add(initGradientItem("bg_gradient9", R.color.bg_gradient_9_1, R.color.bg_gradient_9_2, LEFT_RIGHT, LINEAR_GRADIENT));
            resList.add(initGradientItem("bg_gradient10", R.color.bg_gradient_10_1, R.color.bg_gradient_10_2, TL_BR, LINEAR_GRADIENT));
            resList.add(initGradientItem("bg_gradient11", R.color.bg_gradient_11_1, R.color.bg_gradient_11_2, TOP_BOTTOM, LINEAR_GRADIENT));
            resList.add(initGradientItem("bg_gradient12", R.color.bg_gradient_12_1, R.color.bg_gradient_12_2, TL_BR, LINEAR_GRADIENT));
            resList.add(initGradientItem("bg_gradient13", R.color.bg_gradient_13_1, R.color.bg_gradient_13_2, LEFT_RIGHT, LINEAR_GRADIENT));
            resList.add(initGradientItem("bg_gradient14", R.color.bg_gradient_14_1, R.color.bg_gradient_14_2, TL_BR, LINEAR_GRADIENT));
            resList.add(initGradientItem("bg_gradient15", R.color.bg_gradient_15_1, R.color.bg_gradient_15_2, TR_BL, RADIAL_GRADIENT));
            resList.add(initGradientItem("bg_gradient16", R.color.bg_gradient_16_1, R.color.bg_gradient_16_2, TOP_BOTTOM, LINEAR_GRADIENT));
            resList.add(initGradientItem("bg_gradient17", R.color.bg_gradient_17_1, R.color.bg_gradient_17_2, LEFT_RIGHT, LINEAR_GRADIENT));
            resList.add(initGradientItem("bg_gradient18", R.color.bg_gradient_18_1, R.color.bg_gradient_18_2, LEFT_RIGHT, LINEAR_GRADIENT));
            resList.add(initGradientItem("bg_gradient19", R.color.bg_gradient_19_1, R.color.bg_gradient_19_2, TOP_BOTTOM, LINEAR_GRADIENT));
            resList.add(initGradientItem("bg_gradient20", R.color.bg_gradient_20_1, R.color.bg_gradient_20_2, TR_BL, LINEAR_GRADIENT));
            resList.add(initGradientItem("bg_gradient21", R.color.bg_gradient_21_1, R.color.bg_gradient_21_2, TL_BR, LINEAR_GRADIENT));
            resList.add(initGradientItem("bg_gradient22", R.color.bg_gradient_22_1, R.color.bg_gradient_22_2, TL_BR, LINEAR_GRADIENT));
            resList.add(initGradientItem("bg_gradient23", R.color.bg_gradient_23_1, R.color.bg_gradient_23_2, TR_BL, LINEAR_GRADIENT));
            resList.add(initGradientItem("bg_gradient24", R.color.bg_gradient_24_1, R.color.bg_gradient_24_2, LEFT_RIGHT, LINEAR_GRADIENT));
            resList.add(initGradientItem("bg_gradient25", R.color.bg_gradient_25_1, R.color.bg_gradient_25_2, TR_BL, LINEAR_GRADIENT));
            resList.add(initGradientItem("bg_gradient26", R.color.bg_gradient_26_1, R.color.bg_gradient_26_2, TR_BL, LINEAR_GRADIENT));
            resList.add(initGradientItem("bg_gradient27", R.color.bg_gradient_27_1, R.color.bg_gradient_27_2, TOP_BOTTOM, LINEAR_GRADIENT));
            resList.add(initGradientItem("bg_gradient28", R.color.bg_gradient_28_1, R.color.bg_gradient_28_2, TL_BR, LINEAR_GRADIENT));
            resList.add(initGradientItem("bg_gradient29", R.color.bg_gradient_29_1, R.color.bg_gradient_29_2, LEFT_RIGHT, LINEAR_GRADIENT));
            resList.add(initGradientItem("bg_gradient30", R.color.bg_gradient_30_1, R.color.bg_gradient_30_2, TOP_BOTTOM, LINEAR_GRADIENT));
        }
    }

    /**
     * Gives 32 in color mode, 30 in gradient mode, 0 for any other mode and 0 after dispose.
     */
    public int getCount() {
        return resList.size();
    }

    public int getMode() {
        return mMode;
    }

    /**
     * Scans the list in order and returns the first entry whose name equals the argument. If
     * nothing matches, it returns entry 0 instead; for example, in color mode getRes("missing")
     * gives the "default" entry. It returns null only when the list is empty, such as after
     * dispose or with an unknown mode. A null name matches no entry and so also falls back to
     * entry 0.
     */
    public BgRes getRes(String name) {
        BgRes res = null;
        for (int i = 0; i < resList.size(); i++) {
            res = resList.get(i);
            // Each item's name is set in its init method, so getName is non-null for every entry
            // the constructor adds.
            if (res.getName().equals(name)) {
                return res;
            }
        }
        // The loop leaves res pointing at the last entry, so it is reset to the first entry here;
        // when the list is empty it stays null.
        if (resList.size() > 0) {
            res = resList.get(0);
        }
        return res;
    }

    /**
     * Turns a color resource id into a packed ARGB int once, at build time; later changes to the
     * resource are not picked up by an item that already exists.
     */
    protected BGColor initItem(String name, int color) {
        BGColor item = new BGColor();
        item.setName(name);
        item.setColorValue(ContextCompat.getColor(mContext, color));
        return item;
    }

    /**
     * Resolves both color resource ids into a two-element array with color1 first. The orientation
     * and type arguments are passed to BgGradient unchanged.
     */
    protected BgGradient initGradientItem(String name, int color1, int color2, Orientation orientation, int type) {
        BgGradient res = new BgGradient();
        res.setName(name);
        res.setColors(new int[]{ContextCompat.getColor(mContext, color1), ContextCompat.getColor(mContext, color2)});
        res.setOrientation(orientation);
        // The same orientation is stored as both the current and the default value, so a new item
        // starts out with the two equal.
        res.setDefaultOrientation(orientation);
        res.setGraType(type);
        return res;
    }

    /**
     * Returns the factory's own list rather than a copy, so adding or removing items through it
     * changes what getRes and getCount see.
     */
    public List<BgRes> getList() {
        return resList;
    }

    /**
     * After this call getCount returns 0 and getRes returns null for any name.
     */
    public void dispose() {
        resList.clear();
    }
}
