/*
 * DisplayImage records the key each view waits for, serves a cached bitmap at once, and otherwise
 * shows the default image and hands load to a pool of two threads. The pool and the cache are
 * static, so every instance shares them. When load returns a bitmap, the main thread caches it and
 * sets it only if the view still waits for that key. A null from load caches nothing, so the next
 * call for that key tries again.
 */
package com.veltera.applock.lazy;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.LruCache;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows a theme's picture, its drawable "theme_bg", for keys "small_theme:&lt;package&gt;" (a grid
 * thumbnail, a third of the screen) and "large_theme:&lt;package&gt;" (the whole screen). The package
 * is this app's own or an installed theme's. Pictures are decoded at that size off the UI thread
 * and kept for next time; the default image shows while loading or when there is none.
 */
public class ThemeImageLoader {

    private static final String SMALL = "small_theme";
    private static final ExecutorService executor = Executors.newFixedThreadPool(2);
    /**
     * The limit counts bytes, because sizeOf returns each bitmap's byte count: with a 256 MB heap
     * the cache holds up to 32 MB of pictures, and the min keeps a very large heap from
     * overflowing the int.
     */
    private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(
            (int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    private final Context context;
    private final int defaultRes;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Weak keys let views that are dropped be collected. The value is the last key asked for each
     * view.
     */
    private final Map<ImageView, String> views = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

    public ThemeImageLoader(Context context, int defaultRes) {
        // Holds only the application context, so a loader kept past an activity does not hold on
        // to that activity.
        this.context = context.getApplicationContext();
        this.defaultRes = defaultRes;
    }

    public void DisplayImage(final String key, final ImageView imageView) {
        // Recorded before the cache check, so an earlier load still running for this view is
        // ignored when it finishes.
        views.put(imageView, key);
        Bitmap cached = cache.get(key);
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        // Shown at once so a recycled view does not keep its previous picture while the new one
        // loads.
        imageView.setImageResource(defaultRes);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = load(key);
                if (bitmap == null)
                    return;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        cache.put(key, bitmap);
                        // If the view was rebound to another key meanwhile, the bitmap stays
                        // cached but is not shown here.
                        if (key.equals(views.get(imageView)))
                            imageView.setImageBitmap(bitmap);
                    }
                });
            }
        });
    }

    private Bitmap load(String key) {
        // A key without a colon yields null and the default image stays.
        int colon = key.indexOf(':');
        if (colon < 0)
            return null;
        String packageName = key.substring(colon + 1);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Only the prefix "small_theme" divides by 3; any other prefix, "large_theme" included,
        // gets the full screen. Example: on a 1080x1920 screen a small key asks for 360x640.
        int divider = SMALL.equals(key.substring(0, colon)) ? 3 : 1;
        int width = metrics.widthPixels / divider;
        int height = metrics.heightPixels / divider;
        try {
            // Another app's resources come from the package manager, which throws when that
            // package is not installed; the catch below then returns null.
            Resources res = packageName.equals(context.getPackageName()) ? context.getResources()
                    : context.getPackageManager().getResourcesForApplication(packageName);
            int id = res.getIdentifier("theme_bg", "drawable", packageName);
            // getIdentifier returns 0 when the package has no drawable named "theme_bg".
            if (id == 0)
                return null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A bounds-only decode reads the picture's size without allocating its pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(res, id, options);
            if (options.outWidth > 0 && options.outHeight > 0) {
                int sample = 1;
                // Doubles the sample while one more halving still covers the target in both
                // dimensions. Example: a 2160x3840 picture for 360x640 goes 1, 2, 4 and stops at 8
                // (270 < 360), so it decodes at 540x960.
                while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height)
                    sample *= 2;
                // Fresh options turn inJustDecodeBounds off, so this decode returns pixels.
                options = new BitmapFactory.Options();
                options.inSampleSize = sample;
                return BitmapFactory.decodeResource(res, id, options);
            }
            // Not a picture file (a shape or colour drawable): drawn at the asked size.
            Drawable drawable = res.getDrawable(id);
            // At 4 bytes a pixel, a 360x640 thumbnail takes 921,600 bytes of the cache.
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            drawable.setBounds(0, 0, width, height);
            drawable.draw(new Canvas(bitmap));
            return bitmap;
        } catch (Exception e) {
            // Any failure yields null, so the view keeps the default image.
            return null;
        }
    }
}
