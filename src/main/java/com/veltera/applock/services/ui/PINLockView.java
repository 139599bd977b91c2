/*
 * Shows a four-digit PIN pad, optionally with shuffled digit labels, and checks the typed PIN
 * against the stored one. onCreateView inflates the layout, and initView wires the clicks, builds
 * the button-to-label map and then applies the theme. Each key press edits mPassword and goes
 * through onPwdChange, which lights the progress dots and compares once four digits are in. A
 * match calls onSuccess on the handler; a miss shakes the dots and clears the entry, until too
 * many misses call onFailted.
 */
package com.veltera.applock.services.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.util.SparseArrayCompat;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltera.applock.R;
import com.veltera.applock.common.IConstants;
import com.veltera.applock.common.SettingPreference;
import com.veltera.applock.common.ThemeResourceUtils;
import com.veltera.applock.widget.PinButton;
import com.veltera.applock.widget.pattern.LockSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PINLockView {

	private TextView topMessage;
	/**
	 * Misses allowed before giving up; the check is "greater than", so the sixth wrong PIN is the
	 * one that calls onFailted.
	 */
	private static final int MAX_ATTEMPT = 5;
	/**
	 * Position i holds the button that shows digit i before any shuffle, so btnIds and
	 * btnDrawbleIds line up by index.
	 */
	private int[] btnIds = new int[] { R.id.pin_btn0, R.id.pin_btn1,
			R.id.pin_btn2, R.id.pin_btn3, R.id.pin_btn4, R.id.pin_btn5,
			R.id.pin_btn6, R.id.pin_btn7, R.id.pin_btn8, R.id.pin_btn9 };

	/**
	 * Indexed by the digit label, not the button position, so a button labelled "3" gets entry 3
	 * wherever it sits.
	 */
	private int[] btnDrawbleIds = new int[] { R.drawable.pin_lock_btn0,
			R.drawable.pin_lock_btn1, R.drawable.pin_lock_btn2,
			R.drawable.pin_lock_btn3, R.drawable.pin_lock_btn4,
			R.drawable.pin_lock_btn5, R.drawable.pin_lock_btn6,
			R.drawable.pin_lock_btn7, R.drawable.pin_lock_btn8,
			R.drawable.pin_lock_btn9, };

	private MainLockViewHandler lockViewHandler;
	private Context mContext;

	private View linPinGroup;
	private ImageView mPinStep1;
	private ImageView mPinStep2;
	private ImageView mPinStep3;
	private ImageView mPinStep4;
	private View linBoardView;
	private int attempt = 0;

	/**
	 * Maps each button view id to the digit string it shows and types; filled in initView and read
	 * by both initTheme and the click listener.
	 */
	private SparseArrayCompat<String> randoms = new SparseArrayCompat<String>(
			10);

	/**
	 * Digits typed so far, built from labels and not from button positions.
	 */
	public StringBuilder mPassword = new StringBuilder();

	public PINLockView(Context context, MainLockViewHandler handler) {
		this.lockViewHandler = handler;
		this.mContext = context;
	}

	public View onCreateView() {
		View v = View.inflate(mContext, R.layout.fragment_lock_pin, null);
		initView(v);
		return v;
	}

	private void initView(View v) {

		topMessage = (TextView) v.findViewById(R.id.pinTvTitle);
		linPinGroup = v.findViewById(R.id.pin_step_group);
		mPinStep1 = (ImageView) v.findViewById(R.id.pin_step_1);
		mPinStep2 = (ImageView) v.findViewById(R.id.pin_step_2);
		mPinStep3 = (ImageView) v.findViewById(R.id.pin_step_3);
		mPinStep4 = (ImageView) v.findViewById(R.id.pin_step_4);
		linBoardView = v.findViewById(R.id.pin_lin_board);
		ViewClickCompat.setOnClickListener(v.findViewById(R.id.pin_unlock_clean), clickListener);
		ViewClickCompat.setOnClickListener(v.findViewById(R.id.pin_unlock_rtn), clickListener);
		topMessage.setText(mContext.getString(R.string.enter_pin));
		List<String> texts = new ArrayList<String>();
		// texts starts as "0".."9" in order, matching btnIds, so with no shuffle each button keeps
		// its own digit.
		for (int i = 0; i < btnIds.length; i++) {
			texts.add(i + "");
			ViewClickCompat.setOnClickListener(v.findViewById(btnIds[i]), clickListener);
		}
		//随机
		if (SettingPreference.getInstance(mContext).isRandomLock()) {
			// With random layout on, the labels are shuffled while btnIds stays fixed, so for
			// example pin_btn0 may end up showing and typing "7".
			Collections.shuffle(texts);
		}

		// Pairs the i-th label with the i-th button id; this must run before initTheme, which
		// reads randoms to pick images and text.
		int i = 0;
		for (String text : texts) {
			randoms.put(btnIds[i++], text);
		}
		initTheme(v);

	}

	@SuppressLint("NewApi")
	private void initTheme(View v) {
		// Themes that bake the digit into the image take this branch; others draw a shared
		// background and set the digit as text.
		boolean hasText = ThemeResourceUtils.getInstance(mContext).getBoolean(R.bool.pin_with_text);
		if (hasText) {
			// 根据主题资源文件，显示不同的数据内容。

			
			for (int i = 0; i < btnIds.length; i++) {

				// The label, not the loop index, picks the image, so after a shuffle the picture
				// still matches the digit the button types.
				int index = Integer.parseInt(randoms.get(btnIds[i]));

				// Tries a theme drawable by name first, for example "pin_lock_btn7" for label "7",
				// then falls back to the built-in drawable at the same index.
				Drawable d = ThemeResourceUtils.getInstance(mContext).getDrawable("pin_lock_btn" + randoms.get(btnIds[i]));
				if (d == null) {
					d = ThemeResourceUtils.getInstance(mContext).getDrawable(btnDrawbleIds[index]);
				}
				if (d != null) {
					PinButton btn = (PinButton) v.findViewById(btnIds[i]);
					btn.setPinDrawable(d);
				}
			}

			// The board is made transparent here, while the other branch sets a themed board
			// drawable.
			linBoardView.setBackgroundColor(Color.TRANSPARENT);

		} else {

			// 根据主题资源文件，显示不同的数据内容。
			boolean hasBg = ThemeResourceUtils.getInstance(mContext).getBoolean(R.bool.pin_bg_has_text);
			Drawable d ;
			int color = ThemeResourceUtils.getInstance(mContext).getColor(R.color.pin_text_color);
			float textSize = ThemeResourceUtils.getInstance(mContext).getDimension(R.dimen.pin_text_size);
			for (int i = 0; i < btnIds.length; i++) {
				d = ThemeResourceUtils.getInstance(mContext).getDrawable(R.drawable.pin_lock_btn_bg);//背景切换
				PinButton btn = (PinButton) v.findViewById(btnIds[i]);
				// pin_bg_has_text decides whether the shared drawable goes behind the button or in
				// its image slot.
				if (hasBg) {
					btn.setPinBackground(d);
				}else{
					btn.setPinDrawable(d);
				}
				// Text comes from the same map the click listener reads, so the shown digit and
				// the typed digit always agree.
				btn.setText(randoms.get(btnIds[i]) + "");
				btn.setTextColor(color);
				btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			}

			d = ThemeResourceUtils.getInstance(mContext).getDrawable(R.drawable.pin_lock_btn_bg);//清空按钮
			if (hasBg) {
				((PinButton) v.findViewById(R.id.pin_unlock_clean)).setPinBackground(d);
			}else{
				((PinButton) v.findViewById(R.id.pin_unlock_clean)).setPinDrawable(d);
			}
			d = ThemeResourceUtils.getInstance(mContext).getDrawable(R.drawable.pin_lock_btn_bg);
			if (hasBg) {
				((PinButton) v.findViewById(R.id.pin_unlock_rtn)).setPinBackground(d);
			}else{
				((PinButton) v.findViewById(R.id.pin_unlock_rtn)).setPinDrawable(d);
			}
			d = ThemeResourceUtils.getInstance(mContext).getDrawable(R.drawable.pin_backgound_board);
			// setBackground exists only from Jelly Bean, so older versions use the deprecated
			// setBackgroundDrawable.
			if (IConstants.API >= Build.VERSION_CODES.JELLY_BEAN) {
				linBoardView.setBackground(d);
			} else {
				linBoardView.setBackgroundDrawable(d);
			}
		}
		int color = ThemeResourceUtils.getInstance(mContext).getColor(R.color.pin_title_color);
		topMessage.setTextColor(color);
		Typeface tf = ThemeResourceUtils.getInstance(mContext).getThemeTypeFace();
		if (tf != null) {
			topMessage.setTypeface(tf);
		}
		mPinStep1.setImageDrawable(ThemeResourceUtils.getInstance(mContext).getDrawable(R.drawable.pin_step_selector));
		mPinStep2.setImageDrawable(ThemeResourceUtils.getInstance(mContext).getDrawable(R.drawable.pin_step_selector));
		mPinStep3.setImageDrawable(ThemeResourceUtils.getInstance(mContext).getDrawable(R.drawable.pin_step_selector));
		mPinStep4.setImageDrawable(ThemeResourceUtils.getInstance(mContext).getDrawable(R.drawable.pin_step_selector));

		// Same name-then-resource fallback as the digit images; this call runs after both
		// branches, so it replaces any image slot set above for the clear button.
		Drawable del = ThemeResourceUtils.getInstance(mContext).getDrawable("pin_lock_btn_clear");
		if (del == null) {
			del = ThemeResourceUtils.getInstance(mContext).getDrawable(R.drawable.pin_lock_btn_clear);
		}
		((PinButton) v.findViewById(R.id.pin_unlock_clean)).setPinDrawable(del);

		Drawable exit = ThemeResourceUtils.getInstance(mContext).getDrawable("pin_lock_btn_exit");
		if (exit == null) {
			exit = ThemeResourceUtils.getInstance(mContext).getDrawable(R.drawable.pin_lock_btn_exit);
		}
		((PinButton) v.findViewById(R.id.pin_unlock_rtn)).setPinDrawable(exit);

	}

	// when the user press a btn , the method which onPwdChange will to callback
	// .
	public void onPwdChange(String password) {
		// Dots track the current length, so a delete lowers them too.
		onStepChange(password.length());
		// The check runs only when the length is exactly four; if digits arrive after that the
		// length passes four and no compare runs until reset.
		if (password.length() == 4) {
			onPinLockInserted();
		}
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.pin_unlock_clean) {
				// Delete on an empty entry does nothing, but still refreshes the dots.
				if (mPassword.length() > 0) {
					mPassword.delete(mPassword.length() - 1, mPassword.length());
				}
				onPwdChange(mPassword.toString());
			} else if (v.getId() == R.id.pin_unlock_rtn) {
				// The return key calls the same failure callback as running out of attempts.
				lockViewHandler.onFailted();
			} else {
				// Only ids present in randoms append a digit; other ids just refresh the dots.
				if (randoms.get(v.getId()) != null)
					mPassword.append(randoms.get(v.getId()));
				onPwdChange(mPassword.toString());
			}
		}
	};

	private void onPinLockInserted() {
		String passLock = mPassword.toString();
		// A match calls onSuccess without clearing the entry or the count.
		if (passLock.equals(LockSettings.LockSecurity.getPin(mContext))) {
			lockViewHandler.onSuccess();
		} else {
			attempt++;
			// Example: misses one to five shake and clear; the sixth makes attempt 6, which is
			// over 5, and calls onFailted.
			if (attempt > MAX_ATTEMPT) {
				lockViewHandler.onFailted();
			} else {
				shakeView(linPinGroup);
			}
		}
	}

	private void shakeView(View v) {
		// Moves from 0 to 5 pixels on x; CycleInterpolator(5) turns this into five back-and-forth
		// swings within the 400 ms.
		TranslateAnimation shake = new TranslateAnimation(0, 5, 0, 0);
		shake.setInterpolator(new CycleInterpolator(5));
		shake.setDuration(400);
		shake.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The entry is cleared only when the shake ends, so the dots stay lit during the
				// shake.
				reset();
			}
		});
		v.startAnimation(shake);
	}

	/**
	 * Lights the first step dots and clears the rest; 0, or any value above 4, leaves all four
	 * clear because the switch has no default.
	 */
	public void onStepChange(final int step) {
		mPinStep1.setSelected(false);
		mPinStep2.setSelected(false);
		mPinStep3.setSelected(false);
		mPinStep4.setSelected(false);

		switch (step) {

		case 1:
			mPinStep1.setSelected(true);
			break;

		case 2:
			mPinStep1.setSelected(true);
			mPinStep2.setSelected(true);
			break;

		case 3:
			mPinStep1.setSelected(true);
			mPinStep2.setSelected(true);
			mPinStep3.setSelected(true);
			break;

		case 4:
			mPinStep1.setSelected(true);
			mPinStep2.setSelected(true);
			mPinStep3.setSelected(true);
			mPinStep4.setSelected(true);
			break;
		}

	}

	public void reset() {
		// Clears the dots before emptying the buffer; both are needed so the display and mPassword
		// agree at zero.
		onStepChange(0);
		mPassword.delete(0, mPassword.length());// clear the entered password
	}

}
