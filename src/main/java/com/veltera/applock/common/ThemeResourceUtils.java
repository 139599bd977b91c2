/*
 * Resolves app resources, fonts and the lock screen background either from an installed theme
 * plugin, whose package name is read from the pluginPackage preference, or from the app's own
 * resources. getInstance builds one shared instance, which loads the plugin's Resources once. Each
 * getter then maps an app resource id to its entry name and looks up the same name and type in the
 * plugin. It falls back to the app's own resource when there is no plugin or the lookup throws. A
 * change of the preference takes effect only after destroy() has cleared the instance.
 */
package com.veltera.applock.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;

import com.veltera.applock.R;
import com.veltera.applock.bg.BackgroundFactory;
import com.veltera.applock.db.TypefaceHelper;

import java.io.File;

public class ThemeResourceUtils {

	/**
	 * Shared instance; it stays in place until destroy(), even if the pluginPackage preference
	 * changes.
	 */
	private static ThemeResourceUtils	_instance;
	/**
	 * Static so that getInstance can set it before the constructor reads it to load the plugin's
	 * Resources.
	 */
	private static String				packageName;
	private Context	context;
	/**
	 * Plugin's Resources; stays null when there is no plugin or the package is not installed, and
	 * the getters then use the app's own resources.
	 */
	private Resources	res;
	
	/**
	 * Cached user background image, reused by getLockBgDrawable until resetBitmap recycles it.
	 */
	private Bitmap localBitmap = null;

