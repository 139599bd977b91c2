package com.veltera.applock.bg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;

import com.veltera.applock.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BackgroundsTest {
    private final Context context = RuntimeEnvironment.getApplication();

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
        assertEquals(120f, radial.getGradientRadius(), 0f);

        assertEquals("bg_gradient1", gradients.getRes("no_such_gradient").getName());
        assertEquals("default", new BackgroundFactory(context, BackgroundFactory.MODE_COLOR).getRes(null).getName());
    }
}
