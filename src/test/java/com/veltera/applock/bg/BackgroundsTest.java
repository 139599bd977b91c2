/*
 * Tests how BackgroundFactory turns background names into drawables, and how ThemeResourceUtils
 * picks the lock screen background from stored preferences. The first test checks the colours,
 * gradient type and orientation of a linear and a radial gradient, along with the fallbacks for an
 * unknown name and for null. The second test writes preference keys and reads back the drawable
 * that the lock screen would get.
 */
package com.veltera.applock.bg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;

import com.veltera.applock.R;
import com.veltera.applock.common.ThemeResourceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BackgroundsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Resolves two colour resources to ARGB ints, in the same order that
     * GradientDrawable.getColors reports them.
     */
    private int[] colors(int first, int second) {
        return new int[]{ContextCompat.getColor(context, first), ContextCompat.getColor(context, second)};
    }

    @Test
    public void gradientNamesGiveTheirGradientAndUnknownNamesTheFirstEntry() {
        BackgroundFactory gradients = new BackgroundFactory(context, BackgroundFactory.MODE_GRADIENT);
        GradientDrawable linear = (GradientDrawable) gradients.getRes("bg_gradient3").getDrawable();
        assertArrayEquals(colors(R.color.bg_gradient_3_1, R.color.bg_gradient_3_2), linear.getColors());
        assertEquals(GradientDrawable.LINEAR_GRADIENT, linear.getGradientType());
        assertEquals(GradientDrawable.Orientation.TR_BL, linear.getOrientation());

        GradientDrawable radial = (GradientDrawable) gradients.getRes("bg_gradient15").getDrawable();
        assertArrayEquals(colors(R.color.bg_gradient_15_1, R.color.bg_gradient_15_2), radial.getColors());
        assertEquals(GradientDrawable.RADIAL_GRADIENT, radial.getGradientType());
        // The radial gradient reaches from the centre to the farther edge.
        radial.setBounds(0, 0, 100, 240);
        // With bounds of 100 by 240 the centre is at (50, 120), so the top and bottom edges are
        // 120 away and the sides only 50, which makes the expected radius 120.
        assertEquals(120f, radial.getGradientRadius(), 0f);

        // An unknown name falls back to the factory's first entry, "bg_gradient1"; in colour mode
        // a null name gives the entry named "default".
        assertEquals("bg_gradient1", gradients.getRes("no_such_gradient").getName());
        assertEquals("default", new BackgroundFactory(context, BackgroundFactory.MODE_COLOR).getRes(null).getName());
    }

    @Test
    public void lockBackgroundFollowsTheStoredChoice() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Dropping the singleton makes getInstance build a fresh one over this context, so no
        // cached choice from an earlier test is returned.
        ThemeResourceUtils.destroy();
        ThemeResourceUtils utils = ThemeResourceUtils.getInstance(context);
        // Nothing stored: the theme's own background.
        assertEquals(context.getResources().getDrawable(R.drawable.lock_screen_background).getConstantState(),
                utils.getLockBgDrawable().getConstantState());

        // Mode 0 together with the name "own_color" selects the stored custom_color; 0x80123456 is
        // not opaque, so the check also shows that its alpha is kept.
        prefs.edit().putInt("custom_lock_bg_", 0).putInt("custom_color", 0x80123456)
                .putString("bg_name_wb", "own_color").commit();
        assertEquals(0x80123456, ((ColorDrawable) utils.getLockBgDrawable()).getColor());

        // Mode 1 switches to gradients, and bg_name_wb names the gradient to use.
        prefs.edit().putInt("custom_lock_bg_", 1).putString("bg_name_wb", "bg_gradient4").commit();
        assertArrayEquals(colors(R.color.bg_gradient_4_1, R.color.bg_gradient_4_2),
                ((GradientDrawable) utils.getLockBgDrawable()).getColors());
    }
}