	private ThemeResourceUtils(Context context) {
		this.context = context.getApplicationContext();
		if (packageName != null) {
			try {
				// A NameNotFoundException is swallowed, leaving res null so every lookup falls
				// back to the app's resources.
				res = this.context.getPackageManager().getResourcesForApplication(packageName);
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
	}

	
	/**
	 * Recycles the cached background so the next getLockBgDrawable call decodes the file again;
	 * drawables already built on the old bitmap must no longer be drawn after this.
	 */
	public void resetBitmap(){
		if (localBitmap != null && !localBitmap.isRecycled()) {
			localBitmap.recycle();
			localBitmap = null;
		}
	}
	
	public static ThemeResourceUtils getInstance(Context context) {
		String pluginPackage = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).
				getString("pluginPackage", null);

		// A new instance is built only when none exists, so the preference is read on every call
		// but applied only on the first call after destroy().
		if (_instance == null && (pluginPackage == null || packageName == null || !packageName.equals(pluginPackage))) {

			packageName = pluginPackage;
			_instance = new ThemeResourceUtils(context);
		}
		return _instance;
	}

	public boolean isExternalTheme() {
		// The app's own package name counts as no external theme.
		return (packageName != null && !packageName.equals(context.getPackageName()));
	}

	/**
	 * Picks the background in this order: the user's photo when my_image is set, then a saved
	 * color or gradient, then the lock_screen_background drawable, which itself goes through the
	 * plugin lookup; the first two are tried only when no external theme is active.
	 */
	public Drawable getLockBgDrawable() {
		if(!isExternalTheme()){
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
			boolean isMyImage = prefs.getBoolean("my_image", false);
			if (isMyImage) {
				if (localBitmap != null && !localBitmap.isRecycled()) {
					return new BitmapDrawable(context.getResources(), localBitmap);
				}else{
					
					// The photo lives in the app's external files dir; when it is missing or fails
					// to decode, the method falls through to the saved color or gradient.
					File tempFile = new File(context.getExternalFilesDir(null), "IMG_PHOTO_Applock.jpg");
					if(tempFile.exists()) {
						// 1280 and 1920 are passed as the size arguments of loadImage; a usable
						// result is cached in localBitmap for later calls.
						Bitmap btm = ImageUtils.getinstance().loadImage(context,tempFile,1280,1920);
						if (btm != null && !btm.isRecycled()){
							localBitmap = btm;
							return new BitmapDrawable(context.getResources(), btm);
						}
					}
				}
			}
			
			// A negative id, the default, means no custom background was chosen.
			int bgId = prefs.getInt("custom_lock_bg_", -1);
			if (prefs != null && bgId >= 0) {
				String bgName = prefs.getString("bg_name_wb", null);
				if (bgName != null && !bgName.equals("default")) {
					// Id 0 selects a plain color from custom_color; any other id builds a gradient
					// from BackgroundFactory by the name in bg_name_wb, and the name default skips
					// both.
					return bgId == 0?
							new ColorDrawable(prefs.getInt("custom_color", -16602470)) :
							new BackgroundFactory(context, BackgroundFactory.MODE_GRADIENT).getRes(bgName).getDrawable();
				}
			}
		}

		return getDrawable(R.drawable.lock_screen_background);
	}

	/**
	 * Loads the plugin's raw resource named theme as a font; with no plugin, a missing resource or
	 * any failure, it creates Roboto-Medium.ttf from the app's assets, uncached, on each call.
	 */
	public Typeface getThemeTypeFace() {
		Typeface typeface = null;
		try {
			if (packageName == null || res == null) {
				return Typeface.createFromAsset(context.getApplicationContext().getAssets(), "Roboto-Medium.ttf");
			} else {
				// getIdentifier returns 0 when the plugin has no such resource, so readFont then
				// fails and the asset fallback is used.
				int id = res.getIdentifier("theme", "raw", packageName);
				typeface = TypefaceHelper.readFont(context, res, id, packageName);
				if (typeface != null) {
					return typeface;
				}
			}
		} catch (Exception e) {
		}
		typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), "Roboto-Medium.ttf");
		return typeface;

	}

	/**
	 * Works like getThemeTypeFace but reads the raw resource named button; with no plugin the font
	 * comes from the TypefaceHelper cache, which returns null if the asset can't be loaded.
	 */
	public Typeface getButtonTypeFace() {
		Typeface typeface = null;
		try {
			if (packageName == null || res == null) {
				return TypefaceHelper.get(context, "Roboto-Medium");

			} else {
				int id = res.getIdentifier("button", "raw", packageName);
				typeface = TypefaceHelper.readFont(context, res, id, packageName); 
				if (typeface != null) {
					return typeface;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), "Roboto-Medium.ttf");
		return typeface;

	}

	/**
	 * Clears the shared instance and the package name so the next getInstance rereads the
	 * preference; the cached bitmap is not recycled here, so call resetBitmap first if it should
	 * be freed.
	 */
	public static void destroy() {
		packageName = null;
		_instance = null;
	}

	public boolean getBoolean(int value) {
		if (res == null || packageName == null) {
			return context.getResources().getBoolean(value);
		}
		try {
			// Example: for an app bool with entry name x, the plugin is searched for a bool named
			// x; an id of 0 or a wrong type throws, and the app's own value is returned instead.
			String resource_name = context.getResources().getResourceEntryName(value);
			int id = res.getIdentifier(resource_name, "bool", packageName);
			return res.getBoolean(id);

		} catch (Exception e) {
		}
		return context.getResources().getBoolean(value);
	}

	public int getColor(int value) {
		if (res == null || packageName == null) {
			return context.getResources().getColor(value);
		}

		try {

			String resource_name = context.getResources().getResourceEntryName(value);
			int id = res.getIdentifier(resource_name, "color", packageName);
			return res.getColor(id);
		} catch (Exception e) {
		}

		return context.getResources().getColor(value);
	}

	public Drawable getDrawable(int value) {
		if (res == null || packageName == null) {
			return context.getResources().getDrawable(value);
		}

		try {

			String resource_name = context.getResources().getResourceEntryName(value);
			int id = res.getIdentifier(resource_name, "drawable", packageName);
			return res.getDrawable(id);
		} catch (Exception e) {
		}

		return context.getResources().getDrawable(value);
	}

	/**
	 * Looks up a plugin drawable by name only; unlike getDrawable(int), it has no fallback and
	 * returns null when there is no plugin or no such drawable.
	 */
	public Drawable getDrawable(String resName) {
		if (res == null || packageName == null) {
			return null;
		}
		try {

			int id = res.getIdentifier(resName, "drawable", packageName);
			return res.getDrawable(id);
		} catch (Exception e) {
		}

		return null;
	}

	public Bitmap getBitmap(int value) {
		Bitmap bitmap;
		// do-while(false) serves as a block the null check can break out of, so the no-plugin case
		// and a failed plugin decode both reach the own-resource decode below.
		do {
			if (res == null || packageName == null) {
				break;
			}

			try {

				String resource_name = context.getResources().getResourceEntryName(value);
				int id = res.getIdentifier(resource_name, "drawable", packageName);

				bitmap = BitmapFactory.decodeResource(res, id);
				// decodeResource gives null when the plugin resource can't be decoded as a bitmap,
				// and that case also falls back.
				if (bitmap != null) {
					return bitmap;
				}
			} catch (Exception e) {
			}
		} while (false);
		return BitmapFactory.decodeResource(context.getResources(), value);
	}

	public int getInteger(int value) {
		if (res == null || packageName == null) {
			return context.getResources().getInteger(value);
		}

		try {

			String resource_name = context.getResources().getResourceEntryName(value);
			int id = res.getIdentifier(resource_name, "integer", packageName);
			return res.getInteger(id);
		} catch (Exception e) {
		}

		return context.getResources().getInteger(value);
	}

	public String getString(int value) {
		if (res == null || packageName == null) {
			return context.getResources().getString(value);
		}

		try {
			String resource_name = context.getResources().getResourceEntryName(value);
			int id = res.getIdentifier(resource_name, "string", packageName);
			return res.getString(id);
		} catch (Exception e) {
		}

		return context.getResources().getString(value);
	}

	public float getDimension(int value) {
		if (res == null || packageName == null) {
			return context.getResources().getDimension(value);
		}

		try {

			String resource_name = context.getResources().getResourceEntryName(value);
			int id = res.getIdentifier(resource_name, "dimen", packageName);
			return res.getDimension(id);
		} catch (Exception e) {
		}

		return context.getResources().getDimension(value);
	}

}
