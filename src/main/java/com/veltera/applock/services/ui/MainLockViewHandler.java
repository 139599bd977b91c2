/*
 * Shows a full-screen overlay window that asks for a PIN or pattern and reports the outcome
 * through an ILockListener. onCreate either hands off to LockScreenActivity when no lock style is
 * stored, or inflates the overlay and adds it to the WindowManager. initScreen fills in the
 * guarded app's name and icon and, on a first attach, may show a black screen with a crash-style
 * dialog or a finger view that only a tap then a long press gets past. modeChange puts a
 * PINLockView or PatternLockView in the container, and those views call back onSuccess, onFailted
 * or modeChange; remove detaches the window and, when finishing, calls onUnlock.
 */
package com.veltera.applock.services.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import com.veltera.applock.LockScreenActivity;
import com.veltera.applock.MainActivity;
import com.veltera.applock.R;
import com.veltera.applock.common.IConstants;
import com.veltera.applock.common.SettingPreference;
import com.veltera.applock.common.ThemeResourceUtils;
import com.veltera.applock.widget.pattern.LockSettings;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class MainLockViewHandler {
	private Context mContext;
	private View mRootView;
	/**
	 * Lock style from SettingPreference: -1 means none is stored; modeChange shows the PIN view
	 * for 1 and the pattern view for any other value.
	 */
	private int style = -1;
	/**
	 * Armed by a tap on the dialog button or finger image and consumed by the next long press,
	 * which reveals the lock view only while this is true.
	 */
	private boolean isClicked = false;
	/**
	 * Shown above the lock; initApps replaces it with the guarded app's label when its package
	 * resolves.
	 */
	private String appName = "App Lock Master";
	private WindowManager mWindowManager;
	private int orientation = Configuration.ORIENTATION_PORTRAIT;
	private AlertDialog alert;
	/**
	 * While true, cancelling or dismissing the dialog sends the user home through onHome; the
	 * reveal gesture, remove and onHome clear it so home is not launched twice.
	 */
	private boolean isCancelable = true;
	private ImageView imgFinger;
	private ILockListener mILockListener;
	/**
	 * Runs the delayed runnables; removeCallbacks only cancels posts made on this same instance.
	 */
	private Handler mHandler = new Handler();

	public MainLockViewHandler(Context context, ILockListener listener) {
		mContext = context;
		mILockListener = listener;
		style = SettingPreference.getInstance(mContext).getLockstyle();
		// Captured so getViewParam can pin the overlay to the current orientation.
		orientation = mContext.getResources().getConfiguration().orientation;
	}

	/**
	 * Falls back to an empty Intent so callers can read extras without null checks; an empty
	 * intent has no extras, which onSuccess takes to mean this app itself was locked.
	 */
	private Intent getIntent() {
		return mILockListener != null && mILockListener.getIntent() != null ? mILockListener
				.getIntent() : new Intent();
	}

	public void onCreate() {
		// A non-null root view means the overlay is already attached, so repeated calls do
		// nothing.
		if (mRootView == null) {
			// With no stored style the lock is handled by LockScreenActivity instead, and the
			// listener is told at once so this handler's part ends here.
			if (style == -1) {
				Intent in = new Intent(mContext, LockScreenActivity.class);
				in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(in);
				mILockListener.onUnlock();
			} else {
				initScreen();
			}
		}

	}

	/**
	 * Builds parameters for a full-screen, non-focusable TYPE_PHONE overlay fixed to the
	 * orientation held in the orientation field.
	 */
	private LayoutParams getViewParam() {
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Point point = new Point();
			mWindowManager.getDefaultDisplay().getRealSize(point); // display
																	// dimension
			params.width = LayoutParams.MATCH_PARENT;
			params.height = LayoutParams.MATCH_PARENT;

			params.gravity = Gravity.TOP;
			// From KitKat on, the translucent status and navigation flags let the overlay draw
			// behind the system bars.
			params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
					| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
					| WindowManager.LayoutParams.FLAG_FULLSCREEN
					| WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
					| WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
					| WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
		} else {
			params.width = LayoutParams.MATCH_PARENT;
			params.height = LayoutParams.MATCH_PARENT;
			params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
					| WindowManager.LayoutParams.FLAG_FULLSCREEN
					| WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR;
		}
		params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN;
		params.format = PixelFormat.TRANSLUCENT;
		// Any orientation other than landscape, including undefined, is pinned to portrait.
		params.screenOrientation = orientation == Configuration.ORIENTATION_LANDSCAPE
				? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		params.type = WindowManager.LayoutParams.TYPE_PHONE;
		params.packageName = mContext.getPackageName();
		return params;
	}

	private void initScreen() {
		// Records whether this call obtained the window manager, i.e. a first attach rather than a
		// re-attach after remove(false) kept it.
		boolean isNew = false;
		if (mWindowManager == null) {
			mWindowManager = (WindowManager) mContext
					.getApplicationContext().getSystemService(
							Context.WINDOW_SERVICE);
			isNew = true;
		}
		mRootView = View.inflate(mContext, R.layout.activity_lock_screen_service, null);

		// If the window cannot be added, nothing else runs. Nothing is attached then, so the next
		// onCreate tries again, as a first attach if this was one.
		try {
			mWindowManager.addView(mRootView, getViewParam());
		} catch (Exception e) {
			mRootView = null;
			if (isNew)
				mWindowManager = null;
			return;
		}
		initApps();

		// The fake screens appear only on a first attach; after onConfigurationChanged the window
		// manager survives, isNew stays false, and the lock view shows directly.
		if (isNew) {
			// Type 1 is a black screen with the crash-style dialog and hidden app info, type 2 the
			// finger view; any other value goes straight to the lock view.
			int type = SettingPreference.getInstance(mContext).getFakeType();
			if (type == 1) {
				mRootView.findViewById(R.id.relLock).setBackgroundColor(
						Color.BLACK);
				mRootView.findViewById(R.id.lin_lock_app_info).setVisibility(
						View.INVISIBLE);
				showAlert();
				return;
			} else if (type == 2) {
				imgFinger = (ImageView) mRootView.findViewById(R.id.img_finger);
				mRootView.findViewById(R.id.fc_rel_finger).setVisibility(
						View.VISIBLE);
				mRootView.findViewById(R.id.relLock)
						.setVisibility(View.GONE);
				onFingerProcess();
				return;
			}
		}

		showFragment();

	}

	/**
	 * Shows the single entry built by modeChange; choosing it flips style between 0 and 1 and
	 * rebuilds the lock view. Before Honeycomb, with no ListPopupWindow, the tap flips the style
	 * at once. Exceptions are swallowed.
	 */
	private void showPopUpMenu(View popUpMenu, final List<String> items) {
		try {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {

				modeChange(style == 0 ? 1 : 0);
			} else {
				final ListPopupWindow popup = new ListPopupWindow(
						new ContextThemeWrapper(mContext, R.style.AppTheme));

				popup.setAnchorView(popUpMenu);
				int width = mContext.getResources().getDimensionPixelSize(
						R.dimen.overflow_width);
				popup.setWidth(width);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
					popup.setDropDownGravity(Gravity.LEFT);
				// Shifts the popup left by 80% and up by 20% of its width, e.g. a 200 px width
				// gives offsets of -160 and -40.
				popup.setHorizontalOffset(-(int) (width * 0.8f));
				popup.setVerticalOffset(-(int) (width * 0.2f));
				popup.setAdapter(new ArrayAdapter<String>(mContext,
						R.layout.layout_row_popup, android.R.id.text1, items));
				popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						modeChange(style == 0 ? 1 : 0);
						popup.dismiss();
					}
				});
				popup.show();
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Starts from this app's own package and launcher icon; the intent's blocked package and
	 * activity extras replace them when present.
	 */
	private void initApps() {
		String pName = mContext.getPackageName();
		Bitmap appIcon = BitmapFactory.decodeResource(mContext.getResources(),
				R.drawable.ic_launcher);
		if (getIntent().hasExtra(
				"applock.blocked.package_name")) {
			pName = getIntent().getStringExtra(
					"applock.blocked.package_name");
		}

		try {

			// A NameNotFoundException leaves appName and the launcher icon unchanged.
			ApplicationInfo info = mContext.getPackageManager()
					.getApplicationInfo(pName, 0);
			if (getIntent().hasExtra(
					"applock.blocked.activity_name")) {
				String activityName = getIntent().getStringExtra(
						"applock.blocked.activity_name");
				// The activity icon is looked up only when the package resolves; getAppIconBitmap
				// can return null.
				appIcon = getAppIconBitmap(activityName, pName);
			}
			appName = mContext.getPackageManager().getApplicationLabel(info)
					.toString();

		} catch (PackageManager.NameNotFoundException e) {
		}
		// The package installer and system UI get fixed labels that override their package labels.
		if (pName.equals("com.android.packageinstaller")) {
			appName = mContext.getString(R.string.app_uninstall);
		} else if (pName.equals("com.android.systemui")) {
			appName = mContext.getString(R.string.app_recent);
		}
		TextView tvAppName = (TextView) mRootView.findViewById(R.id.txtAppName);
		tvAppName.setText(appName);
		ImageView imgIcon = (ImageView) mRootView.findViewById(R.id.imageAppIcon);

		// An external theme composites the icon onto its overlay and applies its title color and,
		// when present, its typeface.
		if (!ThemeResourceUtils.getInstance(mContext).isExternalTheme())
			imgIcon.setImageBitmap(appIcon);
		else {
			int color = ThemeResourceUtils.getInstance(mContext).getColor(
					R.color.app_title_color);
			mergeIcon(imgIcon, appIcon);
			tvAppName.setTextColor(color);
			Typeface tf = ThemeResourceUtils.getInstance(mContext)
					.getThemeTypeFace();
			if (tf != null)
				tvAppName.setTypeface(tf);
		}

	}

	/**
	 * Without a theme overlay the icon is scaled to 60 dp, e.g. 120 px at density 2.0; otherwise
	 * it is scaled to the theme's size and drawn at the theme's left and top offsets on the
	 * overlay.
	 */
	private void mergeIcon(ImageView imgIcon, Bitmap appIcon) {
		if (appIcon == null || imgIcon == null)
			return;
		try {
			Bitmap bitmap;
			Bitmap bottonImage = ThemeResourceUtils.getInstance(mContext)
					.getBitmap(R.drawable.app_icon_overlay);

			if (bottonImage == null) {
				float scale = mContext.getResources().getDisplayMetrics().density;
				int pix = (int) (60 * scale);
				bitmap = Bitmap.createScaledBitmap(appIcon, pix, pix, true);
				imgIcon.setImageBitmap(bitmap);
			} else {
				int size = ThemeResourceUtils.getInstance(mContext).getInteger(
						R.integer.app_icon_size);
				int left = ThemeResourceUtils.getInstance(mContext).getInteger(
						R.integer.app_icon_left);
				int top = ThemeResourceUtils.getInstance(mContext).getInteger(
						R.integer.app_icon_top);
				bitmap = Bitmap.createScaledBitmap(appIcon, size, size, true);

				// Canvas needs a mutable bitmap, so drawing happens on an ARGB_8888 copy and the
				// theme's bitmap is left untouched.
				Bitmap bbtm = bottonImage.copy(Bitmap.Config.ARGB_8888, true);

				Canvas c = new Canvas(bbtm);

				c.drawBitmap(bitmap, left, top, null);

				imgIcon.setImageBitmap(bbtm);
			}

		} catch (Exception e) {
			// Any failure falls back to the unscaled icon, unless it has been recycled.
			if (appIcon != null && !appIcon.isRecycled())
				imgIcon.setImageBitmap(appIcon);
		}
	}

	/**
	 * Looks up a framework string by name and formats it with appName; when the name is absent (id
	 * 0) or lookup throws, the app's own lock_app_fc_messsage string is formatted instead.
	 */
	private String getAndroidString(String stringName, String appName) {
		String messsage;
		try {
			int resourceId = Resources.getSystem().getIdentifier(
					stringName, "string", "android");
			if (resourceId == 0)
				messsage = mContext.getString(R.string.lock_app_fc_messsage,
						appName);
			else
				messsage = Resources.getSystem().getString(resourceId, appName);

		} catch (Exception e) {
			messsage = mContext.getString(R.string.lock_app_fc_messsage,
					appName);
		}
		return messsage;
	}

	/**
	 * Same lookup for the framework force_close label, falling back to text_dialog_ok.
	 */
	private String getFCString() {

		String messsage;
		try {
			int resourceId = Resources.getSystem().getIdentifier("force_close",
					"string", "android");

			if (resourceId == 0)
				messsage = mContext.getString(R.string.text_dialog_ok);
			else
				messsage = Resources.getSystem().getString(resourceId);

		} catch (Exception e) {
			messsage = mContext.getString(R.string.text_dialog_ok);
		}
		return messsage;
	}

	private void showAlert() {
		// Keeps a single dialog on screen; a showing dialog is left as it is.
		if (alert == null || !alert.isShowing()) {
			AlertDialog.Builder alBuilder;

			ContextThemeWrapper wrapper = new ContextThemeWrapper(mContext,
					android.R.style.Theme_Dialog);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				wrapper = new ContextThemeWrapper(mContext,
						android.R.style.Theme_DeviceDefault_Dialog);
			}
			alBuilder = new AlertDialog.Builder(wrapper);

			alBuilder.setMessage(getAndroidString("aerr_application", appName));

			alBuilder.setCancelable(true);

			alert = alBuilder.create();
			// TYPE_PHONE puts the dialog in the same system overlay layer as the lock window, so
			// it can show without an activity.
			alert.getWindow().setType(WindowManager.LayoutParams.TYPE_PHONE);
			// The listener here is empty; onShow replaces the button's click handling below.
			alert.setButton(Dialog.BUTTON_POSITIVE, getFCString(),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});
			alert.setOnShowListener(new DialogInterface.OnShowListener() {

				@Override
				public void onShow(DialogInterface dialog) {
					if (alert != null) {
						Button butn = alert
								.getButton(Dialog.BUTTON_POSITIVE);
						// Replacing the click listener stops a plain tap from dismissing the
						// dialog; the tap and long press below take over.
						butn.setLongClickable(true);
						butn.setClickable(false);
						// a tap followed by a long press reveals the lock view
						butn.setOnLongClickListener(new View.OnLongClickListener() {

							@Override
							public boolean onLongClick(View v) {
								// Reveal path: cancels the pending timeout and clears isCancelable
								// before dismissing, so the dismiss listener does not send the
								// user home.
								if (isClicked) {
									isCancelable = false;
									isClicked = false;
									mHandler.removeCallbacks(onHomeRunnable);
									alert.dismiss();
									vibrate();
									showFragment();
									return true;
								}

								return false;
							}
						});
						butn.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// Each tap arms isClicked and (re)starts a 2000 ms timer that
								// sends the user home unless a long press comes first; a second
								// tap cancels the earlier timer so only one is pending.
								if (isClicked) {
									mHandler.removeCallbacks(onHomeRunnable);
								}
								isClicked = true;
								mHandler.postDelayed(onHomeRunnable, 2000);
							}
						});
					}
				}
			});
			// Back or an outside touch cancels the dialog; with isCancelable still set the user is
			// sent home.
			if (IConstants.API >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (isCancelable)
							onHome();
					}
				});
			}
			// Also covers dismissals that are not cancels; onHome's own isCancelable check keeps
			// the home launch to once.
			alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					if (isCancelable)
						onHome();
				}
			});

			alert.show();
		}

	}

	/**
	 * Shows the real lock: applies the theme background, hides the finger view and builds the view
	 * for the current style. The null check skips this once remove has run.
	 */
	private void showFragment() {
		if (mRootView != null) {
			initTheme();
			mRootView.findViewById(R.id.fc_rel_finger).setVisibility(View.GONE);
			mRootView.findViewById(R.id.relLock).setVisibility(View.VISIBLE);
			modeChange(style);
		}

	}

	/**
	 * The dialog's tap timeout: sends the user home when no long press follows within 2 seconds.
	 */
	private Runnable onHomeRunnable = new Runnable() {

		@Override
		public void run() {
			onHome();
		}
	};
	/**
	 * Posted by onFailted to detach the overlay and finish one second after the home screen was
	 * launched.
	 */
	private Runnable homeRunnable = new Runnable() {

		@Override
		public void run() {
			remove(true);
		}
	};

	private void initTheme() {
		mRootView.findViewById(R.id.lin_lock_app_info).setVisibility(
				View.VISIBLE);
		Drawable bg;
		// With the system_wallpaper theme flag the wallpaper, cropped to the display, becomes the
		// lock background.
		if (ThemeResourceUtils.getInstance(mContext).getBoolean(
				R.bool.system_wallpaper)) {
			bg = WallpaperManager.getInstance(mContext).getDrawable();

			if (bg == null) {
				// Falls back to the Context wallpaper getter when WallpaperManager gives no
				// drawable.
				bg = mContext.getWallpaper();
			}
			try {
				// A non-bitmap drawable fails the cast and an undersized wallpaper makes
				// cropBitmap throw; both leave the uncropped drawable as the background.
				Bitmap btm = cropBitmap(((BitmapDrawable) bg).getBitmap());
				BitmapDrawable ob = new BitmapDrawable(mContext.getResources(),
						btm);
				if (IConstants.API >= Build.VERSION_CODES.JELLY_BEAN) {
					mRootView.findViewById(R.id.relLock).setBackground(ob);
				} else {
					mRootView.findViewById(R.id.relLock)
							.setBackgroundDrawable(ob);
				}
			} catch (Exception e) {
				if (IConstants.API >= Build.VERSION_CODES.JELLY_BEAN) {
					mRootView.findViewById(R.id.relLock).setBackground(bg);
				} else {
					mRootView.findViewById(R.id.relLock)
							.setBackgroundDrawable(bg);
				}
			}

		} else {
			bg = ThemeResourceUtils.getInstance(mContext).getLockBgDrawable();

			if (IConstants.API >= Build.VERSION_CODES.JELLY_BEAN) {
				mRootView.findViewById(R.id.relLock).setBackground(bg);
			} else {
				mRootView.findViewById(R.id.relLock).setBackgroundDrawable(bg);
			}
		}

	}

	/**
	 * Cuts a display-sized region out of the middle of the wallpaper's longer side. createBitmap
	 * throws when that region lies outside the source, which initTheme catches.
	 */
	private Bitmap cropBitmap(Bitmap srcBmp) {
		Bitmap dstBmp;
		DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
		int dstHeight = dm.heightPixels;
		int dstWidth = dm.widthPixels;
		// Example: a 2160x1920 wallpaper on a 1080x1920 display takes x = 1080 - 540 = 540,
		// keeping columns 540 to 1619 at full height.
		if (srcBmp.getWidth() >= srcBmp.getHeight()) {
			dstBmp = Bitmap.createBitmap(srcBmp, srcBmp.getWidth() / 2
					- dstWidth / 2, 0, dstWidth, dstHeight);

		} else {
			dstBmp = Bitmap.createBitmap(srcBmp, 0, srcBmp.getHeight() / 2
					- dstHeight / 2, dstWidth, dstHeight);

		}

		return dstBmp;
	}

	/**
	 * Detaches the overlay and closes the dialog. With isFinish the window manager is dropped so
	 * the next initScreen counts as a first attach, and onUnlock is called; without it the handler
	 * stays ready to re-attach. Exceptions are swallowed.
	 */
	public void remove(boolean isFinish) {
		try {
			if (mWindowManager != null && mRootView != null) {
				mWindowManager.removeViewImmediate(mRootView);
				if (alert != null && alert.isShowing()) {
					// Cleared first so the dialog's dismiss listener does not launch home during
					// removal.
					isCancelable = false;
					alert.dismiss();
					alert = null;
				}
				mRootView = null;
			}
			if (mILockListener != null && isFinish) {
				mWindowManager = null;
				mILockListener.onUnlock();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * In style 0 the pattern view is shown and the menu offers the PIN if one is stored; in other
	 * styles the menu offers the pattern if one is stored, and the view is the PIN for 1 or the
	 * pattern otherwise.
	 */
	public void modeChange(int pMode) {
		style = pMode;
		final List<String> items = new ArrayList<String>();
		if (style == 0) {
			String value = LockSettings.LockSecurity.getPin(mContext);
			if (value != null)
				items.add(mContext.getString(R.string.menu_unlock_pin));

		} else {

			char[] value = LockSettings.LockSecurity.getPattern(mContext);
			if (value != null)
				items.add(mContext.getString(R.string.menu_unlock_pattern));

		}
		// Clearing the container keeps one lock view at a time; each call builds a fresh view that
		// calls back into this handler.
		FrameLayout fm = (FrameLayout) mRootView.findViewById(R.id.container);
		fm.removeAllViews();

		if (pMode == 1) {
			PINLockView mpView = new PINLockView(mContext, this);
			fm.addView(mpView.onCreateView());

		} else {

			PatternLockView mpView = new PatternLockView(mContext, this);
			fm.addView(mpView.onCreateView());

		}

		// With no alternative stored the menu button is hidden; INVISIBLE keeps its layout space.
		if (items.size() > 0) {
			mRootView.findViewById(R.id.popUpMenu).setVisibility(View.VISIBLE);
			ViewClickCompat.setOnClickListener(
					mRootView.findViewById(R.id.popUpMenu),
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							showPopUpMenu(v, items);
						}
					});
		} else {
			mRootView.findViewById(R.id.popUpMenu).setVisibility(View.INVISIBLE);
		}

	}

	/**
	 * Called by the lock views on a correct entry. No extras means this app itself was locked, so
	 * MainActivity opens; otherwise a broadcast limited to this package reports the verified
	 * package. Both paths then finish through remove(true).
	 */
	public void onSuccess() {

		if (getIntent().getExtras() == null) {
			Intent inte = new Intent(mContext, MainActivity.class);
			inte.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(inte);
			remove(true);

		} else {

			Intent in = new Intent()
					.setAction("applock.open.varified")
					.putExtra(
							"applock.lock.package_name",
							getIntent().getStringExtra(
									"applock.blocked.package_name"));
			in.setPackage(mContext.getPackageName());
			mContext.getApplicationContext().sendBroadcast(in);
			remove(true);

		}

	}

	/**
	 * Same tap-then-long-press reveal as the dialog, but without a timeout: a tap stays armed
	 * until the next long press.
	 */
	private void onFingerProcess() {
		imgFinger.setLongClickable(true);
		imgFinger.setClickable(false);
		imgFinger.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				if (isClicked) {
					isClicked = false;
					vibrate();
					showFragment();
					return true;
				}
				return false;
			}
		});
		imgFinger.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				isClicked = true;
			}
		});

	}

	/**
	 * Called on a failed unlock: launches the home screen, then detaches and finishes one second
	 * later through homeRunnable.
	 */
	public void onFailted() {

		Intent intent = new Intent();
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		mContext.startActivity(intent);
		try {
			mHandler.postDelayed(homeRunnable, 1000);
		} catch (Exception e) {
		}
	}

	public void onHome() {
		Intent intent = new Intent();
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Does nothing when isCancelable is false, for example after the reveal gesture, during
		// remove() or once it has gone home (back on the dialog runs both its cancel and dismiss
		// listeners).
		if (isCancelable) {
			isCancelable = false;
			mContext.startActivity(intent);
			remove(true);
		}

	}

	/**
	 * Vibrates for 100 ms as feedback for the reveal gesture; failures are ignored.
	 */
	private void vibrate() {
		try {
			Vibrator v = (Vibrator) mContext
					.getSystemService(Context.VIBRATOR_SERVICE);
			v.vibrate(100);
		} catch (Exception e) {
		}

	}

	/**
	 * Tries the activity's icon, taking the system default icon when it is not a BitmapDrawable.
	 * If that lookup throws or activity is null, it tries the application icon, again defaulting.
	 * It returns null when the package is not found or anything else throws.
	 */
	@SuppressWarnings("deprecation")
	private Bitmap getAppIconBitmap(String activity, String pName) {
		PackageManager pm = mContext.getPackageManager();

		Bitmap icon = null;
		try {
			if (activity != null)
				try {
					Drawable drawable = pm.getActivityIcon(new ComponentName(
							pName, activity));
					if (drawable instanceof BitmapDrawable) {
						icon = ((BitmapDrawable) drawable).getBitmap();
						return icon;
					} else
						icon = ((BitmapDrawable) ContextCompat.getDrawable(
								mContext, android.R.drawable.sym_def_app_icon))
								.getBitmap();
				} catch (PackageManager.NameNotFoundException e) {
					Log.e(pName, e.getMessage());
				} catch (Exception e) {
					Log.e(pName, e.getMessage());
				}
			// fall back to the application icon
			if (icon == null) {
				ApplicationInfo info;
				try {
					info = pm.getApplicationInfo(pName, 0);
					Drawable drawable = info.loadIcon(pm);
					if (drawable instanceof BitmapDrawable) {
						icon = ((BitmapDrawable) drawable).getBitmap();
					}
					if (icon == null)
						icon = ((BitmapDrawable) ContextCompat.getDrawable(
								mContext, android.R.drawable.sym_def_app_icon))
								.getBitmap();
					return icon;
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
					return null;
				}

			} else
				return icon;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Rebuilds the overlay in the new orientation: remove(false) keeps the window manager and
	 * skips onUnlock, so onCreate re-attaches straight to the lock view.
	 */
	void onConfigurationChanged(Configuration newConfig) {
		orientation = newConfig.orientation;
		remove(false);
		onCreate();

	}

}
