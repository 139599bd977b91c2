/*
 * Runs a four-digit PIN keypad on the lock screen and checks the entry against the stored PIN.
 * initView wires every button to one click listener and builds randoms, the map from button id to
 * the digit it types, shuffling it when random lock is on; initTheme then draws each button from
 * that map. Clicks grow or shrink mPassword, and onPwdChange lights the step dots and, at four
 * digits, calls onPinLockInserted, which calls onSuccess, shakes the dots and clears the entry, or
 * calls onFailted once wrong entries run out.
 */
package com.veltera.applock.fragments.lock;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.util.SparseArrayCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltera.applock.LockScreenActivity;
import com.veltera.applock.R;
import com.veltera.applock.common.IConstants;
import com.veltera.applock.common.SettingPreference;
import com.veltera.applock.common.ThemeResourceUtils;
import com.veltera.applock.widget.PinButton;
import com.veltera.applock.widget.pattern.LockSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PINLockFragment extends Fragment {
	/**
	 * A wrong entry fails the screen only when attempt goes above this, so the sixth wrong PIN
	 * calls onFailted and the first five only shake.
	 */
	private static final int MAX_ATTEMPT = 5;
	private LockScreenActivity activity;
	private TextView topMessage;
	private ImageView mPinStep1;
	private ImageView mPinStep2;
	private ImageView mPinStep3;
	private ImageView mPinStep4;
	private View linPinGroup;
	private View linBoardView;
	/**
	 * Index i of btnIds is the button in slot i, while btnDrawbleIds is indexed by digit value, so
	 * initTheme goes through randoms to pair them.
	 */
	private int[] btnIds = new int[] { R.id.pin_btn0, R.id.pin_btn1, R.id.pin_btn2,
			R.id.pin_btn3, R.id.pin_btn4, R.id.pin_btn5, R.id.pin_btn6,
			R.id.pin_btn7, R.id.pin_btn8, R.id.pin_btn9 };
	private int[] btnDrawbleIds = new int[] { R.drawable.pin_lock_btn0,
			R.drawable.pin_lock_btn1, R.drawable.pin_lock_btn2,
			R.drawable.pin_lock_btn3, R.drawable.pin_lock_btn4,
			R.drawable.pin_lock_btn5, R.drawable.pin_lock_btn6,
			R.drawable.pin_lock_btn7, R.drawable.pin_lock_btn8,
			R.drawable.pin_lock_btn9, };
	/**
	 * Keyed by button view id, valued with the digit text that button enters; filled once in
	 * initView and read by initTheme and the click listener.
	 */
	private SparseArrayCompat<String> randoms = new SparseArrayCompat<String>(
			10);
	/**
	 * Counts wrong four-digit entries for this fragment's life; reset does not clear it.
	 */
	private int attempt = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		activity = (LockScreenActivity) getActivity();
		View v = inflater.inflate(R.layout.fragment_lock_pin, container, false);
		initView(v);
		return v;
	}

	private void initView(View v) {
		topMessage = (TextView) v.findViewById(R.id.pinTvTitle);
		linPinGroup = v.findViewById(R.id.pin_step_group);
		mPinStep1=(ImageView)v.findViewById(R.id.pin_step_1);
		mPinStep2=(ImageView)v.findViewById(R.id.pin_step_2);
		mPinStep3=(ImageView)v.findViewById(R.id.pin_step_3);
		mPinStep4=(ImageView)v.findViewById(R.id.pin_step_4);
		
		linBoardView = v.findViewById(R.id.pin_lin_board);
		v.findViewById(R.id.pin_unlock_clean).setOnClickListener(clickListener);
		v.findViewById(R.id.pin_unlock_rtn).setOnClickListener(clickListener);
		this.topMessage.setText(getActivity().getString(R.string.enter_pin));
		int i = 0;
		List<String> texts = new ArrayList<String>();
		// texts starts as "0" to "9" in button order, so without random lock pin_btn3 enters "3".
		for (i = 0; i < btnIds.length; i++) {
			v.findViewById(btnIds[i]).setOnClickListener(clickListener);
			texts.add(i + "");
		}
		if (SettingPreference.getInstance(activity).isRandomLock()) {
			// After shuffling, a result such as "7","2",... makes pin_btn0 enter 7 and pin_btn1
			// enter 2, and the labels or pictures drawn in initTheme follow the same map.
			Collections.shuffle(texts);
		}
		i = 0;
		for (String digit : texts) {
			randoms.put(btnIds[i], digit);
			i++;
		}
		initTheme(v);
	}

	@SuppressLint("NewApi")
	private void initTheme(View v) {
		boolean pinText = ThemeResourceUtils.getInstance(activity).getBoolean(R.bool.pin_with_text);
		// 选择PIN的图片与隐藏PIN按钮上的数字
		if (pinText) {
			for (int i = 0; i < btnIds.length; i++) {
				// The digit, not the slot, picks the picture: the theme's "pin_lock_btn" plus
				// digit drawable first, else the built-in one at btnDrawbleIds[digit].
				int index = Integer.parseInt(randoms.get(btnIds[i]));
				Drawable d = ThemeResourceUtils.getInstance(activity).getDrawable("pin_lock_btn" + randoms.get(btnIds[i]));
				if (d == null) {
					d = ThemeResourceUtils.getInstance(activity).getDrawable(btnDrawbleIds[index]);
				}
				if (d != null) {
					PinButton btn = (PinButton) v.findViewById(btnIds[i]);
					btn.setPinDrawable(d);
				}
			}
			linBoardView.setBackgroundColor(Color.TRANSPARENT);
		} else {
			// Without digit pictures each button gets the shared drawable and its digit as text;
			// pin_bg_has_text decides whether that drawable goes on as background or as the button
			// image.
			boolean hasBackgound = ThemeResourceUtils.getInstance(activity).getBoolean(R.bool.pin_bg_has_text);
			int textColor = ThemeResourceUtils.getInstance(activity).getColor(R.color.pin_text_color);
			float textSize = ThemeResourceUtils.getInstance(activity).getDimension(R.dimen.pin_text_size);
			for (int i = 0; i < btnIds.length; i++) {
				Drawable d = ThemeResourceUtils.getInstance(activity).getDrawable(R.drawable.pin_lock_btn_bg);
				PinButton btn = (PinButton) v.findViewById(btnIds[i]);
				if (hasBackgound) {
					btn.setPinBackground(d);
				} else {
					btn.setPinDrawable(d);
				}
				btn.setText(randoms.get(btnIds[i]));
				btn.setTextColor(textColor);
				btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			}
			Drawable d = ThemeResourceUtils.getInstance(activity).getDrawable(R.drawable.pin_lock_btn_bg);
			if (hasBackgound) {
				((PinButton) v.findViewById(R.id.pin_unlock_clean)).setPinBackground(d);
			} else {
				((PinButton) v.findViewById(R.id.pin_unlock_clean)).setPinDrawable(d);
			}
			d = ThemeResourceUtils.getInstance(activity).getDrawable(R.drawable.pin_lock_btn_bg);
			if (hasBackgound) {
				((PinButton) v.findViewById(R.id.pin_unlock_rtn)).setPinBackground(d);
			} else {
				((PinButton) v.findViewById(R.id.pin_unlock_rtn)).setPinDrawable(d);
			}
			d = ThemeResourceUtils.getInstance(activity).getDrawable(R.drawable.pin_backgound_board);
			// setBackground needs Jelly Bean or later; older releases take the older
			// setBackgroundDrawable.
			if (IConstants.API >= Build.VERSION_CODES.JELLY_BEAN) {
				linBoardView.setBackground(d);
			} else {
				linBoardView.setBackgroundDrawable(d);
			}
		}
		// Title color
		int titleColor = ThemeResourceUtils.getInstance(activity).getColor(R.color.pin_title_color);
		topMessage.setTextColor(titleColor);
		Typeface typeface = ThemeResourceUtils.getInstance(activity).getThemeTypeFace();
		if (typeface != null) {
			topMessage.setTypeface(typeface);
		}
		// pin steps
		mPinStep1.setImageDrawable(ThemeResourceUtils.getInstance(activity).getDrawable(R.drawable.pin_step_selector));
		mPinStep2.setImageDrawable(ThemeResourceUtils.getInstance(activity).getDrawable(R.drawable.pin_step_selector));
		mPinStep3.setImageDrawable(ThemeResourceUtils.getInstance(activity).getDrawable(R.drawable.pin_step_selector));
		mPinStep4.setImageDrawable(ThemeResourceUtils.getInstance(activity).getDrawable(R.drawable.pin_step_selector));
		// These icons are set through setPinDrawable in both branches, so when hasBackgound is
		// false they replace the drawable given to the clear and exit buttons above.
		Drawable del = ThemeResourceUtils.getInstance(activity).getDrawable("pin_lock_btn_clear");
		if (del == null) {
			del = ThemeResourceUtils.getInstance(activity).getDrawable(R.drawable.pin_lock_btn_clear);
		}
		((PinButton) v.findViewById(R.id.pin_unlock_clean)).setPinDrawable(del);
		Drawable exit = ThemeResourceUtils.getInstance(activity).getDrawable("pin_lock_btn_exit");
		if (exit == null) {
			exit = ThemeResourceUtils.getInstance(activity).getDrawable(R.drawable.pin_lock_btn_exit);
		}
		((PinButton) v.findViewById(R.id.pin_unlock_rtn)).setPinDrawable(exit);
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			// Clear removes only the last digit and leaves an empty entry empty, but still
			// refreshes the dots.
			if (id == R.id.pin_unlock_clean) {
				if (mPassword.length() > 0)
					mPassword.delete(mPassword.length() - 1, mPassword.length());
				onPwdChange(mPassword.toString());
			} else if (id == R.id.pin_unlock_rtn) {
				// exit
				activity.onFailted();
			} else {
				// Ids with no digit in randoms append nothing, though the dots are still
				// refreshed.
				if (randoms.get(v.getId()) != null)
					mPassword.append(randoms.get(v.getId()));
				onPwdChange(mPassword.toString());
			}
		}
	};

	public StringBuilder mPassword = new StringBuilder();

	public void onPwdChange(String password) {
		onStepChange(password.length());
		// Only a length of exactly four triggers the check against the stored PIN.
		if (password.length() == 4) {
			onPinLockInserted();
		}
	}

	private void onPinLockInserted() {
		String passLock = mPassword.toString();
		if (passLock.equals(LockSettings.LockSecurity.getPin(activity))) {
			activity.onSuccess();
		} else {
			attempt++;
			if (attempt > MAX_ATTEMPT) {
				activity.onFailted();
			} else {
				// The wrong digits stay in mPassword until the shake ends and reset clears them.
				shakeView(linPinGroup);
			}
		}
	}

	private void shakeView(View v) {
		// Moves 5 px right with a CycleInterpolator of 5, so the view swings back and forth five
		// times across 400 ms.
		Animation shake = new TranslateAnimation(0, 5, 0, 0);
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
				reset();
			}
		});
		v.startAnimation(shake);
	}

	/**
	 * All four dots are cleared first and then the first step of them are lit: step 3 lights dots
	 * 1 to 3, while 0 or any value above 4 leaves all dark.
	 */
	public void onStepChange(int step) {
		this.mPinStep1.setSelected(false);
		this.mPinStep2.setSelected(false);
		this.mPinStep3.setSelected(false);
		this.mPinStep4.setSelected(false);
		switch (step) {
		case 1:
			this.mPinStep1.setSelected(true);
			break;
		case 2:
			this.mPinStep1.setSelected(true);
			this.mPinStep2.setSelected(true);
			break;
		case 3:
			this.mPinStep1.setSelected(true);
			this.mPinStep2.setSelected(true);
			this.mPinStep3.setSelected(true);
			break;
		case 4:
			this.mPinStep1.setSelected(true);
			this.mPinStep2.setSelected(true);
			this.mPinStep3.setSelected(true);
			this.mPinStep4.setSelected(true);
			break;
		default:
			break;
		}
	}

	/**
	 * Clears both the dots and mPassword, so the display and the typed entry start empty together.
	 */
	public void reset() {
		onStepChange(0);
		mPassword.delete(0, mPassword.length());
	}
}
