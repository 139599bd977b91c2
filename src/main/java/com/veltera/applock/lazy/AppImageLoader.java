package com.veltera.applock.lazy;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows app icons in image views: the activity's own icon, else its app's. Icons load off the UI
 * thread and are kept for next time; the default image shows meanwhile.
 */
public class AppImageLoader {

    private static final LruCache<String, Drawable> cache = new LruCache<String, Drawable>(200);
    private static final ExecutorService executor = Executors.newFixedThreadPool(2);

    private final PackageManager packageManager;
    private final int defaultRes;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** The icon each view is waiting for, so a recycled row shows only its latest. */
    private final Map<ImageView, String> views = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

    public AppImageLoader(Context context, int defaultRes) {
        this.packageManager = context.getApplicationContext().getPackageManager();
        this.defaultRes = defaultRes;
    }

    public void displayImage(final String packageName, final String activityName, final ImageView imageView) {
        final String key = packageName + "/" + activityName;
        views.put(imageView, key);
        Drawable cached = cache.get(key);
        if (cached != null) {
            imageView.setImageDrawable(copy(cached));
            return;
        }
        imageView.setImageResource(defaultRes);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Drawable icon = loadIcon(packageName, activityName);
                if (icon == null)
                    return;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        cache.put(key, icon);
                        if (key.equals(views.get(imageView)))
                            imageView.setImageDrawable(copy(icon));
                    }
                });
            }
        });
    }

    private Drawable loadIcon(String packageName, String activityName) {
        try {
            return packageManager.getActivityIcon(new ComponentName(packageName, activityName));
        } catch (Exception e) {
            try {
                return packageManager.getApplicationIcon(packageName);
            } catch (PackageManager.NameNotFoundException e1) {
                return null;
            }
        }
    }

    /** A drawable of its own for each view, since one drawable cannot sit in two. */
    private static Drawable copy(Drawable drawable) {
        Drawable.ConstantState state = drawable.getConstantState();
        return state != null ? state.newDrawable() : drawable;
    }
}
