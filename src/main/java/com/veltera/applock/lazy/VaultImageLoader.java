/*
 * getInstance hands out one loader holding its own cache, capped at an eighth of the heap counted
 * in bitmap bytes. DisplayImage checks that cache, shows the thumb drawable and decodes on
 * AsyncTask's shared pool; the worker caches the result, and the main thread sets it only if the
 * view still waits for that key. decode picks the source by the key's prefix. getCachedBitmap
 * reads the cache without loading anything.
 */
package com.veltera.applock.lazy;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.LruCache;
import android.widget.ImageView;

import com.veltera.applock.R;
import com.veltera.applock.common.ImageUtils;
import com.veltera.applock.vaultmngr.ImgEncrypter;

import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Thumbnails of the vault and gallery grids, decoded off the UI thread and cached by key:
 * "ecrypted:<path>:<rotation>" an encrypted image, "ecryptedVid:<path>" the encrypted thumb of a
 * vault video, "video:<path>" a frame of a gallery video, any other key a gallery image's path.
 */
public class VaultImageLoader {
	private static final String KEY_ENCRYPTED = "ecrypted:";
	private static final String KEY_ENCRYPTED_VIDEO = "ecryptedVid:";
	private static final String KEY_VIDEO = "video:";
	private static final int SIZE = 512;

	private static VaultImageLoader _instance;
	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	/** The key each view shows last, so a recycled view takes only its latest image. */
	private final Map<ImageView, String> views = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};

	private VaultImageLoader(Context context) {
		this.context = context;
	}

	public static VaultImageLoader getInstance(Context context) {
		if (_instance == null) {
			// Keeps the application context, so the long-lived instance holds no activity.
			_instance = new VaultImageLoader(context.getApplicationContext());
		}
		return _instance;
	}

	public Bitmap getCachedBitmap(String key) {
		return cache.get(key);
	}

	public void DisplayImage(final String key, final ImageView imageView) {
		// Recorded before the cache check, so a decode still running for this view's old key is
		// not shown when it ends.
		views.put(imageView, key);
		Bitmap bitmap = cache.get(key);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		imageView.setImageResource(R.drawable.thumb);
		AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap loaded = decode(key);
				if (loaded != null) {
					// Cached on the worker even if the view has moved on, so a later display of
					// this key is immediate.
					cache.put(key, loaded);
				}
				// Posted even for null; the main thread then leaves the thumb drawable in place.
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (loaded != null && key.equals(views.get(imageView))) {
							imageView.setImageBitmap(loaded);
						}
					}
				});
			}
		});
	}

	private Bitmap decode(String key) {
		try {
			if (key.startsWith(KEY_ENCRYPTED_VIDEO)) {
				byte[] data = ImgEncrypter.getDecryptBytes(key.substring(KEY_ENCRYPTED_VIDEO.length()));
				// A vault video's thumb is loaded with rotation 0.
				return data == null ? null : ImageUtils.getinstance().loadImage(context, 0, data, SIZE);
			}
			if (key.startsWith(KEY_ENCRYPTED)) {
				// The last colon splits path from rotation, so the path may contain colons:
				// "ecrypted:/sdcard/a.jpg:90" gives "/sdcard/a.jpg" and 90. With no rotation part,
				// the substring throws and the catch returns null.
				int separator = key.lastIndexOf(':');
				byte[] data = ImgEncrypter.getDecryptBytes(key.substring(KEY_ENCRYPTED.length(), separator));
				// A rotation that is not an integer throws NumberFormatException, which the catch
				// turns into null.
				int rotation = Integer.parseInt(key.substring(separator + 1));
				return data == null ? null : ImageUtils.getinstance().loadImage(context, rotation, data, SIZE);
			}
			if (key.startsWith(KEY_VIDEO)) {
				return ThumbnailUtils.createVideoThumbnail(key.substring(KEY_VIDEO.length()),
						MediaStore.Video.Thumbnails.MINI_KIND);
			}
			// Any other key is taken as a plain file path, passed with SIZE as both bounds.
			return ImageUtils.getinstance().loadImage(context, new File(key), SIZE, SIZE);
		} catch (Exception e) {
			// Failures are logged and return null, so the view keeps the thumb drawable.
			e.printStackTrace();
			return null;
		}
	}
}
