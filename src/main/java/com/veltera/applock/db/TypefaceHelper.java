/*
 * Caches Typeface objects in one static map guarded by its own lock. App fonts are keyed by asset
 * name, and plugin fonts by plugin package plus resource id. A plugin font is copied from a raw
 * resource to a temporary file in the files directory, loaded from there, and the file is then
 * deleted.
 */
package com.veltera.applock.db;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.support.v4.util.SimpleArrayMap;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class TypefaceHelper {
	private static final SimpleArrayMap<String, Typeface>	cache	= new SimpleArrayMap<String, Typeface>();

	/**
	 * Loads assets/<name>.ttf once and returns the cached copy afterwards; on failure it returns
	 * null and caches nothing, so the next call tries again.
	 */
	public static Typeface get(Context context, String name) {
		Typeface tf = null;
		try {
			synchronized (cache) {
				if (!cache.containsKey(name)) {
					cache.put(name, Typeface.createFromAsset(context.getAssets(), String.format("%s.ttf", name)));
				}
				tf = cache.get(name);
			}
		} catch (Exception e) {
		}
		return tf;
	}

	/**
	 * Example: package p with resource id 7 is cached under p_7. The lock is held through the
	 * whole copy, so concurrent calls never write temp.ttf at the same time.
	 */
	public static Typeface readFont(Context context, Resources resources, int resourceId, String pluginPackageName) throws Exception {
		Typeface tf = null;
		synchronized (cache) {
			if (!cache.containsKey(pluginPackageName + "_" + resourceId)) {
				InputStream is = resources.openRawResource(resourceId);
				String path = context.getFilesDir().getAbsolutePath();
				// create a directory
				File directory = new File(path);
				String outPath = "";
				if (directory.exists() || directory.mkdirs()) {
					// temp ttf file
					outPath = path + "/temp.ttf";
				} else {
					// create directory failed
					is.close();
					return null;
				}

				// convert to temp ttf file
				try {
					byte[] buffer = new byte[is.available()];
					BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(outPath));
					int length = 0;
					while ((length = is.read(buffer)) > 0) {
						bos.write(buffer, 0, length);
					}
					bos.close();
					tf = Typeface.createFromFile(outPath);
					File tempFile = new File(outPath);
					tempFile.delete();
				} catch (IOException e) {
					// A failed copy returns null without caching it, so the next call tries again.
					return null;

				} finally {
					is.close();
				}
				cache.put(pluginPackageName + "_" + resourceId, tf);
			} else {
				tf = cache.get(pluginPackageName + "_" + resourceId);
			}
		}
		return tf;
	}
}
