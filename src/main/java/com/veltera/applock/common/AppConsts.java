/*
 * Gathers app-wide static helpers around one private preferences file named app_language. onInit
 * runs once per process. It reads the stored rate-prompt counter, the last start time and the
 * update flag into static fields, and applies the user's chosen locale or the system one.
 * showRate, showSD, showUpdated and rateUs later read those fields and write back to the same
 * file. The rest builds intents for store pages, sharing and a social page, shows snackbar or
 * toast messages, checks a permission or connectivity, and maps package names to description
 * string ids.
 */
package com.veltera.applock.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.support.design.widget.Snackbar;
import android.util.Patterns;
import android.view.View;
import android.widget.Toast;

import com.veltera.applock.R;
import com.veltera.applock.model.ThemeItem;
import com.veltera.applock.widget.MaterialRippleLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class AppConsts {

	/**
	 * Filled by onInit: the last recorded start time in millis, the package's last update time,
	 * and whether showUpdated should show an update notice.
	 */
	private static long lastLogin = 0;
	private static long lastUpdate = 0;
	private static boolean isUpdated = false;

	/**
	 * Process-wide flags set by onInit and cleared by showRate(Activity) and showSD(Activity);
	 * initialized keeps onInit from running twice.
	 */
	public static boolean showRate = false;
	public static boolean showSD = true;
	public static boolean initialized = false;
	
	/**
	 * Lazy cache from package name to string id, filled on the first getMessageId call.
	 */
	private static Map<String, Integer> messageIds = new HashMap<String, Integer>();

	/**
	 * Paired by position with messages, so apps[i] maps to messages[i]; inserting or removing an
	 * entry here needs the same change there.
	 */
	public static String[] apps = { "com.jb.gosms", "com.viber.voip","kik.android", "com.tencent.mm", "com.whatsapp",
			"com.tencent.mtt", "com.tencent.mobileqq", "jp.naver.line.android", "com.instagram.android", "com.facebook.orca", "com.facebook.katana", "com.android.mms",
			"com.android.settings", "com.android.vending", "com.sec.android.gallery3d",
			"com.android.gallery3d", "com.android.contacts",
			"com.cooliris.media", "com.android.phone",
			"com.android.packageinstaller","com.sgiggle.production", "com.snapchat.android","com.mico","com.unearby.sayhi","com.unii.fling","com.nimbuzz","com.futurebits.instamessage.free",
			"com.askfm","com.tumblr","com.jnj.mocospace.android","co.vine.android","com.quoord.tapatalkpro.activity","com.jaumo","in.veems","com.gogii.textplus","com.waplog.social"};

	/**
	 * Must hold at least apps.length entries, since getMessageId indexes it with each index of
	 * apps.
	 */
	public static int[] messages = { R.string.app_content_desc_message,
			R.string.app_content_desc_chat, R.string.app_content_desc_chat,
			R.string.app_content_desc_chat, R.string.app_content_desc_chat,
			R.string.app_content_desc_chat, R.string.app_content_desc_chat,
			R.string.app_content_desc_chat, R.string.app_content_desc_facebook,
			R.string.app_content_desc_message,
			R.string.app_content_desc_facebook,
			R.string.app_content_desc_message,
			R.string.app_content_desc_setting,
			R.string.app_content_desc_market,
			R.string.app_content_desc_gallery,
			R.string.app_content_desc_gallery,
			R.string.app_content_desc_contact,
			R.string.app_content_desc_gallery, R.string.app_content_desc_phone,
			R.string.app_content_desc_market,
			R.string.app_content_desc_chat, R.string.app_content_desc_chat,
			R.string.app_content_desc_chat, R.string.app_content_desc_chat,
			R.string.app_content_desc_chat, R.string.app_content_desc_chat,
			R.string.app_content_desc_chat, R.string.app_content_desc_chat,
			R.string.app_content_desc_chat, R.string.app_content_desc_chat,
			R.string.app_content_desc_chat, R.string.app_content_desc_chat,
			R.string.app_content_desc_chat, R.string.app_content_desc_chat,
			R.string.app_content_desc_chat, R.string.app_content_desc_chat,
			R.string.app_content_desc_chat};

	/**
	 * Builds the map once while it is still empty, then looks the name up. For example,
	 * com.android.settings sits at index 12 in apps and so returns messages[12],
	 * app_content_desc_setting, while an unlisted package gives -1.
	 */
	public static int getMessageId(String pName) {
		if(messageIds.size() == 0){
			for(int i = 0, size = apps.length; i<size; i++){
				messageIds.put(apps[i], messages[i]);
			}
		}
		
		if(messageIds.containsKey(pName)){
			return messageIds.get(pName);
		}
		
		return -1;
	}

	/**
	 * Counts one shown rate prompt in showrate_v20 and turns the flag off for this process. onInit
	 * enables the flag only while that count is below 2, so after two calls (0 to 1 to 2) it stays
	 * off on later starts.
	 */
	public static void showRate(Activity activity) {
		SharedPreferences preferences = activity.getSharedPreferences(
				"app_language", Activity.MODE_PRIVATE);
		int count = preferences.getInt("showrate_v20", 0);
		count++;
		preferences.edit().putInt("showrate_v20", count).commit();
		showRate = false;
	}

	/**
	 * Persists showsd_v20 as false and clears the flag; onInit still turns showSD back on when
	 * more than an hour has passed since the last start.
	 */
	public static void showSD(Activity activity) {
		SharedPreferences preferences = activity.getSharedPreferences(
				"app_language", Activity.MODE_PRIVATE);
		preferences.edit().putBoolean("showsd_v20", false).commit();
		showSD = false;
	}

	/**
	 * Returns a new modifiable list on each call, split from a fixed semicolon-separated string;
	 * the local apps array hides the static field of the same name.
	 */
	public static List<String> getCommonApps() {
		List<String> list = new ArrayList<String>();
		String source = "com.jb.gosms;com.instagram.android;com.facebook.orca;com.viber.voip;kik.android;com.sec.android.gallery3d;com.facebook.katana;jp.naver.line.android;com.whatsapp;com.tencent.mobileqq;com.android.mms;com.android.settings;com.tencent.mm;com.android.gallery3d;com.android.vending;com.android.contacts;com.cooliris.media;com.android.phone;com.tencent.mtt";
		String[] apps = source.split(";");
		for (String app : apps) {
			list.add(app);
		}
		return list;
	}

	/**
	 * Must run before the flags are read; the initialized guard makes later calls do nothing, even
	 * if the work below threw.
	 */
	public static void onInit(Context context) {
		if (!initialized) {
			SharedPreferences preferences = context.getSharedPreferences(
					"app_language", Activity.MODE_PRIVATE);
			PackageManager packageManager = context.getPackageManager();
			try {
				// With no stored value the default is now, so a first start counts as within the
				// hour and keeps the rate prompt off.
				lastLogin = preferences.getLong("last_logintime",
						System.currentTimeMillis());
				showRate = preferences.getInt("showrate_v20", 0) < 2;
				showSD = preferences.getBoolean("showsd_v20", true);
				// More than one hour (1000*60*60 = 3,600,000 ms) since the last recorded start
				// keeps showRate as read and forces showSD on; a start within the hour turns
				// showRate off.
				if (System.currentTimeMillis() - lastLogin > 1000 * 60 * 60) {
					showRate = showRate ? showRate = true : false;
					showSD = true;
				} else {
					showRate = false;
				}
				// Records this start so the next onInit measures the gap from now.
				preferences.edit()
						.putLong("last_logintime", System.currentTimeMillis())
						.commit();

				PackageInfo info = packageManager.getPackageInfo(
						context.getPackageName(), PackageManager.GET_META_DATA);
				lastUpdate = info.lastUpdateTime;
				// True when the app was updated since its install (lastUpdateTime differs from
				// firstInstallTime). A stored update_v24 value takes precedence over this.
				isUpdated = info.firstInstallTime != lastUpdate ? true : false;
				isUpdated = preferences.getBoolean("update_v24", isUpdated);
			} catch (PackageManager.NameNotFoundException e) {
				// Errors are only printed; the fields keep whatever they held, and the locale
				// setup below still runs.
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Saves the system language on each init so the fallback branch below can read it
			// back.
			String lang = Resources.getSystem().getConfiguration().locale
					.getLanguage();
			preferences.edit().putString("default_language", lang).commit();

			// A non-empty language_string is the user's choice and wins over the system language.
			String languageToLoad = preferences.getString("language_string", "");
			if (!languageToLoad.equalsIgnoreCase("")) {

				try {
					Locale locale = null;
					// The zh-rCN and zh-rTW forms are mapped to the Chinese locale constants,
					// because new Locale would treat the whole string as a language code; any
					// other value, such as fr, becomes new Locale("fr").
					if (languageToLoad.equalsIgnoreCase("zh-rCN")
							|| languageToLoad.equalsIgnoreCase("zh-rTW")) {
						if (languageToLoad.equalsIgnoreCase("zh-rCN")) {
							locale = Locale.SIMPLIFIED_CHINESE;
						} else {
							locale = Locale.TRADITIONAL_CHINESE;
						}
					} else {
						locale = new Locale(languageToLoad);
					}
					// Sets both the JVM default and this context's resource configuration, so
					// later string lookups use the chosen language.
					Locale.setDefault(locale);
					Configuration config = new Configuration();
					config.locale = locale;
					context.getResources().updateConfiguration(config,
							context.getResources().getDisplayMetrics());

				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				try {
					// Reads back the language stored a few lines above.
					languageToLoad = preferences.getString("default_language",
							"en");
					Locale locale = new Locale(languageToLoad);
					Locale.setDefault(locale);
					Configuration config = new Configuration();
					config.locale = locale;
					context.getResources().updateConfiguration(config,
							context.getResources().getDisplayMetrics());

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Set after both branches, whether or not they succeeded.
			initialized = true;
		}
	}

	/**
	 * Null gives false; otherwise the whole sequence must match the platform email pattern.
	 */
	public static final boolean isValidEmail(CharSequence target) {
		if (target == null)
			return false;
		return Patterns.EMAIL_ADDRESS.matcher(target).matches();
	}

	/**
	 * Adds the ripple only on API 14 through 20; on other versions the view is left as is.
	 */
	public static void createRipple(View v) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
			MaterialRippleLayout
					.on(v)
					.rippleColor(Color.parseColor("#E0E0E0"))
					.rippleAlpha(0.5f)
					.rippleDiameterDp(10)
					.rippleHover(true)
					.rippleOverlay(true)
					.create();
		}
	}

	/**
	 * Falls back to a toast when the activity has no main_content view; otherwise the snackbar
	 * stays until its OK action dismisses it.
	 */
	public static void showSnackOkBarMessage(final Activity activity,
			int messageId) {
		View v = activity.findViewById(R.id.main_content);
		if (v == null) {
			showToastMessage(activity, messageId);
		} else {
			final Snackbar snackbar = Snackbar.make(v, activity.getString(messageId),
					Snackbar.LENGTH_INDEFINITE);
			snackbar.setAction(R.string.text_dialog_ok,
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							snackbar.dismiss();
						}
					}).show();
		}
	}

	/**
	 * Returns true when no update notice is pending. Otherwise it clears the flag, saves
	 * update_v24 as false so onInit reads false on later starts, shows the change log for 24 and
	 * returns false.
	 */
	public static boolean showUpdated(Activity activity) {
		boolean isShown = false;
		if (!isUpdated) {
			isShown = true;
		} else {

			isUpdated = false;
			SharedPreferences preferences = activity.getSharedPreferences(
					"app_language", Activity.MODE_PRIVATE);
			preferences.edit().putBoolean("update_v24", isUpdated).commit();
			new ChangeLogDialog(activity).show(24);
		}
		return isShown;
	}

	/**
	 * A null activity is ignored; without a main_content view a toast is shown instead of a long
	 * snackbar.
	 */
	public static void showSnackBarMessage(Activity activity, int messageId) {
		if(activity == null)
		{
			return;
		}
		
		View v = activity.findViewById(R.id.main_content);
		if (v == null) {
			showToastMessage(activity, messageId);
		} else {
			Snackbar.make(v, activity.getString(messageId), Snackbar.LENGTH_LONG)
					.show();
		}
	}
	
	public static void showToastMessage(Activity activity, int messageId) {
		if(activity == null)
		{
			return;
		}
		Toast.makeText(activity, messageId, Toast.LENGTH_LONG).show();
	}

	/**
	 * Checks the permission for this app's own package; any exception is treated as not granted.
	 */
	public static boolean checkIsPermisstionGranted(Context context,
			final String permission) {
		try {
			PackageManager packageManager = context.getPackageManager();
			int hasPerm = packageManager.checkPermission(permission,
					context.getPackageName());
			if (hasPerm == PackageManager.PERMISSION_GRANTED) {
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Counts the prompt first when showRate is on, then opens the store page through the market
	 * scheme. If starting it throws, for example with no app to handle market links, the web page
	 * URL is opened instead, and a failure there is not caught.
	 */
	public static void rateUs(Activity _activity) {
		if (_activity != null) {
			try {
				if (showRate) {
					showRate(_activity);
				}
				Uri uri = Uri
						.parse("market://details?id=" + _activity.getPackageName());
				Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
				_activity.startActivity(goToMarket);
			} catch (Exception e) {
				Uri uri = Uri.parse("http://play.google.com/store/apps/details?id="
						+ _activity.getPackageName());
				Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
				_activity.startActivity(myAppLinkToMarket);
			}
		}
	}

	/**
	 * Same market-then-web fallback as rateUs, for the publisher search instead of one app.
	 */
	public static void moreApp(Activity _activity) {
		if (_activity != null) {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://search?q=pub:SamplePublisher"));
				_activity.startActivity(intent);
			} catch (Exception e) {
				Intent intent = new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("https://play.google.com/store/apps/developer?id=SamplePublisher"));
				_activity.startActivity(intent);
			}
		}
	}

	/**
	 * Same market-then-web fallback, for the store page of pName.
	 */
	public static void rateTheme(String pName, Activity _activity) {
		if (_activity != null) {
			try {
				Uri uri = Uri.parse("market://details?id=" + pName);
				Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
				_activity.startActivity(goToMarket);
			} catch (Exception e) {
				Uri uri = Uri.parse("http://play.google.com/store/apps/details?id="
						+ pName);
				Intent myAppLinkToMarket = new Intent(Intent.ACTION_VIEW, uri);
				_activity.startActivity(myAppLinkToMarket);
			}
		}
	}

	/**
	 * Opens a chooser for a plain-text share with request code 200; any exception, including a
	 * missing share target, is swallowed.
	 */
	public static void shareApps(final Activity _activity) {
		if (_activity != null) {
			try {
			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			sharingIntent.putExtra(Intent.EXTRA_SUBJECT,"Try This App Lock Master App");
			sharingIntent
					.putExtra(
							Intent.EXTRA_TEXT,
							"Hey Check out this awesome App Lock Master App "
									+ _activity.getString(R.string.app_name) + " \n"
									+ "Now available on Google play store,Now Available on Google Play,"
									+ "You can also download it from \"https://play.google.com/store/apps/details?id="
									+ _activity.getPackageName());

			_activity.startActivityForResult(
					Intent.createChooser(sharingIntent, "Share via"), 200);
			} catch (Exception e) {}
		}
	}

	/**
	 * Works like shareApps with the theme's name and package; a null item throws inside the try
	 * and is swallowed.
	 */
	public static void shareThemeApps(ThemeItem item,Activity _activity) {
		if (_activity != null) {
			try {
			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			sharingIntent.putExtra(Intent.EXTRA_SUBJECT,"Try This  "+ item.getAppName());
			sharingIntent
					.putExtra(
							Intent.EXTRA_TEXT,
							"Hey Check out this awesome App Lock Master Apps Theme "
									+ item.getAppName() + " \n"
									+ "Now available on Google play store,Now Available on Google Play,"
									+ "You can also download it from \"https://play.google.com/store/apps/details?id="
									+ item.getAppPackage());

			_activity.startActivityForResult(
					Intent.createChooser(sharingIntent, "Share via"), 200);
			} catch (Exception e) {}
		}
	}

	/**
	 * Checks through the application context and shows a short toast only when there is no network
	 * and isShowAlert is true.
	 */
	public static boolean isNetworkAvailable(Context context,boolean isShowAlert) {
		boolean isNetwork = isNetworkAvailable(context.getApplicationContext());
		if(!isNetwork && isShowAlert){
			Toast.makeText(context, R.string.no_connection_msg, Toast.LENGTH_SHORT).show();
		}
		return isNetwork;
	}
	
	/**
	 * Needs a non-null active network that is both available and connected; no active network
	 * gives false.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    return cm.getActiveNetworkInfo() != null && 
	       cm.getActiveNetworkInfo().isAvailable() && 
	       cm.getActiveNetworkInfo().isConnected();
	}

	/**
	 * Uses the app-scheme page link only if some activity resolves it, otherwise swaps in the web
	 * URL; every exception, including one from a null activity, is swallowed.
	 */
	public static void onLike(final Activity _aActivity) {
		try {
			Intent browseIntent = new Intent(Intent.ACTION_VIEW);
			browseIntent.setData(Uri.parse("fb://page/000000000000000"));
			List<ResolveInfo> list = _aActivity.getPackageManager()
					.queryIntentActivities(browseIntent,
							PackageManager.MATCH_DEFAULT_ONLY);
			if (list.size() == 0) {
				browseIntent
						.setData(Uri.parse("https://www.facebook.com/000000000000000"));
			}
			_aActivity.startActivity(browseIntent);
		} catch (Exception e) {
		}
	}
}
