/*
 * Tests of the crop screen using a generated 400 by 400 PNG whose regions have distinct colours,
 * so the position and turn of the saved image can be read from the colours at chosen points.
 * crop() starts the activity with the picture's URI and an EXTRA_PATH target file, waits until the
 * crop view is visible, applies an edit, calls onCrop and decodes the file; it expects the
 * activity finishing with RESULT_OK and an image exactly the screen's pixel size. Native graphics
 * mode makes canvas drawing and bitmap decoding work on real pixels. Two tests cover a picture
 * that can't be shown and a turn to landscape before cropping.
 */
package com.veltera.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropAcitivityTest {
    /**
     * Any two of these colours differ by at least 255 in summed RGB distance (red against black is
     * 255), well above the tolerance of 120 used in assertAt().
     */
    private static final int A = Color.RED, B = Color.BLUE, C = Color.GREEN, D = Color.BLACK;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A square picture: top half A, bottom half B, a narrow strip C on the left and D on the right.
     */
    private Uri picture() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(A);
        canvas.drawRect(0, 0, 400, 200, paint);
        paint.setColor(B);
        canvas.drawRect(0, 200, 400, 400, paint);
        // The strips are drawn after the halves so they paint over both; each covers 50 of 400
        // pixels, an eighth of the width.
        paint.setColor(C);
        canvas.drawRect(0, 0, 50, 400, paint);
        paint.setColor(D);
        canvas.drawRect(350, 0, 400, 400, paint);
        File file = tmp.newFile();
        FileOutputStream out = new FileOutputStream(file);
        // PNG is lossless and ignores the quality value, so the source colours stay exact.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return Uri.fromFile(file);
    }

    private interface Edit {
        void on(CropAcitivity activity);
    }

    /**
     * Opens the crop screen on the picture, applies the edit, crops, and returns the saved image.
     */
    private Bitmap crop(Edit edit) throws Exception {
        File target = tmp.newFile();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CropAcitivity.class)
                .setData(picture()).putExtra("EXTRA_PATH", target.getAbsolutePath());
        ActivityController<CropAcitivity> controller = Robolectric.buildActivity(CropAcitivity.class, intent).setup();
        CropAcitivity activity = controller.get();
        View cropView = activity.findViewById(R.id.CropImageView);
        // Polls up to 60 seconds, idling the main looper between checks, until the crop view
        // becomes visible.
        for (long end = System.currentTimeMillis() + 60000;
                cropView.getVisibility() != View.VISIBLE && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        edit.on(activity);
        // The button handlers are called directly with a null view.
        activity.onCrop(null);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        DisplayMetrics screen = activity.getResources().getDisplayMetrics();
        FileInputStream in = new FileInputStream(target);
        Bitmap saved = BitmapFactory.decodeStream(in);
        in.close();
        // The saved image must match the screen's pixel size in both directions, whatever the
        // crop.
        assertEquals(screen.widthPixels, saved.getWidth());
        assertEquals(screen.heightPixels, saved.getHeight());
        // Releases this activity before the next crop() call in the same test.
        controller.destroy();
        return saved;
    }

    /**
     * Checks the colour at a point given as fractions of the size (JPEG blurs it a little).
     */
    private static void assertAt(Bitmap image, float fx, float fy, int expected) {
        // Fractions map onto the last pixel index: at width 480, 0.98 gives (int)(0.98 × 479) =
        // 469 and 0.02 gives 9.
        int pixel = image.getPixel((int) (fx * (image.getWidth() - 1)), (int) (fy * (image.getHeight() - 1)));
        // Summed absolute difference of the red, green and blue channels; alpha is ignored.
        int distance = Math.abs(Color.red(pixel) - Color.red(expected))
                + Math.abs(Color.green(pixel) - Color.green(expected))
                + Math.abs(Color.blue(pixel) - Color.blue(expected));
        assertTrue(fx + "," + fy + " is " + Integer.toHexString(pixel), distance < 120);
    }

    /**
     * The colours at the middle of the left, right, top and bottom edges.
     */
    private static void assertSides(Bitmap image, int left, int right, int top, int bottom) {
        // Samples 2% in from each edge at mid-height or mid-width, inside the strips when they
        // show.
        assertAt(image, 0.02f, 0.5f, left);
        assertAt(image, 0.98f, 0.5f, right);
        assertAt(image, 0.5f, 0.02f, top);
        assertAt(image, 0.5f, 0.98f, bottom);
    }

    @Test
    public void cropsTheMiddleAtTheScreenRatio() throws Exception {
        // The portrait frame leaves out both side strips: halves A over B, left to right.
        Bitmap saved = crop(new Edit() {
            public void on(CropAcitivity activity) {
            }
        });
        // Quarter and three-quarter heights land in the middle of each colour half.
        assertAt(saved, 0.02f, 0.25f, A);
        assertAt(saved, 0.98f, 0.25f, A);
        assertAt(saved, 0.02f, 0.75f, B);
        assertAt(saved, 0.98f, 0.75f, B);
    }

    @Test
    public void rotationsAndFlipsTurnTheCroppedPicture() throws Exception {
        // Right turn: strip C on top, A on the right; flipped left to right: A on the left.
        assertSides(crop(new Edit() {
            public void on(CropAcitivity activity) {
                // The edits apply in this order; the expected colours below are left, right, top
                // and bottom.
                activity.onRight(null);
                activity.onFlipH(null);
            }
        }), A, B, C, D);
        // Flipped top to bottom: B over A; a left turn brings the top to the left, D to the top.
        assertSides(crop(new Edit() {
            public void on(CropAcitivity activity) {
                activity.onFlipV(null);
                activity.onLeft(null);
            }
        }), B, A, D, C);
    }

    /**
     * Waits until the loaded picture shows or the screen closes.
     */
    private static CropAcitivity loaded(CropAcitivity activity) throws Exception {
        View cropView = activity.findViewById(R.id.CropImageView);
        // Also stops once the activity is finishing, so a screen that closes doesn't wait out the
        // 60 seconds.
        for (long end = System.currentTimeMillis() + 60000; cropView.getVisibility() != View.VISIBLE
                && !activity.isFinishing() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    @Test
    public void aPictureTooThinToScaleClosesTheScreen() throws Exception {
        File file = tmp.newFile();
        FileOutputStream out = new FileOutputStream(file);
        // A picture 1 pixel wide and 4000 tall; the test expects the screen to close rather than
        // show it.
        Bitmap.createBitmap(1, 4000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CropAcitivity.class).setData(Uri.fromFile(file));
        assertTrue(loaded(Robolectric.buildActivity(CropAcitivity.class, intent).setup().get()).isFinishing());
    }

    @Test
    public void afterTheScreenTurnsTheFrameAndTheFileKeepTheFirstRatio() throws Exception {
        File target = tmp.newFile();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CropAcitivity.class)
                .setData(picture()).putExtra("EXTRA_PATH", target.getAbsolutePath());
        ActivityController<CropAcitivity> controller = Robolectric.buildActivity(CropAcitivity.class, intent).setup();
        // The turn to landscape happens after setup but before the picture is cropped, on the same
        // controller.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        // Crops without edits once the picture shows.
        loaded(controller.get()).onCrop(null);
        FileInputStream in = new FileInputStream(target);
        Bitmap saved = BitmapFactory.decodeStream(in);
        in.close();
        // The portrait frame still leaves out the side strips.
        assertTrue(saved.getHeight() > saved.getWidth());
        // The left edge at quarter heights shows the two halves, not strip C.
        assertAt(saved, 0.02f, 0.25f, A);
        assertAt(saved, 0.02f, 0.75f, B);
    }
}
