/*
 * Inflates the lock screen's PIN and set-pattern layouts in a Robolectric activity and checks the
 * pixels they actually draw. The draw helper measures and lays out a root view at 480 by 800 and
 * paints it into a bitmap. The offset helper turns a child's position into root coordinates, so
 * each test can sample pixels at known spots inside a child view. Each test inflates its own root,
 * so the two tests share only the activity.
 */
package com.veltera.applock.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import com.veltera.applock.R;
import com.veltera.applock.widget.pattern.BaseLockPatternView;
import com.veltera.applock.widget.pattern.BaseLockPatternView.Cell;
import com.veltera.applock.widget.pattern.BaseLockPatternView.DisplayMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LockLayoutsTest {
    /**
     * setup() drives the activity through create, start and resume before get() returns it, and
     * both tests inflate through its layout inflater.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void pinPadInflatesAndDrawsItsKeys() {
        // With a null parent, the layout attributes of the root element are not applied, so draw()
        // alone decides the root's size.
        View root = activity.getLayoutInflater().inflate(R.layout.fragment_lock_pin, null);
        // There are twelve ids: the ten digit keys plus the two extra keys. Every one of them must
        // inflate as a PinButton, not just some view.
        int[] keys = {R.id.pin_btn0, R.id.pin_btn1, R.id.pin_btn2, R.id.pin_btn3, R.id.pin_btn4,
                R.id.pin_btn5, R.id.pin_btn6, R.id.pin_btn7, R.id.pin_btn8, R.id.pin_btn9,
                R.id.pin_unlock_clean, R.id.pin_unlock_rtn};
        for (int id : keys) {
            assertTrue(root.findViewById(id) instanceof PinButton);
        }
        PinButton five = (PinButton) root.findViewById(R.id.pin_btn5);
        // A solid red drawable gives a colour the test can look for exactly in the drawn bitmap.
        five.setPinDrawable(new ColorDrawable(Color.RED));
        five.setText("5");

        Bitmap shot = draw(root);
        int[] at = offset(five, root);
        // The sample is two pixels in from the button's left edge, at its vertical middle, so the
        // test expects the pin drawable to be painted at that point.
        assertEquals(Color.RED, shot.getPixel(at[0] + 2, at[1] + five.getHeight() / 2));
    }

    @Test
    public void setPatternScreenInflatesAndDrawsThePatternView() {
        View root = activity.getLayoutInflater().inflate(R.layout.fragment_lock_set_pattern, null);
        BaseLockPatternView pattern = (BaseLockPatternView) root.findViewById(R.id.view_lock_pattern);
        // Only the centre cell of the grid, (1,1), is set as the pattern, in Correct mode.
        pattern.setPattern(DisplayMode.Correct, Collections.singletonList(Cell.of(1, 1)));

        Bitmap shot = draw(root);
        int[] at = offset(pattern, root);
        // This assumes the pattern view is split into three equal columns across its width. For
        // example, a width of 300 gives third 100: chosen is then sampled at (150,150), the middle
        // cell's centre; plain at (50,50), the top-left cell's centre; and between at (100,50),
        // the border between the first two top cells.
        int third = pattern.getWidth() / 3;
        int chosen = shot.getPixel(at[0] + third * 3 / 2, at[1] + third * 3 / 2);
        int plain = shot.getPixel(at[0] + third / 2, at[1] + third / 2);
        int between = shot.getPixel(at[0] + third, at[1] + third / 2);
        assertTrue(third > 0);
        // The selected cell must be drawn differently from an unselected one, and the gap between
        // cells differently from a cell's centre.
        assertNotEquals(plain, chosen);
        assertNotEquals(between, plain);
    }

    /**
     * Measuring must come before layout. Without layout, getWidth and getLeft stay 0, and both the
     * pixel offsets and third would collapse to zero.
     */
    private static Bitmap draw(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Sums getLeft and getTop up the parent chain until root is reached. For example, a button at
     * left 20 inside a row at left 10 gives x = 30. The view must be root itself, which gives
     * (0,0), or lie inside root; otherwise the walk reaches a null parent and throws.
     */
    private static int[] offset(View view, View root) {
        int x = 0;
        int y = 0;
        for (View v = view; v != root; v = (View) v.getParent()) {
            x += v.getLeft();
            y += v.getTop();
        }
        return new int[] {x, y};
    }
}
