/*
 * Robolectric tests for the last cell of BgThemesAdapter in colour and gradient modes. Each test
 * builds the adapter over a BackgroundFactory list, clicks the last cell's view and idles the main
 * looper. In colour mode that cell opens a picker dialog whose taps repaint the cell as a preview
 * until OK saves the colour to preferences; in gradient mode the last cell is applied at once
 * without a dialog.
 */
package com.veltera.applock.fragments.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.veltera.applock.LockBgActivity;
import com.veltera.applock.R;
import com.veltera.applock.bg.BackgroundFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BgThemesAdapterTest {
    /**
     * JUnit makes a new test object for each test, so every test gets its own LockBgActivity and
     * these preferences.
     */
    private final LockBgActivity activity = Robolectric.setupActivity(LockBgActivity.class);
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    /**
     * Parent passed to getView; the cells are built without being attached to the activity.
     */
    private final FrameLayout parent = new FrameLayout(activity);

    /**
     * A tap is a down and an up at the same point and time, enough for the picker views to take a
     * pick.
     */
    private static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Builds a fresh view for the last cell and reads its icon's background colour, so the result
     * shows the adapter's current preview rather than an earlier view.
     */
    private int ownColorCell(BgThemesAdapter adapter) {
        View cell = adapter.getView(adapter.getCount() - 1, null, parent);
        return ((ColorDrawable) cell.findViewById(R.id.themeIcon).getBackground()).getColor();
    }

    @Test
    public void pickerPreviewsEachPickAndOkSavesTheWheelColourWithTheSliderAlpha() {
        // The last constructor argument shows up as custom_lock_bg_ once a choice is saved: 0
        // here, 1 in the gradient test.
        BgThemesAdapter adapter = new BgThemesAdapter(activity,
                new BackgroundFactory(activity, BackgroundFactory.MODE_COLOR).getList(), 0);
        adapter.getView(adapter.getCount() - 1, null, parent).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        View wheel = dialog.findViewById(R.id.color_picker_view);
        View slider = dialog.findViewById(R.id.alpha_slider);
        // Half the wheel's width; with y equal to x a tap lands in the centre, since the test
        // treats the wheel as square.
        float half = wheel.getWidth() / 2f;

        tap(wheel, half, half);
        // The wheel's centre gives opaque white.
        assertEquals(0xFFFFFFFF, ownColorCell(adapter));
        // The rim at angle 0 holds pure red.
        tap(wheel, wheel.getWidth() - 1, half);
        assertEquals(0xFFFF0000, ownColorCell(adapter));
        // A tap halfway along the slider sets alpha to 0x80, so the red preview becomes
        // 0x80FF0000.
        tap(slider, slider.getWidth() / 2f, slider.getHeight() / 2f);
        assertEquals(0x80FF0000, ownColorCell(adapter));
        // Picks only repaint the preview; nothing is saved before OK.
        assertFalse(prefs.contains("custom_color"));

        // OK stores the wheel colour with the slider alpha under custom_color and records
        // "own_color" as the chosen background.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0x80FF0000, prefs.getInt("custom_color", 0));
        assertEquals("own_color", prefs.getString("bg_name_wb", null));
        assertEquals(0, prefs.getInt("custom_lock_bg_", -1));
    }

    @Test
    public void theLastGradientIsAppliedNotPicked() {
        BgThemesAdapter adapter = new BgThemesAdapter(activity,
                new BackgroundFactory(activity, BackgroundFactory.MODE_GRADIENT).getList(), 1);
        // In gradient mode the last cell opens no dialog and stores "bg_gradient30" directly.
        adapter.getView(adapter.getCount() - 1, null, parent).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("bg_gradient30", prefs.getString("bg_name_wb", null));
        assertEquals(1, prefs.getInt("custom_lock_bg_", -1));
    }
}
