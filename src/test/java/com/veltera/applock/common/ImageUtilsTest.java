/*
 * Tests ImageUtils on real JPEG files under native graphics. It checks that the EXIF orientation
 * is read as degrees, that loading scales a picture to fit the requested box and turns it upright,
 * and that bytes which are not an image load as null.
 */
package com.veltera.applock.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A 2000 by 1500 blue JPEG, so it has a 4:3 landscape shape whose orientation can be seen
     * after loading.
     */
    private File jpeg(String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(2000, 1500, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        File file = tmp.newFile(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        return file;
    }

    @Test
    public void readsTheExifRotationAndLoadsUprightWithinTheSizeAsked() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ImageUtils utils = ImageUtils.getinstance();
        File plain = jpeg("plain.jpg");
        File turned = jpeg("turned.jpg");
        ExifInterface exif = new ExifInterface(turned.getAbsolutePath());
        // EXIF orientation 6 means the picture must be turned 90 degrees clockwise to show
        // upright.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.saveAttributes();

        assertEquals(0, utils.getRotation(plain));
        assertEquals(90, utils.getRotation(turned));

        // Fitting 2000 by 1500 into 500 by 500 scales by 500/2000 = 0.25, which gives 500 by 375.
        Bitmap small = utils.loadImage(context, plain, 500, 500);
        assertEquals(500, small.getWidth());
        assertEquals(375, small.getHeight());
        // The 90-degree turn swaps the sides, so the upright result is 375 by 500.
        Bitmap upright = utils.loadImage(context, turned, 500, 500);
        assertEquals(375, upright.getWidth());
        assertEquals(500, upright.getHeight());

        // Bytes that do not decode as an image must give null instead of a bitmap.
        assertNull(utils.loadImage(context, 0, "no image".getBytes("UTF-8"), 100));
    }
}
