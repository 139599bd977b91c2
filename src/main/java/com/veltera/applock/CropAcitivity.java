/*
 * Lets the user crop an image given by the intent's data URI in a frame locked to the screen's
 * proportions, then writes the result to the file named by the EXTRA_PATH extra. onCreate fixes
 * the frame ratio and starts a background thread that decodes the image. That thread hands control
 * to setImage on the UI thread, which either shows the bitmap or closes the screen when nothing
 * was loaded. The buttons rotate or flip the image, and onCrop saves it and returns RESULT_OK.
 * mBitmap and the two ratio fields are shared by the loader thread, the state callbacks and the
 * save step.
 */
package com.veltera.applock;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ProgressBar;

import com.veltera.applock.common.ImageUtils;
import com.veltera.applock.swipeback.app.SwipeBackActivity;
import com.edmodo.cropper.CropImageView;

import java.io.File;

@SuppressLint("NewApi")
public class CropAcitivity extends SwipeBackActivity {

    /**
     * Rotation step in degrees; onLeft passes it negated and onRight passes it as is.
     */
    private static final int ROTATE_NINETY_DEGREES = 90;
    private static final String ASPECT_RATIO_X = "ASPECT_RATIO_X";
    private static final String ASPECT_RATIO_Y = "ASPECT_RATIO_Y";
    /**
     * Starting ratio of 10:10; onCreate overwrites both fields with the screen's pixel size before
     * any crop can happen.
     */
    private static final int DEFAULT_ASPECT_RATIO_VALUES = 10;
    private int mAspectRatioX = DEFAULT_ASPECT_RATIO_VALUES;
    private int mAspectRatioY = DEFAULT_ASPECT_RATIO_VALUES;
    private CropImageView cropImageView;
    private ProgressBar progress;
    private ExifInterface exifInterface;
    private Thread mThread;

    private Bitmap mBitmap;

    // Saves the state upon rotating the screen/restarting the activity
    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Stored under the same keys that onRestoreInstanceState reads, so a recreated screen
        // keeps the ratio it had.
        bundle.putInt(ASPECT_RATIO_X, mAspectRatioX);
        bundle.putInt(ASPECT_RATIO_Y, mAspectRatioY);

        if (mBitmap == null) {
            mBitmap = ((Bitmap) bundle.getParcelable("bitmap"));
            if (mBitmap != null) {
                if (exifInterface != null) {
                    cropImageView.setImageBitmap(mBitmap, exifInterface);
                } else {
                    cropImageView.setImageBitmap(mBitmap);
                }

            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
        // This runs after onCreate, so these saved values replace the screen-based ratio set
        // there, in the crop view too.
        mAspectRatioX = bundle.getInt(ASPECT_RATIO_X);
        mAspectRatioY = bundle.getInt(ASPECT_RATIO_Y);
        cropImageView.setAspectRatio(mAspectRatioX, mAspectRatioY);
        // A bitmap the loader has already set is kept.
        if (mBitmap == null)
            mBitmap = ((Bitmap) bundle.getParcelable("bitmap"));
    }

    public void onBack(View v) {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Initialize components of the app
        super.onCreate(savedInstanceState);

        // Sets the layout for this activity
        setContentView(R.layout.activity_crop);

        progress = (ProgressBar) findViewById(R.id.progress);
        progress.setVisibility(View.VISIBLE);
        cropImageView = (CropImageView) findViewById(R.id.CropImageView);

        // Fixes the crop aspect ratio to the screen size
        DisplayMetrics outMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);

        final int screenWidth = outMetrics.widthPixels;
        final int screenHeight = outMetrics.heightPixels;

        // The raw pixel sizes serve as the ratio, so a 1080 by 1920 screen gives a 1080:1920
        // (9:16) frame and the crop has the screen's shape.
        mAspectRatioX = screenWidth;
        mAspectRatioY = screenHeight;

        cropImageView.setAspectRatio(mAspectRatioX, mAspectRatioY);
        // Keeps the frame at that ratio while the user drags its corners.
        cropImageView.setFixedAspectRatio(true);

        mThread = new Thread() {

            @Override
            public void run() {
                try {
                    final Uri uri = getIntent().getData();
                    // Decoding runs off the UI thread, with the screen size passed to loadImage;
                    // views may only be touched on the UI thread, so both outcomes go through
                    // runOnUiThread.
                    mBitmap = ImageUtils.getinstance().loadImage(CropAcitivity.this, uri, screenWidth, screenHeight);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setImage();
                        }
                    });

                } catch (Exception e) {
                    // mBitmap stays null, so setImage closes the screen.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setImage();
                        }
                    });
                }

            }
        };

        mThread.start();

    }

    @Override
    protected void onDestroy() {
        try {
            // Interrupts a load that is still running; any error here is ignored so
            // super.onDestroy is always reached.
            if (mThread != null && mThread.isAlive()) {
                mThread.interrupt();
            }
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    private void setImage() {
        // Skips all view work when the screen is already closing, for example if the user left
        // before the load ended.
        if (!isFinishing()) {
            if (mBitmap == null) {
                finish();
                return;
            }
            progress.setVisibility(View.GONE);
            cropImageView.setVisibility(View.VISIBLE);
            cropImageView.setImageBitmap(mBitmap);
        }

    }

    public void onLeft(View v) {
        cropImageView.rotateImage(-ROTATE_NINETY_DEGREES);
    }

    public void onFlipH(View v) {
        // onFlipH passes true and onFlipV passes false to hvFlip.
        cropImageView.hvFlip(true);
    }

    public void onFlipV(View v) {
        cropImageView.hvFlip(false);
    }

    public void onRight(View v) {
        cropImageView.rotateImage(ROTATE_NINETY_DEGREES);
    }

    public void onCrop(View v) {
        File file = new File(getIntent().getExtras().getString("EXTRA_PATH"));
        if (file != null) {
            // The current ratio fields go to saveFile with the cropped bitmap. RESULT_OK is set
            // and the screen closes only when a path comes back, so a null path leaves the user on
            // this screen.
            String path = ImageUtils.getinstance().saveFile(file, cropImageView.getCroppedImage(), mAspectRatioX,
                    mAspectRatioY);
            if (path != null) {
                setResult(RESULT_OK);
                finish();
            }
        }

    }

}
