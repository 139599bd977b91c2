/*
 * Lets the user pick a fake cover mode stored in SettingPreference: force close (1), finger (2) or
 * none (0). Picking 1 or 2 opens FakeLockActivity with fc_type and request code type+200, and only
 * an OK result for 201 or 202 updates the selection buttons. Picking none saves 0 immediately. A
 * guide panel is hidden once the user taps Got it, which is remembered in the prefDataChanged
 * preferences.
 */
package com.veltera.applock.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;

import com.veltera.applock.FakeLockActivity;
import com.veltera.applock.R;
import com.veltera.applock.common.SettingPreference;

public class FakeCoverFragment extends Fragment {
	private View fcForceClose;
	private View fcFinger;
	private View fcNone;

	private View btnGotit;
	private ImageButton imgFCSelect;
	private ImageButton imgFingerSelect;
	private ImageButton imgNoneSelect;
	private View linGuideGotit;

	/**
	 * Separate preferences file "prefDataChanged"; here it holds only the guide flag.
	 */
	private SharedPreferences mPreferences;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_fake_cover, container,
				false);
		fcForceClose = v.findViewById(R.id.rel_force_close);
		fcFinger = v.findViewById(R.id.rel_force_finger);
		fcNone = v.findViewById(R.id.rel_force_none);

		imgFCSelect = (ImageButton) v.findViewById(R.id.fc_btn_fc_select);
		imgFingerSelect = (ImageButton) v
				.findViewById(R.id.fc_btn_finger_select);
		imgNoneSelect = (ImageButton) v.findViewById(R.id.fc_btn_none_select);

		btnGotit = v.findViewById(R.id.fc_btn_got_it);
		linGuideGotit = v.findViewById(R.id.fc_lin_guide);

		mPreferences = getActivity().getSharedPreferences(
				"prefDataChanged", Context.MODE_PRIVATE);

		// The guide is shown until the Got it button sets key_fc_guide.
		if (mPreferences.getBoolean("key_fc_guide", false)) {
			linGuideGotit.setVisibility(View.GONE);
		}
		// Any value other than 1 or 2 shows None as selected.
		int type = SettingPreference.getInstance(getActivity()).getFakeType();
		if (type == 1) {
			imgFCSelect.setSelected(true);
			imgFingerSelect.setSelected(false);
			imgNoneSelect.setSelected(false);
		} else if (type == 2) {
			imgFCSelect.setSelected(false);
			imgFingerSelect.setSelected(true);
			imgNoneSelect.setSelected(false);
		} else {
			imgFCSelect.setSelected(false);
			imgFingerSelect.setSelected(false);
			imgNoneSelect.setSelected(true);
		}

		btnGotit.setOnClickListener(click);
		fcForceClose.setOnClickListener(click);
		fcFinger.setOnClickListener(click);
		fcNone.setOnClickListener(click);
		return v;
	}

	private View.OnClickListener click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.fc_btn_got_it:
				// commit writes synchronously, so the flag is stored before the guide slides out.
				mPreferences.edit().putBoolean("key_fc_guide", true)
						.commit();
				startAgainAnim(linGuideGotit);
				break;
			case R.id.rel_force_close:
			case R.id.rel_force_finger:
				// Maps the tapped row to a fake type (force close 1, finger 2); adding 200 gives
				// the 201 or 202 that onActivityResult checks.
				int requestCode = v.getId() == R.id.rel_force_close ? 1 : 2;
				Intent in = new Intent(v.getContext(), FakeLockActivity.class);
				in.putExtra("fc_type", requestCode);
				startActivityForResult(in, requestCode + 200);
				break;
			case R.id.rel_force_none:
				// None needs no preview activity, so it is saved and selected at once.
				SettingPreference.getInstance(getActivity()).setFakeType(0);
				imgFCSelect.setSelected(false);
				imgFingerSelect.setSelected(false);
				imgNoneSelect.setSelected(true);
				break;

			default:
				break;
			}

		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Non-OK results and other request codes fall through to the superclass and leave the
		// selection unchanged.
		if (resultCode == Activity.RESULT_OK) {// fake cover can be used
			if (requestCode == 201) {
				imgFCSelect.setSelected(true);
				imgFingerSelect.setSelected(false);
				imgNoneSelect.setSelected(false);
				return;
			} else if (requestCode == 202) {
				imgFCSelect.setSelected(false);
				imgFingerSelect.setSelected(true);
				imgNoneSelect.setSelected(false);
				return;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * onAnimationEnd always hides linGuideGotit, which is the only view ever passed in.
	 */
	private void startAgainAnim(View view) {
		Animation anim = AnimationUtils.loadAnimation(
				view.getContext(), R.anim.view_left_out);
		anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				linGuideGotit.setVisibility(View.GONE);
			}
		});
		view.startAnimation(anim);
	}

}
