/*
 * Drives LockBgActivity through each of its background pages and checks after every step that
 * ThemeResourceUtils returns the matching drawable. Those pages are the image page's button, the
 * colour grid, the gradient grid and the own-colour picker dialog. An own image goes through a
 * gallery result and then CropAcitivity. The main looper is idled after each click so that posted
 * work has run before the assertion. A second test shows that a crop cancelled after a new pick
 * leaves the stored image file unchanged.
 */
package com.veltera.applock.bg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.veltera.applock.CropAcitivity;
import com.veltera.applock.LockBgActivity;
import com.veltera.applock.LockScreenActivity;
import com.veltera.applock.R;
import com.veltera.applock.colorpicker.ColorPickerView;
import com.veltera.applock.common.SettingPreference;
import com.veltera.applock.common.ThemeResourceUtils;
import com.veltera.applock.fragments.BgFragment;
import com.veltera.applock.fragments.ImageFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LockBackgroundTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each test builds this activity before calling the helpers that read from it.
     */
    private LockBgActivity activity;

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Type 2 finds the ImageFragment; types 0 and 1 are both BgFragments, told apart by their
     * "type" argument. Returns null if no fragment matches.
     */
    private Fragment page(int type) {
        for (Fragment page : activity.getSupportFragmentManager().getFragments())
            if (type == 2 ? page instanceof ImageFragment
                    : page instanceof BgFragment && page.getArguments().getInt("type") == type)
                return page;
        return null;
    }

    /**
     * Taps a cell of the colour (0) or gradient (1) grid and returns what it shows.
     */
    private BgRes tap(int type, int position) {
        GridView grid = (GridView) page(type).getView().findViewById(R.id.grid_themes);
        ListAdapter cells = grid.getAdapter();
        // A negative position means the last cell, which is the one pickOwnColor taps to open the
        // own-colour picker.
        int at = position < 0 ? cells.getCount() - 1 : position;
        cells.getView(at, null, grid).performClick();
        idle();
        // Reads the item at the same index, so the caller can compare the lock background with
        // what the tapped cell stands for.
        return (BgRes) cells.getItem(at);
    }

    private Drawable lockBackground() {
        return ThemeResourceUtils.getInstance(activity).getLockBgDrawable();
    }

    /**
     * Writes a 300 by 300 single-colour PNG to a temporary file and returns its file Uri, which is
     * handed back as the gallery's result.
     */
    private Uri solidPicture(int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = tmp.newFile();
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return Uri.fromFile(file);
    }

    /**
     * The own-colour cell's picker: a tap on the wheel's right edge, then OK or Cancel.
     */
    private int pickOwnColor(int button) {
        tap(0, -1);
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ColorPickerView wheel = (ColorPickerView) picker.findViewById(R.id.color_picker_view);
        long now = SystemClock.uptimeMillis();
        // A single ACTION_UP one pixel inside the right edge, at half the height, is enough to
        // move the wheel's selection.
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP,
                wheel.getWidth() - 1, wheel.getHeight() / 2f, 0));
        picker.getButton(button).performClick();
        idle();
        // Returns the wheel's colour after the touch, whichever button was pressed.
        return wheel.getSelectedColor();
    }

    @Test
    public void imageColourGradientAndOwnColourEachBecomeTheLockBackground() throws Exception {
        // ThemeResourceUtils and the SettingPreference singleton are both reset, the second
        // through reflection on mInstance, so state held from an earlier test in the same process
        // cannot decide the results.
        ThemeResourceUtils.destroy();
        Field instance = SettingPreference.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        activity = Robolectric.buildActivity(LockBgActivity.class).setup().get();
        idle();

        // An own image: picked from the gallery, cropped, and shown behind the lock.
        page(2).getView().findViewById(R.id.fab_image).performClick();
        // The image button has to start a GET_CONTENT pick; answering it makes the activity start
        // the crop screen next.
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(solidPicture(Color.MAGENTA)));
        Intent cropIntent = shadowOf(activity).getNextStartedActivity();
        // The crop activity is built from the intent that LockBgActivity started, so it receives
        // the picked Uri.
        CropAcitivity crop = Robolectric.buildActivity(CropAcitivity.class, cropIntent).setup().get();
        View cropView = crop.findViewById(R.id.CropImageView);
        // Polls with real sleeps as well as looper idling until the crop view shows the loaded
        // picture, so work done off the main looper also gets time; the 60-second wall-clock limit
        // keeps a view that never appears from hanging the test.
        for (long end = System.currentTimeMillis() + 60000;
                cropView.getVisibility() != View.VISIBLE && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            idle();
        }
        // onCrop sets the crop activity's result code, and that code is then passed back to
        // LockBgActivity as the answer to the crop request.
        crop.onCrop(null);
        shadowOf(activity).receiveResult(cropIntent, shadowOf(crop).getResultCode(), null);
        idle();
        Bitmap image = ((BitmapDrawable) lockBackground()).getBitmap();
        int pixel = image.getPixel(image.getWidth() / 2, image.getHeight() / 2);
        // The thresholds accept a near-magenta pixel rather than an exact value, since the stored
        // picture need not keep the colour exactly.
        assertTrue(Color.red(pixel) > 200 && Color.green(pixel) < 60 && Color.blue(pixel) > 200);

        // A colour: the image gives way.
        BGColor color = (BGColor) tap(0, 1);
        assertEquals(color.getColorValue(), ((ColorDrawable) lockBackground()).getColor());

        // A gradient.
        BgRes gradient = tap(1, 2);
        assertArrayEquals(((GradientDrawable) gradient.getDrawable()).getColors(),
                ((GradientDrawable) lockBackground()).getColors());

        // The own colour: Cancel keeps the gradient, OK applies the picked colour.
        pickOwnColor(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(lockBackground() instanceof GradientDrawable);
        int own = pickOwnColor(DialogInterface.BUTTON_POSITIVE);
        // The touch has to leave the wheel on a colour other than 0xFF02AA9A; the checks that
        // follow compare the lock background with the picked colour.
        assertFalse(own == 0xFF02AA9A);
        assertEquals(own, ((ColorDrawable) lockBackground()).getColor());
        // After lock style 1 is stored, a newly built LockScreenActivity must paint relLock with
        // the own colour, which shows the choice reaches the real lock screen.
        SettingPreference.getInstance(activity).saveLockstyle(1);
        LockScreenActivity lock = Robolectric.buildActivity(LockScreenActivity.class).setup().get();
        assertEquals(own, ((ColorDrawable) lock.findViewById(R.id.relLock).getBackground()).getColor());
    }

    @Test
    public void aCancelledCropKeepsTheStoredImage() throws Exception {
        activity = Robolectric.buildActivity(LockBgActivity.class).setup().get();
        // The test places the stored image at this name itself, so any overwrite by the new pick
        // would change its length.
        File stored = new File(activity.getExternalFilesDir(null), "IMG_PHOTO_Applock.jpg");
        Files.copy(new File(solidPicture(Color.MAGENTA).getPath()).toPath(), stored.toPath());
        long size = stored.length();
        page(2).getView().findViewById(R.id.fab_image).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(solidPicture(Color.CYAN)));
        // The next started activity is the crop request, and it is answered with RESULT_CANCELED
        // and no data.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        idle();
        // An unchanged length shows the cyan picture was not written over the stored one.
        assertEquals(size, stored.length());
    }
}
