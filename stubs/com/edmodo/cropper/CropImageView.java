/*
 * STAND-IN, not the library: a small working replacement for com.edmodo:cropper's CropImageView.
 * The served cropper 1.0.1 has no hvFlip(boolean), which CropAcitivity calls, so this file holds
 * only the members CropAcitivity uses. It shows the image fitted in the view under a crop frame
 * (kept at the set aspect ratio when fixed); a finger drags the frame or resizes it by a corner.
 * It rotates and flips the image and cuts out the framed part.
 */
package com.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Unlike the library's CropImageView, which extends FrameLayout and draws through child views,
 * this stub is a plain View that paints the bitmap, the shade and the frame itself in onDraw.
 */
public class CropImageView extends View {

    private static final int NONE = -1, MOVE = 4;

    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadePaint = new Paint();
    private final Matrix toView = new Matrix();
    private final Matrix toBitmap = new Matrix();
    // The crop frame in bitmap pixels.
    private final RectF crop = new RectF();
    private Bitmap bitmap;
    private int aspectX = 1, aspectY = 1;
    private boolean fixedAspectRatio;
    private int drag = NONE;
    private float lastX, lastY;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(Color.WHITE);
        framePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        shadePaint.setColor(0x99000000);
    }

    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        resetCrop();
    }

    /**
     * Turns the image upright by its EXIF orientation first.
     */
    public void setImageBitmap(Bitmap bitmap, ExifInterface exif) {
        int degrees;
        switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                degrees = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                degrees = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                degrees = 270;
                break;
            default:
                degrees = 0;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        setImageBitmap(degrees == 0 ? bitmap : transform(bitmap, matrix));
    }

    public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        aspectX = aspectRatioX;
        aspectY = aspectRatioY;
        resetCrop();
    }

    public void setFixedAspectRatio(boolean fixedAspectRatio) {
        this.fixedAspectRatio = fixedAspectRatio;
        resetCrop();
    }

    /**
     * Rotates the image by the given degrees, clockwise for positive values.
     */
    public void rotateImage(int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        apply(matrix);
    }

    /**
     * Mirrors the image: left and right when horizontal, else top and bottom.
     */
    public void hvFlip(boolean horizontal) {
        Matrix matrix = new Matrix();
        matrix.postScale(horizontal ? -1 : 1, horizontal ? 1 : -1);
        apply(matrix);
    }

    /**
     * The framed part of the image, or null when there is no image.
     */
    public Bitmap getCroppedImage() {
        if (bitmap == null) {
            return null;
        }
        int left = Math.max(0, Math.round(crop.left));
        int top = Math.max(0, Math.round(crop.top));
        int width = Math.max(1, Math.min(bitmap.getWidth() - left, Math.round(crop.width())));
        int height = Math.max(1, Math.min(bitmap.getHeight() - top, Math.round(crop.height())));
        return Bitmap.createBitmap(bitmap, left, top, width, height);
    }

    private void apply(Matrix matrix) {
        if (bitmap != null) {
            setImageBitmap(transform(bitmap, matrix));
        }
    }

    private static Bitmap transform(Bitmap source, Matrix matrix) {
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * The largest frame of the aspect ratio (the whole image when not fixed), centred.
     */
    private void resetCrop() {
        if (bitmap == null) {
            return;
        }
        float w = bitmap.getWidth(), h = bitmap.getHeight();
        float cropWidth = w, cropHeight = h;
        if (fixedAspectRatio && aspectX > 0 && aspectY > 0) {
            if (w * aspectY > h * aspectX) {
                cropWidth = h * aspectX / aspectY;
            } else {
                cropHeight = w * aspectY / aspectX;
            }
        }
        crop.set((w - cropWidth) / 2, (h - cropHeight) / 2, (w + cropWidth) / 2, (h + cropHeight) / 2);
        updateMatrix();
        invalidate();
    }

    private void updateMatrix() {
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        toView.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        toView.invert(toBitmap);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateMatrix();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null) {
            return;
        }
        canvas.drawBitmap(bitmap, toView, null);
        RectF frame = new RectF();
        toView.mapRect(frame, crop);
        Path outside = new Path();
        outside.setFillType(Path.FillType.EVEN_ODD);
        RectF image = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        toView.mapRect(image);
        outside.addRect(image, Path.Direction.CW);
        outside.addRect(frame, Path.Direction.CW);
        canvas.drawPath(outside, shadePaint);
        canvas.drawRect(frame, framePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return false;
        }
        float[] point = {event.getX(), event.getY()};
        toBitmap.mapPoints(point);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                drag = hit(point[0], point[1]);
                break;
            case MotionEvent.ACTION_MOVE:
                if (drag == MOVE) {
                    move(point[0] - lastX, point[1] - lastY);
                } else if (drag != NONE) {
                    resize(point[0], point[1]);
                }
                invalidate();
                break;
            default:
                drag = NONE;
        }
        lastX = point[0];
        lastY = point[1];
        return true;
    }

    /**
     * 0..3 a corner (left-top, right-top, right-bottom, left-bottom), MOVE inside, else NONE.
     */
    private int hit(float x, float y) {
        float reach = 24 * getResources().getDisplayMetrics().density / toView.mapRadius(1);
        float[][] corners = {{crop.left, crop.top}, {crop.right, crop.top},
                {crop.right, crop.bottom}, {crop.left, crop.bottom}};
        for (int i = 0; i < 4; i++) {
            if (Math.abs(corners[i][0] - x) < reach && Math.abs(corners[i][1] - y) < reach) {
                return i;
            }
        }
        return crop.contains(x, y) ? MOVE : NONE;
    }

    private void move(float dx, float dy) {
        dx = Math.max(-crop.left, Math.min(bitmap.getWidth() - crop.right, dx));
        dy = Math.max(-crop.top, Math.min(bitmap.getHeight() - crop.bottom, dy));
        crop.offset(dx, dy);
    }

    /**
     * Moves the dragged corner to the finger, the opposite corner staying put.
     */
    private void resize(float x, float y) {
        float anchorX = drag == 0 || drag == 3 ? crop.right : crop.left;
        float anchorY = drag == 0 || drag == 1 ? crop.bottom : crop.top;
        float maxW = drag == 0 || drag == 3 ? anchorX : bitmap.getWidth() - anchorX;
        float maxH = drag == 0 || drag == 1 ? anchorY : bitmap.getHeight() - anchorY;
        float min = Math.min(bitmap.getWidth(), bitmap.getHeight()) / 10f;
        float w = Math.max(min, Math.min(maxW, Math.abs(x - anchorX)));
        float h = Math.max(min, Math.min(maxH, Math.abs(y - anchorY)));
        if (fixedAspectRatio && aspectX > 0 && aspectY > 0) {
            h = w * aspectY / aspectX;
            if (h > maxH) {
                h = maxH;
                w = h * aspectX / aspectY;
            }
        }
        float left = drag == 0 || drag == 3 ? anchorX - w : anchorX;
        float top = drag == 0 || drag == 1 ? anchorY - h : anchorY;
        crop.set(left, top, left + w, top + h);
    }
}
