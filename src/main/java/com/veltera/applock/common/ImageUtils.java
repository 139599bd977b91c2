package com.veltera.applock.common;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Decodes images no larger than asked (sampled, then scaled to fit) and turned upright, and saves
 * bitmaps as JPEG.
 */
public class ImageUtils {

	private static ImageUtils instance;

	private ImageUtils() {
	}

	public static synchronized ImageUtils getinstance() {
		if (instance == null)
			instance = new ImageUtils();
		return instance;
	}

	/**
	 * The file's image turned by its EXIF orientation and fitted within maxW x maxH; null when it
	 * is no image.
	 */
	public Bitmap loadImage(Context context, final File file, int maxW, int maxH) {
		return decode(new Source() {
			@Override
			public Bitmap decode(BitmapFactory.Options options) {
				InputStream in = null;
				try {
					in = new FileInputStream(file);
					return BitmapFactory.decodeStream(in, null, options);
				} catch (IOException e) {
					return null;
				} finally {
					close(in);
				}
			}
		}, getRotation(file), maxW, maxH);
	}

	/**
	 * As loadImage(Context, File, int, int), for an image a content resolver opens.
	 */
	public Bitmap loadImage(Context context, final Uri uri, int maxW, int maxH) {
		final ContentResolver resolver = context.getContentResolver();
		int rotation = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			InputStream in = null;
			try {
				in = resolver.openInputStream(uri);
				rotation = toDegrees(new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION,
						ExifInterface.ORIENTATION_NORMAL));
			} catch (Exception e) {
			} finally {
				close(in);
			}
		}
		return decode(new Source() {
			@Override
			public Bitmap decode(BitmapFactory.Options options) {
				InputStream in = null;
				try {
					in = resolver.openInputStream(uri);
					return BitmapFactory.decodeStream(in, null, options);
				} catch (Exception e) {
					return null;
				} finally {
					close(in);
				}
			}
		}, rotation, maxW, maxH);
	}

	/**
	 * The image in data turned by rotation degrees, its longer side at most maxSize; null when the
	 * bytes are no image.
	 */
	public Bitmap loadImage(Context context, int rotation, final byte[] data, int maxSize) {
		return decode(new Source() {
			@Override
			public Bitmap decode(BitmapFactory.Options options) {
				return BitmapFactory.decodeByteArray(data, 0, data.length, options);
			}
		}, rotation, maxSize, maxSize);
	}

	/**
	 * Writes the bitmap, scaled to w x h, to the file as JPEG. Returns the file's path, or null
	 * when it could not be written.
	 */
	public String saveFile(File file, Bitmap bitmap, int w, int h) {
		if (bitmap == null)
			return null;
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, w, h, true);
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			if (!scaled.compress(Bitmap.CompressFormat.JPEG, 90, out))
				return null;
			return file.getAbsolutePath();
		} catch (IOException e) {
			return null;
		} finally {
			close(out);
			if (scaled != bitmap)
				scaled.recycle();
		}
	}

	/**
	 * The EXIF orientation of the file in degrees clockwise: 0, 90, 180 or 270.
	 */
	public int getRotation(File file) {
		try {
			ExifInterface exif = new ExifInterface(file.getAbsolutePath());
			return toDegrees(exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));
		} catch (Exception e) {
			return 0;
		}
	}

	private static int toDegrees(int orientation) {
		switch (orientation) {
		case ExifInterface.ORIENTATION_ROTATE_90:
			return 90;
		case ExifInterface.ORIENTATION_ROTATE_180:
			return 180;
		case ExifInterface.ORIENTATION_ROTATE_270:
			return 270;
		default:
			return 0;
		}
	}

	private interface Source {
		Bitmap decode(BitmapFactory.Options options);
	}

	private static Bitmap decode(Source source, int rotation, int maxW, int maxH) {
		// Bounds apply to the upright image, so a quarter turn swaps them for the stored one.
		if (rotation % 180 != 0) {
			int t = maxW;
			maxW = maxH;
			maxH = t;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		source.decode(options);
		if (options.outWidth <= 0 || options.outHeight <= 0)
			return null;
		int sample = 1;
		while (options.outWidth / (sample * 2) >= maxW && options.outHeight / (sample * 2) >= maxH)
			sample *= 2;
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		Bitmap bitmap = source.decode(options);
		if (bitmap == null)
			return null;

		Matrix matrix = new Matrix();
		float scale = Math.min((float) maxW / bitmap.getWidth(), (float) maxH / bitmap.getHeight());
		if (scale < 1)
			matrix.postScale(scale, scale);
		if (rotation != 0)
			matrix.postRotate(rotation);
		if (matrix.isIdentity())
			return bitmap;
		Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		if (result != bitmap)
			bitmap.recycle();
		return result;
	}

	private static void close(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}
}
